/*
 * Walks through the client against a running server. Signed in as the admin named by the
 * arguments, it creates a db and then a user of that db. Only after both exist does it switch to
 * that user's credentials to create, read, update and query a note in the new db.
 */
package com.veltenia.gae.jds.client;

import com.veltenia.gae.jds.domain.BaseDocument;
import com.veltenia.gae.jds.domain.JdsUser;

import java.util.Arrays;

/**
 * Sets up a db and its user as the bootstrap admin, then keeps a note in that db as that user.
 * Arguments: the server's base URL (http://localhost:8080/ubud), the admin's name and password.
 */
public class JdsClientExample {

    /**
     * toString prints the id, which shows that createDocument wrote the new id back into the note.
     */
    public static class Note extends BaseDocument<Long> {
        public String text;

        @Override
        public String toString() {
            return text + " (id " + get_id() + ")";
        }
    }

    public static void main(String[] args) {
        // The time suffix gives each run a db name of its own.
        String db = "example" + System.currentTimeMillis();
        JdsClient client = new JdsClient(args[0]);
        client.setBasicAuthorization(args[1], args[2]);
        // A db is a document of the admin namespace's _DBs kind whose String id is the db's name.
        System.out.println("db: " + client.createDocument(
                JdsClient.NAMESPACE_ADMIN, "_DBs", db, new BaseDocument<String>(db), String.class).getBody());
        JdsUser user = new JdsUser();
        user.setUsername("ann");
        user.setPassword("secret");
        user.setNamespace(db);
        user.setRoles(Arrays.asList("ROLE_USER"));
        System.out.println("user id: " + client.createDocument(
                JdsClient.NAMESPACE_ADMIN, JdsClient.KIND_USERS, null, user, Long.class).getBody());
        JdsUser found = client.getJdsUser(db, "ann").getBody();
        System.out.println("found: " + found.getUsername() + " of " + found.getNamespace() + " " + found.getRoles());

        client.setBasicAuthorization("ann", "secret");
        Note note = new Note();
        note.text = "hello";
        client.createDocument(db, "notes", null, note, Long.class);
        System.out.println("created: " + note);
        System.out.println("read: " + client.getDocument(db, "notes", note.get_id(), Note.class).getBody());
        note.text = "hello again";
        System.out.println("updated: " + client.updateDocument(db, "notes", note, Long.class).getBody());
        // The query should match just this note, since queryDocument asks for a single result.
        System.out.println("queried: " + client.queryDocument(db, "notes", "{\"text\":\"hello again\"}", Note.class).getBody());
    }
}
