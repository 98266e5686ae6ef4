/*
 * Lets an implementer report whether contacts can be read.
 */
package com.misabex.econtact;

public interface ContactPermissionListener {
    boolean canReadContacts();
}
