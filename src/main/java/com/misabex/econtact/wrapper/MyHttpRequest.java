package com.misabex.econtact.wrapper;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

public class MyHttpRequest
{
    public static AsyncHttpClient syncHttpClient = new SyncHttpClient();
    public static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    public static void setCookieStore(PersistentCookieStore httpCookieStore)
    {
        AsyncHttpClient client = getClient();
        client.setCookieStore(httpCookieStore);
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler)
    {
        AsyncHttpClient client = getClient();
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
