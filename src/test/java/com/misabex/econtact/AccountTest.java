/*
 * Exercises the account layer against the in-process test server from AppTestSupport. It covers
 * the user table of ContactsProvider, renewing a session from the stored login, the redirect to
 * login when renewal is refused, and sign-out. Each test reads the table back through the
 * ContentResolver to check that exactly one row, or none, remains.
 */
package com.misabex.econtact;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.misabex.econtact.model.AuthData;
import com.misabex.econtact.provider.SharedContactContract;
import com.misabex.econtact.provider.SharedContactContract.User;
import com.misabex.econtact.requests.FutureResponse;
import com.misabex.econtact.service.AccountManager;
import com.misabex.econtact.service.AccountStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestSupport {

    /**
     * Counts the rows a URI returns with no selection and closes the cursor before returning.
     */
    private static int count(Uri uri) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private Object[] reLogin(Activity activity) {
        // Slot 0 only marks completion, because error and data may both be null.
        final Object[] result = new Object[3];
        AccountManager.getInstance().reLoginUser(activity, new FutureResponse<AuthData>() {
            @Override
            public void onComplete(String message, Exception error, AuthData data) {
                result[0] = true;
                result[1] = error;
                result[2] = data;
            }
        });
        waitFor(() -> result[0] != null);
        return result;
    }

    @Test
    public void providerServesItemsOfActiveUsersOnly() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(User.USER_SESSION, "s0");
        values.put(User.USER_EMAIL, "bob@example.com");
        // Insert returns the item URI built from the session.
        assertEquals(User.buildUserWithSession("s0"), resolver.insert(User.CONTENT_URI, values));

        // The item URI finds nothing until the row is flagged active, while the collection URI
        // still lists the inactive row.
        assertEquals(0, count(User.buildUserWithSession("s0")));
        assertEquals(1, count(User.CONTENT_URI));
        values.put(User.USER_ACTIVE, 1);
        assertEquals(1, resolver.update(User.buildUserWithSession("s0"), values, null, null));
        assertEquals(1, count(User.buildUserWithSession("s0")));
        assertEquals(SharedContactContract.makeContentItemType("user"), resolver.getType(User.buildUserWithSession("s0")));
        assertEquals(SharedContactContract.makeContentType("user"), resolver.getType(User.CONTENT_URI));

        try {
            // A path the provider does not match throws UnsupportedOperationException back to the
            // caller.
            count(SharedContactContract.BASE_CONTENT_URI.buildUpon().appendPath("files").build());
            fail("unknown uri accepted");
        } catch (UnsupportedOperationException expected) {
        }
        boolean[] notified = new boolean[1];
        // Observes descendants too, so the delete on the item URI notifies this observer
        // registered on the collection.
        resolver.registerContentObserver(User.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                notified[0] = true;
            }
        });
        assertEquals(1, resolver.delete(User.buildUserWithSession("s0"), null, null));
        assertEquals(0, count(User.CONTENT_URI));
        assertTrue(notified[0]);
    }

    @Test
    public void expiredSessionIsRenewedFromTheStoredLogin() {
        AuthData before = signIn();
        // The server expires its sessions, yet reLoginUser authenticates afresh from the stored
        // login.
        server.expireSessions();

        Object[] result = reLogin(Robolectric.setupActivity(Activity.class));
        assertNull(result[1]);
        AuthData after = AccountStorage.getInstance().getAuthData();
        assertNotEquals(before.session, after.session);
        // Both counts show that the old session's row was replaced, not kept beside the new one.
        assertEquals(1, count(User.buildUserWithSession(after.session)));
        assertEquals(1, count(User.CONTENT_URI));
    }

    @Test
    public void refusedReLoginSendsTheUserToLogin() {
        signIn();
        // Registers the user again with another password, so the stored login is refused.
        server.addUser(USER, "changed");
        Activity activity = Robolectric.setupActivity(Activity.class);

        Object[] result = reLogin(activity);
        assertNotNull(result[1]);
        // The redirect happens inside the callback, so the activity's finishing is awaited through
        // the looper.
        waitFor(() -> activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signOutRemovesTheAccount() {
        signIn();
        AccountManager.getInstance().signOutUser();
        assertNull(AccountStorage.getInstance().getAuthData());
        assertEquals(0, count(User.CONTENT_URI));
    }
}
