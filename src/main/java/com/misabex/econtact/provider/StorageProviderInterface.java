package com.misabex.econtact.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract of the storage provider: authority, MIME types and user columns.
 */
public class StorageProviderInterface {

    /**
     * A separate authority for storage; the MIME prefix below uses "estorage.".
     */
    public static final String CONTENT_AUTHORITY = "com.android.samples.apps.estorage";
    /**
     * Base {@link Uri} of this provider.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://"
            + CONTENT_AUTHORITY);

    /**
     * Additional content type API that is appended to the "vnd.android.cursor.dir/"
     * and "vnd.android.cursor.item/" MIME prefixes.
     */
    public static final String CONTENT_TYPE_APP_BASE = "estorage.";

    /**
     * MIME type prefix for a list of items.
     */
    public static final String CONTENT_TYPE_BASE = ContentResolver.CURSOR_DIR_BASE_TYPE +
            "/vnd." + CONTENT_TYPE_APP_BASE;

    /**
     * MIME type prefix for a single item.
     */
    public static final String CONTENT_ITEM_TYPE_BASE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
            "/vnd." + CONTENT_TYPE_APP_BASE;

    /**
     * Prepends the content type API prefix to the input param.
     */
    public static String makeContentType(String id) {
        if (id != null) {
            return CONTENT_TYPE_BASE + id;
        } else {
            return null;
        }
    }

    /**
     * Prepends the content item type API prefix to the input param.
     */
    public static String makeContentItemType(String id) {
        if (id != null) {
            return CONTENT_ITEM_TYPE_BASE + id;
        } else {
            return null;
        }
    }

    private static final String PATH_USER = "user";
    /**
     * Column names of the user table.
     */
    interface UserColumns {
        String USER_EMAIL = "user_email";
        String USER_SESSION = "user_session";
        String USER_HASH = "user_hash";
        String USER_SERVICE = "user_service";
        String USER_SERVER = "user_server";
        String USER_NAME = "user_name";
        String USER_ACTIVE ="user_active";
    }


    public static class User implements UserColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_USER)
                .build();

        public static final String CONTENT_TYPE_ID = PATH_USER;


        /**
         * Builds a URI representing the user with the given session.
         *
         * @param session The user session.
         * @return URI.
         */
        public static Uri buildUserWithSession(String session) {
            return CONTENT_URI.buildUpon().appendPath(session).build();
        }

        /**
         * Returns the user id (the session) from {@code uri}.
         *
         * @param uri The URI of the user.
         */
        public static String getUserId(Uri uri) {
            // Expects a "user/<session>" path. With fewer segments this throws
            // IndexOutOfBoundsException.
            return uri.getPathSegments().get(1);
        }
    }
}
