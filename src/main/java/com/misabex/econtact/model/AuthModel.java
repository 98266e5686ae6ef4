/*
 * Bundles a username, service name and password into one object whose public fields the
 * constructor fills.
 */
package com.misabex.econtact.model;

public class AuthModel {
    public String username;
    public String service;
    public String password;

    public AuthModel(String username, String service, String password) {
        this.username = username;
        this.service = service;
        this.password = password;
    }
}
