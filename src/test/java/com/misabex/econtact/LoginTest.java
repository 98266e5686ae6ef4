/*
 * Drives the login screen and the main page through Robolectric. The tests check where each button
 * leads, what a successful login stores, and which message each refused or failed login shows.
 * Most tests go through the login helper, which fills both text fields and presses confirm. A real
 * request finishes in the background, so tests wait for stored account data or a dialog before
 * asserting. Account data lives in the AccountStorage singleton, and every failing case asserts
 * that it stays null.
 */
package com.misabex.econtact;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.misabex.econtact.contacts.ContactsActivity;
import com.misabex.econtact.main.MainPageActivity;
import com.misabex.econtact.model.AuthData;
import com.misabex.econtact.provider.SharedContactContract.User;
import com.misabex.econtact.service.AccountStorage;
import com.misabex.helper.ServerSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestSupport {

    /**
     * Starts a fresh LoginActivity on each call, so text typed in an earlier call never carries
     * over. Empty-field refusals answer at once, but a real request finishes later and the caller
     * must wait for its outcome.
     */
    private LoginActivity login(String name, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.etLoginName)).setText(name);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.btnConfirmLogin).performClick();
        return activity;
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null both when there is no dialog and when the latest one is the progress dialog.
        // Waiting for a non-null result therefore waits past the spinner to the message dialog
        // that follows it.
        return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void signedOutStartShowsMainPageAndItsLoginOpensLogin() {
        MainPageActivity main = Robolectric.setupActivity(MainPageActivity.class);
        main.findViewById(R.id.btnMainLogin).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // A separate login screen, not the one the intent above would start, checks that back
        // leads to the main page and ends the login screen itself.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.onBackPressed();
        assertEquals(MainPageActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginStoresTheAccountAndOpensContacts() {
        LoginActivity activity = login(USER, PASSWORD);
        // Stored auth data is the sign that the background login has finished. Only then is the
        // next started activity the contacts screen.
        waitFor(() -> AccountStorage.getInstance().getAuthData() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), next.getComponent().getClassName());
        AuthData stored = AccountStorage.getInstance().getAuthData();
        assertEquals(USER, stored.fullname);
        assertEquals("127.0.0.1", stored.server);
        // The user row is looked up by the session that the login stored, so a count of one shows
        // the login also wrote the account through the content provider.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(User.buildUserWithSession(stored.session), null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();

        // the next login screen offers the stored name, and a signed-in start skips the main page
        assertEquals(USER, ((EditText) Robolectric.setupActivity(LoginActivity.class).findViewById(R.id.etLoginName)).getText().toString());
        MainPageActivity main = Robolectric.setupActivity(MainPageActivity.class);
        assertEquals(ContactsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void signUpAndForgotPasswordOpenTheBrowser() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        activity.findViewById(R.id.btnSignupFreeTrial).performClick();
        Intent signUp = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, signUp.getAction());
        assertEquals("http://signup.accounts.example/cgi-bin/vo/signup.tm.vo", signUp.getDataString());
        activity.findViewById(R.id.forgotPasswordText).performClick();
        assertEquals("http://www.accounts.example/forget_password.html", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        // A name of only spaces is refused like an empty one, so the name is trimmed before the
        // check. Each refusal shows a toast without waiting, which shows no request was made.
        login("  ", PASSWORD);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errmsg_username), ShadowToast.getTextOfLatestToast());
        login(USER, "");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errmsg_password), ShadowToast.getTextOfLatestToast());
        // Neither refusal may leave account data behind.
        assertNull(AccountStorage.getInstance().getAuthData());
    }

    @Test
    public void refusedLoginShowsTheServerMessage() {
        login(USER, "wrong");
        // The wrong password gets an answer from the server, and the dialog shows the server's
        // message text unchanged.
        waitFor(() -> latestDialogMessage() != null);
        assertEquals("Invalid login name or password.", latestDialogMessage());
        assertNull(AccountStorage.getInstance().getAuthData());
    }

    @Test
    public void noConnectionAndUnreachableServerShowTheConnectionError() {
        String expected = RuntimeEnvironment.getApplication().getString(R.string.connection_error_mess);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so that it can be put back for the second half of the test.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        login(USER, PASSWORD);
        // With no active network the connection dialog is already there without any wait, so the
        // check happens before a request is sent.
        assertEquals(expected, latestDialogMessage());

        // Clears the first dialog so the next wait can only be ended by the new one.
        ShadowAlertDialog.reset();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Changing the authentication port makes the request fail to connect on a working network.
        // That failure must give the same connection message as having no network at all.
        ServerSettings.getInstance().Authenticate_Port = "9";
        login(USER, PASSWORD);
        waitFor(() -> latestDialogMessage() != null);
        assertEquals(expected, latestDialogMessage());
        assertNull(AccountStorage.getInstance().getAuthData());
    }
}
