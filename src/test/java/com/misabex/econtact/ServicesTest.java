package com.misabex.econtact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.misabex.econtact.model.AuthData;
import com.misabex.econtact.model.MCopyFile;
import com.misabex.econtact.model.MFile;
import com.misabex.econtact.service.ErrorsHandler;
import com.misabex.econtact.service.FileUploadService;
import com.misabex.econtact.service.RemoteCopyFileService;
import com.misabex.econtact.util.FileHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ServicesTest extends AppTestSupport {
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private List<Intent> received(String action) {
        waitFor(() -> true);
        List<Intent> matching = new ArrayList<Intent>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                matching.add(intent);
            }
        }
        return matching;
    }

    private static Intent intent(Class<?> service, AuthData auth, ArrayList<? extends android.os.Parcelable> files) {
        return new Intent(RuntimeEnvironment.getApplication(), service).putExtra("Server", auth.server)
                .putExtra("Session", auth.session).putParcelableArrayListExtra("files", files);
    }

    private static File local(String name, String content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String serverText(String path) throws Exception {
        return new String(Files.readAllBytes(userFile(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void uploadCreatesMediaFoldersAndReportsCompletion() throws Exception {
        AuthData auth = signIn();
        listen(FileUploadService.PROGRESS_UPDATE_ACTION, FileUploadService.UPLOAD_COMPLETE, FileUploadService.UPLOAD_FAILED);
        ArrayList<MFile> files = new ArrayList<MFile>(Arrays.asList(
                FileHelper.prepareFile(local("a.jpg", "photo"), 0, "Phone"),
                FileHelper.prepareFile(local("b.mp4", "video"), 1, "Phone"),
                FileHelper.prepareFile(local("c.txt", "text"), 2, "Phone")));

        Robolectric.buildIntentService(FileUploadService.class, intent(FileUploadService.class, auth, files)).create().handleIntent();

        assertEquals("photo", serverText("Phone/Photo/a.jpg"));
        assertEquals("video", serverText("Phone/Video/b.mp4"));
        assertEquals("text", serverText("Phone/c.txt"));
        assertEquals(1, received(FileUploadService.UPLOAD_COMPLETE).size());
        assertTrue(received(FileUploadService.UPLOAD_FAILED).isEmpty());
        List<Intent> progress = received(FileUploadService.PROGRESS_UPDATE_ACTION);
        Intent last = progress.get(progress.size() - 1);
        assertArrayEquals(new int[]{0, 1, 2}, last.getIntArrayExtra(FileUploadService.ReportBundles.Position));
        assertArrayEquals(new int[]{100, 100, 100}, last.getIntArrayExtra(FileUploadService.ReportBundles.Progress));
        int ok = FileUploadService.ReportStatus.SUCCESSFUL;
        assertArrayEquals(new int[]{ok, ok, ok}, last.getIntArrayExtra(FileUploadService.ReportBundles.UplStatus));
    }

    @Test
    public void uploadOverQuotaReportsTheFatalError() throws Exception {
        AuthData auth = signIn();
        server.setQuota(3);
        listen(FileUploadService.UPLOAD_COMPLETE, FileUploadService.UPLOAD_FAILED);
        ArrayList<MFile> files = new ArrayList<MFile>(Arrays.asList(FileHelper.prepareFile(local("c.txt", "text"), 0, "Phone")));

        Robolectric.buildIntentService(FileUploadService.class, intent(FileUploadService.class, auth, files)).create().handleIntent();

        List<Intent> failed = received(FileUploadService.UPLOAD_FAILED);
        assertEquals(1, failed.size());
        assertEquals(0, failed.get(0).getIntExtra(FileUploadService.ReportBundles.Position, -1));
        assertEquals(ErrorsHandler.FatalErrors.DISK_QUOTA_EXCEEDED, failed.get(0).getIntExtra(FileUploadService.ReportBundles.ErrorCode, 0));
        assertTrue(received(FileUploadService.UPLOAD_COMPLETE).isEmpty());
        assertTrue(!userFile("Phone/c.txt").exists());
    }

    @Test
    public void copyPutsEachFileIntoItsTargetFolder() throws Exception {
        AuthData auth = signIn();
        Files.write(userFile("Private/a.vcf").toPath(), "A".getBytes(StandardCharsets.UTF_8));
        Files.write(userFile("Private/b.vcf").toPath(), "B".getBytes(StandardCharsets.UTF_8));
        userFile("Archive").mkdirs();
        listen(RemoteCopyFileService.OPERATION_FAILED);
        ArrayList<MCopyFile> files = new ArrayList<MCopyFile>(Arrays.asList(
                new MCopyFile(0, "/Private", "a.vcf", "/Archive"), new MCopyFile(1, "/Private", "b.vcf", "/Archive")));

        Robolectric.buildIntentService(RemoteCopyFileService.class, intent(RemoteCopyFileService.class, auth, files)).create().handleIntent();

        assertEquals("A", serverText("Archive/a.vcf"));
        assertEquals("B", serverText("Archive/b.vcf"));
        assertTrue(received(RemoteCopyFileService.OPERATION_FAILED).isEmpty());
    }

    @Test
    public void onlyFatalCopyErrorsAreReported() throws Exception {
        AuthData auth = signIn();
        Files.write(userFile("Private/a.vcf").toPath(), "A".getBytes(StandardCharsets.UTF_8));
        userFile("Archive").mkdirs();
        Files.write(userFile("Archive/a.vcf").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        listen(RemoteCopyFileService.OPERATION_FAILED);
        ArrayList<MCopyFile> nonFatal = new ArrayList<MCopyFile>(Arrays.asList(
                new MCopyFile(0, "/Private", "a.vcf", "/Private"), new MCopyFile(1, "/Private", "a.vcf", "/Archive")));
        Robolectric.buildIntentService(RemoteCopyFileService.class, intent(RemoteCopyFileService.class, auth, nonFatal)).create().handleIntent();
        assertTrue(received(RemoteCopyFileService.OPERATION_FAILED).isEmpty());
        assertEquals("old", serverText("Archive/a.vcf"));

        ArrayList<MCopyFile> fatal = new ArrayList<MCopyFile>(Arrays.asList(new MCopyFile(7, "/Private", "a.vcf", "/Missing")));
        Robolectric.buildIntentService(RemoteCopyFileService.class, intent(RemoteCopyFileService.class, auth, fatal)).create().handleIntent();
        List<Intent> failed = received(RemoteCopyFileService.OPERATION_FAILED);
        assertEquals(1, failed.size());
        assertEquals(7, failed.get(0).getIntExtra("fileId", -1));
        assertEquals(ErrorsHandler.FatalErrors.UNKNOWN_ERROR, failed.get(0).getIntExtra("errorCode", 0));
    }
}
