/*
 * Persists one row per download task in task_info, keyed by base URL plus cityId, asId, subjectId,
 * stageId and nodeId. insertInfo records a task with its local file path, progress and length.
 * updateInfo later rewrites only the progress, queryInfo rebuilds a DownLoadTaskInfo from a
 * matching row, and deleteInfo removes the row. Each method gets a database from the helper
 * inherited from DAO and closes it before returning.
 */
package com.ixleria.downloader.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixleria.downloader.entities.DownLoadInfo;
import com.ixleria.downloader.entities.DownLoadTaskInfo;
import com.ixleria.downloader.interfaces.DAO;

import java.io.File;

public class TaskDAO extends DAO {

	public TaskDAO(Context context) {
		super(context);
	}

	@Override
	public void insertInfo(DownLoadInfo info) {
		// Callers must pass a DownLoadTaskInfo; any other DownLoadInfo throws ClassCastException
		// here.
		DownLoadTaskInfo taskInfo = (DownLoadTaskInfo) info;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// dlLocalFile must be non-null because its absolute path is stored. queryInfo turns that
		// path back into a File.
		db.execSQL("INSERT INTO task_info(base_url, real_url, file_path, onThreadProgress, file_length, cityId, asId, subjectId, stageId, nodeId) values (?,?,?,?,?,?,?,?,?,?)",
				new Object[] { taskInfo.baseUrl, taskInfo.realUrl,
						taskInfo.dlLocalFile.getAbsolutePath(),
						taskInfo.progress, taskInfo.length, taskInfo.cityId,
						taskInfo.asId, taskInfo.subjectId, taskInfo.stageId,
						taskInfo.nodeId });
		db.close();
	}

	@Override
	public void deleteInfo(String cityId, String asId, String subjectId,
			String stageId, String nodeId, String url) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The url argument is matched against base_url, not real_url, and all five other keys must
		// also match.
		db.execSQL(
				"DELETE FROM task_info WHERE base_url=? and cityId=? and asId=? and subjectId=? and stageId=? and nodeId=? ",
				new String[] { url, cityId, asId, subjectId, stageId, nodeId });
		db.close();
	}

	@Override
	public void updateInfo(DownLoadInfo info) {
		DownLoadTaskInfo taskInfo = (DownLoadTaskInfo) info;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Only onThreadProgress changes; real_url, the file path and the length keep the values
		// written by insertInfo.
		db.execSQL(
				"UPDATE task_info SET onThreadProgress=? WHERE base_url=? and cityId=? and asId=? and subjectId=? and stageId=? and nodeId=? ",
				new Object[] { taskInfo.progress, taskInfo.baseUrl,
						taskInfo.cityId, taskInfo.asId, taskInfo.subjectId,
						taskInfo.stageId, taskInfo.nodeId });
		db.close();
	}

	@Override
	public DownLoadInfo queryInfo(String cityId, String asId, String subjectId,
			String stageId, String nodeId, String url) {
		DownLoadInfo info = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = db
				.rawQuery(
						"SELECT * FROM task_info WHERE base_url=? and cityId=? and asId=? and subjectId=? and stageId=? and nodeId=? ",
						new String[] { url, cityId, asId, subjectId, stageId,
								nodeId });
		// Returns null when no row matches. Otherwise the key fields come from the arguments and
		// the URLs, path, progress and length come from the first row.
		if (c.moveToFirst()) {
			String base_url = c.getString(c.getColumnIndex("base_url"));
			String real_url = c.getString(c.getColumnIndex("real_url"));
			String file_path = c.getString(c.getColumnIndex("file_path"));
			int onThreadProgress = c.getInt(c
					.getColumnIndex("onThreadProgress"));
			int file_length = c.getInt(c.getColumnIndex("file_length"));
			info = new DownLoadTaskInfo(new File(file_path), base_url,
					real_url, onThreadProgress, file_length, cityId, asId,
					subjectId, stageId, nodeId);
		}
		c.close();
		db.close();
		return info;
	}
}
