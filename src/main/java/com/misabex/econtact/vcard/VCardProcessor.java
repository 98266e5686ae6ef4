/*
 * Runs as the body of a worker thread. run picks the parser, registers itself as the interpreter
 * and feeds it the request's bytes. The entry callbacks collect properties into a VCardEntry and
 * insert it with one applyBatch per entry. Error count, insert count and last URI sit in fields
 * shared by run and the callbacks. The listener always ends with onComplete, after either
 * onImportCanceled or onImportProcessed followed by onImportFinished.
 */
package com.misabex.econtact.vcard;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.net.Uri;
import android.provider.ContactsContract;

import com.android.vcard.VCardEntry;
import com.android.vcard.VCardInterpreter;
import com.android.vcard.VCardParser;
import com.android.vcard.VCardParser_V21;
import com.android.vcard.VCardParser_V30;
import com.android.vcard.VCardProperty;
import com.misabex.econtact.contacts.ContactsRestoreFragment;
import com.misabex.econtact.util.Sys;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * Parses the data of a ParseRequest with the parser version it was validated with and inserts each
 * entry as a contact, reporting every step to the listener. Interrupting its thread cancels it.
 */
public class VCardProcessor implements Runnable, VCardInterpreter {
    private final ParseRequest mRequest;
    private final ContentResolver mResolver;
    private final VCardParseListener mListener;

    private VCardParser mParser;
    private VCardEntry mEntry;
    private Uri mLastUri;
    private int mCount;
    private int mErrors;
    private boolean mCanceled;

    public VCardProcessor(ParseRequest request, ContentResolver resolver, VCardParseListener listener) {
        mRequest = request;
        mResolver = resolver;
        mListener = listener;
    }

    @Override
    public void run() {
        // Any version other than the 3.0 constant is read with the 2.1 parser.
        mParser = mRequest.vcardVersion == ContactsRestoreFragment.VCARD_VERSION_V30
                ? new VCardParser_V30() : new VCardParser_V21();
        mParser.addInterpreter(this);
        try {
            mParser.parse(new ByteArrayInputStream(mRequest.data));
        } catch (Exception e) {
            Sys.MyLog(e.getMessage());
            mErrors++;
        }
        if (mCanceled) {
            mListener.onImportCanceled(mRequest);
        } else {
            mListener.onImportProcessed(mErrors);
            mListener.onImportFinished(mRequest, mLastUri);
        }
        mListener.onComplete();
    }

    @Override
    public void onEntryStarted() {
        mEntry = new VCardEntry();
    }

    @Override
    public void onEntryEnded() {
        // Checked once per finished entry, so a cancel takes effect at the next entry boundary and
        // the entry just read is not inserted.
        if (Thread.currentThread().isInterrupted()) {
            mCanceled = true;
            mParser.cancel();
            return;
        }
        ArrayList<ContentProviderOperation> operations = mEntry.constructInsertOperations(mResolver, null);
        try {
            ContentProviderResult[] results = mResolver.applyBatch(ContactsContract.AUTHORITY, operations);
            // The first operation's result is kept as the contact URI.
            mLastUri = results[0].uri;
            // currentCount counts successful inserts only, so after errors it ends below
            // totalCount.
            mCount++;
            mListener.onImportParsed(mEntry, mCount, mRequest.entryCount);
        } catch (Exception e) {
            Sys.MyLog(e.getMessage());
            mErrors++;
        }
    }

    @Override
    public void onPropertyCreated(VCardProperty property) {
        mEntry.addProperty(property);
    }
}
