/*
 * Persists the pieces of a download in thread_info, one row per thread with its id, start and end
 * offsets, and the same URL and five key columns as its task. insertInfo adds a piece and
 * updateInfo overwrites its start. queryInfos loads all pieces of one download, and
 * queryInfo(String) loads one piece by id. deleteInfo(String) removes one piece by id and
 * deleteInfos removes all pieces for a URL. Each method opens the database from the inherited
 * helper and closes it before returning.
 */
package com.ixleria.downloader.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixleria.downloader.entities.DownLoadInfo;
import com.ixleria.downloader.entities.ThreadInfo;
import com.ixleria.downloader.interfaces.DAO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThreadDAO extends DAO{
	public ThreadDAO(Context context) {
		super(context);
	}

	@Override
	public void insertInfo(DownLoadInfo info) {
		// Callers must pass a ThreadInfo; any other DownLoadInfo throws ClassCastException.
		ThreadInfo threadInfo = (ThreadInfo) info;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The id is stored as text and is the handle that queryInfo(String), deleteInfo(String)
		// and updateInfo use to find this row again.
		db.execSQL("INSERT INTO thread_info(base_url, real_url, file_path, start, end, id, cityId, asId, subjectId, stageId, nodeId ) VALUES (?,?,?,?,?,?,?,?,?,?,?)", 
				new Object[]{threadInfo.baseUrl,threadInfo.realUrl,threadInfo.dlLocalFile.getAbsolutePath(),threadInfo.start,threadInfo.end,threadInfo.id, threadInfo.cityId, threadInfo.asId, threadInfo.subjectId, threadInfo.stageId, threadInfo.nodeId});
		db.close();
	}

	@Override
	public void deleteInfo(String cityId, String asId, String subjectId, String stageId, String nodeId, String url) {
	}
	
	public void deleteInfo(String id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Rows are matched on id alone, without base_url or the other keys, so every row sharing
		// this id is removed.
		db.execSQL("DELETE FROM thread_info WHERE id=?", 
				new String[]{id});
		db.close();
	}

	public void deleteInfos(String url) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// This removes every piece with this base_url, whatever its cityId, asId, subjectId,
		// stageId or nodeId.
		db.execSQL("DELETE FROM thread_info WHERE base_url=?", 
				new String[]{url});
		db.close();
	}

	@Override
	public void updateInfo(DownLoadInfo info) {
		ThreadInfo threadInfo = (ThreadInfo) info;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Only start is written and end keeps its inserted value. The row must match both base_url
		// and id.
		db.execSQL("UPDATE thread_info SET start=? WHERE base_url=? AND id=?", 
				new Object[]{threadInfo.start,threadInfo.baseUrl,threadInfo.id});
		db.close();
	}

	@Override
	public DownLoadInfo queryInfo(String cityId, String asId, String subjectId, String stageId, String nodeId, String url) {
		return null;
	}
	
	public DownLoadInfo queryInfo(String id) {
		ThreadInfo threadInfo = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM thread_info WHERE id=?", 
				new String[]{id});
		// Returns null if no row has this id. Otherwise all fields come from the first match,
		// except id, which is taken from the argument.
		if(c.moveToFirst()){
			String base_url = c.getString(c.getColumnIndex("base_url"));
			String real_url = c.getString(c.getColumnIndex("real_url"));
			String file_path = c.getString(c.getColumnIndex("file_path"));
			int start = c.getInt(c.getColumnIndex("start"));
			int end = c.getInt(c.getColumnIndex("end"));
			String cityId = c.getString(c.getColumnIndex("cityId"));
			String asId = c.getString(c.getColumnIndex("asId"));
			String subjectId = c.getString(c.getColumnIndex("subjectId"));
			String stageId = c.getString(c.getColumnIndex("stageId"));
			String nodeId = c.getString(c.getColumnIndex("nodeId"));
			threadInfo = new ThreadInfo(new File(file_path), base_url, real_url, start, end, id, cityId, asId, subjectId, stageId, nodeId);
		}
		c.close();
		db.close();
		return threadInfo;
	}
	
	public List<ThreadInfo> queryInfos(String cityId, String asId, String subjectId, String stageId, String nodeId, String url) {
		List<ThreadInfo> list = new ArrayList<ThreadInfo>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM thread_info WHERE base_url=? and cityId=? and asId=? and subjectId=? and stageId=? and nodeId=? ", 
				new String[]{url, cityId, asId, subjectId, stageId, nodeId});
		// An empty list comes back when the download has no saved pieces. With no ORDER BY, the
		// pieces come in whatever order the cursor yields them.
		while (c.moveToNext()) {
			String base_url = c.getString(c.getColumnIndex("base_url"));
			String real_url = c.getString(c.getColumnIndex("real_url"));
			String file_path = c.getString(c.getColumnIndex("file_path"));
			int start = c.getInt(c.getColumnIndex("start"));
			int end = c.getInt(c.getColumnIndex("end"));
			String id = c.getString(c.getColumnIndex("id"));
			// The key fields come from the arguments, which the WHERE clause makes equal to the
			// row's values; only the URLs, path, offsets and id are read from the row.
			ThreadInfo info = new ThreadInfo(new File(file_path), base_url, real_url, start, end, id, cityId, asId, subjectId, stageId, nodeId);
			list.add(info);
		}
		c.close();
		db.close();
		return list;
	}
}
