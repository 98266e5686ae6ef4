/*
 * Uploads a batch of files handed over in an intent, running up to five posts at once and
 * reporting through local broadcasts. onHandleIntent builds one UploadTask per MFile, queues its
 * id in uplQueue, submits the tasks to the pool and waits on the completion service. Each task
 * asks the server for the Video or Photo folder once per local folder, then posts the file; its
 * response callbacks update the task's progress fields and report to uploadListener. The listener
 * broadcasts UPLOAD_COMPLETE once uplQueue drains, or UPLOAD_FAILED and tears the batch down on a
 * fatal error; a RESET_DATA broadcast clears the state so another batch can start.
 */
package com.misabex.econtact.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.misabex.econtact.model.MFile;
import com.misabex.econtact.model.UploadEntity;
import com.misabex.econtact.util.Sys;
import com.misabex.econtact.util.UrlHelper;
import com.misabex.econtact.wrapper.AsyncHttpResponseWrapper;
import com.misabex.helper.Connector;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class FileUploadService extends IntentService {

    /**
     * Extra key for the long file id carried by a cancel broadcast.
     */
    public static final String ID = "id";
    public static String PROGRESS_UPDATE_ACTION = FileUploadService.class.getName() + ".progress_update";
    public static String UPLOAD_COMPLETE = FileUploadService.class.getName() + ".UPLOAD_COMPLETE";
    public static String UPLOAD_FAILED = FileUploadService.class.getName() + ".UPLOAD_FAILED";
    public static String RESET_DATA = FileUploadService.class.getName() + ".RESET_DATA";
    public static String UPLOAD_STOP = FileUploadService.class.getName() + ".UPLOAD_STOP";
    private static final String ACTION_CANCEL_UPLOAD = FileUploadService.class.getName() + "action_cancel_upload";
    /**
     * Minimum gap in milliseconds between unforced progress broadcasts: after one sent at t=1000,
     * unforced calls up to t=1800 are dropped.
     */
    private static final long INTERVAL_BROADCAST = 800;
    private final int THREADS_NUM = 5;
    private volatile long mLastUpdate = 0;
    /**
     * mIsAlreadyRunning turns away further intents until resetData clears it.
     */
    private volatile boolean mIsAlreadyRunning, mReceiversRegistered;
    /**
     * The pool and its completion service are replaced in onHandleIntent once a batch has shut
     * them down.
     */
    private ExecutorService mExec = Executors.newFixedThreadPool(THREADS_NUM);
    private CompletionService<NoResultType> mEcs = new ExecutorCompletionService<NoResultType>(mExec);
    /**
     * Indexed by position, which is the file id.
     */
    private List<UploadTask> mTasks;
    /**
     * Local folder names whose remote folder was already requested in this batch.
     */
    private HashSet<String> createdFolders = new HashSet<String>();
    private String server;
    private String session;
    /**
     * Synchronous client: post returns only after the response handler has run on the calling
     * thread.
     */
    private AsyncHttpClient aClient = new SyncHttpClient();
    private volatile HashSet<Integer> uploadedFiles = new HashSet<Integer>();
    /**
     * Holds one entry per file; didUpload polls one entry whatever id it is given, so the size
     * counts reports still due. With 3 files, the third didUpload empties it.
     */
    private Queue<Integer> uplQueue = new ConcurrentLinkedDeque<Integer>();
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Set on completion or termination; it ends the wait loop in onHandleIntent and makes the next
     * batch build a new pool.
     */
    private volatile boolean tasksTerminated = false;

    public FileUploadService() {
        super("FileUploadService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    UploadListener uploadListener = new UploadListener() {

        @Override
        public void uploadFailed(int position, int errorCode) {

            // Locks the listener object, so failure and completion reports from pool threads run
            // one at a time.
            synchronized (this) {

                // Forced snapshot taken while the task states still show the failed file.
                publishCurrentProgressOneShot(true);
                terminateTasks();

                Intent intent = new Intent();
                intent.setAction(UPLOAD_FAILED);
                intent.putExtra(
                        ReportBundles.Position, position);
                intent.putExtra(
                        ReportBundles.ErrorCode, errorCode);

                mBroadcastManager.sendBroadcast(intent);
            }
        }

        @Override
        public void didUpload(int position) {
            // Once the batch has ended, late successes are ignored, so no completion follows a
            // failure.
            if (tasksTerminated)
                return;
            synchronized (this) {

                uploadedFiles.add(position);
                uplQueue.poll();
                if (uplQueue.isEmpty()) {
                    didUploadAllTasksComplete();
                }
            }
        }

        // shutdown lets running tasks finish but refuses new submissions.
        public void didUploadAllTasksComplete() {
            mExec.shutdown();
            tasksTerminated = true;
            Intent intent = new Intent();
            intent.setAction(UPLOAD_COMPLETE);
            mBroadcastManager.sendBroadcast(intent);
        }
    };

    /**
     * Marks each task cancelled, interrupts running workers and drops queued ones, then cancels
     * the client's requests and closes its connections. The flag makes a second call return at
     * once.
     */
    private void terminateTasks() {

        if (tasksTerminated) {
            return;
        }
        for (UploadTask task : mTasks) {
            task.cancel();
        }
        mExec.shutdownNow();
        tasksTerminated = true;
        aClient.cancelRequests(getApplicationContext(), false);
        aClient.getHttpClient().getConnectionManager().shutdown();
    }

    /**
     * Because terminateTasks shut the old client's connection manager down, a fresh client is
     * built at the end.
     */
    private void resetData() {
        terminateTasks();
        mIsAlreadyRunning = false;
        createdFolders.clear();
        uploadedFiles.clear();
        mTasks.clear();
        uplQueue.clear();
        // The replacement is synchronous like the first client, so a later batch still waits for
        // each upload.
        aClient = null;
        aClient = new SyncHttpClient();
        Sys.MyLog("Resetting Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Taken here, once the service has its context.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        registerReceiver();
    }

    /**
     * IntentService hands intents to one worker thread, one at a time, so this method runs a whole
     * batch before the next intent is seen.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (mIsAlreadyRunning) {
            return;
        }
        server = intent.getStringExtra("Server");
        session = intent.getStringExtra("Session");
        mIsAlreadyRunning = true;
        // The batch before this one ended by shutting the pool down, so this batch gets a new one.
        if (tasksTerminated) {
            mExec = Executors.newFixedThreadPool(THREADS_NUM);
            mEcs = new ExecutorCompletionService<NoResultType>(mExec);
            tasksTerminated = false;
        }
        // Precondition: file ids must run 0, 1, 2 … in list order, since add at an index past the
        // list size throws IndexOutOfBoundsException.
        final ArrayList<MFile> fileToUpload = intent.getParcelableArrayListExtra("files");
        mTasks = new ArrayList<UploadTask>(fileToUpload.size());
        for (MFile file : fileToUpload) {
            uplQueue.add(file.id);
            UploadTask task = new UploadTask(file.getId(), file);
            mTasks.add(task.getPosition(), task);
        }

        SystemClock.sleep(2000);

        for (UploadTask task : mTasks) {
            try {
                mEcs.submit(task);
            } catch (RejectedExecutionException e) {
                // A fatal error ended the batch and shut the pool down: the rest is not sent.
                break;
            }
        }

        // Blocks until every submitted task has returned. Because the client is synchronous, call
        // returns only after its request has ended. Termination drops the queued tasks, so the wait
        // ends there too.
        int n = mTasks.size();
        for (int i = 0; i < n && !tasksTerminated; ++i) {
            try {
                mEcs.take().get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

        }

        // Forced final snapshot so receivers see every task's last state.
        publishCurrentProgressOneShot(true);

    }

    private void registerReceiver() {

        // unregister old receiver just to be sure
        unregisterReceiver();

        // build intentfilter to filter the events we are interested in
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CANCEL_UPLOAD);
        filter.addAction(RESET_DATA);
        filter.addAction(UPLOAD_STOP);
        // register receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mCommunicationReceiver, filter);
        mReceiversRegistered = true;
    }

    private void unregisterReceiver() {


        if (mReceiversRegistered) {

            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommunicationReceiver);
            mReceiversRegistered = false;
        }
    }

    /**
     * Both actions are handled independently, so one intent is checked against each.
     */
    private final BroadcastReceiver mCommunicationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {


            if (intent.getAction().equals(ACTION_CANCEL_UPLOAD)) {
                // get id of the file to cancel from intent
                long fileId = intent.getLongExtra(FileUploadService.ID, -1);
                // A cancel stops at the first task whose file id matches; -1 means the extra was
                // absent.
                if (fileId != -1) {
                    // go through tasks until the one is found which is associated with the fileId
                    for (UploadTask task : mTasks) {
                        if (task.mFile.getId() == fileId) {
                            // task was found, so cancel it
                            task.cancel();
                            // task is found, so no other tasks to check / cancel
                            break;
                        }

                    }
                }
            }
            if (intent.getAction().equals(RESET_DATA)) {
                resetData();
            }
        }
    };

    class NoResultType {
    }

    /**
     * Uploads one file. mPosition is the file id; uploadedBytes and totalBytes keep the last
     * progress seen, and retryNum counts timeouts already retried.
     */
    class UploadTask implements Callable<NoResultType> {
        private int mProgress, uplStatus;
        private int mPosition;
        private MFile mFile;
        private long uploadedBytes = 0, totalBytes = 0;
        private int retryNum = 0;
        private boolean uplDone = false;


        public UploadTask(int mPosition, MFile file) {
            this.mPosition = mPosition;
            mFile = file;

        }

        /**
         * Retry constructor: carries over the byte count and the retry count of the attempt that
         * timed out.
         */
        public UploadTask(MFile file, int position, long start, int retry) {

            mFile = file;
            mPosition = position;
            uploadedBytes = start;
            retryNum = retry;
        }

        @Override
        public NoResultType call() {

            AsyncHttpResponseWrapper responseHandler = new AsyncHttpResponseWrapper() {

                @Override
                public void onStart() {
                    mProgress = 0;
                    Sys.MyLog("onStart Upload : " + mFile.getId());
                }

                @Override
                public void onProgress(long uploaded, long total) {
                    uploadedBytes = uploaded;
                    totalBytes = total;
                    // Percent of bytes sent, e.g. 512 of 2048 gives 25.
                    mProgress = (int) (uploaded * 100 / total);
                    uplStatus = ReportStatus.UPLOADING;
                    // Unforced, so the 800 ms throttle limits broadcasts from busy progress
                    // callbacks.
                    publishCurrentProgressOneShot();
                }

                @Override
                public void onSuccess(String content) {
                    mProgress = 100;
                    uplDone = true;
                    uplStatus = ReportStatus.SUCCESSFUL;
                    Sys.MyLog(" onSuccess " + mFile.getId() + " Status " + uplStatus);
                    uploadListener.didUpload(mPosition);
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    uplDone = true;
                    if (error instanceof SocketTimeoutException) {

                        // Retries stop once retryNum reaches 3, so a file gets at most four
                        // attempts; the last timeout then counts as done with TIMEOUT status, not
                        // as a fatal failure.
                        if (retryNum >= 3) {
                            uplStatus = ReportStatus.TIMEOUT;
                            uploadListener.didUpload(mFile.getId());
                            return;
                        }
                        Sys.MyLog(" SocketTimeoutException Retry task " + mFile.getId());

                        // Treats the upload as done when every byte was sent before the timeout;
                        // with no progress reported yet the file is sent again.
                        if (totalBytes > 0 && uploadedBytes >= totalBytes) {
                            onSuccess(content);
                            return;
                        }

                        retryNum++;
                        // Runs the retry inline on this thread; the retry reports for this file.
                        new UploadTask(mFile, mPosition, uploadedBytes, retryNum).call();
                        return;
                    }

                    // Non-timeout failures: the error text in the response body decides whether
                    // the whole batch fails or only this file is marked FAILED and counted as
                    // done.
                    uplStatus = ReportStatus.FAILED;
                    UploadEntity resp = ResponseParser.parseUploadResponse(content);
                    int errorCode = ErrorsHandler.parseError(resp.errorString);

                    Sys.MyLog(" onFailure " + mFile.getId() + " Status " + uplStatus);

                    if (ErrorsHandler.isFatalError(errorCode))
                        uploadListener.uploadFailed(mFile.getId(), errorCode);
                    else
                        uploadListener.didUpload(mFile.getId());
                }
            };
            String serverUrl = UrlHelper.getUploadUrl(server, false);
            RequestParams params = new RequestParams();
            File file = new File(mFile.getFilePath());

            // Pool threads share createdFolders, so the look-up and the creation run under its lock.
            synchronized (createdFolders) {
                // Only "video" and "image" files ask for a folder; any other type is posted
                // without one.
                boolean isContained = createdFolders.contains(mFile.localFolder);
                if (mFile.fileType.equals("video") && !isContained) {
                    Connector.CreateNewFolder(server, session, "/" + mFile.localFolder + "/Video/");
                    createdFolders.add(mFile.localFolder);
                } else if (mFile.fileType.equals("image") && !isContained) {
                    Connector.CreateNewFolder(server, session, "/" + mFile.localFolder + "/Photo/");
                    createdFolders.add(mFile.localFolder);
                }
            }
            try {
                // When the file cannot be attached, "data" stays unset and the request is still
                // posted.
                params.put("data", file);
            } catch (Exception e) {
            }

            params.put("sid", session);
            params.put("path", mFile.uploadPath);
            // uploadedBytes is only logged here; the request carries no offset.
            if (uploadedBytes > 0) {
                Sys.MyLog(mPosition + " Start: " + uploadedBytes);
            }
            try {
                aClient.post(getApplicationContext(),
                        serverUrl, params,

                        responseHandler);

            } catch (Exception ex) {
                // A request that could not be sent gets no callback, so it reports its failure here.
                responseHandler.onFailure((Throwable) ex, null);
            }

            // Returned after the post and its callbacks are done, which is what the
            // completion-service wait relies on.
            return new NoResultType();
        }

        public int getProgress() {
            return mProgress;
        }

        public int getPosition() {
            return mPosition;
        }

        /**
         * Sets only the done flag.
         */
        public void cancel() {
            uplDone = true;
        }
    }

    /**
     * Sends one broadcast per task, with single int extras.
     */
    private void publishCurrentProgress() {
        for (UploadTask task : this.mTasks) {
            publishProgress(task.mPosition, task.mProgress, task.uplStatus);
        }

    }

    private synchronized void publishProgress(int position, int progress, int uplStatus) {

        Intent intent = new Intent();
        intent.setAction(PROGRESS_UPDATE_ACTION);
        intent.putExtra(ReportBundles.Progress, progress);
        intent.putExtra(ReportBundles.Position, position);
        intent.putExtra(ReportBundles.UplStatus, uplStatus);
        mBroadcastManager.sendBroadcast(intent);
    }

    private void publishCurrentProgressOneShot() {
        publishCurrentProgressOneShot(false);
    }

    /**
     * Batched form: the same three keys hold int arrays aligned by index, and OneShot tells
     * receivers which form they got.
     */
    private synchronized void publishProgress(int[] positions, int[] progresses, int[] uplStatuses) {

        Intent intent = new Intent();
        intent.setAction(PROGRESS_UPDATE_ACTION);
        intent.putExtra(ReportBundles.Position, positions);
        intent.putExtra(ReportBundles.Progress, progresses);
        intent.putExtra(ReportBundles.UplStatus, uplStatuses);
        intent.putExtra(ReportBundles.OneShot, true);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A true argument skips the throttle; it is used after a failure and at the end of a batch.
     */
    private void publishCurrentProgressOneShot(boolean neccessary) {

        if (!neccessary && System.currentTimeMillis() - mLastUpdate <= INTERVAL_BROADCAST) {
            return;
        }

        mLastUpdate = System.currentTimeMillis();
        List<UploadTask> tasks = this.mTasks;
        int[] positions = new int[tasks.size()];
        int[] progress = new int[tasks.size()];
        int[] statuses = new int[tasks.size()];
        for (int i = 0; i < tasks.size(); i++) {
            UploadTask task = tasks.get(i);
            positions[i] = task.mPosition;
            progress[i] = task.mProgress;
            statuses[i] = task.uplStatus;
        }
        publishProgress(positions, progress, statuses);

    }

    /**
     * Posts one file with the given handler; unlike UploadTask.call it reads createdFolders
     * without a lock, and a post that throws only prints its trace.
     */
    private void uploadFile(MFile mFile, AsyncHttpResponseWrapper responseHandler) {
        String serverUrl = UrlHelper.getUploadUrl(server, false);
        RequestParams params = new RequestParams();
        File file = new File(mFile.getFilePath());

        boolean isContained = createdFolders.contains(mFile.localFolder);
        if (mFile.fileType.equals("video") && !isContained) {
            Connector.CreateNewFolder(server, session, "/" + mFile.localFolder + "/Video/");
            createdFolders.add(mFile.localFolder);
        } else if (mFile.fileType.equals("image") && !isContained) {
            Connector.CreateNewFolder(server, session, "/" + mFile.localFolder + "/Photo/");
            createdFolders.add(mFile.localFolder);
        }
        try {
            params.put("data", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        params.put("sid", session);
        params.put("path", mFile.uploadPath);
        try {
            aClient.post(getApplicationContext(),
                    serverUrl, params,

                    responseHandler);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * terminateTasks returns early after a normal completion, so the connection shutdown below
     * closes the client in that case too.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        terminateTasks();
        // After a normal completion terminateTasks returns early, so the connections close here.
        aClient.getHttpClient().getConnectionManager().shutdown();
        unregisterReceiver();
    }

    /**
     * Extra keys for the outgoing broadcasts; Position holds an int or an int array depending on
     * the broadcast.
     */
    public interface ReportBundles {
        String Progress = FileUploadService.class.getName() + ".progress";
        String UplStatus = FileUploadService.class.getName() + ".uplStatus";
        String Position = FileUploadService.class.getName() + ".position";
        String OneShot = FileUploadService.class.getName() + ".oneshot";
        String ErrorCode = FileUploadService.class.getName() + ".errorCode";

    }

    /**
     * UPLOADING is 0, also the default status of a task that has reported nothing yet.
     */
    public interface ReportStatus {
        int UPLOADING = 0;
        int SUCCESSFUL = 1;
        int FAILED = -1;
        int TIMEOUT = -2;
    }

    /**
     * Reports from tasks, keyed by file id.
     */
    public interface UploadListener {
        void uploadFailed(int position, int errorCode);

        void didUpload(int position);
    }
}
