/*
 * Holds one signed-in account's session details as plain public fields, filled one by one after
 * the empty constructor or all at once by the eight-argument one.
 */
package com.misabex.econtact.model;

public class AuthData {
    public String session;
    public String server;
    public String service;
    public String fullname;
    public String email;
    public String hash;
    public String status;
    public String description;

    public AuthData() {
    }

    public AuthData(String session, String server, String service, String fullname, String email, String hash, String status, String description) {
        this.session = session;
        this.server = server;
        this.service = service;
        this.fullname = fullname;
        this.email = email;
        this.hash = hash;
        this.status = status;
        this.description = description;
    }

    @Override
    public String toString() {
        // Prints only session, server and email after the identity prefix; hash, status and the
        // rest are left out.
        return getClass().getName() + "@" + Integer.toHexString(hashCode())+
                "\n session: "+session+
                "\n server: "+server+
                "\n  + email: "+email;
    }
}
