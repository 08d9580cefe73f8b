/*
 * Stores and reads the one logged-in user in the user table of DatabaseHelper's database. addUser
 * copies every UserEntity field into a single row, getLoginedUser builds an entity from the first
 * row, and deleteUser empties the table. All three share one DatabaseHelper held by the static
 * instance, so every caller works on the same database object. Column names written in addUser
 * must match the names read back in getLoginedUser.
 */
package com.ixleria.gaokao.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixleria.gaokao.user.entity.UserEntity;

/**
 * The user table holds the logged-in user only: adding replaces every row, and no row means
 * logged out.
 */
public class UserHelper {
    private static UserHelper userHelper;

    private DatabaseHelper dbHelper;

    /**
     * Lazily created singleton. Only the first Context passed is used.
     */
    public static UserHelper getInstance(Context context) {
        if (userHelper == null) {
            userHelper = new UserHelper(context);
        }
        return userHelper;
    }

    private UserHelper(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void addUser(UserEntity user) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", user.getUser_id());
        values.put("sid", user.getSid());
        values.put("user_name", user.getUser_name());
        values.put("email", user.getEmail());
        values.put("sex", user.getSex());
        values.put("school", user.getSchool());
        values.put("role", user.getRole());
        values.put("region1", user.getRegion1());
        values.put("region2", user.getRegion2());
        values.put("real_name", user.getReal_name());
        values.put("mobile_number", user.getMobile_number());
        values.put("nick_name", user.getNick_name());
        values.put("binding_email", user.getBinding_email());
        values.put("binding_mobile", user.getBinding_mobile());
        values.put("qq_number", user.getQq_number());
        values.put("address", user.getAddress());
        values.put("company", user.getCompany());
        // The delete and the insert run in one transaction. An exception before
        // setTransactionSuccessful rolls back both steps and leaves the earlier user in place.
        db.beginTransaction();
        try {
            // Null where-arguments delete every row, which keeps the table at one user at most.
            db.delete(DatabaseHelper.TABLE_USER, null, null);
            db.insert(DatabaseHelper.TABLE_USER, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when nobody is logged in.
     */
    public UserEntity getLoginedUser() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The last argument limits the query to one row; addUser already keeps the table to a
        // single row.
        Cursor cursor = db.query(DatabaseHelper.TABLE_USER, null, null, null, null, null, null, "1");
        UserEntity user = null;
        if (cursor.moveToFirst()) {
            // The order of the arguments differs from the column order in addUser: sid comes
            // first, then email, then user_id. Any new column must follow the order of
            // UserEntity's constructor.
            user = new UserEntity(string(cursor, "sid"), string(cursor, "email"), string(cursor, "user_id"),
                    string(cursor, "user_name"), cursor.getInt(cursor.getColumnIndex("sex")), string(cursor, "school"),
                    string(cursor, "role"), string(cursor, "region1"), string(cursor, "region2"),
                    string(cursor, "real_name"), string(cursor, "mobile_number"), string(cursor, "nick_name"),
                    string(cursor, "binding_email"), string(cursor, "binding_mobile"), string(cursor, "qq_number"),
                    string(cursor, "address"), string(cursor, "company"));
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
        return user;
    }

    private static String string(Cursor cursor, String column) {
        // getColumnIndex returns -1 for a column that does not exist, and getString then fails, so
        // a renamed column breaks here.
        return cursor.getString(cursor.getColumnIndex(column));
    }

    public void deleteUser() {
        // After this, getLoginedUser finds no row and returns null.
        dbHelper.getWritableDatabase().delete(DatabaseHelper.TABLE_USER, null, null);
    }
}
