/*
 * Runs the real web app in process: the root and dispatcher Spring contexts come from
 * src/main/webapp, and requests pass through the namespace filter, the security filter and the
 * dispatcher in that order. Each test gets a fresh local datastore and starts with the db shop and
 * its user ann, both created by the admin. The tests check status codes and JSON bodies for
 * document CRUD, queries, db separation and sign-in.
 */
package com.veltenia.gae.jds.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;

import javax.servlet.Filter;
import javax.servlet.ServletContextEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.mock.web.PassThroughFilterChain;
import org.springframework.security.core.codec.Base64;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The web app as web.xml joins it: the WEB-INF Spring files, the namespace
 * filter, the security filter chain and the dispatcher, on a local datastore.
 */
public class JdsWebAppTest {

	/**
	 * Name and password pairs sent as Basic credentials; ADMIN matches the system properties set
	 * in startWebApp.
	 */
	private static final String ADMIN = "admin:admin", ANN = "ann:pw";

	/**
	 * Built once for the class and shared by every test.
	 */
	private static Filter namespaceFilter, securityFilter;
	private static DispatcherServlet servlet;

	/**
	 * Each test gets an empty local datastore between helper.setUp and tearDown, so the db and
	 * user are recreated before every test.
	 */
	private final LocalServiceTestHelper helper = new LocalServiceTestHelper(
			new LocalDatastoreServiceTestConfig());

	@BeforeClass
	public static void startWebApp() throws Exception {
		// The admin's name and password are given as these properties, matching ADMIN.
		System.setProperty("jds.admin.username", "admin");
		System.setProperty("jds.admin.password", "admin");
		// The path is relative to the working directory, so the tests must run from the module
		// folder.
		MockServletContext sc = new MockServletContext("src/main/webapp",
				new FileSystemResourceLoader());
		// The root context is loaded first so the proxies below can find their target beans in it
		// by filter name.
		new ContextLoaderListener().contextInitialized(new ServletContextEvent(sc));
		MockFilterConfig namespaceConfig = new MockFilterConfig(sc, "jdsUserService");
		// targetFilterLifecycle makes the proxy also call init on the jdsUserService bean.
		namespaceConfig.addInitParameter("targetFilterLifecycle", "true");
		namespaceFilter = new DelegatingFilterProxy();
		namespaceFilter.init(namespaceConfig);
		securityFilter = new DelegatingFilterProxy();
		securityFilter.init(new MockFilterConfig(sc, "springSecurityFilterChain"));
		servlet = new DispatcherServlet();
		// The servlet name ubud decides which WEB-INF servlet context file the dispatcher loads.
		servlet.init(new MockServletConfig(sc, "ubud"));
	}

	@Before
	public void setUp() throws Exception {
		helper.setUp();
		// Order matters: ann's sign-in needs the shop db to exist, as signIn shows for a user of a
		// db that was never created.
		call("POST", "ubud/_DBs/shop", ADMIN, "{}");
		create("ubud/_Users", ADMIN, "{\"username\":\"ann\",\"password\":\"pw\",\"namespace\":\"shop\",\"roles\":[\"ROLE_USER\"]}");
	}

	@After
	public void tearDown() {
		helper.tearDown();
	}

	private static MockHttpServletResponse call(String method, String path,
			String user, String body, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method,
				"/ubud/" + path);
		// The mock request does not split the URI, so the servlet path and path info are set by
		// hand for the dispatcher's mapping.
		request.setServletPath("/ubud");
		request.setPathInfo("/" + path);
		request.addHeader("Authorization",
				"Basic " + new String(Base64.encode(user.getBytes("UTF-8"))));
		if (null != body) {
			request.addHeader("Content-Type", "application/json");
			request.setContent(body.getBytes("UTF-8"));
		}
		// params must come in name, value pairs.
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Filters run outermost first: the namespace filter, then security, then the servlet.
		new PassThroughFilterChain(namespaceFilter, new PassThroughFilterChain(
				securityFilter, new PassThroughFilterChain(servlet))).doFilter(
				request, response);
		return response;
	}

	private static String create(String path, String user, String body)
			throws Exception {
		MockHttpServletResponse response = call("POST", path, user, body);
		assertEquals(200, response.getStatus());
		return response.getContentAsString();
	}

	private static void assertResponse(int status, String content,
			MockHttpServletResponse response) throws Exception {
		assertEquals(status, response.getStatus());
		assertEquals(content, response.getContentAsString());
	}

	@Test
	public void createDocument() throws Exception {
		String id = create("shop/fruit", ANN, "{\"name\":\"apple\"}");
		assertTrue(id, id.matches("\\d+"));
	}

	@Test
	public void getDocument() throws Exception {
		String id = create("shop/fruit", ANN, "{\"name\":\"apple\"}");
		assertResponse(200, "{\"name\":\"apple\",\"_id\":" + id + "}",
				call("GET", "shop/fruit/" + id, ANN, null));
		// A missing id answers 404 with an empty JSON object.
		assertResponse(404, "{}", call("GET", "shop/fruit/99", ANN, null));
	}

	@Test
	public void getDocuments() throws Exception {
		String apple = create("shop/fruit", ANN, "{\"name\":\"apple\"}");
		String pear = create("shop/fruit", ANN, "{\"name\":\"pear\"}");
		String list = call("GET", "shop/fruit", ANN, null).getContentAsString();
		assertTrue(list, list.contains(apple) && list.contains(pear));
	}

	@Test
	public void queryDocument() throws Exception {
		String id = create("shop/fruit", ANN, "{\"name\":\"apple\",\"n\":1}");
		create("shop/fruit", ANN, "{\"name\":\"pear\",\"n\":1}");
		assertResponse(200, "{\"name\":\"apple\",\"n\":1,\"_id\":" + id + "}",
				call("GET", "shop/fruit", ANN, null, "q", "{\"name\":\"apple\",\"n\":1}", "single", "1"));
		assertResponse(404, "{}", call("GET", "shop/fruit", ANN, null, "q", "{\"n\":2}", "single", "1"));
		// Both fruits have n 1, so a single-result query fails with 400; so does a q that is not
		// JSON.
		assertResponse(400, "{}", call("GET", "shop/fruit", ANN, null, "q", "{\"n\":1}", "single", "1"));
		assertResponse(400, "{}", call("GET", "shop/fruit", ANN, null, "q", "apple", "single", "1"));
	}

	@Test
	public void queryDocuments() throws Exception {
		String apple = create("shop/fruit", ANN, "{\"name\":\"apple\",\"n\":1}");
		String pear = create("shop/fruit", ANN, "{\"name\":\"pear\",\"n\":2}");
		String found = call("GET", "shop/fruit", ANN, null, "q", "{\"n\":1}").getContentAsString();
		assertTrue(found, found.contains(apple) && !found.contains(pear));
		assertEquals(400, call("GET", "shop/fruit", ANN, null, "q", "apple").getStatus());
	}

	@Test
	public void updateDocument() throws Exception {
		String id = create("shop/fruit", ANN, "{\"name\":\"apple\"}");
		// Update answers with the id and replaces the stored properties.
		assertResponse(200, id, call("POST", "shop/fruit/" + id, ANN, "{\"name\":\"pear\",\"_id\":" + id + "}"));
		assertResponse(200, "{\"name\":\"pear\",\"_id\":" + id + "}",
				call("GET", "shop/fruit/" + id, ANN, null));
		// A POST to a non-numeric id creates the document under that key name, and the reply is
		// the name.
		assertEquals("kiwi", create("shop/fruit/kiwi", ANN, "{}"));
		assertResponse(200, "{\"_id\":\"kiwi\"}", call("GET", "shop/fruit/kiwi", ANN, null));
	}

	@Test
	public void deleteDocument() throws Exception {
		String id = create("shop/fruit", ANN, "{\"name\":\"apple\"}");
		assertResponse(200, "true", call("DELETE", "shop/fruit/" + id, ANN, null));
		// Deleting again answers 404 with false.
		assertResponse(404, "false", call("DELETE", "shop/fruit/" + id, ANN, null));
	}

	@Test
	public void oneNamespacePerDb() throws Exception {
		String id = create("a/fruit", ADMIN, "{\"name\":\"apple\"}");
		// The same id in another db is not found, because each db has its own namespace.
		assertEquals(404, call("GET", "b/fruit/" + id, ADMIN, null).getStatus());
		assertEquals(200, call("GET", "a/fruit/" + id, ADMIN, null).getStatus());
	}

	@Test
	public void signIn() throws Exception {
		assertEquals(200, call("GET", "shop/fruit", ANN, null).getStatus());
		assertEquals(401, call("GET", "shop/fruit", "ann:wrong", null).getStatus());
		// ann belongs to shop, so her credentials fail for any other db.
		assertEquals(401, call("GET", "other/fruit", ANN, null).getStatus());
		create("ubud/_Users", ADMIN, "{\"username\":\"ned\",\"password\":\"pw\",\"namespace\":\"nodb\",\"roles\":[\"ROLE_USER\"]}");
		// ned's db nodb was never created, so his sign-in fails.
		assertEquals(401, call("GET", "nodb/fruit", "ned:pw", null).getStatus());
	}
}
