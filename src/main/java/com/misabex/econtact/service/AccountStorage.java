/*
 * Mirrors the signed-in account between memory and ContactsProvider's user table through the
 * ContentResolver. The constructor reads the active row once, and getAuthData then answers from
 * memory. saveAuthData and removeAuthData change the row and the cached copy together.
 * AccountManager calls these package-private writers, so init must run first.
 */
package com.misabex.econtact.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.misabex.econtact.model.AuthData;
import com.misabex.econtact.provider.SharedContactContract.User;

/**
 * Keeps the signed-in account as the one active row of ContactsProvider's user table and a copy
 * in memory, loaded at init.
 */
public class AccountStorage {
    private static AccountStorage instance;

    private final ContentResolver mResolver;
    private AuthData mAuthData;

    private AccountStorage(Context context) {
        mResolver = context.getContentResolver();
        mAuthData = loadAuthData();
    }

    public static void init(Context context) {
        // Uses the application context, so the singleton does not hold on to an Activity.
        instance = new AccountStorage(context.getApplicationContext());
    }

    public static AccountStorage getInstance() {
        return instance;
    }

    /**
     * Null when nobody is signed in.
     */
    public AuthData getAuthData() {
        return mAuthData;
    }

    private AuthData loadAuthData() {
        // The selection argument "1" picks the row flagged active; only the first match is read.
        Cursor cursor = mResolver.query(User.CONTENT_URI, null, User.ACTIVE_USER_SELECTION, new String[]{"1"}, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            AuthData data = new AuthData();
            data.session = cursor.getString(cursor.getColumnIndex(User.USER_SESSION));
            data.server = cursor.getString(cursor.getColumnIndex(User.USER_SERVER));
            data.service = cursor.getString(cursor.getColumnIndex(User.USER_SERVICE));
            data.fullname = cursor.getString(cursor.getColumnIndex(User.USER_NAME));
            data.email = cursor.getString(cursor.getColumnIndex(User.USER_EMAIL));
            data.hash = cursor.getString(cursor.getColumnIndex(User.USER_HASH));
            return data;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the account as the active user, replacing the row of the account signed in before.
     */
    void saveAuthData(AuthData data) {
        ContentValues values = new ContentValues();
        values.put(User.USER_SESSION, data.session);
        values.put(User.USER_SERVER, data.server);
        values.put(User.USER_SERVICE, data.service);
        values.put(User.USER_NAME, data.fullname);
        values.put(User.USER_EMAIL, data.email);
        values.put(User.USER_HASH, data.hash);
        values.put(User.USER_ACTIVE, 1);
        // Updates the row keyed by the previous session, so a re-login swaps that row's session
        // instead of adding a second row; with no account held, or no row updated, a new row is
        // inserted.
        if (mAuthData == null || mResolver.update(User.buildUserWithSession(mAuthData.session), values, null, null) == 0) {
            mResolver.insert(User.CONTENT_URI, values);
        }
        // The cache is replaced whatever the provider write returned.
        mAuthData = data;
    }

    void removeAuthData() {
        if (mAuthData != null) {
            // Deletes only the row of the held session; with nobody signed in, nothing happens.
            mResolver.delete(User.buildUserWithSession(mAuthData.session), null, null);
            mAuthData = null;
        }
    }
}
