/*
 * Caches the stage list for each user, city, asId and subject in the stage table. insert upserts
 * one StageEntity keyed by those four values plus stageId, asking isExist before choosing update
 * or insert. insertList repeats this for each element. query and queryList read stages back into
 * StageEntity objects: query by the full key, queryList for all stages of one subject.
 */
package com.ixleria.gaokao.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixleria.gaokao.home.entity.CourseNodeEntity;
import com.ixleria.gaokao.home.entity.StageEntity;

import java.util.ArrayList;
import java.util.List;

public class StageHelper {
    private static StageHelper stageHelper;

    private DatabaseHelper dbHelper;


    /**
     * Lazy singleton: the first Context given builds the DatabaseHelper kept for all later calls.
     */
    public static StageHelper getInstance(Context context) {
        if (stageHelper == null) {
            stageHelper = new StageHelper(context);
        }
        return stageHelper;
    }

    private StageHelper(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * A null stageEntity is ignored. Otherwise the rows matching all five key values are
     * overwritten, or a new row is added when isExist finds none.
     */
    public void insert(String user_id, String cityId, String asId, StageEntity stageEntity) {
        if (stageEntity != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (isExist(user_id, cityId, asId, stageEntity)) {
                query(user_id, cityId, asId, stageEntity.getSubjectId(), stageEntity.getStageId());
                ContentValues values = new ContentValues();
                values.put("user_id", user_id);
                values.put("cityId", cityId);
                values.put("asId", asId);
                values.put("subjectId", stageEntity.getSubjectId());
                values.put("isNew", stageEntity.getIsNew());
                values.put("stageId", stageEntity.getStageId());
                values.put("name", stageEntity.getName());
                // The update matches on the same five columns that isExist counted, so every
                // duplicate row for that key gets the new isNew and name.
                String whereClause = "user_id=? and cityId = ? and asId = ? and subjectId = ? and stageId = ? ";
                String[] whereArgs = {user_id, cityId, asId, stageEntity.getSubjectId(), stageEntity.getStageId()};
                db.update(DatabaseHelper.TABLE_STAGE, values, whereClause, whereArgs);
            } else {
                ContentValues values = new ContentValues();
                values.put("user_id", user_id);
                values.put("cityId", cityId);
                values.put("asId", asId);
                values.put("subjectId", stageEntity.getSubjectId());
                values.put("isNew", stageEntity.getIsNew());
                values.put("stageId", stageEntity.getStageId());
                values.put("name", stageEntity.getName());
                db.insert(DatabaseHelper.TABLE_STAGE, null, values);
            }
        }
    }


    /**
     * A null list writes nothing. Each element costs one count query plus one update or insert,
     * and null elements are skipped inside insert.
     */
    public void insertList(String user_id, String cityId, String asId, List<StageEntity> list) {

        if (list != null) {

            for (int i = 0; i < list.size(); i++) {
                insert(user_id, cityId, asId, list.get(i));
            }

        }

    }


    public void update(CourseNodeEntity nodeEntity) {


        dbHelper.getWritableDatabase();


    }

    /**
     * Returns null when no row matches. subject_id and stageId in the result come from the
     * arguments, and only the first matching row is read.
     */
    public StageEntity query(String user_id, String cityId, String asId, String subject_id, String stageId) {


        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StageEntity stageEntity = null;

        String sql = "select * from " + DatabaseHelper.TABLE_STAGE
                + " where user_id = ? and cityId = ? and asId = ? and subjectId = ? and stageId = ?";
        // String.valueOf turns a null argument into the text "null", so a null id matches only
        // rows whose column holds that text.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(user_id), String.valueOf(cityId),
                String.valueOf(asId), String.valueOf(subject_id), String.valueOf(stageId)});
        if (cursor.moveToFirst()) {
            String isNew = cursor.getString(cursor.getColumnIndex("isNew"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            stageEntity = new StageEntity(subject_id, stageId, isNew, name);
        }
        cursor.close();
        return stageEntity;
    }




    /**
     * Always returns a list, empty when nothing matches. subject_id is copied from the argument
     * into each entity, and with no ORDER BY the rows come in whatever order SQLite returns.
     */
    public List<StageEntity> queryList(String user_id, String cityId, String asId, String subject_id) {
        List<StageEntity> stageList = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StageEntity stageEntity = null;

        String sql = "select * from " + DatabaseHelper.TABLE_STAGE
                + " where user_id = ? and cityId = ? and asId = ? and subjectId = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(user_id), String.valueOf(cityId),
                String.valueOf(asId), String.valueOf(subject_id)});
        while (cursor.moveToNext()) {
            String stageId = cursor.getString(cursor.getColumnIndex("stageId"));
            String isNew = cursor.getString(cursor.getColumnIndex("isNew"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            stageEntity = new StageEntity(subject_id, stageId, isNew, name);
            stageList.add(stageEntity);
        }
        cursor.close();
        return stageList;
    }

    /**
     * Counts rows with the entity's subjectId and stageId under the given user, city and asId. Any
     * count of 1 or more gives true, duplicates included.
     */
    public boolean isExist(String user_id, String cityId, String asId, StageEntity stageEntity) {
        boolean isExist = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select count(*) from " + DatabaseHelper.TABLE_STAGE
                + " where user_id = ? and cityId = ? and asId = ? and subjectId = ? and stageId = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(user_id), String.valueOf(cityId),
                String.valueOf(asId), String.valueOf(stageEntity.getSubjectId()),
                String.valueOf(stageEntity.getStageId())});
        if (cursor.moveToNext()) {
            int resultId = cursor.getInt(0);
            if (resultId > 0) {
                isExist = true;
                cursor.close();
            } else {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return isExist;
    }
}
