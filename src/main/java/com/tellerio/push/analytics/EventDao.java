/*
 * Keeps push analytics events in a SQLite table and runs a two-step upload cycle. getPendingEvents
 * moves every waiting row to uploading and returns those rows; the caller then either deletes them
 * after a successful upload or returns them to waiting. Every method is synchronized on the single
 * instance, so no insert can land between the status update and the query that follows it.
 * Database errors are logged and become -1, an empty list or no change.
 */
package com.tellerio.push.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cocos.push.service.dao.AppMsgDbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 统计事件数据库操作：status 0 待上传，1 上传中
 */
final class EventDao {
    private static EventDao instance = null;

    private EventDao() {
    }

    static synchronized EventDao getInstance() {
        if (instance == null) {
            instance = new EventDao();
        }
        return instance;
    }

    private SQLiteDatabase getDb(Context context) {
        SQLiteDatabase db = AppMsgDbHelper.getInstance(context).getWritableDatabase();
        // Runs on each access, so the table exists even if the shared helper never created it; IF
        // NOT EXISTS lets the statement repeat without error.
        db.execSQL("CREATE TABLE IF NOT EXISTS event4push(_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT, status INTEGER);");
        return db;
    }

    synchronized long insertEvent(Context context, String record) {
        try {
            ContentValues values = new ContentValues();
            values.put("content", record);
            values.put("status", 0);
            // Returns the new row id, or -1 if SQLite rejects the insert.
            return getDb(context).insert("event4push", null, values);
        } catch (Exception e) {
            AnalyticsLog.logError("insert event failed. " + e.getMessage());
            return -1;
        }
    }

    /** 取出待上传的事件，并标记为上传中 */
    synchronized List<String> getPendingEvents(Context context) {
        List<String> records = new ArrayList<String>();
        try {
            SQLiteDatabase db = getDb(context);
            ContentValues values = new ContentValues();
            values.put("status", 1);
            // Rows left uploading by an earlier call that was never released or deleted are read
            // again here, along with the newly marked ones, in _id order.
            db.update("event4push", values, "status=?", new String[] { "0" });
            Cursor cursor = db.query("event4push", new String[] { "content" }, "status=?", new String[] { "1" },
                    null, null, "_id");
            while (cursor.moveToNext()) {
                records.add(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception e) {
            AnalyticsLog.logError("read events failed. " + e.getMessage());
        }
        return records;
    }

    /** 上传成功后删除上传中的事件 */
    synchronized void deleteUploaded(Context context, boolean uploaded) {
        // With false nothing changes, so the rows stay uploading until releaseUploading or the
        // next getPendingEvents returns them.
        if (!uploaded) {
            return;
        }
        try {
            getDb(context).delete("event4push", "status=?", new String[] { "1" });
        } catch (Exception e) {
            AnalyticsLog.logError("delete events failed. " + e.getMessage());
        }
    }

    /** 上传失败，事件重新等待上传 */
    synchronized void releaseUploading(Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put("status", 0);
            getDb(context).update("event4push", values, "status=?", new String[] { "1" });
        } catch (Exception e) {
            AnalyticsLog.logError("release events failed. " + e.getMessage());
        }
    }
}
