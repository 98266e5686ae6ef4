package com.misabex.econtact;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.SenderService;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// ACRA initialises once per class loader, as once per process on a phone: its own graphics mode
// gives this test a sandbox of its own, so the application it checks is the one ACRA reports for.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrashReportTest extends AppTestSupport {

    /** ACRA ends the process after a report; the test JVM must survive it. */
    private static class NoExit extends SecurityManager {
        /**
         * Permits every other check, so installing this manager changes nothing but exit.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            // Turns ACRA's exit after reporting into an exception on the crashing thread, so the
            // test JVM keeps running.
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void crashShowsTheToastAndQueuesTheReportForMail() throws Exception {
        assertTrue(ACRA.isInitialised());
        ACRAConfiguration config = ACRA.getConfig();
        assertEquals(ReportingInteractionMode.TOAST, config.reportingInteractionMode());
        assertEquals(R.string.error_occurred, config.resToastText());
        assertEquals("crash-reports@mail.example", config.mailTo());

        Context app = RuntimeEnvironment.getApplication();
        SecurityManager previous = System.getSecurityManager();
        // Installed before the crashing thread starts, so the exit is refused from the first
        // report on.
        System.setSecurityManager(new NoExit());
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // Bounded join: the toast shows before ACRA exits, so a thread that never ends fails
            // the assertions instead of hanging the test.
            crashing.join(20000);
        } finally {
            // Restored in finally so later tests run without NoExit even when the wait fails.
            System.setSecurityManager(previous);
        }
        assertEquals(app.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
        File[] reports = app.getDir("ACRA-unapproved", Context.MODE_PRIVATE).listFiles();
        // Exactly one report file: the single crash is stored here until it is sent.
        assertEquals(1, reports.length);
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // Reads only the first pending job, which must be the sending job.
        assertEquals(SenderService.class.getName(), jobs.get(0).getService().getClassName());
    }
}
