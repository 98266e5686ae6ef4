package com.misabex.econtact.vcard;

import android.net.Uri;

import com.android.vcard.VCardEntry;

/**
 * Progress of a VCardProcessor; called on the processor's thread.
 */
public interface VCardParseListener {
    /**
     * An entry was inserted as a contact; currentCount of totalCount are done.
     */
    void onImportParsed(VCardEntry entry, int currentCount, int totalCount);

    /**
     * All entries were read; uri is the last contact inserted, or null when none was.
     */
    void onImportFinished(ParseRequest request, Uri uri);

    /**
     * Called instead of onImportProcessed and onImportFinished when the thread was interrupted.
     */
    void onImportCanceled(ParseRequest request);

    /**
     * Reports how many entries could not be inserted.
     */
    void onImportProcessed(int error);

    /**
     * Called last, after either outcome.
     */
    void onComplete();
}
