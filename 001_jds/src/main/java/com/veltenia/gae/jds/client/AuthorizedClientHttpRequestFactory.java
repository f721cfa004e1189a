/*
 * Builds an HTTP Basic Authorization value from a username and password and stores it in the
 * inherited header map, so that every request the wrapped factory creates carries it. The value is
 * the Base64 of "username:password" with the prefix "Basic ".
 */
package com.veltenia.gae.jds.client;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.security.core.codec.Base64;

public class AuthorizedClientHttpRequestFactory extends HeaderMapClientHttpRequestFactory {

    public static final String NAME_AUTHORIZATION = "Authorization";

    public AuthorizedClientHttpRequestFactory(ClientHttpRequestFactory delegate, Map<String, String> headerMap) {
        super(delegate, headerMap);
    }

    public AuthorizedClientHttpRequestFactory(ClientHttpRequestFactory delegate, String authorization) {
        super(delegate, new HashMap<String, String>());
        setAuthorization(authorization);
    }

    public AuthorizedClientHttpRequestFactory(ClientHttpRequestFactory delegate, String username, String password) {
        this(delegate, buildAuthorization(username, password));
    }

    public final void setAuthorization(String authorization) {
        // This uses put, so a later call replaces the earlier Authorization entry. A map passed to
        // the first constructor must accept put.
        this.getHeaderMap().put(NAME_AUTHORIZATION, authorization);
    }

    public final void setAuthorization(String username, String password) {
        setAuthorization(buildAuthorization(username, password));
    }

    public static String buildAuthorization(String username, String password) {

        // For example, "alice" and "pw" become "alice:pw", which encodes to "Basic YWxpY2U6cHc=".
        String plain = username + ':' + password;
        // UTF-8, as the server decodes it, whatever the platform default charset.
        byte[] b = Base64.encode(plain.getBytes(StandardCharsets.UTF_8));

        return String.format("Basic %s", new String(b));
    }
}
