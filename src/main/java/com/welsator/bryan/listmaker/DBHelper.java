/*
 * Persists finished lists in SQLite, in a lists table holding titles and an items table holding
 * each item's list id, position and checked flag. One shared helper is reached through
 * getInstance. SaveList records the new list's row id in listId, and SaveTitle and SaveChecks then
 * update that row and its items, matching items by position.
 */
package com.welsator.bryan.listmaker;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The saved lists. A save calls SaveList, then SaveTitle and SaveChecks, which both apply to the
 * list that SaveList stored last.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "listmaker.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Created lazily by getInstance and kept for the process; built on the application context, so
     * it holds no reference to the calling activity.
     */
    private static DBHelper instance;

    /** Id of the list stored by the last SaveList. */
    private long listId;

    /**
     * Synchronized so two first calls on different threads cannot each build a helper.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A title may be null; SaveList inserts the row without one and SaveTitle fills it in
        // later.
        db.execSQL("CREATE TABLE lists (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)");
        // No foreign key: list_id is the only link to lists, and position (0-based) gives item
        // order within a list; checked holds 1 or 0.
        db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, list_id INTEGER NOT NULL,"
                + " position INTEGER NOT NULL, item TEXT NOT NULL, checked INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores a new list with its items in order. */
    public void SaveList(ArrayList<String> items) {
        SQLiteDatabase db = getWritableDatabase();
        // With empty values, the "title" null-column argument lets SQLite insert a row whose title
        // is null; the returned row id becomes listId for the items below and for the later
        // SaveTitle and SaveChecks calls.
        listId = db.insert("lists", "title", new ContentValues());
        for (int i = 0; i < items.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("list_id", listId);
            // The index in items, e.g. the third item gets 2; SaveChecks pairs check i with
            // position i.
            values.put("position", i);
            values.put("item", items.get(i));
            db.insert("items", null, values);
        }
    }

    public void SaveTitle(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        // Only the row with id listId changes; before any SaveList, listId is 0, which no
        // AUTOINCREMENT id takes, so nothing is updated.
        getWritableDatabase().update("lists", values, "_id = ?", new String[]{String.valueOf(listId)});
    }

    /** Stores one check state per item of the last list; entries past its items are ignored. */
    public void SaveChecks(ArrayList<Boolean> checks) {
        SQLiteDatabase db = getWritableDatabase();
        String[] list = {String.valueOf(listId)};
        // Bounds the loop by the stored items: with 3 items and 5 checks, positions 0 to 2 are
        // updated; with 3 items and 2 checks, position 2 keeps its default 0.
        long count = DatabaseUtils.queryNumEntries(db, "items", "list_id = ?", list);
        for (int i = 0; i < count && i < checks.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("checked", checks.get(i) ? 1 : 0);
            db.update("items", values, "list_id = ? AND position = ?",
                    new String[]{list[0], String.valueOf(i)});
        }
    }
}
