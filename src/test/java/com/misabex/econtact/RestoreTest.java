/*
 * Tests restoring contacts from backup vCard files. One path lists the .vcf files of the user's
 * Private folder on the test server in the first tab of the contacts screen. A single file is then
 * picked in restore mode, downloaded through ContactDownloadActivity and handed to a vCard viewer.
 * The other path is ContactsRestoreActivity's local restore, which deletes the phone's contacts
 * first. Server files are written straight into the user's folder before a screen opens, and
 * downloads are completed by hand because the shadowed download manager only records requests.
 */
package com.misabex.econtact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.misabex.econtact.contacts.ContactsActivity;
import com.misabex.econtact.contacts.ContactsRestoreActivity;
import com.misabex.helper.Utility;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.PhoneContactsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RestoreTest extends AppTestSupport {
    /**
     * Set by openFiles or by tests that build the contacts screen themselves. The waits in those
     * tests read it from lambdas.
     */
    private ContactsActivity activity;

    @Before
    public void mountStorage() {
        // Runs before each test. The downloaded file checked later is written under external
        // storage, which has to be mounted for that.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Missing parent folders are created first, so nested paths such as Private/a.vcf can be
     * written.
     */
    private static void serverFile(String path, String content) throws Exception {
        File file = userFile(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the backup files tab, signed in, and waits for its listing. */
    private ListView openFiles() {
        signIn();
        activity = Robolectric.setupActivity(ContactsActivity.class);
        ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0).performClick();
        // The listing counts as done once a dialog exists that is not a progress dialog still
        // showing. Either an error dialog or a dismissed spinner ends the wait.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null
                && !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog && ShadowAlertDialog.getLatestDialog().isShowing()));
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Progress dialogs count as no dialog. Some dialogs carry their text as a message and
        // others in a custom TextView, so a null or empty message falls back to the view's text.
        if (dialog == null || dialog instanceof ProgressDialog) {
            return null;
        }
        CharSequence message = shadowOf(dialog).getMessage();
        return message != null && message.length() > 0 ? message.toString() : ((TextView) shadowOf(dialog).getView()).getText().toString();
    }

    private static int rowColor(ListView list, int position) {
        // Builds a fresh row from the adapter, so the color reflects the adapter's current pick
        // rather than a view on screen. The row's background must be a ColorDrawable for the cast
        // to hold.
        return ((ColorDrawable) list.getAdapter().getView(position, null, list).getBackground()).getColor();
    }

    private static void click(ListView list, int position) {
        // Clicks a freshly built row view, passing the position as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Does the download manager's part: fetches the request's URL, writes its destination, reports the status. */
    private static void completeDownload(boolean successful) throws Exception {
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Taking the count minus one as the id assumes ids run from zero in the order requests
        // were enqueued. That picks the newest request, the one the downloader just made.
        long id = shadowOf(manager).getRequestCount() - 1;
        DownloadManager.Request enqueued = shadowOf(manager).getRequest(id);
        enqueued.setDescription("");
        ShadowDownloadManager.ShadowRequest request = shadowOf(enqueued);
        if (successful) {
            // Only a successful download fetches the request's URL from the test server and writes
            // it to the destination. A failed one leaves the destination unwritten.
            try (InputStream in = new URL(request.getUri().toString()).openStream();
                 OutputStream out = new FileOutputStream(request.getDestination().getPath())) {
                IOUtils.copy(in, out);
            }
        }
        request.setStatus(successful ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        // The broadcast carries the id, so the downloader can find this request and read the
        // status set just above.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The always-true wait is there to let the broadcast be handled before the caller checks
        // the downloader.
        waitFor(() -> true);
    }

    @Test
    public void listsTheVcfFilesOfPrivate() throws Exception {
        serverFile("Private/b-backupContacts.vcf", "x");
        serverFile("Private/A.VCF", "x");
        serverFile("Private/notes.txt", "x");
        ListView list = openFiles();
        // Three rows for two files: notes.txt is left out, the upper-case .VCF extension still
        // counts, and the adapter holds one row beyond the file names.
        assertEquals(2 + 1, list.getAdapter().getCount());
        assertEquals("A.VCF", list.getAdapter().getItem(0));
        assertEquals("b-backupContacts.vcf", list.getAdapter().getItem(1));
        // Child 0 of the flipper is the list and child 1 is the empty state.
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.contentFlipper)).getDisplayedChild());
    }

    @Test
    public void noFilesShowTheEmptyStateAndServerMessagesShowAsTheyAre() throws Exception {
        openFiles();
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.contentFlipper)).getDisplayedChild());
        assertEquals(activity.getString(R.string.empty_contact_files),
                ((TextView) activity.findViewById(R.id.noContactstext)).getText().toString());

        // Replacing the Private folder with a plain file of the same name makes the server refuse
        // the listing. Its error text is shown unchanged.
        File privateFolder = userFile("Private");
        privateFolder.delete();
        privateFolder.createNewFile();
        openFiles();
        assertEquals("Folder to contain target item does not exist.", dialogText());
        // Even with the listing failed, entering restore mode and cancelling it must bring back
        // the enter-restore button.
        activity.findViewById(R.id.wantToRestoreView).performClick();
        activity.findViewById(R.id.btnCancel).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wantToRestoreView).getVisibility());
    }

    @Test
    public void listingAnswerWithoutAMessagePartIsShownAsItIs() throws Exception {
        // This server answers every request with 503 and a plain body. The listing shows that body
        // as the dialog title, since there is no message part to split off.
        HttpServer unavailable = replying(exchange -> reply(exchange, 503, "Service unavailable"));
        // signIn returns the stored auth data, so its server field is pointed at this server
        // before the screen opens.
        signIn().server = address(unavailable);
        activity = Robolectric.setupActivity(ContactsActivity.class);
        ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0).performClick();
        waitFor(() -> "Service unavailable".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        unavailable.stop(0);
    }

    @Test
    public void expiredSessionLogsInAgainAndLists() throws Exception {
        serverFile("Private/a.vcf", "x");
        signIn();
        // With every session expired, the listing has to log in again on its own. The test
        // therefore waits for the adapter rather than for a dialog.
        server.expireSessions();
        activity = Robolectric.setupActivity(ContactsActivity.class);
        ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0).performClick();
        waitFor(() -> activity.findViewById(android.R.id.list) != null
                && ((ListView) activity.findViewById(android.R.id.list)).getAdapter() != null);
        assertEquals("a.vcf", ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getItem(0));
    }

    @Test
    public void oneFileAtATimeIsPickedInRestoreMode() throws Exception {
        serverFile("Private/a.vcf", "x");
        serverFile("Private/b.vcf", "x");
        ListView list = openFiles();
        int picked = ContextCompat.getColor(activity, R.color.picked_file_bg);
        int plain = ContextCompat.getColor(activity, R.color.white);

        // A click before restore mode picks nothing. Pressing restore with nothing picked then
        // asks for exactly one file.
        click(list, 0);
        assertEquals(plain, rowColor(list, 0));
        activity.findViewById(R.id.restoreNowView).performClick();
        activity.findViewById(R.id.wantToRestoreView).performClick();
        activity.findViewById(R.id.restoreNowView).performClick();
        assertEquals(activity.getString(R.string.please_select_one_file), dialogText());

        // Picking a second row moves the pick, and clicking the picked row clears it, so at most
        // one row is picked at any time.
        click(list, 0);
        assertEquals(picked, rowColor(list, 0));
        click(list, 1);
        assertEquals(plain, rowColor(list, 0));
        assertEquals(picked, rowColor(list, 1));
        click(list, 1);
        assertEquals(plain, rowColor(list, 1));
        // Cancel leaves restore mode and also clears the pick.
        click(list, 0);
        activity.findViewById(R.id.btnCancel).performClick();
        assertEquals(plain, rowColor(list, 0));
    }

    @Test
    public void pickedFileIsDownloadedAndHandedToTheImporter() throws Exception {
        serverFile("Private/backup.vcf", vcard("Ann"));
        ListView list = openFiles();
        // Restore mode, one pick and restore now first ask for the contact permissions.
        activity.findViewById(R.id.wantToRestoreView).performClick();
        click(list, 0);
        activity.findViewById(R.id.restoreNowView).performClick();
        assertTrue(shadowOf(activity).getLastRequestedPermission() != null);
        // The grant is made on the shadow application and then delivered by hand to the fragment
        // in content_frame. It uses request code 140 with every result PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Utility.contactPermissions);
        activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .onRequestPermissionsResult(140, Utility.contactPermissions, new int[]{0, 0, 0, 0});

        Intent download = shadowOf(activity).getNextStartedActivity();
        // The downloader receives the picked file's server path, which is made of the Private
        // folder and the file name.
        assertEquals("/Private/backup.vcf", download.getStringExtra(ContactDownloadActivity.DOWNLOAD_FILE_URL));
        // The downloader is started from that intent by hand and its download is completed. On
        // success it finishes with the local path under external storage's econtact/local folder.
        ContactDownloadActivity downloader = Robolectric.buildActivity(ContactDownloadActivity.class, download).setup().get();
        completeDownload(true);
        assertTrue(downloader.isFinishing());
        Intent result = shadowOf(downloader).getResultIntent();
        assertEquals(ContactDownloadActivity.FILE_DOWNLOAD_SUCCESSFULL, shadowOf(downloader).getResultCode());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "econtact/local/backup.vcf").getAbsolutePath(),
                result.getStringExtra(ContactDownloadActivity.DOWNLOAD_FILE_LOCAL_PATH));

        // Registers the vcf type so that the importer intent can carry a vCard MIME type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("vcf", "text/x-vcard");
        // Hands the download result back to the contacts screen, which then asks whether to
        // restore.
        shadowOf(activity).receiveResult(download, ContactDownloadActivity.FILE_DOWNLOAD_SUCCESSFULL, result);
        assertEquals(activity.getString(R.string.prompt_restore_contacts), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);

        // The importer gets a content URI from the app's own provider with read permission
        // granted. Reading that URI must yield exactly the file that was downloaded.
        Intent importer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, importer.getAction());
        assertEquals("text/x-vcard", importer.getType());
        assertEquals("com.misabex.econtact.provider", importer.getData().getAuthority());
        assertTrue((importer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(importer.getData())) {
            assertEquals(vcard("Ann"), IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    private ContactDownloadActivity download(Intent intent) {
        // Builds a downloader for the given intent and runs it through its full setup.
        return Robolectric.buildActivity(ContactDownloadActivity.class, intent).setup().get();
    }

    private static void assertFailedDialogEnds(Activity downloader) {
        // Every failure must show the download-failed dialog. Its neutral button ends the
        // downloader with the failed result code.
        assertEquals(downloader.getString(R.string.download_failed), dialogText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> downloader.isFinishing());
        assertEquals(ContactDownloadActivity.FILE_DOWNLOAD_FAILED, shadowOf(downloader).getResultCode());
    }

    @Test
    public void downloadFailuresEndInTheFailedDialog() throws Exception {
        signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactDownloadActivity.class)
                .putExtra(ContactDownloadActivity.DOWNLOAD_FILE_NAME, "gone.vcf")
                .putExtra(ContactDownloadActivity.DOWNLOAD_FILE_URL, "/Private/gone.vcf");
        ContactDownloadActivity failed = download(intent);
        // A failed status from the download manager is the first case.
        completeDownload(false);
        assertFailedDialogEnds(failed);

        // A copy of the intent without the file name also ends in failure, with no download
        // completed at all.
        Intent withoutName = new Intent(intent);
        withoutName.removeExtra(ContactDownloadActivity.DOWNLOAD_FILE_NAME);
        assertFailedDialogEnds(download(withoutName));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the downloader ends in the same failed dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFailedDialogEnds(download(intent));
    }

    @Test
    public void localRestoreWipesThePhoneThenOpensTheFile() throws Exception {
        // The phone starts with Ann and Ben, and the wipe must remove both.
        PhoneContactsProvider phone = phoneContacts("Ann", "Ben");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "backup.vcf");
        Files.write(file.toPath(), vcard("Cid").getBytes(StandardCharsets.UTF_8));
        // The file path arrives in the filepath extra. The activity first warns that all contacts
        // will be deleted.
        ContactsRestoreActivity restore = Robolectric.buildActivity(ContactsRestoreActivity.class,
                new Intent().putExtra("filepath", file.getPath())).setup().get();
        assertEquals(restore.getString(R.string.allContactsWillBeDeleted), dialogText());
        // Confirming starts the wipe, and the activity finishes once the wipe is done.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> restore.isFinishing());

        // After the wipe the phone has no contacts left. The file itself, at its own path, goes to
        // the importer as a vCard.
        assertTrue(phone.names().isEmpty());
        Intent importer = shadowOf(restore).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, importer.getAction());
        assertEquals(file.getPath(), importer.getData().getPath());
        assertEquals("text/x-vcard", importer.getType());

        // Without a filepath extra the activity finishes at once with the failed code and starts
        // nothing.
        ContactsRestoreActivity withoutFile = Robolectric.buildActivity(ContactsRestoreActivity.class).setup().get();
        assertNotEquals(ContactsRestoreActivity.RESTORE_SUCCESSFULL, shadowOf(withoutFile).getResultCode());
        assertTrue(withoutFile.isFinishing());
        assertEquals(ContactsRestoreActivity.RESTORE_FAILED, shadowOf(withoutFile).getResultCode());
        assertNull(shadowOf(withoutFile).getNextStartedActivity());
    }

    /** The phone's contacts, where the first deletion waits until the test has cancelled the wipe. */
    public static class SlowPhone extends PhoneContactsProvider {
        /**
         * The latches are static because Robolectric creates the provider itself. Each test must
         * set them before the provider's delete is called.
         */
        static CountDownLatch deleting, cancelled;

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Signals the test that a deletion has begun, then blocks for up to five seconds until
            // the test has cancelled. An interrupt just lets the deletion go on.
            deleting.countDown();
            try {
                cancelled.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            return super.delete(uri, selection, selectionArgs);
        }
    }

    @Test
    public void cancellingTheWipeStopsItAndReportsFailure() throws Exception {
        // Both latches are created before the provider exists, because its first delete reads
        // them.
        SlowPhone.deleting = new CountDownLatch(1);
        SlowPhone.cancelled = new CountDownLatch(1);
        // Registered under the contacts authority, so the restore's deletions reach this provider.
        SlowPhone phone = Robolectric.setupContentProvider(SlowPhone.class, ContactsContract.AUTHORITY);
        for (String name : new String[]{"Ann", "Ben", "Cid"}) {
            phone.addContact("key-" + name, name, vcard(name));
        }
        ContactsRestoreActivity restore = Robolectric.buildActivity(ContactsRestoreActivity.class,
                new Intent().putExtra("filepath", "backup.vcf")).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog is cancelled while the first deletion is blocked. The wait lets that cancel
        // be handled before the deletion is released.
        waitFor(() -> SlowPhone.deleting.getCount() == 0);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        waitFor(() -> true);
        SlowPhone.cancelled.countDown();
        // The private cleanTask field holds the running wipe, and the test waits for it to finish
        // before counting contacts.
        AsyncTask<?, ?, ?> wipe = ReflectionHelpers.getField(restore, "cleanTask");
        waitFor(() -> wipe.getStatus() == AsyncTask.Status.FINISHED);

        // Only the deletion already under way completes, so two of the three contacts remain. The
        // activity ends with the failed code and never opens the importer.
        assertEquals(2, phone.names().size());
        assertTrue(restore.isFinishing());
        assertEquals(ContactsRestoreActivity.RESTORE_FAILED, shadowOf(restore).getResultCode());
        assertNull(shadowOf(restore).getNextStartedActivity());
    }
}
