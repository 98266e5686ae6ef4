/*
 * Builds the sign-in request from ServerSettings, posts it through MyHttpRequest, and parses the
 * reply into an AuthData that AccountStorage keeps as the signed-in account. authenticateUser
 * answers through FutureResponse with a refusal message, a transport error or the account.
 * reLoginUser runs authenticateUser again with the stored login and adds the redirect to the login
 * screen. Sign-out only clears the stored account. init must run before getInstance returns
 * anything but null.
 */
package com.misabex.econtact.service;

import android.app.Activity;
import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.misabex.econtact.model.AuthData;
import com.misabex.econtact.model.AuthModel;
import com.misabex.econtact.requests.FutureResponse;
import com.misabex.econtact.util.AuthHelper;
import com.misabex.econtact.wrapper.AsyncHttpResponseWrapper;
import com.misabex.econtact.wrapper.MyHttpRequest;
import com.misabex.helper.ServerSettings;

/**
 * Signs the user in and out against the authentication server. The answer is one tab-separated
 * line: "true, description, session, storage host, email" or "false, message".
 */
public class AccountManager {
    /**
     * Compared against the lower-cased reply, so the phrase matches in any capitalisation.
     */
    private static final String SESSION_EXPIRED = "session expired";

    private static AccountManager instance;

    public static void init(Context context) {
        instance = new AccountManager();
    }

    public static AccountManager getInstance() {
        return instance;
    }

    /**
     * True when a storage server's answer says that the session is no longer valid.
     */
    public static boolean isLoginExpired(String response) {
        return response != null && response.toLowerCase().contains(SESSION_EXPIRED);
    }

    public void authenticateUser(final AuthModel authModel, final FutureResponse<AuthData> response) {
        ServerSettings settings = ServerSettings.getInstance();
        String url = "http://" + settings.Authenticate_Server + ":" + settings.Authenticate_Port + settings.Authenticate_Path;

        RequestParams params = new RequestParams();
        params.put("login", authModel.username);
        params.put("password", authModel.password);
        params.put("service", authModel.service);

        MyHttpRequest.post(url, params, new AsyncHttpResponseWrapper() {
            @Override
            public void onSuccess(String content) {
                // Only the first line of the reply counts; e.g. "true\tok\tS1\thost\tmail" splits
                // into five fields, while "false\tBad login" gives two and reports "Bad login" as
                // the message.
                String[] fields = content.split("\n", 2)[0].split("\t");
                // A reply with fewer than five fields is a refusal even when it starts with true;
                // a one-field reply is reported whole as the message.
                if (!fields[0].equals("true") || fields.length < 5) {
                    response.onComplete(fields.length > 1 ? fields[1] : content, null, null);
                    return;
                }
                AuthData data = new AuthData(fields[2], fields[3], authModel.service, authModel.username,
                        fields[4], AuthHelper.userHash(authModel.password), fields[0], fields[1]);
                // Saved before the callback runs, so the caller already finds the new account in
                // AccountStorage.
                AccountStorage.getInstance().saveAuthData(data);
                response.onComplete(null, null, data);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A Throwable that is not an Exception is wrapped to fit the callback's parameter
                // type.
                response.onComplete(null, error instanceof Exception ? (Exception) error : new Exception(error), null);
            }
        });
    }

    /**
     * Renews the session with the stored login. A refusal sends the user to the login screen;
     * either failure is reported as an error.
     */
    public void reLoginUser(final Activity activity, final FutureResponse<AuthData> response) {
        AuthData stored = AccountStorage.getInstance().getAuthData();
        if (stored == null) {
            AuthHelper.forwardExpiredToLogin(activity);
            response.onComplete(null, new Exception("No stored account"), null);
            return;
        }
        // Rebuilds the login from the stored account instead of asking the user again.
        AuthModel authModel = new AuthModel(stored.fullname, stored.service, AuthHelper.hashToString(stored.hash));
        authenticateUser(authModel, new FutureResponse<AuthData>() {
            @Override
            public void onComplete(String message, Exception error, AuthData data) {
                // A refusal is also turned into an error, so callers that check only the error
                // still see the failure.
                if (message != null) {
                    AuthHelper.forwardExpiredToLogin(activity);
                    error = new Exception(message);
                }
                response.onComplete(message, error, data);
            }
        });
    }

    public void signOutUser() {
        AccountStorage.getInstance().removeAuthData();
    }
}
