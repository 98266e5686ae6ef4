package com.misabex.econtact.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.misabex.econtact.model.MCopyFile;
import com.misabex.econtact.model.UploadEntity;
import com.misabex.econtact.util.UrlHelper;
import com.misabex.econtact.wrapper.AsyncHttpResponseWrapper;
import com.misabex.econtact.wrapper.MyHttpRequest;
import com.misabex.helper.ServerSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * IntentService that posts one copy request per file on a fixed pool of five threads and reports
 * fatal failures by local broadcast.
 */
public class RemoteCopyFileService extends IntentService {
	private static final long INTERVAL_BROADCAST = 800L;
	public static String TASK_COPY_FILE = FileUploadService.class.getName() + ".task_copy_file";
	public static String OPERATION_COMPLETE = RemoteCopyFileService.class.getName()
			+ ".OPERATION_COMPLETE";
	public static String OPERATION_FAILED = RemoteCopyFileService.class.getName()
			+ ".OPERATION_FAILED";

	interface SeviceActions {
		public static final int COPY_FILES = 1;
		public static final int MOVE_FILES = 2;
	}

	interface ReportBundles {
		public static final String ErrorCode = "errorCode";

		public static final String Position = "fileId";
	}

	private final int THREADS_NUM = 5;
	private ExecutorService mExec;
	private CompletionService<NoResultType> mEcs;
	private AsyncHttpClient aClient = new SyncHttpClient();
	private LocalBroadcastManager mBroadcastManager;
	private List<CopyTask> mTasks = new ArrayList<CopyTask>();
	private volatile boolean mIsAlreadyRunning;

	private String server;
	private String session;

	private List<Integer> copiedFiles = Collections.synchronizedList(new ArrayList<Integer>());
	private int copyTasks = 0;
	private volatile boolean tasksTerminated = false;

	CopyProcessListener copyListener = new CopyProcessListener() {

		@Override
		public void onStart() {

		}

		@Override
		public void onFailure(int code, int fileId) {
			if (ErrorsHandler.isFatalError(code)) {
				// Locks the anonymous listener, so two threads reporting fatal errors at once send
				// their broadcasts one after the other.
				synchronized (this) {
					terminateTasks();

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(RemoteCopyFileService.OPERATION_FAILED);
					broadcastIntent.putExtra(ReportBundles.Position, fileId);

					broadcastIntent.putExtra(ReportBundles.ErrorCode, code);
					mBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}

		@Override
		public void onFinish(int fileId) {
			// Filled from pool threads, so the list is a synchronized one.
			copiedFiles.add(fileId);
		}
	};

	public RemoteCopyFileService() {
		super("RemoteStorageFileService");

		mExec = Executors.newFixedThreadPool(THREADS_NUM);
		mEcs = new ExecutorCompletionService<RemoteCopyFileService.NoResultType>(mExec);

		mTasks = new ArrayList<RemoteCopyFileService.CopyTask>();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Taken here, once the service has its context; the constructor runs before that.
		mBroadcastManager = LocalBroadcastManager.getInstance(RemoteCopyFileService.this);
		registerReceiver();
	}

	private volatile boolean mReceiversRegistered;

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	private void registerReceiver() {
		unregisterReceiver();

		IntentFilter filter = new IntentFilter();
		LocalBroadcastManager.getInstance(RemoteCopyFileService.this).registerReceiver(receiver,
				filter);
		mReceiversRegistered = true;
	}

	private void unregisterReceiver() {
		if (mReceiversRegistered) {
			LocalBroadcastManager.getInstance(RemoteCopyFileService.this)
					.unregisterReceiver(receiver);
			mReceiversRegistered = false;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A second intent arriving while a batch is active is dropped, not queued behind it.
		if (mIsAlreadyRunning)
			return;

		server = intent.getStringExtra("Server");
		session = intent.getStringExtra("Session");

		mIsAlreadyRunning = true;
		// A fatal error ended the batch before this one and shut the pool down, so this batch gets
		// a new one.
		if (tasksTerminated) {
			mExec = Executors.newFixedThreadPool(THREADS_NUM);
			mEcs = new ExecutorCompletionService<RemoteCopyFileService.NoResultType>(mExec);
			tasksTerminated = false;
		}
		ArrayList<MCopyFile> files = intent.getParcelableArrayListExtra("files");

		// This thread keeps its own list; the shared field gets the same tasks so resetData can
		// clear them when a fatal error ends the batch.
		List<CopyTask> tasks = new ArrayList<CopyTask>();

		for (MCopyFile mCopyFile : files) {
			tasks.add(new CopyTask(mCopyFile));
		}
		mTasks.addAll(tasks);

		copyTasks = tasks.size();

		for (CopyTask task : tasks) {
			try {
				mEcs.submit(task);
			} catch (RejectedExecutionException e) {
				// A fatal error ended the batch and shut the pool down: the rest is not sent.
				break;
			}
		}

		// Waits for each submitted task in turn, so onHandleIntent returns only after every call()
		// has returned, e.g. three files means three take() calls. A fatal error drops the queued
		// tasks, so the wait ends there.
		int n = tasks.size();
		for (int i = 0; i < n && !tasksTerminated; ++i) {
			Future<NoResultType> f;
			try {
				// Interrupted or failed tasks are only logged and the loop goes on to the next
				// future.
				f = mEcs.take();
				NoResultType r = f.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Terminates the copy tasks. Is safe to be called more than once.
	 */
	private void terminateTasks() {
		// Guard makes repeat calls return early, e.g. from onFailure and then onDestroy.
		if (tasksTerminated)
			return;

		aClient.getHttpClient().getConnectionManager().shutdown();
		// After this the pool rejects new submissions; the next batch makes a new pool.
		mExec.shutdownNow();

		tasksTerminated = true;
		aClient.cancelRequests(this.getApplicationContext(), false);
		aClient.getHttpClient().getConnectionManager().shutdown();

		resetData();
	}

	private void resetData() {
		// reset the copy process
		mIsAlreadyRunning = false;
		// reset the copied files list
		copiedFiles.clear();
		// reset the tasks list
		mTasks.clear();
		copyTasks = 0;

		// reset the http client object.
		aClient = null;
		// Replaces the client so later cancel and shutdown calls act on a fresh instance.
		aClient = new AsyncHttpClient();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops running copy tasks before the receiver is removed.
		terminateTasks();
		unregisterReceiver();
	}

	class CopyTask implements Callable<NoResultType> {

		private MCopyFile mFile;

		public CopyTask(MCopyFile file) {
			mFile = file;
		}

		@Override
		public NoResultType call() {
			// Each task posts to the copy URL with the session and the source and target paths.
			String urls = UrlHelper.buildUrl(server, ServerSettings.getInstance().Storage_Copy, false);
			RequestParams params = new RequestParams();
			params.put("sid", session);
			params.put("path", mFile.sourcePath);
			params.put("tpath", mFile.targetPath);

			MyHttpRequest.post(urls, params, new AsyncHttpResponseWrapper() {
				@Override
				public void onSuccess(String content) {
					copyListener.onFinish(mFile.id);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					// A null body yields an entity with no error string before the code is parsed.
					UploadEntity uploadEntity = ResponseParser.parseUploadResponse(content);
					int errorCode = ErrorsHandler.parseError(uploadEntity.errorString);
					copyListener.onFailure(errorCode, mFile.id);
				}

			});


			// Returns as soon as the post call returns; the outcome arrives only through
			// copyListener.
			return new NoResultType();
		}
	}

	public interface CopyProcessListener {
		public void onStart();

		public void onFailure(int code, int fileId);

		public void onFinish(int fileId);
	}

	class NoResultType {

	}
}
