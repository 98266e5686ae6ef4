/*
 * Checks the settings screen. It is reached from the contacts screen's third tab, shows the
 * account and app details, switches language by restarting itself, signs out after a confirmation,
 * and starts share and support choosers. Each test signs in first and builds activities with
 * setup(). Robolectric does not run started activities, so each check reads the intent a click
 * produced through getNextStartedActivity. Dialogs are taken as the latest AlertDialog Robolectric
 * recorded.
 */
package com.misabex.econtact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.misabex.econtact.contacts.ContactsActivity;
import com.misabex.econtact.service.AccountStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestSupport {

    /**
     * The view with this id must be a TextView, or the cast throws.
     */
    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SettingsActivity open(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static void click(AlertDialog dialog, int button) {
        // The button's listener may post work, so waitFor lets it run before the caller asserts.
        dialog.getButton(button).performClick();
        waitFor(() -> true);
    }

    @Test
    public void settingsTabShowsTheAccountAndReturnsToContacts() {
        signIn();
        ContactsActivity contacts = Robolectric.setupActivity(ContactsActivity.class);
        ((ViewGroup) contacts.findViewById(R.id.sliding_tabs)).getChildAt(2).performClick();
        // The tab at index 2 is the one that starts settings.
        Intent settingsIntent = shadowOf(contacts).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());

        SettingsActivity settings = open(settingsIntent);
        assertEquals(USER, text(settings, R.id.accountUsername));
        // Expected values for the test build: version "1.0" and English as the default language.
        assertEquals("1.0", text(settings, R.id.appVersion));
        assertEquals("English", text(settings, R.id.currentLanguage));

        // Back does not just close the screen: it starts contacts explicitly and then finishes.
        settings.onBackPressed();
        assertEquals(ContactsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void languageSwitchIsSavedAndTheScreenRestartsInIt() {
        signIn();
        SettingsActivity settings = open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        settings.findViewById(R.id.accountLanguageAction).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog offers two languages: English at position 0 and German at position 1.
        assertEquals(2, dialog.getListView().getAdapter().getCount());

        shadowOf(dialog).clickOnItem(0);
        // Picking the language already in use starts nothing.
        assertNull(shadowOf(settings).getNextStartedActivity());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("de", LanguageManager.getCurrentLanguage(settings));
        assertEquals(1, LanguageManager.getPickedLangPos(settings));
        // Picking another language saves its code and list position, then restarts settings with a
        // flag marking the change.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra(SettingsActivity.SETTINGS_LANGUAGE_CHANGED, false));
        assertTrue(settings.isFinishing());

        SettingsActivity restarted = open(restart);
        // The restarted screen reads the saved language, so both its label and its resources are
        // in German.
        assertEquals("Deutsch", text(restarted, R.id.currentLanguage));
        assertEquals("Einstellungen", restarted.getString(R.string.settings_title));

        restarted.findViewById(R.id.faqAction).performClick();
        Intent faq = shadowOf(restarted).getNextStartedActivity();
        // The FAQ address carries the current language code as a path segment.
        assertEquals("http://www.vendor.example/de/faq.html", faq.getStringExtra("FaqUrl"));
        FAQWebview page = Robolectric.buildActivity(FAQWebview.class, faq).setup().get();
        // The FAQ activity's content view is the WebView itself, the first child of the content
        // frame.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://www.vendor.example/de/faq.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void logoutAsksThenSignsOutClosesContactsAndOpensLogin() {
        signIn();
        ContactsActivity contacts = Robolectric.setupActivity(ContactsActivity.class);
        SettingsActivity settings = open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));

        settings.findViewById(R.id.accountLogoutAction).performClick();
        // Cancelling keeps the stored login and leaves contacts open.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(AccountStorage.getInstance().getAuthData());
        assertFalse(contacts.isFinishing());

        settings.findViewById(R.id.accountLogoutAction).performClick();
        // Confirming clears the login, finishes the separately opened contacts screen and starts
        // login.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(AccountStorage.getInstance().getAuthData());
        assertTrue(contacts.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tellFriendAndSupportStartTheirChoosers() {
        signIn();
        SettingsActivity settings = open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));

        settings.findViewById(R.id.tellFriendAction).performClick();
        // A chooser is started, so the real share intent sits inside its EXTRA_INTENT.
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(settings.getString(R.string.tell_friend_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(settings.getString(R.string.tell_friend_email_body), share.getStringExtra(Intent.EXTRA_TEXT));

        settings.findViewById(R.id.supportAction).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The support subject is filled with the app version and the device's OS release.
        assertEquals(settings.getString(R.string.request_support_subject, "1.0", android.os.Build.VERSION.RELEASE),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
