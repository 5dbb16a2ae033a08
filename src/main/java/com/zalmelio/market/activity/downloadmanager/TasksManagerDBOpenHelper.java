/*
 * Creates the SQLite database that stores the download tasks, one row per task. Column names come
 * from TasksManagerModel's constants, and DataKeeper reads and writes the rows.
 */
package com.zalmelio.market.activity.downloadmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the tasksmanger table that DataKeeper reads and writes.
 */
public class TasksManagerDBOpenHelper extends SQLiteOpenHelper {

    public TasksManagerDBOpenHelper(Context context) {
        // Database file tasksmanager.db at schema version 1, with no cursor factory.
        super(context, "tasksmanager.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes creating again harmless. The task id is the INTEGER primary key;
        // sizes are stored as TEXT, matching the string sizes on TasksManagerModel.
        db.execSQL("CREATE TABLE IF NOT EXISTS tasksmanger ("
                + TasksManagerModel.ID + " INTEGER PRIMARY KEY, "
                + TasksManagerModel.APP_ID + " TEXT, "
                + TasksManagerModel.DISPLAY_NAME + " TEXT, "
                + TasksManagerModel.CHANGELOG + " TEXT, "
                + TasksManagerModel.PACKAGE_NAME + " TEXT, "
                + TasksManagerModel.URL + " TEXT, "
                + TasksManagerModel.VERSION_NAME + " TEXT, "
                + TasksManagerModel.PATH + " TEXT, "
                + TasksManagerModel.ICON + " TEXT, "
                + TasksManagerModel.APK_SIZE + " TEXT, "
                + TasksManagerModel.STATUS + " INTEGER, "
                + TasksManagerModel.DOWN_SIZE + " TEXT, "
                + TasksManagerModel.IS_DOWN_LOADING + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
