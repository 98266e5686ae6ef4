/*
 * Stand-in for the com.android.vcard library (not served by any registry here): a small vCard
 * 2.1/3.0 reader written for this project, with the members eContact calls.
 */
package com.android.vcard;

/**
 * Receives the structure of a vCard file from a VCardParser.
 */
public interface VCardInterpreter {
    void onVCardStarted();

    void onVCardEnded();

    void onEntryStarted();

    void onEntryEnded();

    void onPropertyCreated(VCardProperty property);
}
