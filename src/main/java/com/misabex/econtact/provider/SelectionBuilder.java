package com.misabex.econtact.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the table and where clause of a query, update or delete; where clauses are joined with
 * AND and their arguments kept in order.
 */
public class SelectionBuilder {
    private String mTable;
    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mSelectionArgs = new ArrayList<String>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * An empty selection adds nothing, so a caller's null where clause can be passed on as is.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // Parentheses keep an OR inside one clause from binding across the AND: "a=? OR b=?" then
        // "c=?" gives "(a=? OR b=?) AND (c=?)".
        mSelection.append("(").append(selection).append(")");
        // Null arguments are accepted for a clause without placeholders.
        if (selectionArgs != null) {
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    private String selection() {
        // Null rather than an empty string, so no WHERE is sent and the statement covers every row
        // of the table.
        return mSelection.length() > 0 ? mSelection.toString() : null;
    }

    private String[] selectionArgs() {
        // Arguments follow the ? placeholders in the order the clauses were added.
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    public Cursor query(SQLiteDatabase db, boolean distinct, String[] columns, String orderBy, String limit) {
        return db.query(distinct, mTable, columns, selection(), selectionArgs(), null, null, orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(mTable, values, selection(), selectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(mTable, selection(), selectionArgs());
    }
}
