/*
 * Sends GET and POST requests through one of two shared static clients, chosen by the calling
 * thread. Threads without a Looper get the blocking SyncHttpClient and all others get the
 * asynchronous client. Callers pass a loopj response handler and get their callbacks from
 * whichever client ran the request. setCookieStore has to run before any request that needs the
 * stored session cookies.
 */
package com.misabex.econtact.wrapper;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

public class MyHttpRequest
{
    /**
     * Typed as AsyncHttpClient so getClient can return either client; every Looper-less thread
     * shares this one instance.
     */
    public static AsyncHttpClient syncHttpClient = new SyncHttpClient();
    public static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    // Both clients get the store, since requests use one or the other by thread
    public static void setCookieStore(PersistentCookieStore httpCookieStore)
    {
        syncHttpClient.setCookieStore(httpCookieStore);
        asyncHttpClient.setCookieStore(httpCookieStore);
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler)
    {
        AsyncHttpClient client = getClient();
        // With the sync client this call blocks until the handler's callbacks have run.
        client.get(url, params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler)
    {
        AsyncHttpClient client = getClient();
        client.post(url, params, responseHandler);
    }

    // Threads without a looper cannot receive async callbacks, so they use the blocking client
    public static AsyncHttpClient getClient()
    {
        AsyncHttpClient client;
        if (Looper.myLooper() == null)
        {
            client = syncHttpClient;
        }
        else
        {
            client = asyncHttpClient;
        }

        return client;
    }
}
