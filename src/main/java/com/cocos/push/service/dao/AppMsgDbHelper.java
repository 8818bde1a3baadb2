/*
 * Opens a SQLite database stored under the app directory at joyCache/push/cocosPush.db. It creates
 * the app_msg_cache and feedback4push tables when the database is first created. A single helper
 * is shared and is rebuilt when its file is missing.
 */
package com.cocos.push.service.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cocos.push.service.manager.ImageLoader;
import com.cocos.push.service.manager.Logger;

import java.io.File;

public final class AppMsgDbHelper extends SQLiteOpenHelper {

    /**
     * Must be assigned before the constructor runs, because super receives it. getInstance assigns
     * it first.
     */
    private static String dbPath = null;

    private static volatile AppMsgDbHelper instance = null;

    private AppMsgDbHelper(Context context) {
        super(context, dbPath, null, 1);
    }

    /**
     * The path is recomputed on every call. If the file has been removed from disk, the cached
     * helper is closed and dropped so the database is created again.
     */
    public static synchronized AppMsgDbHelper getInstance(Context context) {
        dbPath = ImageLoader.getAppDir(context) + "/joyCache/push/cocosPush.db";
        if (instance != null) {
            File dbFile = new File(dbPath);
            if (!dbFile.exists()) {
                Logger.verbose("database has deleted, so recreate database file");
                instance.close();
                instance = null;
            }
        }
        if (null == instance) {
            // The helper keeps the application context, not the caller's context.
            instance = new AppMsgDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // app_msg_cache is the table that AppMsgCacheDao queries, and _id gives its insertion
        // order.
        String SQL_CREATE_APP_MSG_CACHE = "CREATE TABLE app_msg_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, pkg TEXT, app_id TEXT, msg_id TEXT, app_msg TEXT); ";
        db.execSQL(SQL_CREATE_APP_MSG_CACHE);

        String SQL_CREATE_FEED_BACK = "CREATE TABLE feedback4push(msgid TEXT PRIMARY KEY NOT NULL, timestamp LONG, content TEXT, status INTEGER);";
        db.execSQL(SQL_CREATE_FEED_BACK);
    }

    /**
     * No schema migration is done here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    /**
     * Not synchronized with getInstance. It opens the writable database only to close it, and
     * ignores any error that raises.
     */
    public static void closeDatabase() {
        if (instance != null) {
            try {
                instance.getWritableDatabase().close();
            } catch (Exception e) {
            }
            instance = null;
        }
    }

}
