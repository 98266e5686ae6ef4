/*
 * Turns the loopj handler's raw byte callbacks into string callbacks. Each body is decoded as
 * UTF-8 and passed to an overridable onSuccess(String) or onFailure(Throwable, String), whose
 * default bodies do nothing. Subclasses override only the string forms they need. The T-typed
 * overloads are never called from this class.
 */
package com.misabex.econtact.wrapper;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

abstract public class AsyncHttpResponseWrapper<T> extends AsyncHttpResponseHandler
{
    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] bytes)
    {
        String content = null;

        try
        {
            // A reply without a body passes on empty text
            content = bytes == null ? "" : new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // If decoding throws, content stays null and onSuccess(null) is still called below.
            Log.d("async_http_exception", e.getLocalizedMessage());
        }

        onSuccess(content);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error)
    {
        // A failure with no body passes empty text rather than null.
        String errorResponse = "";
        if(bytes != null)
        {
            try
            {
                errorResponse = new String(bytes, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                Log.d("async_http_exception", e.getLocalizedMessage());
            }
        }

        onFailure(error, errorResponse);
    }

    public void onSuccess(T result)
    {
    }
    public void onSuccess(String content)
    {
    }

    public void onFailure(Exception ex, T result)
    {
    }
    public void onFailure(Throwable error, String content)
    {
    }
}
