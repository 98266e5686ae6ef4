/*
 * Exercises the upload and remote-copy services. Each test starts a service with an intent
 * carrying a server, a session and a parcelable list under "files", then checks the files on the
 * server side and the local broadcasts sent. listen registers a receiver on the
 * LocalBroadcastManager singleton that appends to the broadcasts list, and received filters that
 * list by action. Some tests run a batch synchronously with handleIntent; others call
 * onStartCommand with a start id and wait for stopSelf with that id, which shows one service
 * instance taking a second batch. Two tests swap in a scripted HttpServer to force a read timeout
 * or slow answers.
 */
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
import com.loopj.android.http.AsyncHttpClient;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServicesTest extends AppTestSupport {
    /**
     * JUnit builds a new instance for each test, so each test starts with an empty list; it is
     * only appended to, never cleared, so counts are cumulative within a test.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Each call adds one receiver covering all the given actions, so calling listen twice with
        // the same action would record its broadcasts twice.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private List<Intent> received(String action) {
        // The always-true condition matters only for the pending work waitFor lets run.
        // LocalBroadcastManager delivers through a main-thread handler, so recent broadcasts reach
        // the list only after that work.
        waitFor(() -> true);
        List<Intent> matching = new ArrayList<Intent>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                matching.add(intent);
            }
        }
        return matching;
    }

    /**
     * Builds the start intent under the extra keys the services read: "Server", "Session" and
     * "files".
     */
    private static Intent intent(Class<?> service, AuthData auth, ArrayList<? extends android.os.Parcelable> files) {
        return new Intent(RuntimeEnvironment.getApplication(), service).putExtra("Server", auth.server)
                .putExtra("Session", auth.session).putParcelableArrayListExtra("files", files);
    }

    /**
     * Written in the app's files directory; a second call with the same name overwrites the
     * earlier content.
     */
    private static File local(String name, String content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Reads a stored copy back as UTF-8; a path that was never written makes Files.readAllBytes
     * throw.
     */
    private static String serverText(String path) throws Exception {
        return new String(Files.readAllBytes(userFile(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void uploadCreatesMediaFoldersAndReportsCompletion() throws Exception {
        AuthData auth = signIn();
        listen(FileUploadService.PROGRESS_UPDATE_ACTION, FileUploadService.UPLOAD_COMPLETE, FileUploadService.UPLOAD_FAILED);
        // Position, folder "Phone". The checks below show a .jpg landing in Photo, a .mp4 in Video
        // and other types at the folder's root.
        ArrayList<MFile> files = new ArrayList<MFile>(Arrays.asList(
                FileHelper.prepareFile(local("a.jpg", "photo"), 0, "Phone"),
                FileHelper.prepareFile(local("b.mp4", "video"), 1, "Phone"),
                FileHelper.prepareFile(local("c.txt", "text"), 2, "Phone")));

        // handleIntent runs the whole batch on the test thread, so the server files exist once it
        // returns.
        FileUploadService service = Robolectric.buildIntentService(FileUploadService.class,
                intent(FileUploadService.class, auth, files)).create().handleIntent().get();

        assertEquals("photo", serverText("Phone/Photo/a.jpg"));
        assertEquals("video", serverText("Phone/Video/b.mp4"));
        assertEquals("text", serverText("Phone/c.txt"));
        assertEquals(1, received(FileUploadService.UPLOAD_COMPLETE).size());
        assertTrue(received(FileUploadService.UPLOAD_FAILED).isEmpty());
        List<Intent> progress = received(FileUploadService.PROGRESS_UPDATE_ACTION);
        // The last progress report carries arrays indexed by file position; at the end all three
        // files show 100 and successful.
        Intent last = progress.get(progress.size() - 1);
        assertArrayEquals(new int[]{0, 1, 2}, last.getIntArrayExtra(FileUploadService.ReportBundles.Position));
        assertArrayEquals(new int[]{100, 100, 100}, last.getIntArrayExtra(FileUploadService.ReportBundles.Progress));
        int ok = FileUploadService.ReportStatus.SUCCESSFUL;
        assertArrayEquals(new int[]{ok, ok, ok}, last.getIntArrayExtra(FileUploadService.ReportBundles.UplStatus));

        // After RESET_DATA the same service takes the next batch.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(FileUploadService.RESET_DATA));
        // Lets the reset broadcast be delivered before the next batch is started.
        waitFor(() -> true);
        // Start id 2 goes through the service's worker, so the test waits until the service calls
        // stopSelf with that id.
        service.onStartCommand(intent(FileUploadService.class, auth,
                new ArrayList<MFile>(Arrays.asList(FileHelper.prepareFile(local("d.txt", "more"), 0, "Phone")))), 0, 2);
        waitFor(() -> shadowOf(service).getStopSelfId() == 2);
        assertEquals("more", serverText("Phone/d.txt"));
        // Two completions in total: the count includes the first batch's report, since broadcasts
        // is never cleared.
        assertEquals(2, received(FileUploadService.UPLOAD_COMPLETE).size());
    }

    @Test
    public void uploadRetriedAfterATimeoutReportsOnce() throws Exception {
        // Atomic because the HttpServer calls the handler on its own threads.
        AtomicInteger requests = new AtomicInteger();
        HttpServer storage = replying(exchange -> {
            // Only the first request is stalled; every retry gets an immediate success.
            if (requests.incrementAndGet() > 1) {
                reply(exchange, 200, "true\t4");
                return;
            }
            // The first answer stops after its first bytes, so the upload times out reading it.
            IOUtils.toByteArray(exchange.getRequestBody());
            // The declared length of 100 bytes leaves the client waiting for 95 more after the
            // five it gets.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write("true\t".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            try {
                // Three seconds is longer than the 1000 ms client timeout set below, so the first
                // read fails before the server closes.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        listen(FileUploadService.UPLOAD_COMPLETE, FileUploadService.UPLOAD_FAILED);
        ArrayList<MFile> files = new ArrayList<MFile>(Arrays.asList(FileHelper.prepareFile(local("c.txt", "text"), 0, "Phone")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileUploadService.class).putExtra("Server", address(storage))
                .putExtra("Session", "s").putParcelableArrayListExtra("files", files);
        IntentServiceController<FileUploadService> upload = Robolectric.buildIntentService(FileUploadService.class, intent).create();
        ((AsyncHttpClient) ReflectionHelpers.getField(upload.get(), "aClient")).setTimeout(1000);

        upload.handleIntent();

        // Exactly two requests: one timed-out attempt and one retry, with a single completion and
        // no failure.
        assertEquals(2, requests.get());
        assertEquals(1, received(FileUploadService.UPLOAD_COMPLETE).size());
        assertTrue(received(FileUploadService.UPLOAD_FAILED).isEmpty());
        storage.stop(0);
    }

    @Test
    public void uploadOverQuotaReportsTheFatalError() throws Exception {
        AuthData auth = signIn();
        // A quota of 3 bytes is smaller than the 4-byte "text" file, so its upload is refused.
        server.setQuota(3);
        listen(FileUploadService.UPLOAD_COMPLETE, FileUploadService.UPLOAD_FAILED);
        ArrayList<MFile> files = new ArrayList<MFile>(Arrays.asList(FileHelper.prepareFile(local("c.txt", "text"), 0, "Phone")));

        Robolectric.buildIntentService(FileUploadService.class, intent(FileUploadService.class, auth, files)).create().handleIntent();

        List<Intent> failed = received(FileUploadService.UPLOAD_FAILED);
        assertEquals(1, failed.size());
        // Position 0 is the index of the refused file in the batch; -1 would mean the extra is
        // missing.
        assertEquals(0, failed.get(0).getIntExtra(FileUploadService.ReportBundles.Position, -1));
        assertEquals(ErrorsHandler.FatalErrors.DISK_QUOTA_EXCEEDED, failed.get(0).getIntExtra(FileUploadService.ReportBundles.ErrorCode, 0));
        assertTrue(received(FileUploadService.UPLOAD_COMPLETE).isEmpty());
        // A refused upload leaves no partial file behind.
        assertTrue(!userFile("Phone/c.txt").exists());
    }

    @Test
    public void copyPutsEachFileIntoItsTargetFolder() throws Exception {
        AuthData auth = signIn();
        Files.write(userFile("Private/a.vcf").toPath(), "A".getBytes(StandardCharsets.UTF_8));
        Files.write(userFile("Private/b.vcf").toPath(), "B".getBytes(StandardCharsets.UTF_8));
        userFile("Archive").mkdirs();
        ArrayList<MCopyFile> files = new ArrayList<MCopyFile>(Arrays.asList(
                new MCopyFile(0, "/Private", "a.vcf", "/Archive"), new MCopyFile(1, "/Private", "b.vcf", "/Archive")));
        // Started first in its process, the service finds no LocalBroadcastManager yet.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Created right after the reset, so the service's create runs with no manager instance
        // existing.
        IntentServiceController<RemoteCopyFileService> copy = Robolectric.buildIntentService(RemoteCopyFileService.class,
                intent(RemoteCopyFileService.class, auth, files)).create();
        // Registered only after create, so the manager's first getInstance call comes from the
        // service.
        listen(RemoteCopyFileService.OPERATION_FAILED);

        copy.handleIntent();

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
        // Copying into the same folder, and copying onto an existing file, are both non-fatal and
        // send no report.
        ArrayList<MCopyFile> nonFatal = new ArrayList<MCopyFile>(Arrays.asList(
                new MCopyFile(0, "/Private", "a.vcf", "/Private"), new MCopyFile(1, "/Private", "a.vcf", "/Archive")));
        Robolectric.buildIntentService(RemoteCopyFileService.class, intent(RemoteCopyFileService.class, auth, nonFatal)).create().handleIntent();
        assertTrue(received(RemoteCopyFileService.OPERATION_FAILED).isEmpty());
        // The existing target keeps its old content rather than being overwritten.
        assertEquals("old", serverText("Archive/a.vcf"));

        // A missing target folder is fatal; the report carries the copy's own id, 7, not its list
        // position.
        ArrayList<MCopyFile> fatal = new ArrayList<MCopyFile>(Arrays.asList(new MCopyFile(7, "/Private", "a.vcf", "/Missing")));
        RemoteCopyFileService service = Robolectric.buildIntentService(RemoteCopyFileService.class,
                intent(RemoteCopyFileService.class, auth, fatal)).create().handleIntent().get();
        List<Intent> failed = received(RemoteCopyFileService.OPERATION_FAILED);
        assertEquals(1, failed.size());
        assertEquals(7, failed.get(0).getIntExtra("fileId", -1));
        assertEquals(ErrorsHandler.FatalErrors.UNKNOWN_ERROR, failed.get(0).getIntExtra("errorCode", 0));

        // The same service takes the next batch after the fatal one.
        userFile("Missing").mkdirs();
        // Same batch again after the folder was created; the start id of 2 lets the test see that
        // this batch finished.
        service.onStartCommand(intent(RemoteCopyFileService.class, auth, fatal), 0, 2);
        waitFor(() -> shadowOf(service).getStopSelfId() == 2);
        assertEquals("A", serverText("Missing/a.vcf"));
    }

    @Test
    public void fatalCopyErrorEndsTheWaitForQueuedCopies() throws Exception {
        HttpServer storage = replying(exchange -> {
            // Matches on the request body, so only the copy naming the missing folder fails; every
            // other copy is answered after a second.
            if (IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8).contains("Missing")) {
                reply(exchange, 404, "false\tUnknown error.");
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            reply(exchange, 200, "true");
        });
        listen(RemoteCopyFileService.OPERATION_FAILED);
        // Five copies run at a time: the first fails at once while four wait for their answers
        // and two are still queued.
        ArrayList<MCopyFile> files = new ArrayList<MCopyFile>();
        for (int i = 0; i < 7; i++) {
            // Index 0 is the only copy aimed at the missing folder.
            files.add(new MCopyFile(i, "/Private", i + ".vcf", i == 0 ? "/Missing" : "/Archive"));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteCopyFileService.class).putExtra("Server", address(storage))
                .putExtra("Session", "s").putParcelableArrayListExtra("files", files);
        RemoteCopyFileService service = Robolectric.buildIntentService(RemoteCopyFileService.class, intent).create().get();

        // Sent through onStartCommand, so the batch runs off the test thread and the wait below
        // can observe the stop.
        service.onStartCommand(intent, 0, 1);

        // Ends only if the fatal error stops the service while four copies are in flight and two
        // are queued.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(1, received(RemoteCopyFileService.OPERATION_FAILED).size());
        storage.stop(0);
    }

    @Test
    public void fatalCopyErrorWhileTheBatchIsStillSubmittedEndsIt() throws Exception {
        AuthData auth = signIn();
        Files.write(userFile("Private/a.vcf").toPath(), "A".getBytes(StandardCharsets.UTF_8));
        // A broadcast manager of its own: copies that earlier tests left running report elsewhere.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        listen(RemoteCopyFileService.OPERATION_FAILED);
        // The first copy's folder is missing; the others copy the file onto itself, which is not
        // fatal. The fatal answer comes while most of the batch is still being handed to the pool.
        ArrayList<MCopyFile> files = new ArrayList<MCopyFile>();
        // A batch of 100000 copies keeps submission going long after the first, fatal answer
        // arrives.
        for (int i = 0; i < 100000; i++) {
            files.add(new MCopyFile(i, "/Private", "a.vcf", i == 0 ? "/Missing" : "/Private"));
        }

        Robolectric.buildIntentService(RemoteCopyFileService.class, intent(RemoteCopyFileService.class, auth, files)).create().handleIntent();

        // The wait may end before the failing copy has sent its report.
        waitFor(() -> !broadcasts.isEmpty());
        List<Intent> failed = received(RemoteCopyFileService.OPERATION_FAILED);
        // A single failure report, for id 0, even though the batch ends while it is still being
        // submitted.
        assertEquals(1, failed.size());
        assertEquals(0, failed.get(0).getIntExtra("fileId", -1));
    }
}
