/*
 * Caches per-user subject records in the subject table, keyed by user_id, cityId, asId and
 * subjectId. insert checks isExist, then rewrites all eleven columns of the matching row or adds a
 * new one; insertList applies this to each list element in turn. query fetches one subject by the
 * full key and returns null when it is absent. queryList returns every subject for a user, city
 * and asId. All access goes through one DatabaseHelper held by a lazily created singleton.
 */
package com.ixleria.gaokao.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixleria.gaokao.home.entity.CourseNodeEntity;
import com.ixleria.gaokao.home.entity.SubjectEntity;

import java.util.ArrayList;
import java.util.List;

public class SubjectHelper {
    private static SubjectHelper subjectHelper;

    private DatabaseHelper dbHelper;


    /**
     * The first Context passed builds the shared DatabaseHelper; later calls return the same
     * instance whatever context they pass.
     */
    public static SubjectHelper getInstance(Context context) {
        if (subjectHelper == null) {
            subjectHelper = new SubjectHelper(context);
        }
        return subjectHelper;
    }

    private SubjectHelper(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * A null entity is ignored. Both paths write the same eleven values, and in the update the key
     * columns just repeat the where arguments.
     */
    public void insert(String user_id, String cityId, String asId, SubjectEntity subjectEntity) {
        if (subjectEntity != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (isExist(user_id, cityId, asId, subjectEntity)) {
                query(user_id, cityId, asId, subjectEntity.getSubjectId());
                ContentValues values = new ContentValues();
                values.put("user_id", user_id);
                values.put("cityId", cityId);
                values.put("asId", asId);
                values.put("subjectId", subjectEntity.getSubjectId());
                values.put("name", subjectEntity.getName());
                values.put("available", subjectEntity.getAvailable());
                values.put("courseId", subjectEntity.getCourseId());
                values.put("expired", subjectEntity.getExpired());
                values.put("hasTry", subjectEntity.getHasTry());
                values.put("isFinished", subjectEntity.getIsFinished());
                values.put("onLearning", subjectEntity.getOnLearning());
                // Every row with this four-part key is overwritten, so any duplicates end up
                // identical.
                String whereClause = "user_id= ? and cityId = ? and asId = ? and subjectId = ?";
                String[] whereArgs = {user_id, cityId, asId, subjectEntity.getSubjectId()};
                db.update(DatabaseHelper.TABLE_SUBJECT, values, whereClause, whereArgs);
            } else {
                ContentValues values = new ContentValues();
                values.put("user_id", user_id);
                values.put("cityId", cityId);
                values.put("asId", asId);
                values.put("subjectId", subjectEntity.getSubjectId());
                values.put("name", subjectEntity.getName());
                values.put("available", subjectEntity.getAvailable());
                values.put("courseId", subjectEntity.getCourseId());
                values.put("expired", subjectEntity.getExpired());
                values.put("hasTry", subjectEntity.getHasTry());
                values.put("isFinished", subjectEntity.getIsFinished());
                values.put("onLearning", subjectEntity.getOnLearning());
                db.insert(DatabaseHelper.TABLE_SUBJECT, null, values);
            }
        }
    }


    /**
     * A null list does nothing. Elements are written one at a time, each with its own existence
     * check, and a null element is skipped by insert.
     */
    public void insertList(String user_id, String cityId, String asId, List<SubjectEntity> list) {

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
     * Only the first matching row is read, and the subjectId in the result is the argument itself.
     */
    public SubjectEntity query(String user_id, String cityId, String asId, String subjectId) {


        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SubjectEntity subjectEntity = null;

        String sql = "select * from subject where user_id = ? and cityId = ? and asId = ?  and subjectId = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{user_id, cityId, asId, subjectId});
        if (cursor.moveToFirst()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String available = cursor.getString(cursor.getColumnIndex("available"));
            String courseId = cursor.getString(cursor.getColumnIndex("courseId"));
            String expired = cursor.getString(cursor.getColumnIndex("expired"));
            String hasTry = cursor.getString(cursor.getColumnIndex("hasTry"));
            String isFinished = cursor.getString(cursor.getColumnIndex("isFinished"));
            String onLearning = cursor.getString(cursor.getColumnIndex("onLearning"));
            // The constructor takes subjectId, available, courseId, expired, hasTry, isFinished,
            // name, onLearning in that order, which differs from the column order: name goes
            // seventh.
            subjectEntity = new SubjectEntity(subjectId, available, courseId, expired, hasTry, isFinished, name, onLearning);
        }
        cursor.close();
        return subjectEntity;
    }


    /**
     * Always returns a list, possibly empty. Unlike query, subjectId is read from each row because
     * the filter leaves it open.
     */
    public List<SubjectEntity> queryList(String user_id, String cityId, String asId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select * from subject where user_id = ? and cityId = ? and asId = ? ";

        Cursor cursor = db.rawQuery(sql, new String[]{user_id, cityId, asId});
        List<SubjectEntity> list = new ArrayList<SubjectEntity>();
        // Each row becomes one SubjectEntity, with the same constructor argument order as in
        // query.
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String subjectId = cursor.getString(cursor.getColumnIndex("subjectId"));
            String available = cursor.getString(cursor.getColumnIndex("available"));
            String courseId = cursor.getString(cursor.getColumnIndex("courseId"));
            String expired = cursor.getString(cursor.getColumnIndex("expired"));
            String hasTry = cursor.getString(cursor.getColumnIndex("hasTry"));
            String isFinished = cursor.getString(cursor.getColumnIndex("isFinished"));
            String onLearning = cursor.getString(cursor.getColumnIndex("onLearning"));
            SubjectEntity subjectEntity = new SubjectEntity(subjectId, available, courseId, expired, hasTry, isFinished, name, onLearning);
            list.add(subjectEntity);
        }
        cursor.close();
        return list;
    }

    /**
     * Gives true when count(*) for the four-part key is above 0. The subjectId comes from the
     * entity, so the entity must not be null; insert checks this before calling.
     */
    public boolean isExist(String user_id, String cityId, String asId, SubjectEntity subjectEntity) {
        boolean isExist = true;


        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sql = "select count(*) from subject where user_id = ? and cityId = ? and asId = ? and subjectId = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{user_id, cityId, asId, subjectEntity.getSubjectId()});

        if (cursor.moveToNext()) {
            int resultId = cursor.getInt(0);
            if (resultId > 0) {
                isExist = true;
                cursor.close();
            } else {
                cursor.close();
                isExist = false;
            }
        } else {
            cursor.close();
            isExist = false;
        }
        return isExist;
    }
}
