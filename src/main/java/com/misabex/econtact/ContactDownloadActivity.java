/*
 * Downloads one server file through the system DownloadManager and returns its local path to the
 * caller as an activity result. onCreate reads the file name and server path from the launching
 * intent and checks connectivity and external storage. initialize then deletes any old local copy,
 * and downLoadFile enqueues the request, shows a horizontal progress dialog and starts polling.
 * The polling runnable and the completion receiver share the enqueue id, the userDownloads list
 * and the dialog. The receiver stops polling, unregisters itself and ends the activity with
 * FILE_DOWNLOAD_SUCCESSFULL, or with FILE_DOWNLOAD_FAILED after a dialog.
 */
package com.misabex.econtact;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.misabex.econtact.model.AuthData;
import com.misabex.econtact.service.AccountStorage;
import com.misabex.econtact.util.LocalStorageHelper;
import com.misabex.helper.ServerSettings;
import com.misabex.helper.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContactDownloadActivity extends AppCompatActivity {
	/**
	 * Intent extra keys: the caller supplies Filename and FileUrl, and the success result carries
	 * LocalPath.
	 */
	public static final String DOWNLOAD_FILE_LOCAL_PATH = "LocalPath";
	public static final String DOWNLOAD_FILE_NAME = "Filename";
	public static final String DOWNLOAD_FILE_URL = "FileUrl";

	/**
	 * Result codes passed to setResult; the failure path returns the original launching intent
	 * with FILE_DOWNLOAD_FAILED.
	 */
	public static final int FILE_DOWNLOAD_SUCCESSFULL = 88;
	public static final int FILE_DOWNLOAD_FAILED = 99;

	/**
	 * Delay between progress polls; at 600 ms the dialog is refreshed a little less than twice a
	 * second.
	 */
	private static final int duration = 600; // custom duration time in
	// miliseconds

	private DownloadManager downloadManager;
	/**
	 * Id returned by DownloadManager.enqueue for the current request; the polling runnable reads
	 * it on every tick.
	 */
	private long enqueue;

	private String filename = null;
	private String filePath;

	/**
	 * Ids this activity enqueued; the receiver ignores completion broadcasts whose id is not in
	 * this list, because ACTION_DOWNLOAD_COMPLETE is broadcast for other apps' downloads too.
	 */
	private final List<Long> userDownloads = new ArrayList<>();

	private ProgressDialog progressDialog;
	/**
	 * Keeps registration and unregistration paired, since unregistering a receiver that is not
	 * registered throws IllegalArgumentException.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Created while the activity is constructed on the main thread, so polls and dialog updates
	 * run there.
	 */
	private final Handler repeatHandler = new Handler();

	private AuthData authData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Either extra may be null; initialize and downLoadFile then show the failure dialog
		// instead of downloading.
		filename = intent.getStringExtra(DOWNLOAD_FILE_NAME);
		filePath = intent.getStringExtra(DOWNLOAD_FILE_URL);
		authData = AccountStorage.getInstance().getAuthData();

		// Without connectivity the failure dialog is shown at once and nothing is enqueued;
		// pressing Ok finishes with FILE_DOWNLOAD_FAILED.
		if (!Utility.hasInternet(this)) {
			onDownloadFailed();
			return;
		}

		// The download needs mounted external storage and the app directories; if either is
		// missing a toast is shown and the activity finishes straight away with
		// FILE_DOWNLOAD_FAILED.
		Boolean isSDPresent = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);

		if (isSDPresent && LocalStorageHelper.createAppDirs()) {
			initialize();
		} else {
			Toast.makeText(this, R.string.sd_card_unaccessible,
					Toast.LENGTH_LONG).show();
			onFailed();

		}

	}

	/**
	 * Registered on the application context rather than the activity, so it must be undone
	 * explicitly; the receiver itself and onDestroy both call unregisterReceivers.
	 */
	private void registerReceivers() {
		if (!receiverRegistered) {
			getApplicationContext().registerReceiver(downloadReceiver,
					new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			receiverRegistered = true;
		}
	}

	private void unregisterReceivers() {
		if (receiverRegistered) {
			getApplicationContext().unregisterReceiver(downloadReceiver);
			receiverRegistered = false;
		}
	}

	public void initialize() {

		if (filename == null) {
			onDownloadFailed();
			Log.e("download", "initialize");
			return;
		}

		// Any earlier local copy with this name is deleted before downloading; the delete result
		// is not checked, so a missing file is fine.
		File localFile = new File(LocalStorageHelper.getLocalRoot(), filename);

		localFile.delete();


		downLoadFile(filePath,filename);

	}

	private void downLoadFile(String filePath, final String filename) {
		if (filename == null || filePath == null) {
			onDownloadFailed();
			Log.e("download", "downLoadFile");
			return;
		}

		registerReceivers();

		Uri downloadUrl = (new Uri.Builder()).scheme("http")
				.authority(authData.server)
				.path(ServerSettings.getInstance().Storage_GetFile)
				.appendQueryParameter("sid", authData.session).appendQueryParameter("path", filePath)
				.appendQueryParameter("cl", "y").appendQueryParameter("pure_data", "y").build();

		// the query carries the session id, so it is left out of the log
		Log.e("download", "downloadUrl === " + downloadUrl.buildUpon().clearQuery().build());

		DownloadManager.Request request = new DownloadManager.Request(
				downloadUrl);
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

		// The target is the file LocalStorageHelper gives for this name under its local root.
		request.setDestinationUri(Uri.fromFile(LocalStorageHelper.getLocalRoot(filename)));

		// enable scan the file by media scanner after download completed
		request.allowScanningByMediaScanner();

		// The id is both kept for polling and added to userDownloads so the receiver can recognise
		// its completion broadcast.
		enqueue = downloadManager.enqueue(request);
		userDownloads.add(enqueue);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.Loading));
		// A null number format hides the "x/y" counter, leaving only the percentage.
		progressDialog.setProgressNumberFormat(null);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();
		// Cancelling the dialog, for example with the back key, finishes the activity with
		// FILE_DOWNLOAD_FAILED.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onFailed();
			}
		});

		// The first poll runs immediately on this thread, then repeats every duration milliseconds
		// until stopped.
		startStatusUpdates();

	}

	/**
	 * Handles ACTION_DOWNLOAD_COMPLETE, which is sent whether the download succeeded or failed.
	 */
	final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// 0 is the fallback when the extra is missing; it is only acted on if it is in
			// userDownloads.
			long downloadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			if (!userDownloads.contains(downloadId)) {
				return;
			}

			// Polling and the receiver are torn down before the status is read, so no progress
			// update reaches the dialog after it is dismissed.
			unregisterReceivers();
			stopStatusUpdates();

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);

			Cursor c = downloadManager.query(query);
            if (c.moveToFirst()) {

				Log.e("download", "cursor === " + c.getCount());


				// downloadId is boxed to Long here, so this calls remove(Object) and removes the
				// id, not an element at that index.
				userDownloads.remove(downloadId);

				int columnIndex = c
						.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int downloadStatus = (c.getInt(columnIndex));
				Log.e("download", "status");
				// Only SUCCESSFUL and FAILED lead to a result; any other status sets none here.
				switch (downloadStatus) {
					case DownloadManager.STATUS_SUCCESSFUL:

						int index = c
								.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

						// COLUMN_LOCAL_URI holds a file URI; its path part is turned into an
						// absolute file path.
						String uriString = c.getString(index);

						String location = null;
						if (uriString != null) {
							Uri uri = Uri.parse(uriString);
							File imageFile = new File(uri.getPath());

							location = imageFile.getAbsolutePath();
						}
						File file = new File(location);

						// rename downloaded file
						file.renameTo(new File(LocalStorageHelper.getLocalRoot(),  filename));
						// checkFile passes the file straight to onSuccess, which returns its
						// absolute path under LocalPath.
						checkFile(file);

						break;
					case DownloadManager.STATUS_FAILED:
						// The reason code and description are read, but the user only sees the
						// generic failure dialog.
						Integer failedReason = c.getInt(c
								.getColumnIndex(DownloadManager.COLUMN_REASON));
						String errorDescription = c.getString(c
								.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));

						onDownloadFailed();
						Log.e("download", "STATUS_FAILED");
						c.close();
						break;
					default:

						break;
				}
			}

			c.close();
		}
	};

	/**
	 * Non-cancelable dialog; its Ok button is the only way out and finishes with
	 * FILE_DOWNLOAD_FAILED.
	 */
	private void onFileopenFailed() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		TextView tv = new TextView(this);
		tv.setText(getResources().getText(R.string.cant_open_file));
		tv.setGravity(Gravity.CENTER);

		alert.setView(tv);
		alert.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				onFailed();
			}
		});
		alert.setCancelable(false);
		alert.show();
	}

	/**
	 * Same shape as the file-open dialog: the user must press Ok before the activity finishes with
	 * FILE_DOWNLOAD_FAILED.
	 */
	private void onDownloadFailed() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		TextView tv = new TextView(this);
		tv.setText(getResources().getText(R.string.download_failed));
		tv.setGravity(Gravity.CENTER);
		alert.setView(tv);
		alert.setCancelable(false);

		alert.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				onFailed();
			}
		});
		alert.setCancelable(false);
		alert.show();
	}

	// runnable to update status
	Runnable statusRunnable = new Runnable() {
		// Each run polls once and posts itself again, so one call starts a loop that only
		// removeCallbacks ends.
		public void run() {
			updateStatus(enqueue);
			repeatHandler.postDelayed(statusRunnable, duration);
		}
	};

	// update the download status once
	private void updateStatus(long task) {
		downloadedSoFarReport(task);
	}

	// start periodic status updates
	void startStatusUpdates() {
		statusRunnable.run();
	}

	// stop periodic status updates
	void stopStatusUpdates() {
		// Removes only the pending post; a poll that is already running completes.
		repeatHandler.removeCallbacks(statusRunnable);
	}

	// method to display download progress
	private void downloadedSoFarReport(long downloadId) {
		// Reads bytes received so far and the total size for the given id, then closes the cursor.
		DownloadManager.Query q = new DownloadManager.Query();
		q.setFilterById(downloadId);

		Cursor c = downloadManager.query(q);
		if (c.moveToFirst()) {
			long bytesDownloaded = c.getLong(c
					.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			long bytesTotal = c.getLong(c
					.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

			int downloadStatus = c.getInt(c
					.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (downloadStatus) {
				case DownloadManager.STATUS_PAUSED:

				case DownloadManager.STATUS_PENDING:

				case DownloadManager.STATUS_RUNNING:

				case DownloadManager.STATUS_SUCCESSFUL:

				case DownloadManager.STATUS_FAILED:


				default:
					break;
			}

			// DownloadManager reports a total of -1 until the size is known, so no progress is set
			// then. Example: 3,500,000 of 7,000,000 bytes gives 350,000,000 / 7,000,000 = 50;
			// multiplying by 100L in long arithmetic keeps files over about 21 MB from overflowing
			// int.
			if (bytesTotal > 0 && bytesDownloaded >= 0) {
				int progress = (int) ((bytesDownloaded * 100L) / bytesTotal);

				if (progressDialog != null) {
					progressDialog.setProgress(progress);

				}
			}
		}
		c.close();
	}

	public void checkFile(File localFile) {

		onSuccess(localFile);
	}

	private void onFailed() {

		// The launching intent, still carrying Filename and FileUrl, is returned as result data so
		// the caller can tell which request failed.
		setResult(FILE_DOWNLOAD_FAILED, getIntent());
		finish();

	}

	private void onSuccess(File localFile) {
		Intent resultIntent = new Intent();

		resultIntent.putExtra(DOWNLOAD_FILE_LOCAL_PATH, localFile.getAbsolutePath());

		setResult(FILE_DOWNLOAD_SUCCESSFULL, resultIntent);
		finish();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Both calls are guarded, so they do nothing if completion already stopped polling and
		// unregistered the receiver.
		stopStatusUpdates();
		unregisterReceivers();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
