/*
 * Serves the user table to other components as a content provider. Every call resolves its URI
 * through ContactUrlMatcher, which throws for unknown URIs; queries, updates and deletes then
 * build a SelectionBuilder from the matched table and session, run it on the ContactDatabase
 * helper and notify observers of the URI. Single-user queries also require user_active to be 1,
 * while updates and deletes match on session alone.
 */
package com.misabex.econtact.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider{
    private ContactDatabase mOpenHelper;
    private ContactUrlMatcher mUriMatcher;

    @Override
    public boolean onCreate() {
        mOpenHelper = new ContactDatabase(getContext());
        mUriMatcher = new ContactUrlMatcher();

        return true;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        ContactUriEnum uriEnum = mUriMatcher.matchUri(uri);

        switch (uriEnum) {
            default: {
                SelectionBuilder builder = buildExpandedSelection(uri, uriEnum.code);
                boolean distinct = ContactContractHelper.isQueryDistinct(uri);

                Cursor cursor = builder
                        .where(selection, selectionArgs)
                        .query(db, distinct, projection, sortOrder, null);
                Context context = getContext();
                // getContext can return null, so the notification URI is set only when a context
                // exists; it lets the cursor's observers hear later notifyChange calls for this
                // URI.
                if (null != context) {
                    cursor.setNotificationUri(context.getContentResolver(), uri);
                }
                return cursor;
            }

        }
    }

    @Override
    public String getType(Uri uri) {
        ContactUriEnum match = mUriMatcher.matchUri(uri);
        return match.contentType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final ContactUriEnum matchedUri = mUriMatcher.matchUri(uri);
        // insertOrThrow raises SQLException on a rejected row, so notifyChange is reached only
        // after a successful write.
        if (matchedUri.table != null) {
            // If the URI maps to a table, do the insertion directly.
            db.insertOrThrow(matchedUri.table, null, values);
            notifyChange(uri);
        }

        switch (matchedUri) {

            case USER: {
                // The returned URI ends with the inserted session, e.g. session abc gives the user
                // URI plus the segment abc.
                return SharedContactContract.User.buildUserWithSession(
                        values.getAsString(SharedContactContract
                        .User.USER_SESSION));
            }
            default: {
                throw new UnsupportedOperationException("Unknown insert uri: " + uri);
            }
        }

    }


    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        final int count = buildSimpleSelection(uri)
              .where(selection, selectionArgs).update(db, values);
            // Observers are notified even when the update matched no rows and count is 0.
            notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The base URI removes the whole database file rather than rows and reports 1; any other
        // URI must match an enum or buildSimpleSelection throws.
        if (SharedContactContract.BASE_CONTENT_URI.equals(uri)) {
            deleteDatabase();
            notifyChange(uri);
            return 1;
        }
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        SelectionBuilder builder = buildSimpleSelection(uri);


        final int count = builder.where(selection, selectionArgs).delete(db);
        notifyChange(uri);
        return count;
    }

    private void deleteDatabase() {
        // Closing the helper first releases the open file before it is deleted; the new helper
        // recreates an empty table through onCreate on its next access.
        mOpenHelper.close();
        Context context = getContext();
        ContactDatabase.deleteDatabase(context);
        mOpenHelper = new ContactDatabase(getContext());
    }

    private SelectionBuilder buildSimpleSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        final ContactUriEnum match = mUriMatcher.matchUri(uri);
        switch (match) {
            case USER:
                return builder.table(match.table);
            case USER_ID:
                // getUserId reads the second path segment, so for user/abc the filter is
                // user_session = abc.
                final String userId = SharedContactContract.User.getUserId(uri);
                return builder.table(ContactDatabase.Tables.USER)
                        .where("user_session=?", userId);
            default:
                throw new UnsupportedOperationException("Unknown uri for " + uri);
        }
    }

    /**
     * Build a {@link SelectionBuilder} for {@link #query}; for a single user
     * it only matches the active one.
     *
     * @param match the code of the matched URI.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        final SelectionBuilder builder = new SelectionBuilder();
        final ContactUriEnum uriEnum = mUriMatcher.matchUri(uri);
        switch (uriEnum) {

            case USER:{
                return builder.table(ContactDatabase.Tables.USER);
            }


            case USER_ID: {
                final String userId = SharedContactContract.User.getUserId(uri);
                // Unlike buildSimpleSelection, this also requires user_active = 1, so querying an
                // inactive session yields an empty cursor.
                return builder.table(ContactDatabase.Tables.USER).where("user_session=? and user_active=?",
                        userId,"1");

            }


            default: {
                throw new UnsupportedOperationException("Unknown uri for " + uri);
            }
        }
    }

    private void notifyChange(Uri uri) {
        // A null observer argument means no registered observer is skipped when the change is
        // delivered.
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
