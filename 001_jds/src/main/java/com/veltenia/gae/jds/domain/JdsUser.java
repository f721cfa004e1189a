/*
 * Holds one user's username, password, namespace and role names on top of a Long-keyed
 * BaseDocument; its getters and setters give JSON the keys username, password, namespace and
 * roles, next to the inherited _id.
 */
package com.veltenia.gae.jds.domain;

import java.util.List;

/**
 * A user document of the admin namespace's user kind, as the server signs it in.
 */
public class JdsUser extends BaseDocument<Long> {

    private String username;

    private String password;

    private String namespace;

    /**
     * setRoles keeps the list it is given, and getRoles returns that same list.
     */
    private List<String> roles;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}
