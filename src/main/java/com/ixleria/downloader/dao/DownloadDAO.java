/*
 * Stores and looks up course download records in the download_info table through one shared
 * DBOpenHelper. A record is named by five values: user_id, asId, cityId, subjectId and vId. insert
 * adds a row, update rewrites the mutable fields of the rows that match, and query reads back the
 * first match. queryAll lists every row, and the three delete overloads remove rows matching
 * narrower or wider key sets.
 */
package com.ixleria.downloader.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixleria.downloader.entities.DownLoadCourseInfo;

import java.util.ArrayList;
import java.util.List;

public class DownloadDAO {

	private DBOpenHelper dbHelper;
	/**
	 * This is the one instance for the process, created lazily by getInstance.
	 */
	private static DownloadDAO instance;

	private DownloadDAO(Context context) {
		dbHelper = new DBOpenHelper(context);
	}

	/**
	 * Only the Context from the first call reaches DBOpenHelper; Contexts passed later are
	 * ignored.
	 */
	public static DownloadDAO getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadDAO(context);
		}
		return instance;
	}

	// 插入下载任务
	public void insert(DownLoadCourseInfo download) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The table has no unique constraint on the five key columns, so inserting the same record
		// twice makes two rows; query then reads the first, and update and delete affect both.
		db.execSQL("INSERT INTO download_info(user_id, asId, cityId, subjectId, vId, state, path, progress, file_length,cache_dir,cache_filename) values (?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { download.getUser_id(), download.getAsId(),
						download.getCityId(), download.getSubjectId(),
						download.getvId(), download.getState(),
						download.getPath(), download.getProgress(),
						download.getFile_length(),
						download.getCache_dir(), download.getCache_filename() });
	}

	// 更新下载任务
	public void update(DownLoadCourseInfo download) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Parameter order must follow the placeholders: the six SET values first, then the five
		// WHERE keys. When no row matches, nothing changes and no row is inserted.
		db.execSQL(
				"UPDATE download_info SET state=? , path=? , progress=? , file_length=? , cache_dir=? , cache_filename=?  WHERE user_id =? and asId =? and cityId =? and subjectId =? and vId =? ",
				new Object[] { download.getState(), download.getPath(),
						download.getProgress(), download.getFile_length(),
						download.getCache_dir(), download.getCache_filename(),
						download.getUser_id(), download.getAsId(),
						download.getCityId(), download.getSubjectId(),
						download.getvId() });
	}

	/**
	 * 查询下载的课程信息
	 */
	public DownLoadCourseInfo query(String user_id, String asId,
			String cityId, String subjectId, String vId) {
		DownLoadCourseInfo info = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = db
				.rawQuery(
						"SELECT * FROM download_info WHERE user_id =? and asId =? and cityId =? and subjectId =? and vId =? ",
						new String[] { user_id, asId, cityId, subjectId, vId });
		// Returns null when no row matches, and only the first matching row is read. The key
		// fields are taken from the arguments, which the WHERE clause makes equal to the row's
		// values.
		if (c.moveToFirst()) {
			int state = c.getInt(c.getColumnIndex("state"));
			String path = c.getString(c.getColumnIndex("path"));
			int progress = c.getInt(c.getColumnIndex("progress"));
			int file_length = c.getInt(c.getColumnIndex("file_length"));
			String cache_dir = c.getString(c.getColumnIndex("cache_dir"));
			String cache_filename = c.getString(c.getColumnIndex("cache_filename"));
			// 表里没有 stageId 列
			info = new DownLoadCourseInfo(user_id, asId, cityId, subjectId, null, vId, state, path, progress, file_length, cache_dir, cache_filename);
		}
		// Only the cursor is released; the database handle stays open for later calls on this
		// singleton.
		c.close();
		return info;
	}

	/**
	 * 查询所有下载的课程
	 */
	public List<DownLoadCourseInfo> queryAll() {
		List<DownLoadCourseInfo> list = new ArrayList<DownLoadCourseInfo>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM download_info", null);
		// moveToNext starts before the first row, so every row is visited. An empty table gives an
		// empty list, not null.
		while (c.moveToNext()) {
			String user_id = c.getString(c.getColumnIndex("user_id"));
			String asId = c.getString(c.getColumnIndex("asId"));
			String cityId = c.getString(c.getColumnIndex("cityId"));
			String subjectId = c.getString(c.getColumnIndex("subjectId"));
			String vId = c.getString(c.getColumnIndex("vId"));
			int state = c.getInt(c.getColumnIndex("state"));
			String path = c.getString(c.getColumnIndex("path"));
			int progress = c.getInt(c.getColumnIndex("progress"));
			int file_length = c.getInt(c.getColumnIndex("file_length"));
			String cache_dir = c.getString(c.getColumnIndex("cache_dir"));
			String cache_filename = c.getString(c.getColumnIndex("cache_filename"));
			// Every record is built with a null stageId, the same way query builds its result.
			list.add(new DownLoadCourseInfo(user_id, asId, cityId, subjectId, null, vId, state, path, progress, file_length, cache_dir, cache_filename));
		}
		c.close();
		return list;
	}

	/**
	 * 删除下载的课程
	 */
	public void delete(String user_id, String cityId, String asId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// This is the widest delete: it removes all of the user's records for this cityId and
		// asId, across every subjectId and vId.
		String sql = "delete from download_info where user_id = ? and cityId = ? and asId = ? ";
		db.execSQL(sql, new String[] { user_id, cityId, asId });
	}

	/**
	 * 删除某科目下载的课程
	 */
	public void delete(String user_id, String cityId, String asId, String subjectId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// This narrows the three-argument overload to one subjectId.
		db.execSQL("delete from download_info where user_id = ? and cityId = ? and asId = ? and subjectId = ? ",
				new String[] { user_id, cityId, asId, subjectId });
	}

	/**
	 * 删除某课程下载的课程
	 */
	public void delete(String user_id, String cityId, String asId, String subjectId, String vId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// This removes the record named by the full five-value key, along with any duplicate rows
		// of it.
		db.execSQL("delete from download_info where user_id = ? and cityId = ? and asId = ? and subjectId = ? and vId = ? ",
				new String[] { user_id, cityId, asId, subjectId, vId });
	}
}
