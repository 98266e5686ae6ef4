/*
 * Stand-in for the com.android.vcard library (not served by any registry here): a small vCard
 * 2.1/3.0 reader written for this project, with the members eContact calls.
 */
package com.android.vcard;

/**
 * Receives the structure of a vCard file from a VCardParser; each step is ignored unless overridden.
 */
public interface VCardInterpreter {
    /**
     * The library declares each step abstract; here each defaults to doing nothing.
     */
    default void onVCardStarted() {
    }

    default void onVCardEnded() {
    }

    default void onEntryStarted() {
    }

    default void onEntryEnded() {
    }

    default void onPropertyCreated(VCardProperty property) {
    }
}
