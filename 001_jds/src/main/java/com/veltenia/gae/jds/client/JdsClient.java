/*
 * Talks to a document store over REST through one RestTemplate, which maps each response body to
 * the requested class. URLs take the form base/namespace/kind, followed by either /id or ?query.
 * Create and update POST a document and read back an id. Lookups GET either by id or by a JSON
 * query, which the template substitutes into a {query} placeholder. Basic credentials are added by
 * wrapping the template's request factory.
 */
package com.veltenia.gae.jds.client;

import com.veltenia.gae.jds.domain.BaseDocument;
import com.veltenia.gae.jds.domain.JdsUser;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class JdsClient {

    public static final String KIND_USERS = "_Users";
    public static final String NAMESPACE_ADMIN = "ubud";
    public static final String NAMESPACE_UBUD_TEST = "ubud-test";
    public static final String PATH_SEPARATOR = "/";

    final static Logger LOG = LoggerFactory.getLogger(JdsClient.class);

    private final RestTemplate restTemplate = new RestTemplate();

    private String baseUrl;

    private String username;

    private String password;

    public JdsClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    protected String buildUrl(String namespace, String kind, Object id, String query) {
        return buildUrl(baseUrl, namespace, kind, id, query);
    }

    protected static String buildUrl(String baseUrl, String namespace, String kind, Object id, String query) {
        StringBuffer sb = new StringBuffer(baseUrl);

        if (!baseUrl.endsWith(PATH_SEPARATOR)) {
            sb.append(PATH_SEPARATOR);
        }
        sb.append(namespace);
        sb.append(PATH_SEPARATOR);
        sb.append(kind);
        if (null != id) {
            sb.append(PATH_SEPARATOR);
            sb.append(id);
        } else if (null != query) {
            sb.append('?');
            sb.append(query);
        }

        return sb.toString();
    }

    public static String buildQuery(String namespace, String username) {
        // For example, ("ubud-test", "bob") gives {"namespace":"ubud-test","username":"bob"}. A
        // null argument becomes the text null inside the quotes.
        return String.format("{\"namespace\":\"%s\",\"username\":\"%s\"}", escapeJson(namespace), escapeJson(username));
    }

    // escapes backslashes and quotes so values cannot break out of the JSON string
    private static String escapeJson(String value) {
        if (null == value) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added before quotes are not doubled.
        // For example, a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Posts the document and stores the returned id in it.
     */
    public <ID extends Serializable, T extends BaseDocument<ID>> ResponseEntity<ID> createDocument(
            String namespace, 
            String kind, 
            ID id, 
            T document, 
            final Class<ID> idClazz) {
        // With a null id, the POST goes to the kind URL with no trailing /id.
        ResponseEntity<ID> response = restTemplate.postForEntity(buildUrl(namespace, kind, id, null), document,
                idClazz);
        // The document's id is overwritten with the response body, even when that body is null.
        document.set_id(response.getBody());
        return response;
    }

    public <T> ResponseEntity<T> getDocument(String namespace, String kind, Object id, final Class<T> clazz) {
        return restTemplate.getForEntity(buildUrl(namespace, kind, id, null), clazz);
    }
    
    public ResponseEntity<JdsUser> getJdsUser(String namespace, String username) {
        // User lookups always go to the admin namespace and the _Users kind. The namespace
        // argument only appears as a field inside the query.
        return queryDocument(
                JdsClient.NAMESPACE_ADMIN, 
                JdsClient.KIND_USERS, 
                buildQuery(namespace, username), 
                JdsUser.class);
    }

    public <T> ResponseEntity<T> queryDocument(String namespace, String kind, String query, final Class<T> clazz) {
        // The JSON is passed as a URI variable so RestTemplate expands and encodes it into
        // {query}. Written inline, its braces would be read as template variables.
        String url = buildUrl(namespace, kind, null, "q={query}&single=1");
        LOG.debug("GET {} for {}", url, clazz);
        System.out.println(String.format("GET %s for %s", url, clazz));
        return restTemplate.getForEntity(
                url, 
                clazz, 
                query);
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Each call wraps the current factory again; the newest wrapper's Authorization replaces the older ones.
     */
    public void setBasicAuthorization(String username, String password) {
        this.username = username;
        this.password = password;
        restTemplate.setRequestFactory(
                new AuthorizedClientHttpRequestFactory(
                    restTemplate.getRequestFactory(),
                    username,
                    password));
    }

    public <ID extends Serializable, T extends BaseDocument<ID>> ResponseEntity<ID> updateDocument(
            String namespace,
            String kind, 
           T document,
           final Class<ID> idClazz) {
        
        ID id = document.get_id();
        // A document whose id is null is posted to the kind URL, and unlike createDocument the
        // returned id is not stored back into it.
        return restTemplate.postForEntity(buildUrl(namespace, kind, id, null), document, idClazz);
    }
}
