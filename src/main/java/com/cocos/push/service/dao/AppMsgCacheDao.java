/*
 * Reads, checks, inserts and deletes cached per-package app messages in the app_msg_cache table.
 * Every operation gets its database from AppMsgDbHelper.getInstance at call time, so a database
 * file deleted from disk is recreated on the next access. Failures are swallowed and reported as
 * null, an empty list, or false, not as exceptions.
 */
package com.cocos.push.service.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cocos.push.service.manager.Logger;
import com.cocos.push.service.model.AppMsg;

import java.util.ArrayList;
import java.util.List;

public final class AppMsgCacheDao {

    private static AppMsgCacheDao instance;

    private AppMsgCacheDao() {

    }

    public synchronized static AppMsgCacheDao getInstance() {
        if (instance == null) {
            instance = new AppMsgCacheDao();
        }
        return instance;
    }

    /**
     * Returns null if opening the database throws, and callers treat null as "no database".
     */
    private SQLiteDatabase getReadableDb(Context context) {
        SQLiteDatabase db = null;
        try {
            db = AppMsgDbHelper.getInstance(context).getReadableDatabase();
        } catch (Exception e) {
            Logger.verbose("CCAppMsgCahceDao. getReadableDatase exception.");
        }
        return db;
    }

    private SQLiteDatabase getWritableDb(Context context) {
        SQLiteDatabase db = null;
        try {
            db = AppMsgDbHelper.getInstance(context).getWritableDatabase();
        } catch (Exception e) {
            Logger.verbose("CCAppMsgCahceDao. getWritableDatabase exception.");
        }
        return db;
    }

    /**
     * Returns null when no database could be obtained, and an empty list when there are no rows or
     * the read fails. Rows come in ascending _id order, which follows insertion order under
     * AUTOINCREMENT.
     */
    public ArrayList<AppMsg> getAppMsgs(Context context, String pkg) {
        SQLiteDatabase db = this.getReadableDb(context);
        ArrayList<AppMsg> appMsgList = null;
        if (db != null) {
            appMsgList = new ArrayList<AppMsg>();
            Cursor mCursor = null;
            try {
                if (db != null && db.isOpen()) {
                    mCursor = db.rawQuery("select * from app_msg_cache where pkg=? order by _id asc", new String[]{pkg});
                    if (mCursor != null && mCursor.getCount() > 0) {
                        for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor.moveToNext()) {
                            AppMsg appMsg = new AppMsg();
                            appMsg.setId(mCursor.getInt(mCursor.getColumnIndex("_id")));
                            appMsg.setPkg(mCursor.getString(mCursor.getColumnIndex("pkg")));
                            appMsg.setAppId(mCursor.getString(mCursor.getColumnIndex("app_id")));
                            appMsg.setMsgId(mCursor.getString(mCursor.getColumnIndex("msg_id")));
                            appMsg.setAppMsg(mCursor.getString(mCursor.getColumnIndex("app_msg")));
                            appMsgList.add(appMsg);
                        }
                    }
                }
            } catch (Exception e) {
                // Drops rows read before the failure, so callers never get a partial list.
                appMsgList.clear();
            } finally {
                try {
                    if (mCursor != null) {
                        mCursor.close();
                    }
                } catch (Exception e) {
                }
            }
        }

        return appMsgList;
    }

    /**
     * Deletes by each message's _id inside one transaction and skips null entries. If any delete
     * throws, setTransactionSuccessful is skipped and endTransaction rolls back every delete from
     * this call. A null list fails the same way and returns false.
     */
    public boolean deleteAppMsgs(Context context, List<AppMsg> appMsgs) {
        SQLiteDatabase db = this.getWritableDb(context);
        if (db != null) {
            try {
                if (db.isOpen()) {
                    // A closed database skips beginTransaction; the endTransaction in the finally
                    // block then throws, which is caught so that false is returned.
                    db.beginTransaction();
                    for (int i = 0; i < appMsgs.size(); i++) {
                        AppMsg appMsg = appMsgs.get(i);
                        if (appMsg != null) {
                            db.delete("app_msg_cache", "_id=?", new String[]{String.valueOf(appMsg.getId())});
                        }
                    }
                    db.setTransactionSuccessful();
                    return true;
                }
            } catch (Exception e) {
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * True when at least one row has this msg_id. A null database or a query error gives false.
     */
    public boolean hasAppMsg(Context context, String msgId) {
        boolean result = false;
        SQLiteDatabase db = this.getReadableDb(context);
        if (db != null && db.isOpen()) {
            Cursor mCursor = null;
            try {
                mCursor = db.rawQuery("select * from app_msg_cache where msg_id=? order by _id desc", new String[]{msgId});
                if (mCursor != null && mCursor.getCount() > 0)
                    result = true;
            } catch (Exception e) {
                result = false;
            } finally {
                try {
                    if (mCursor != null) {
                        mCursor.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Does not check for an existing msg_id, so repeated saves add duplicate rows. The row id
     * returned by insert is not checked, so true means only that an insert was issued on an open
     * database.
     */
    public boolean saveAppMsg(Context context, AppMsg appMsg) {
        SQLiteDatabase db = this.getWritableDb(context);
        if (db != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("pkg", appMsg.getPkg());
                values.put("app_id", appMsg.getAppId());
                values.put("msg_id", appMsg.getMsgId());
                values.put("app_msg", appMsg.getAppMsg());
                if (db.isOpen()) {
                    db.insert("app_msg_cache", null, values);
                    return true;
                }
            } catch (Exception e) {

            }
        }
        return false;
    }

}
