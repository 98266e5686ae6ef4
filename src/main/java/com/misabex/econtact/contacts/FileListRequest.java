/*
 * Fetches a storage directory listing from the server with Ion and reports it through a
 * FutureResponse. startRequest builds the URL from stored auth data and sends the session, path
 * and service as query parameters. The string reply is split into lines, and each line into
 * tab-separated fields. A first field of "false" on the first line marks an error. If the login
 * has expired and fewer than three retries have been made, the user is logged in again and the
 * request is sent again. Otherwise the error message goes to the listener.
 */
package com.misabex.econtact.contacts;

import android.app.Activity;

import com.misabex.econtact.model.AuthData;
import com.misabex.econtact.requests.FutureResponse;
import com.misabex.econtact.service.AccountManager;
import com.misabex.econtact.service.AccountStorage;
import com.misabex.econtact.util.UrlHelper;
import com.misabex.helper.ServerSettings;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Class that does the request to fetch a list of storage file objects from a selected folder.
 */
public class FileListRequest {

	private Activity context;
	private FutureResponse<ArrayList<String[]>> directoryListResponse;
	private String path;

	/**
	 * Counts retries across every re-sent request of this instance, so at most three re-logins
	 * happen.
	 */
	private volatile int attempts = 0;
	private final int MAX_ATTEMPTS = 3;

	public FileListRequest(Activity context, String path, FutureResponse<ArrayList<String[]>> directoryListResponse) {
		this.context = context;
		this.directoryListResponse = directoryListResponse;
		this.path = path;
	}

	/**
	 * Begins the request.
	 */
	public void startRequest() {
		// Auth data is read on each call, so a retry after re-login sends the new session.
		AuthData data = AccountStorage.getInstance().getAuthData();

		String url = UrlHelper.buildUrl(data.server, ServerSettings.getInstance().Storage_GetDir, false);

		Ion.with(context)
				.load(url)
				.addQuery("sid", data.session)
				.addQuery("path", path)
				.addQuery("service", data.service)
				.asString(Charset.forName("utf-8"))
				.withResponse()
				.setCallback(new FutureCallback<Response<String>>() {
					@Override
					public void onCompleted(Exception e, Response<String> result) {
						// A transport failure skips parsing and passes only the exception.
						if (e != null) {
							FileListRequest.this.directoryListResponse.onComplete(null, e, null);
							return;
						}

						String body = result.getResult();
						parseResponse(body);
					}
				});
	}

	/**
	 * A null body reaches no branch that calls the listener.
	 */
	private void parseResponse(String response) {
		ArrayList<String[]> items = new ArrayList();
		if (response != null) {
			String[] lines = response.split("\n");
			for (String line : lines) {
				items.add(line.split("\t"));
			}

			String[] status = lines[0].split("\t");
			String errorcode = status[0];
			// A status line without a message part passes on the line itself.
			String errormessage = status.length > 1 ? status[1] : lines[0];
			if (errorcode.equals("false")) {
				// Once attempts reaches 3, the error message is reported even when the login has
				// expired.
				if (attempts < MAX_ATTEMPTS) {
					attempts++;

					// If login expired, try again
					if (AccountManager.isLoginExpired(response)) {
						AccountManager.getInstance().reLoginUser(context, new FutureResponse<AuthData>() {
							@Override
							public void onComplete(String state, Exception e, AuthData authData) {
								if (e != null) {
									FileListRequest.this.directoryListResponse.onComplete(null, e, null);
								} else {
									startRequest();
								}
							}
						});
						return;
					}
				}

				// Some other error
				directoryListResponse.onComplete(errormessage, null, null);
			} else {
				// The list includes the status line as its first entry.
				directoryListResponse.onComplete(null, null, items);
			}
		}
	}
}
