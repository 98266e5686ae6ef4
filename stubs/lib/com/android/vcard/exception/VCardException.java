/*
 * Stand-in for the com.android.vcard library (not served by any registry here): a small vCard
 * 2.1/3.0 reader written for this project, with the members eContact calls.
 */
package com.android.vcard.exception;

public class VCardException extends Exception {
    public VCardException(String message) {
        super(message);
    }
}
