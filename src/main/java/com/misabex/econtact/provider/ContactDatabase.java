/*
 * Creates and versions the SQLite file behind the contacts provider, which holds one user table.
 * The constructor hands DB_VER to SQLiteOpenHelper, which runs onCreate on a new file and
 * onUpgrade when the stored version is older; the static deleteDatabase removes the whole file.
 */
package com.misabex.econtact.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class ContactDatabase extends SQLiteOpenHelper {
    interface Tables {
        String USER = "ecnt_user";
    }
    private static final String DATABASE_NAME = "econtact.db";

    // current database version
    private static final int CUR_DATABASE_VERSION = 5;
    private static final int DB_VER = 5;

    private final Context mContext;

    @Override
    public void onCreate (SQLiteDatabase db){
        // ON CONFLICT REPLACE on the session and email pair makes a second insert with the same
        // pair replace the old row instead of failing.
        db.execSQL("CREATE TABLE " + Tables.USER + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                SharedContactContract.User.USER_EMAIL + " TEXT NOT NULL," +
                SharedContactContract.User.USER_SESSION + " TEXT NOT NULL," +
                SharedContactContract.User.USER_HASH + " TEXT DEFAULT ''," +
                SharedContactContract.User.USER_SERVICE + " TEXT DEFAULT ''," +
                SharedContactContract.User.USER_SERVER + " TEXT DEFAULT ''," +
                SharedContactContract.User.USER_NAME + " TEXT DEFAULT ''," +
                SharedContactContract.User.USER_ACTIVE + " INTEGER NOT NULL DEFAULT 0," +

                "UNIQUE ("+SharedContactContract.User.USER_SESSION
                +","+ SharedContactContract.User.USER_EMAIL
                + ") ON CONFLICT REPLACE)");
    }

    /**
     * @param context to use for creating the database
     */
    public ContactDatabase(Context context) {
        super(context, DATABASE_NAME, null, DB_VER);
        mContext = context;

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any stored version other than 5 drops and recreates the user table, so an upgrade from 4
        // discards every saved user rather than migrating it.
        if (oldVersion != CUR_DATABASE_VERSION) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.USER);
            onCreate(db);
        }

    }

    /**
     * Deletes the database.
     */
    public static void deleteDatabase(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }

}
