/*
 * Backs up the contacts picked in a ContactsListAdapter. start runs PrepareContactsTask, which
 * shows a horizontal progress dialog and reads each checked contact's vCard from the contacts
 * provider on a worker thread. The vCards are joined into one string. Back on the UI thread, that
 * string is posted to the storage server with the session id from AccountStorage, under a
 * timestamped .vcf name in /Private/. An expired login triggers a re-login and a resend. Timeouts
 * are retried, and other failures go to the SuccessBackupContactCallback.
 */
package com.misabex.econtact.contacts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import com.misabex.econtact.R;
import com.misabex.econtact.SuccessBackupContactCallback;
import com.misabex.econtact.model.AuthData;
import com.misabex.econtact.requests.FutureResponse;
import com.misabex.econtact.service.AccountManager;
import com.misabex.econtact.service.AccountStorage;
import com.misabex.econtact.util.Sys;
import com.misabex.econtact.wrapper.AsyncHttpResponseWrapper;
import com.misabex.econtact.wrapper.MyHttpRequest;
import com.misabex.helper.ServerSettings;
import com.misabex.helper.Utility;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BackupFileRequest {

    /**
     * Indexed by adapter position, so these lists must line up with the positions in the adapter's
     * checked set.
     */
    private ArrayList<String> lookupKeys = new ArrayList<>();
    private ArrayList<String> contactNames = new ArrayList<>();
    private Activity mContext;
    private SuccessBackupContactCallback successBackupContactCallback;
    private ContactsListAdapter mContactsListAdapter;
    private AuthData mAuthdata;

    // above this many picked contacts the progress bar advances in percentage steps
    private static final int PROGRESSBAR_MIN_STEP = 100;
    // must be same as int for percentage. Eg 5% , it must be written 5
    private static final int PROGRESSBAR_STEP_PERCENTAGE = 5;

    private int REQUEST_ATTEMTS = 3;

    /**
     * The lists are kept as given rather than copied, so changes by the caller before the task
     * runs are seen by it.
     */
    public BackupFileRequest(Activity context, ContactsListAdapter contactsListAdapter, ArrayList<String> lookupKeys, ArrayList<String> contactNames, SuccessBackupContactCallback successBackupContactCallback) {
        this.mContext = context;
        this.mContactsListAdapter = contactsListAdapter;
        this.lookupKeys = lookupKeys;
        this.contactNames = contactNames;
        this.successBackupContactCallback = successBackupContactCallback;
    }

    public void start() {
        PrepareContactsTask prepareContactsTask = new PrepareContactsTask();
        prepareContactsTask.execute();

    }

    /**
     * Builds the vCard data in background and uploads it afterwards
     */
    private class PrepareContactsTask extends AsyncTask<Void, Void, String> {
        /**
         * The dialog is shared by all phases: reading, uploading, retries and the final result.
         */
        private ProgressDialog pDialog;
        private int progressbarStepSize;
        private double uplProgress;
        private String filename;
        private String uploadData;

        /**
         * Left after a timeout without progress; onProgress restores it to 3 whenever the upload
         * advances.
         */
        private int uploadAttemtps = 3;

        public PrepareContactsTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage(mContext.getString(R.string.creatingbackup) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);

            // With more than 100 picked the bar runs 0 to 100 in 5-point steps. For 200 picked,
            // step size is 200 * 5 / 100 = 10. With 40 picked the max is 41 and each contact adds
            // 1.
            int selected_contacts_count = mContactsListAdapter.getPickedNum();
            if (mContactsListAdapter.getPickedNum() > PROGRESSBAR_MIN_STEP) {
                progressbarStepSize = selected_contacts_count * PROGRESSBAR_STEP_PERCENTAGE / 100;
                pDialog.setMax(100);
            } else {
                pDialog.setMax(selected_contacts_count + 1);
            }
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            pDialog.setProgressNumberFormat(null);
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return buildVcard(params);
        }

        @Override
        protected void onPostExecute(String data) {
            // A contact that could not be read fails the backup instead of leaving it out.
            if (data == null) {
                // Passing a null error skips the timeout retry in onUplFailure, so the dialog is
                // dismissed and the callback gets a null message.
                onUplFailure(null, null);
                return;
            }
            upload(data);
        }


        protected String buildVcard(Void... params) {
            Date now = new Date();
            // Gives names of the form year-month-day-hourminutesecond followed by
            // "-backupContacts.vcf", so a backup started in a later second gets a different name.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
            int selected_contacts_count = mContactsListAdapter.getPickedNum();
            filename = formatter.format(now) + "-backupContacts.vcf";
            // This runs on a worker thread, so the dialog's text is changed on the UI thread.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pDialog.setMessage(mContext.getString(R.string.dialog_preparing));
                }
            });
            StringBuilder fstr = new StringBuilder();
            Log.e("Backup", "hashmap size === " + mContactsListAdapter.getCheckedSet().size());
            int loop = 0;
            // Only checked positions are read, each turned into a vCard URI from its lookup key.
            for (Integer pos : mContactsListAdapter.getCheckedSet()) {
                String lookupKey = lookupKeys.get(pos);
                String contactName = contactNames.get(pos);
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                try {
                    AssetFileDescriptor fd;
                    fd = mContext.getContentResolver().openAssetFileDescriptor(uri, "r");
                    FileInputStream fis;
                    // From API 23 the stream wraps the raw descriptor; older versions ask the
                    // descriptor for its own input stream.
                    if (Build.VERSION.SDK_INT >= 23) {
                        fis = new FileInputStream(fd.getFileDescriptor());
                    } else {
                        fis = fd.createInputStream();
                    }
                    // readBytes drains the stream to its end, so buf holds this contact's whole
                    // vCard.
                    byte[] buf = readBytes(fis);
                    // Names and vCards are private address-book data, so they stay out of the log.
                    Log.e("Backup", "pos = " + pos);
                    Log.e("Backup", "buf === " + buf.length);
                    fis.read(buf);

                    fd.close();
                    // The vCard texts are joined back to back into one string.
                    fstr.append(new String(buf));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("catch1", e.toString());
                    // Any read error ends the whole task with null instead of skipping the
                    // contact.
                    return null;
                }
                // Above the threshold a counter runs: with a step size of 10, the bar moves 5
                // points after every 11 contacts.
                if (selected_contacts_count > PROGRESSBAR_MIN_STEP) {
                    loop++;
                    if (loop > progressbarStepSize) {
                        pDialog.incrementProgressBy(PROGRESSBAR_STEP_PERCENTAGE);
                        loop = 0;
                    }
                } else {
                    pDialog.incrementProgressBy(1);
                }


            }
            return fstr.toString();

        }


        protected void upload(String data) {
            Log.e("Backup", "data === " + data.length() + " chars");
            // Kept in a field so that retries and the resend after re-login post the same data.
            uploadData = data;
            pDialog.setMessage(mContext.getString(R.string.dialog_uploading));
            sendUploadRequest();
        }

        private void sendUploadRequest() {
            // Auth data is read on every send, so a resend after re-login uses whatever session
            // AccountStorage then holds.
            AuthData authdata = AccountStorage.getInstance().getAuthData();
            String url = "http://" + authdata.server + ":"
                    + ServerSettings.getInstance().Storage_Upload;
            // The file is stored under /Private/ with the name chosen in buildVcard.
            String path = "/Private/" + filename;

            RequestParams params = new RequestParams();
            params.put("data", uploadData);
            params.put("sid", authdata.session);
            params.put("path", path);
            new RestartableRequest(params, url, filename, new AsyncHttpResponseWrapper() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    if (bytesWritten > 0) {
                        // Progress is tracked as a percentage: 512 of 2048 bytes written gives 25.
                        // Only a new high resets the retry budget.
                        double p = ((double) bytesWritten * 100) / (double) totalSize;
                        if (p > uplProgress) {
                            uplProgress = p;
                            uploadAttemtps = 3;
                        }
                    }
                }

                @Override
                public void onSuccess(String content) {
                    pDialog.dismiss();
                    // Only the first line of the reply is read, split at tabs: field 0 is "true"
                    // or "false", and on "false" field 1 is shown as the error.
                    String[] str = content.split("\n", 2);

                    if (str[0] != null) {
                        String mainreturn = str[0];
                        String[] returnvals = mainreturn.split("\\t");
                        // A reply that is neither "true" nor "false" closes the dialog without a
                        // message or a callback.
                        if (returnvals[0].equals("false")) {
                            Utility.showMessage(mContext, mContext.getString(R.string.backup_fail), returnvals[1]);
                        }
                        if (returnvals[0].equals("true")) {
                            successBackupContactCallback.onUploadSuccess();
                            Utility.showMessage(mContext, "", mContext.getString(R.string.backup_success));
                        }
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // An expired login is renewed first, then the same upload is sent again; a
                    // failed re-login is reported through onUplFailure.
                    if (AccountManager.isLoginExpired(content)) {

                        AccountManager.getInstance().reLoginUser(mContext, new FutureResponse<AuthData>() {
                            @Override
                            public void onComplete(String serverFrom, Exception e, AuthData authData) {

                                if (e != null) {
                                    onUplFailure(e, null);
                                    return;
                                }
                                sendUploadRequest();
                            }
                        });

                        return;
                    }

                    // onUplFailure closes the dialog once it stops retrying.
                    onUplFailure(error, content);
                }
            });
        }

        private void onUplFailure(Throwable error, String content) {
            // Only a socket timeout is retried. Starting from 3, the sends after the first and
            // second timeouts go out, and the third timeout falls through to failure.
            if (error instanceof SocketTimeoutException) {
                Sys.MyLog("Upload Failed.. due to timeout error. Restarting!");
                uploadAttemtps--;
                if (uploadAttemtps > 0) {
                    sendUploadRequest();
                    return;
                }
            }
            if (error != null) {
                Sys.MyLog(error.getLocalizedMessage());
            }
            pDialog.dismiss();
            successBackupContactCallback.onUploadFailure(content);
        }

    }


    /**
     * Posts the upload request once; errors are only logged
     */
    private static class RestartableRequest {
        /**
         * The request is sent as soon as this object is constructed; an exception thrown while
         * posting is only logged, so the handler is not called for it.
         */
        public RestartableRequest(RequestParams params, String url, String localFile, AsyncHttpResponseWrapper responseHandler) {
            try {
                MyHttpRequest.post(url, params, responseHandler);
            } catch (Exception exception) {
                Sys.MyLog(exception.toString());
            }
        }
    }


    /**
     * Reads in 1024-byte chunks until read returns -1; an empty stream gives a zero-length array.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

}
