package com.misabex.econtact.contacts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.misabex.econtact.R;
import com.misabex.econtact.util.Sys;

import java.io.File;

/**
 * {@link ContactsRestoreActivity}
 * This class does all the restoration of contacts from phone's local storage.
 * It deletes all previous contacts from the phone's accounts and restores current contacts from the targeted .vcf file.
 */
public class ContactsRestoreActivity extends AppCompatActivity {

	private static final int REQUESTCODE_IMPORTVCARD = 888;
	private String filepath;
	private ProgressDialog pDialog;
	public static int RESTORE_FAILED=6, RESTORE_SUCCESSFULL=5;
	private AsyncTask cleanTask;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filepath=getIntent().getStringExtra("filepath");
		// Without a file path nothing is restored, and the activity finishes with RESTORE_FAILED.
		if(filepath==null){
			cancelRunningTasks();
			return;
		}
		runRestoreTask();
	}

	//Runs when some how the task is cancelled
	private void cancelRunningTasks() {
		terminateTasks();
		setResult(RESTORE_FAILED);
		finish();
	}

	private void terminateTasks() {
		if (cleanTask != null) {
			cleanTask.cancel(true);
		}

		if (pDialog != null) {
			pDialog.dismiss();
		}
	}

	//Runs on success
	private void onSuccess() {
		setResult(RESTORE_SUCCESSFULL);
		finish();
	}

	/******************* Run restore task and defines flow **************/
	public void runRestoreTask(){

		AlertDialog.Builder alert=new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.Warning))
				.setMessage(R.string.allContactsWillBeDeleted)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The task is kept in cleanTask so that cancelling, going back or
						// destroying the activity can stop it.
						cleanTask=new RestoreContactsTask().execute();
					}
				})
				.setNegativeButton(this.getString(R.string.answ_negative), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelRunningTasks();
					}
				});
		alert.show();
	}

	private void initCleaningDialog(){
		pDialog= new ProgressDialog(this);
		pDialog.setMessage(getString(R.string.contactsdeleting)+"...");
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(true);
		pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelRunningTasks();
			}
		});
		pDialog.show();
	}

	/*
    *  AsyncTask that cleans all current contacts from the device and then restores the contacts from the file at filepath.
    *
    * */
	class RestoreContactsTask extends AsyncTask<Void, Integer, Integer>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog= new ProgressDialog(ContactsRestoreActivity.this);
			pDialog.setMessage(getString(R.string.contactsdeleting)+"...");
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelRunningTasks();
				}
			});
			pDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				ContentResolver mResolver =getContentResolver();
				// Each contact is deleted through its lookup URI, and the progress bar moves
				// forward by one per deletion.
				Cursor cursor = mResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
				pDialog.setMax(cursor.getCount());
				String lookupKey;
				// A cancelled task stops deleting at the next contact.
				while (!isCancelled() && cursor.moveToNext()) {
					lookupKey =cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
					Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
					mResolver.delete(uri, null, null);
					pDialog.incrementProgressBy(1);
				}

				cursor.close();
			}catch (Exception e){
				cancelRunningTasks();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			onDeleteFinished(result);
		}

		protected void onDeleteFinished(Integer result) {
			pDialog.dismiss();
			restoreContacts(filepath);
		}
	}

	//Opens the vcf file at the given path with the system vCard importer
	private void restoreContacts( String filePath) {
		try{
			Uri uri = Uri.fromFile(new File(filePath));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "text/x-vcard");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, REQUESTCODE_IMPORTVCARD);
			onSuccess();
		}catch(Exception e){
			Sys.MyLog(e.getLocalizedMessage());
			cancelRunningTasks();
		}
	}

	//Kill dialog if still running
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(pDialog!=null)
			pDialog.dismiss();
		if(cleanTask!=null)
			cleanTask.cancel(true);
	}

	@Override
	public void onBackPressed() {
		// The failure result is set before the activity finishes, so the caller receives it.
		cancelRunningTasks();
		super.onBackPressed();
	}
}
