/*
 * Drives ContactsActivity end to end. Each test signs in, seeds the phone's contacts and
 * optionally grants the contact permissions. It then clicks through select mode and backup while
 * waitFor pumps the looper until lists or dialogs appear. Backups are checked as files in the
 * signed-in user's Private folder on the test server, and outcomes through the latest alert's
 * message. Server quota and session expiry are switched per test to reach the error and re-login
 * paths.
 */
package com.misabex.econtact;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.misabex.econtact.contacts.ContactsActivity;
import com.misabex.econtact.contacts.ContactsFragment;
import com.misabex.helper.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTestSupport {
    private ContactsActivity activity;

    /**
     * Permissions are granted before the activity starts, so the fragment can read contacts at
     * once; the test waits for the fragment to appear in content_frame before returning it.
     */
    private ContactsFragment open(boolean granted, String... names) {
        signIn();
        phoneContacts(names);
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Utility.contactPermissions);
        }
        activity = Robolectric.setupActivity(ContactsActivity.class);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null);
        return (ContactsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.listview);
    }

    private void pick(int position) {
        ListView list = list();
        // Builds the row's view through the adapter and clicks it, which toggles the row's pick in
        // select mode.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private String counter() {
        return ((TextView) activity.findViewById(R.id.selectedCounter)).getText().toString();
    }

    private static File[] backups() {
        File[] files = userFile("Private").listFiles();
        // A missing folder means no backup was written.
        return files == null ? new File[0] : files;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Progress dialogs are skipped, so a running backup's spinner is not mistaken for its
        // result.
        return dialog == null || dialog instanceof ProgressDialog ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private void waitForList(int rows) {
        // At least that many rows, because the list fills asynchronously.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() >= rows);
    }

    @Test
    public void pickedContactsAreBackedUpToTheServer() throws Exception {
        open(true, "Carol", "alice", "Bob");
        waitForList(3);
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.sliding_tabs);
        // Three tabs are expected, with these icon resources in tab order.
        int[] icons = {R.drawable.icon_contactfiles2, R.drawable.icon_mycontact, R.drawable.icon_setting2};
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = (ImageView) tabs.getChildAt(i).findViewById(R.id.tabIcon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        ListAdapter adapter = list().getAdapter();
        // Rows come sorted by name ignoring case, so the lowercase name comes first.
        assertEquals(Arrays.asList("alice", "Bob", "Carol"),
                Arrays.asList(adapter.getItem(0), adapter.getItem(1), adapter.getItem(2)));

        activity.findViewById(R.id.wantToBackupView).performClick();
        // Rows 0 and 2 are picked, so the counter reads 2 and the backup holds those two contacts
        // in list order.
        pick(0);
        pick(2);
        assertEquals(activity.getString(R.string.contacts_picked, 2), counter());
        activity.findViewById(R.id.backupNowView).performClick();
        waitFor(() -> activity.getString(R.string.backup_success).equals(dialogMessage()));
        // The success reloads the contacts into a new list; a reload left running would query
        // the next test's contacts, which may not be there yet.
        waitForList(3);

        File[] files = backups();
        assertEquals(1, files.length);
        // Four-digit year, two-digit month and day, then six more digits, followed by
        // -backupContacts.vcf.
        assertTrue(files[0].getName().matches("\\d{4}-\\d{2}-\\d{2}-\\d{6}-backupContacts\\.vcf"));
        // The file is the picked contacts' vCards concatenated byte for byte, in list order.
        assertEquals(vcard("alice") + vcard("Carol"), new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
        // No log line may contain a picked contact's name.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("Carol"));
        }
    }

    @Test
    public void contactThatCannotBeReadFailsTheBackup() {
        open(true, "Ann", "Ben");
        waitForList(2);
        activity.findViewById(R.id.wantToBackupView).performClick();
        pick(0);
        pick(1);
        // Deleting the second picked contact by its lookup key after picking makes its read fail
        // during the backup.
        activity.getContentResolver().delete(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "key-Ben"), null, null);
        activity.findViewById(R.id.backupNowView).performClick();
        waitFor(() -> activity.getString(R.string.error_unknown).equals(dialogMessage()));
        // A failed read writes no file at all, not even a partial one.
        assertEquals(0, backups().length);
    }

    @Test
    public void selectAllDeselectAllCancelAndBack() {
        ContactsFragment fragment = open(true, "Ann", "Ben", "Cid");
        waitForList(3);
        activity.findViewById(R.id.wantToBackupView).performClick();
        assertTrue(fragment.isSelectMode());

        TextView selectAll = (TextView) activity.findViewById(R.id.btnSelectAll);
        selectAll.performClick();
        assertEquals(activity.getString(R.string.contacts_picked, 3), counter());
        // With all rows picked, the button becomes deselect all, and its next click clears every
        // pick.
        assertEquals(activity.getString(R.string.button_deselect_all), selectAll.getText().toString());
        selectAll.performClick();
        assertEquals(activity.getString(R.string.contacts_picked, 0), counter());
        // Picking the same row twice unpicks it, so only row 2 remains picked.
        pick(1);
        pick(1);
        pick(2);
        assertEquals(activity.getString(R.string.contacts_picked, 1), counter());

        // Cancel leaves select mode and clears every pick.
        activity.findViewById(R.id.btnCancelSelect).performClick();
        assertFalse(fragment.isSelectMode());
        assertEquals(0, fragment.getContactsListAdapter().getPickedNum());

        activity.findViewById(R.id.wantToBackupView).performClick();
        // In select mode, back only leaves select mode and shows no dialog; the second back asks
        // the quit question.
        activity.onBackPressed();
        assertFalse(fragment.isSelectMode());
        assertEquals(null, dialogMessage());
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.you_want_quick_question), dialogMessage());
    }

    @Test
    public void noContactsShowTheEmptyState() {
        open(true);
        ViewFlipper empty = (ViewFlipper) activity.findViewById(R.id.contentFlipper);
        // Child 1 of the flipper is the empty state.
        waitFor(() -> empty.getDisplayedChild() == 1);
    }

    @Test
    public void deniedPermissionShowsTheEmptyState() {
        ContactsFragment denied = open(false, "Ann");
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.contentFlipper);
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        // A denial delivered straight to the fragment switches to the empty state at once, without
        // pumping the looper.
        denied.onRequestPermissionsResult(155, Utility.contactPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, flipper.getDisplayedChild());
    }

    @Test
    public void backupWithNothingPickedWarns() {
        open(true, "Ann");
        waitForList(1);
        activity.findViewById(R.id.wantToBackupView).performClick();
        activity.findViewById(R.id.backupNowView).performClick();
        // The warning shows synchronously and nothing is uploaded.
        assertEquals(activity.getString(R.string.please_select_one), dialogMessage());
        assertEquals(0, backups().length);
    }

    @Test
    public void quotaFailureShowsTheLocalizedError() {
        open(true, "Ann");
        waitForList(1);
        // The quota of 10 is set after sign-in and listing, so the upload, not the login, is
        // refused with the quota error.
        server.setQuota(10);
        activity.findViewById(R.id.wantToBackupView).performClick();
        pick(0);
        activity.findViewById(R.id.backupNowView).performClick();
        waitFor(() -> activity.getString(R.string.disk_quota_ex).equals(dialogMessage()));
        assertEquals(0, backups().length);
    }

    @Test
    public void expiredSessionLogsInAgainAndRetriesTheBackup() {
        open(true, "Ann");
        waitForList(1);
        // Sessions expire after the list loads; the backup's session-expired reply triggers a
        // re-login, and the retry succeeds with one file.
        server.expireSessions();
        activity.findViewById(R.id.wantToBackupView).performClick();
        pick(0);
        activity.findViewById(R.id.backupNowView).performClick();
        waitFor(() -> activity.getString(R.string.backup_success).equals(dialogMessage()));
        waitForList(1);
        assertEquals(1, backups().length);
    }
}
