/*
 * Stores per-message feedback reports in the feedback4push table of the shared AppMsgDbHelper
 * database. Each row is keyed by msgid and holds a millisecond timestamp, JSON content and a
 * status. saveFeedback creates the table if needed and writes a row with status 0. updateFeedback
 * sets status 1 along with new content. getMarkedFeedbacks returns only status-1 rows, for upload,
 * and deleteFeedback removes a row after it is sent. The database methods catch exceptions and
 * report failure through -1, null, or not at all.
 */
package com.tellerio.push.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cocos.push.service.dao.AppMsgDbHelper;
import com.tellerio.push.analytics.AnalyticsLog;

import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * 消息反馈数据库操作管理
 * 数据库统一在{@link AppMsgDbHelper}中维护。
 */
public final class FeedbackDao {
    /**
     * Lazily created singleton; getInstance is synchronized, so concurrent first calls receive the
     * same object.
     */
    private static FeedbackDao instance = null;

    private FeedbackDao() {
    }

    public static synchronized FeedbackDao getInstance() {
        if (instance == null) {
            instance = new FeedbackDao();
        }
        return instance;
    }

    // 记录一条事件
    public final long saveFeedback(Context context, String msgId, String report) {
        // Returns the row id from insertWithOnConflict, or -1 when the database is not open or any
        // exception occurs.
        long retId = -1;
        try {
            SQLiteDatabase db = AppMsgDbHelper.getInstance(context).getWritableDatabase();
            if (db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("msgid", msgId); // 作为Key
                values.put("timestamp", System.currentTimeMillis());
                values.put("content", report);
                values.put("status", 0); // 标记为未处理
                // CREATE TABLE IF NOT EXISTS runs before every insert, so the first save also
                // creates the table.
                db.execSQL("CREATE TABLE IF NOT EXISTS feedback4push(msgid TEXT PRIMARY KEY NOT NULL, "
                        + "timestamp LONG, " + "content TEXT, status INTEGER);");
                // With CONFLICT_REPLACE, saving an existing msgId replaces the whole row, which
                // resets status to 0 and refreshes the timestamp.
                retId = db.insertWithOnConflict("feedback4push", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (Exception e) {
            // ignored
        }
        return retId;
    }

    // 根据msgId查询事件
    public final String getFeedbackContent(Context context, String msgId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = AppMsgDbHelper.getInstance(context).getReadableDatabase();
            cursor = db.query("feedback4push", new String[] { "content" }, "msgid=?", new String[]{ msgId },
                    null, null, null);

            // Content is returned only when exactly one row matches; because msgid is the primary
            // key, the only other outcome is zero rows and a null result.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndex("content"));
            }
        } catch (Exception e) {
            AnalyticsLog.logDebug("exception.FeedbackDAO.getFeedbackEventByMsgId:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    // 将消息标记为已处理
    public final void updateFeedback(Context context, String msgId, String newFeedback) {
        // Status is written as the text "1"; INTEGER affinity stores it as 1, which matches the
        // "1" that getMarkedFeedbacks queries for. An unknown msgId updates zero rows.
        try {
            SQLiteDatabase db = AppMsgDbHelper.getInstance(context).getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", "1");
            contentValues.put("content", newFeedback);
            db.update("feedback4push", contentValues, "msgid=?", new String[] { msgId });
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Returns a flat list that alternates msgid and content for every status-1 row, such as [id1,
     * c1, id2, c2]. Returns null when there are none or an error occurs.
     */
    public final ArrayList<String> getMarkedFeedbacks(Context context) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = AppMsgDbHelper.getInstance(context).getWritableDatabase();
            // delete the number of "expired" data
            SecureRandom random = new SecureRandom();
            // On about 2 in 10 calls, rows older than two days are deleted first, whatever their
            // status.
            if (random.nextInt(10) < 2) {
                long expired = System.currentTimeMillis() - 172800000; // 172 800 000ms (2 Days Ago)
                db.delete("feedback4push", "timestamp<?", new String[] { expired + "" });
            }
            cursor = db.query("feedback4push", new String[] { "msgid", "content" }, "status=?",
                    new String[] { "1" }, null, null, null); // 已标记
            if (cursor.getCount() > 0) {
                ArrayList<String> validRecords = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String msgId = cursor.getString(cursor.getColumnIndex("msgid"));
                    String content = cursor.getString(cursor.getColumnIndex("content"));
                    validRecords.add(msgId);
                    validRecords.add(content);
                }
                return validRecords;
            }
        } catch (Exception e) {
            // ignored
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the number of deleted rows: 0 when msgId is absent, or -1 on error.
     */
    public final int deleteFeedback(Context context, String msgId) {
        int effectCount = -1;
        try {
            SQLiteDatabase db = AppMsgDbHelper.getInstance(context).getWritableDatabase();
            effectCount = db.delete("feedback4push", "msgid=?", new String[]{msgId});
        } catch (Exception e) {
            // ignored
        }
        return effectCount;
    }
}
