/*
 * Talks to the storage server over HTTP for contact backup and restore: it lists a remote
 * directory, creates a folder, downloads a backup into a local folder and uploads backup data.
 * Listing blocks on an Ion future and returns parsed rows. The other requests go through
 * MyHttpRequest and report back through callbacks and dialogs. Each reply's first line holds a
 * tab-separated status, "true" or "false", and a message; any payload follows on later lines. Most
 * state is static and so shared by every caller, while the instance fields only hold one login's
 * values.
 */
package com.misabex.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;

import com.misabex.econtact.R;
import com.misabex.econtact.SuccessBackupContactCallback;
import com.misabex.econtact.contacts.ContactsRestoreFragment;
import com.misabex.econtact.service.ErrorsHandler;
import com.misabex.econtact.util.UrlHelper;
import com.misabex.econtact.wrapper.AsyncHttpResponseWrapper;
import com.misabex.econtact.wrapper.MyHttpRequest;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.Future;

public class Connector {
	/**
	 * Singleton read for the endpoint paths that are appended to a host to build request URLs.
	 */
	private static ServerSettings serverSettings = ServerSettings
			.getInstance();
	/**
	 * Replaced wholesale through resetFailMsg, as successFiles is through resetSuccessMsg.
	 */
	private static String failFiles = "";
	private static String successFiles = "";
	/**
	 * Per-connection values, set once by the constructor and exposed only through getters.
	 */
	private final String status;
	private final String description;
	private final String session;
	private final String server;
	private final String LoginName;

	private static int counter = 0;
	private static int counterUpload = 0;
	private static int countAll = 0;
	private static int dialogueCounter = 0;
	public static String PhotoPath = "";

	static ArrayList<String> pendingFiles = new ArrayList<String>();
	static String failMarker = "FAIL";
	/**
	 * Set to "Success" when a download reply reports true; it is static, so the most recent
	 * download on any thread decides its value.
	 */
	static String fileStatus;

	public static String getPhotoPath() {
		return PhotoPath;
	}

	public static void setPhotoPath(String photoPath) {
		PhotoPath = photoPath;
	}

	public static ArrayList<String> getselectedItemsSingleton() {
		return selectedItemsSingleton;
	}

	public static void setselectedItemsSingleton(
			ArrayList<String> selectedItemsSingleton) {
		Connector.selectedItemsSingleton = selectedItemsSingleton;
	}

	private static String Result = "";
	
	/**
	 * Public and static, so the getter and setter above work on one list shared across the app;
	 * the setter swaps the reference instead of copying the list.
	 */
	public static ArrayList<String> selectedItemsSingleton = new ArrayList<String>();

	/**
	 * Stores the arguments as given; decription becomes description and host becomes server.
	 */
	public Connector(String status, String decription, String session,
			String host, String loginname) {
		this.status = status;
		this.description = decription;
		this.session = session;
		this.server = host;
		this.LoginName = loginname;
	}
	public String getStatus() {
		return status;
	}

	public String getDescription() {
		return description;
	}

	public String getSession() {
		return session;
	}

	public String getServer() {
		return server;
	}
	public String getLoginName() {
		return LoginName;
	}

	public static File getSDCardRoot() {
		return SDCardRoot;
	}

	public static void resetFailMsg(String message) {
		failFiles = message;
	}

	public static void resetSuccessMsg(String message) {
		successFiles = message;
	}

	/**
	 * Local folder for downloaded backups under the external storage root, fixed once when the
	 * class loads.
	 */
	public static final File SDCardRoot = new File(
			Environment.getExternalStorageDirectory() + "/estorage/local");

	/**
	 * Fetches the listing of path on the given service synchronously, blocking the calling thread
	 * until the server answers or the request fails. Each reply line becomes one array of its
	 * tab-separated fields. When the first line's first field is "false", its second field is
	 * shown as a message. On a request error it shows a dialog and returns an empty list. The
	 * dialog names an unavailable network when the exception text mentions ConnectException.
	 */
	public static ArrayList<String[]> ListDirectory(final String server,
			final String session, final String service, String path,
			Context context) {
		ArrayList<String[]> filesList = new ArrayList<String[]>();

		String serverUrl = UrlHelper.buildUrl(server,
				ServerSettings.getInstance().Storage_GetDir, false);

		Future<Response<String>> future = Ion.with(context).load(serverUrl)
				.addQuery("sid", session).addQuery("path", path)
				.addQuery("service", service).asString(Charset.forName("utf-8"))
				.withResponse();

		String result = null;

		try
		{
			// get() waits for the Ion request; any failure jumps to the catch and leaves result
			// null.
			result = future.get().getResult();
		}
		catch (Exception e)
		{
			String exceptionMsg = e.getMessage();

			// An exception without a message shows no dialog at all.
			if (exceptionMsg != null)
			{
				String msg = context.getString(R.string.error_download_files);

				if (exceptionMsg.contains("ConnectException"))
				{
					msg = context.getString(R.string.network_unavailable);
				}

				Utility.showMessage(context, context.getString(R.string.error_title), msg);
			}
		}

		if (result != null)
		{
			// The status row is added too, so the returned list's first entry is that row, not a
			// file.
			String[] list = result.split("\n");

			for (String item : list)
			{
				String[] fileInform = item.split("\t");
				filesList.add(fileInform);
			}

			// Example: the reply "false\tNo access\n" gives list[0] = "false\tNo access", ok =
			// "false" and msg = "No access". The first line needs at least one tab, or reading
			// field 1 throws.
			String strResult = list[(0)];
			String[] strData = strResult.split("\t");

			String ok = strData[(0)];
			String msg = strData[(1)];

			if (ok.equals("false"))
			{
				Utility.showMessageContext(context, "", msg);
			}
		}

		return filesList;
	}

	private static String convertStreamToString(InputStream inputStream) {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));

		StringBuilder sb = new StringBuilder();
		String line;

		try {
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * Creates the folder with no caller callback; the reply is still read, but its outcome goes
	 * nowhere.
	 */
	public static void CreateNewFolder(final String server, String session, String path) {

		CreateNewFolder(server, session, path, null);
	}

    /**
     * Posts sid and path to the new-folder endpoint on the given host. The decoded reply text, or
     * the failure and its body, is forwarded to callback when one is given.
     */
    public static void CreateNewFolder(String server, String session, String path, final AsyncHttpResponseWrapper callback)
    {
        String url = "http://" + server + ":" + serverSettings.Storage_NewFolder;

        RequestParams params = new RequestParams();
        params.put("sid", session);
        params.put("path", path);

        try
        {
            MyHttpRequest.post(url, params, new AsyncHttpResponseWrapper()
            {
                @Override
                public void onSuccess(String content)
                {
                    // A limit of 2 keeps everything after the first newline in one piece.
                    String[] result = content.split("\n", 2);

                    if (result[0] != null)
                    {
                        String[] res = result[0].split("\\t");
                        String status = res[0];
                        if (status.equals("true"))
                        {

                        }
                    }

                    // The caller's callback gets the whole reply, status line included.
                    if(callback != null)
                    {
                        callback.onSuccess(content);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content)
                {
                    if(callback != null)
                    {
                        callback.onFailure(error, content);
                    }
                }

                @Override
                public void onFinish()
                {

                }
            });
        }
        catch (Exception e)
        {
            // Exceptions raised while setting up the request are only printed and never reach the
            // callback.
            e.printStackTrace();
        }
    }

    /**
     * Downloads a remote backup into SDCardRoot under the name fileHex and reports the outcome
     * through callback.onGetFileComplete(fileHex, ok). Without a connection it only shows the
     * given error title and message, and the callback is not called. The progress dialog is shown
     * when the request starts and dismissed again in onSuccess and onFinish.
     */
    public static void getFileFromServerForContact(String server, String sid, String filename, final String fileHex,
                                                   final Context context, final ProgressDialog progressDialog, String errorTitle, String errorMessage,
                                                   final ContactsRestoreFragment.GetRestoreFileResponse callback)
    {

        if (Utility.hasInternet(context))
        {
            String url = "http://" + server + ":" + serverSettings.Storage_GetFile;
            final File file = new File(SDCardRoot, fileHex);
            RequestParams params = new RequestParams();
            params.put("sid", sid);
            params.put("path", filename);

            // Any earlier local copy is removed first so that createNewFile below can create the
            // file again.
            file.delete();

            try
            {
                MyHttpRequest.post(url, params, new AsyncHttpResponseWrapper()
                {
                    @Override
                    public void onStart()
                    {
                        progressDialog.setMessage(context.getString(R.string.Loading) + "...");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(true);
                        progressDialog.show();
                    }

                    @Override
                    public void onSuccess(String content)
                    {
                        try
                        {
                            // Example: "true\tOK\n" followed by the backup text splits into the
                            // status line "true\tOK" and the backup text, which is then written to
                            // the file.
                            String[] result = content.split("\n", 2);
                            if (result[0] != null)
                            {
                                String[] res = result[0].split("\\t");
                                String status = res[0];

                                if (status.equals("true"))
                                {
                                    fileStatus = "Success";

                                    try
                                    {

                                        Log.i("Local filename:", "" + fileHex);

                                        // mkdirs creates the whole estorage/local chain when it is
                                        // missing.
                                        if (!SDCardRoot.exists())
                                        {
                                            SDCardRoot.mkdirs();
                                        }

                                        boolean isFileCreatedSuccessfully = file.createNewFile();

                                        if (isFileCreatedSuccessfully)
                                        {
                                            Log.i("estorage", file.getPath());
                                            FileOutputStream fos = new FileOutputStream(file);

                                            try
                                            {
                                                // A reply without a newline has no result[1]; the
                                                // exception is caught and reported as false.
                                                fos.write(result[1].getBytes("UTF-8"));
                                                fos.flush();
                                            }
                                            finally
                                            {
                                                fos.close();
                                            }
                                        }

                                        progressDialog.dismiss();

                                        Log.i("output", "on success");

                                        // Reported only after the stream is closed, so the
                                        // callback can read the complete file.
                                        callback.onGetFileComplete(fileHex, true);

                                    }
                                    catch (Exception ex)
                                    {
                                        Log.i("econtact", ex.toString());

                                        callback.onGetFileComplete(fileHex, false);
                                    }
                                }
                                // A "false" status carries its reason in the second field, which
                                // is shown after the callback has been told of the failure.
                                if (status.equals("false"))
                                {
                                    callback.onGetFileComplete(fileHex, false);
                                    String msg = res[1];
                                    Utility.showMessageContext(context, "", msg);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            callback.onGetFileComplete(fileHex, false);
                        }
                        finally
                        {
                            // Runs on every path through onSuccess, including thrown exceptions.
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content)
                    {
                        // Transport and HTTP errors only report false here; no message is shown.
                        callback.onGetFileComplete(fileHex, false);
                    }

                    @Override
                    public void onFinish()
                    {
                        progressDialog.dismiss();
                    }
                });
            }
            catch (Exception ex)
            {
            }
		} else
        {
			Utility.showMessageContext(context, errorTitle, errorMessage);
		}
	}

	/**
	 * Uploads data as filename inside the user's /Private folder and tells the user the result in
	 * dialogs. callback.onUploadSuccess runs only when the server's status is "true". A "false"
	 * status shows the server's reason under the backup-fail title.
	 */
	public static void putUploadBackupFile(String server, String session, String data,
                                           String filename, final ProgressDialog progressDialog,
                                            final Activity activity,
                                           final SuccessBackupContactCallback callback)
    {
        String url = "http://" + server + ":" + serverSettings.Storage_Upload;
		final String localFileName = "/Private/" + filename;

		RequestParams params = new RequestParams();
        params.put("data", data);
        params.put("sid", session);
        params.put("path", localFileName);

        try
        {
            MyHttpRequest.post(url, params, new AsyncHttpResponseWrapper()
            {
                @Override
                public void onSuccess(String content)
                {
                    String[] result = content.split("\n", 2);

                    if (result[0] != null)
                    {
                        String[] res = result[0].split("\\t");
                        // The progress dialog is closed before either outcome message appears.
                        progressDialog.dismiss();
                        String status = res[0];

                        if (status.equals("false"))
                        {
                            Utility.showMessage(activity, activity.getString(R.string.backup_fail), res[1]);
                        }

                        if (status.equals("true"))
                        {
                            callback.onUploadSuccess();

                            Utility.showMessage(activity, "", activity.getString(R.string.backup_success));
                        }
                    }
                }

                @Override
                public void onFailure(Throwable error, String content)
                {
                    progressDialog.dismiss();

                    boolean isTimeOutException = error instanceof SocketTimeoutException;

                    String msg = content;
                    // ErrorsHandler maps the failure body to an error code and then to localized
                    // text, so the dialog shows a translated message rather than the raw reply.
                    int status = ErrorsHandler.parseError(msg);
                    String localizedError = ErrorsHandler.getLocalizedError(activity, status);

                    // Not cancelable, so the back key does not close it; only the close button
                    // does.
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.backup_fail)
                            .setMessage(localizedError)
                            .setCancelable(false)
                            .setNegativeButton(activity.getString(R.string.close_dialog),
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                        }
                                    }
                            ).create().show();
                }

                @Override
                public void onStart()
                {
                }

                @Override
                public void onFinish()
                {
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
