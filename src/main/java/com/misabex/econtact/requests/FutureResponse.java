package com.misabex.econtact.requests;

/**
 * Result of an asynchronous request: a server message (a refusal), a transport error, or the
 * result; only one of them is set.
 */
public interface FutureResponse<T> {
    /**
     * Callers tell refusal, failure and success apart by which argument is non-null.
     */
    void onComplete(String message, Exception error, T result);
}
