/*
 * Tests JdsClient's requests and reply handling against a real HTTP server on a free localhost
 * port. For each request, the server logs the method, decoded URI and body, and the Authorization
 * header. It then answers 200 with whatever JSON the test put in reply, so a test sets reply,
 * calls the client and compares the logged requests.
 */
package com.veltenia.gae.jds.client;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.veltenia.gae.jds.client.JdsClientExample.Note;
import com.veltenia.gae.jds.domain.JdsUser;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives JdsClient against an HTTP server on localhost that records each request and answers reply.
 */
public class JdsClientTest {

    /**
     * One entry per request, in order, as "METHOD /decoded/uri body".
     */
    private final List<String> requests = new ArrayList<String>();
    /**
     * The Authorization header values of each request, or null when the request has none.
     */
    private final List<List<String>> authorizations = new ArrayList<List<String>>();
    private String reply;
    private HttpServer server;
    private JdsClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the client's base URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The \A delimiter makes next() return the whole body; an empty body has no token, so
            // nothing follows the URI.
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            requests.add(exchange.getRequestMethod() + " " + URLDecoder.decode(exchange.getRequestURI().toString(), "UTF-8")
                    + (body.hasNext() ? " " + body.next() : ""));
            authorizations.add(exchange.getRequestHeaders().get("Authorization"));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            byte[] bytes = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        client = new JdsClient("http://localhost:" + server.getAddress().getPort() + "/ubud");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Note note(Long id, String text) {
        Note note = new Note();
        note.set_id(id);
        note.text = text;
        return note;
    }

    @Test
    public void createDocument() {
        reply = "7";
        Note note = note(null, "hi");
        // The reply 7 is both the returned id and the id the client stores into the note.
        assertEquals(Long.valueOf(7), client.createDocument("shop", "notes", null, note, Long.class).getBody());
        assertEquals(Long.valueOf(7), note.get_id());
        client.createDocument("shop", "notes", 8L, note(8L, "ho"), Long.class);
        // With an explicit id, the id goes into the path; without one, the body still carries _id
        // as null.
        assertEquals(Arrays.asList("POST /ubud/shop/notes {\"_id\":null,\"text\":\"hi\"}",
                "POST /ubud/shop/notes/8 {\"_id\":8,\"text\":\"ho\"}"), requests);
    }

    @Test
    public void getDocument() {
        reply = "{\"text\":\"hi\",\"_id\":7}";
        Note note = client.getDocument("shop", "notes", 7, Note.class).getBody();
        assertEquals("hi 7", note.text + " " + note.get_id());
        assertEquals("GET /ubud/shop/notes/7", requests.get(0));
    }

    @Test
    public void updateDocument() {
        reply = "7";
        assertEquals(Long.valueOf(7), client.updateDocument("shop", "notes", note(7L, "ho"), Long.class).getBody());
        assertEquals("POST /ubud/shop/notes/7 {\"_id\":7,\"text\":\"ho\"}", requests.get(0));
    }

    @Test
    public void queryDocument() {
        reply = "{\"text\":\"hi\",\"_id\":7}";
        assertEquals("hi", client.queryDocument("shop", "notes", "{\"text\":\"hi\"}", Note.class).getBody().text);
        // The query JSON is sent in q, and single=1 asks for one document rather than a list.
        assertEquals("GET /ubud/shop/notes?q={\"text\":\"hi\"}&single=1", requests.get(0));
    }

    @Test
    public void getJdsUser() {
        reply = "{\"username\":\"ann\",\"password\":\"pw\",\"namespace\":\"shop\",\"roles\":[\"ROLE_USER\"],\"_id\":3}";
        JdsUser user = client.getJdsUser("shop", "ann").getBody();
        assertEquals("ann pw shop [ROLE_USER] 3",
                user.getUsername() + " " + user.getPassword() + " " + user.getNamespace() + " " + user.getRoles() + " " + user.get_id());
        // The first ubud is the base URL's path and the second is the admin namespace; the user is
        // found by querying _Users for the namespace and username.
        assertEquals("GET /ubud/ubud/_Users?q={\"namespace\":\"shop\",\"username\":\"ann\"}&single=1", requests.get(0));
    }

    @Test
    public void basicAuthorization() {
        reply = "{}";
        client.setBasicAuthorization("user", "pw");
        client.getDocument("shop", "notes", 7, Note.class);
        client.setBasicAuthorization("jörg", "pw");
        client.getDocument("shop", "notes", 7, Note.class);
        // Each request carries exactly one Basic header, so a second setBasicAuthorization
        // replaces the first; the non-ASCII name fixes the charset the credentials are encoded in.
        assertEquals(Arrays.asList(Arrays.asList("Basic dXNlcjpwdw=="), Arrays.asList("Basic asO2cmc6cHc=")), authorizations);
    }
}
