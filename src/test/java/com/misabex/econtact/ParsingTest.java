/*
 * Checks the parsing helpers. ErrorsHandler turns a server error line into a numeric code, sorts
 * codes into fatal and non-fatal, and maps them to localized strings. ResponseParser turns an
 * upload answer into an UploadEntity. Robolectric is used only to supply the application context
 * that the resource lookups need.
 */
package com.misabex.econtact;

import android.content.Context;

import com.misabex.econtact.model.UploadEntity;
import com.misabex.econtact.service.ErrorsHandler;
import com.misabex.econtact.service.ResponseParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.misabex.econtact.service.ErrorsHandler.FatalErrors.DISK_QUOTA_EXCEEDED;
import static com.misabex.econtact.service.ErrorsHandler.FatalErrors.PERMISSION_DENIDED;
import static com.misabex.econtact.service.ErrorsHandler.FatalErrors.UNKNOWN_ERROR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ParsingTest {

    @Test
    public void serverErrorTextsMapToCodes() {
        assertEquals(DISK_QUOTA_EXCEEDED, ErrorsHandler.parseError("false\tDisk space quota exceeded."));
        // Matching ignores letter case and the spaces around the message. A line may hold the
        // message alone or the message after one tab-separated status field.
        assertEquals(DISK_QUOTA_EXCEEDED, ErrorsHandler.parseError("  DISK space quota exceeded. "));
        // A third tab-separated field stops the line from matching, so it gets the unknown code.
        assertEquals(UNKNOWN_ERROR, ErrorsHandler.parseError("false\tDisk space quota exceeded.\textra"));
        assertEquals(UNKNOWN_ERROR, ErrorsHandler.parseError(null));
        assertEquals(UNKNOWN_ERROR, ErrorsHandler.parseError("false\tSomething else."));
        // Text after a known message, here a path after a space, still maps to permission denied,
        // unlike the extra tab field above.
        assertEquals(PERMISSION_DENIDED, ErrorsHandler.parseError("x\tPermission denied to create new file. /a"));
        assertEquals(ErrorsHandler.NONCRITICAL.SAME_SOURCE_TARGET, ErrorsHandler.parseError("false\tSource and target are the same item."));
    }

    @Test
    public void codesAreFatalOrNotAndLocalized() {
        assertTrue(ErrorsHandler.isFatalError(DISK_QUOTA_EXCEEDED));
        assertFalse(ErrorsHandler.isFatalError(ErrorsHandler.NONCRITICAL.NOT_Replacing_Existing_file));
        // Zero is not treated as a fatal code.
        assertFalse(ErrorsHandler.isFatalError(0));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.disk_quota_ex), ErrorsHandler.getLocalizedError(context, DISK_QUOTA_EXCEEDED));
        // A non-fatal code with no text of its own falls back to the unknown-error string.
        assertEquals(context.getString(R.string.error_unknown),
                ErrorsHandler.getLocalizedError(context, ErrorsHandler.NONCRITICAL.NEW_NAME_IN_USE));
    }

    @Test
    public void uploadAnswersAreParsed() {
        // The size is read from the field after the tab, up to the line break. Whatever follows
        // the line break is ignored.
        UploadEntity done = ResponseParser.parseUploadResponse("true\t12\nrest");
        assertTrue(done.uploaded);
        assertEquals(Long.valueOf(12), done.size);
        // A bare true with no size field and a null answer both count as not uploaded.
        assertFalse(ResponseParser.parseUploadResponse("true").uploaded);
        assertFalse(ResponseParser.parseUploadResponse(null).uploaded);
        UploadEntity failed = ResponseParser.parseUploadResponse("false\tDisk space quota exceeded.");
        assertFalse(failed.uploaded);
        assertEquals("Disk space quota exceeded.", failed.errorString);
        // An empty message after the tab gives a null error string, not an empty one.
        assertNull(ResponseParser.parseUploadResponse("false\t").errorString);
    }
}
