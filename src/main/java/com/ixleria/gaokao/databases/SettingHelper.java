/*
 * Reads and writes per-user wifi-only play and download flags in the setting table through one
 * shared DatabaseHelper. insert acts as an upsert: it asks isExist first, then updates the
 * existing row or adds a new one. query returns the whole row as a SettingEntity, or null when
 * there is none. The two single-flag getters fall back to 1 when the user has no row.
 */
package com.ixleria.gaokao.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixleria.gaokao.center.entity.SettingEntity;

public class SettingHelper {
    private static SettingHelper settingHelper;

    private DatabaseHelper dbHelper;


    /**
     * Lazily creates one shared instance. Only the Context from the first call builds the
     * DatabaseHelper; later contexts are ignored.
     */
    public static SettingHelper getInstance(Context context) {
        if (settingHelper == null) {
            settingHelper = new SettingHelper(context);
        }
        return settingHelper;
    }

    private SettingHelper(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Upsert keyed by user_id: for an existing user every matching row is overwritten, and a new
     * user gets a single row. The int flags go into varchar columns and are read back through
     * getInt.
     */
    public void insert(String user_id, int onlyWifiPlay, int onlyWifiDownload) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (isExist(user_id)) {
            ContentValues values = new ContentValues();
            values.put("user_id", user_id);
            values.put("onlyWifiPlay", onlyWifiPlay);
            values.put("onlyWifiDownload", onlyWifiDownload);
            String whereClause = " user_id= ? ";
            String[] whereArgs = {user_id};
            db.update(DatabaseHelper.TABLE_SETTING, values, whereClause, whereArgs);
        } else {
            ContentValues values = new ContentValues();
            values.put("user_id", user_id);
            values.put("onlyWifiPlay", onlyWifiPlay);
            values.put("onlyWifiDownload", onlyWifiDownload);
            db.insert(DatabaseHelper.TABLE_SETTING, null, values);
        }

    }


    /**
     * Returns null rather than defaults when the user has no row, unlike the two getters below.
     * Only the first matching row is read.
     */
    public SettingEntity query(String user_id) {


        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SettingEntity settingEntity = null;

        String sql = "select * from setting where user_id = ? ";
        Cursor cursor = db.rawQuery(sql, new String[]{user_id});
        if (cursor.moveToFirst()) {
            int onlyWifiPlay = cursor.getInt(cursor.getColumnIndex("onlyWifiPlay"));
            int onlyWifiDownload = cursor.getInt(cursor.getColumnIndex("onlyWifiDownload"));
            settingEntity = new SettingEntity(user_id,onlyWifiPlay,onlyWifiDownload);
        }
        cursor.close();
        return settingEntity;
    }

    /**
     * 根据用户ID获取仅WiFi播放设置
     *
     * @param user_id 用户ID
     * @return onlyWifiPlay，无记录时为1
     */
    public int getOnlyWifiPlay(String user_id) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Example: for a user_id with no row the cursor is empty and 1 is returned; a stored 0
        // returns 0.
        int onlyWifiPlay = 1;

        String sql = "select * from setting where user_id = ? ";
        Cursor cursor = db.rawQuery(sql, new String[]{user_id});
        if (cursor.moveToFirst()) {
            onlyWifiPlay = cursor.getInt(cursor.getColumnIndex("onlyWifiPlay"));
            cursor.close();
        } else {
            cursor.close();
        }
        return onlyWifiPlay;
    }


    /**
     * 根据用户ID获取仅WiFi下载设置
     *
     * @param user_id 用户ID
     * @return onlyWifiDownload，无记录时为1
     */
    public int getOnlyWifiDownload(String user_id) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Same fallback as getOnlyWifiPlay: a user with no row gets 1, otherwise the stored column
        // value.
        int onlyWifiDownload = 1;

        String sql = "select * from setting where user_id = ? ";
        Cursor cursor = db.rawQuery(sql, new String[]{user_id});
        if (cursor.moveToFirst()) {
            onlyWifiDownload = cursor.getInt(cursor.getColumnIndex("onlyWifiDownload"));
            cursor.close();
        } else {
            cursor.close();
        }
        return onlyWifiDownload;
    }


    /**
     * count(*) returns one row holding the number of rows for user_id, so any count above 0 gives
     * true.
     */
    public boolean isExist(String user_id) {
        boolean isExist = true;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select count(*) from setting where user_id = ?  ";
        Cursor cursor = db.rawQuery(sql, new String[]{user_id});

        if (cursor.moveToNext()) {
            int resultId = cursor.getInt(0);
            if (resultId > 0) {
                isExist = true;
                cursor.close();
            } else {
                isExist = false;
                cursor.close();
            }
        } else {
            isExist = false;
            cursor.close();
        }
        return isExist;
    }
}
