/*
 * Deletes every contact the device contacts provider returns, on a background thread, while a
 * non-cancelable horizontal progress dialog counts the deletions. onPreExecute shows the dialog.
 * doInBackground queries all contacts and deletes each one by its lookup URI. onPostExecute then
 * dismisses the dialog and calls the callback. Any exception in the query or the loop is caught
 * and dropped, so the callback still runs and the result is always 0.
 */
package com.misabex.econtact.contacts;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import com.misabex.econtact.R;

class ContactsRemover extends AsyncTask<Void, Integer, Integer> {

	private Context mContext;
	OnRemoveContactsCallback callback;

	public ContactsRemover(Context context, OnRemoveContactsCallback callback) {
		mContext = context;
		this.callback = callback;
	}

	private ProgressDialog pDialog;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pDialog = new ProgressDialog(mContext);
		pDialog.setMessage(mContext.getString(R.string.contactsdeleting) + "...");
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.show();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			ContentResolver mResolver =mContext.getContentResolver();
			Cursor cursor = mResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
			// The maximum equals the row count, so the bar is full once each row has been deleted.
			pDialog.setMax(cursor.getCount());
			String lookupKey;
			while (cursor.moveToNext()) {
				lookupKey =cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
				// Builds the URI that deletes the contact identified by this lookup key.
				Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
				mResolver.delete(uri, null, null);
				pDialog.incrementProgressBy(1);
			}
			cursor.close();
		}catch (Exception e){
		}
		Log.i("output", "delete all end");
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		onContactsDeleted(result);
	}

	/**
	 * callback must be non-null, since it is called after the dialog closes.
	 */
	protected void onContactsDeleted(Integer result) {
		pDialog.dismiss();
		callback.onRemove();
	}

	interface OnRemoveContactsCallback{
		void onRemove();
	}
}
