/*
 * Creates and versions the SQLite database dl.db, which holds three download tables: task_info
 * (one row per task with progress and length), thread_info (per-thread start and end offsets) and
 * download_info (per-user course download state). Android calls onCreate when the file is first
 * opened and onUpgrade when the stored version is below DB_VERSION.
 */
package com.ixleria.downloader.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DBOpenHelper extends SQLiteOpenHelper {
	private final static String DB_NAME = "dl.db";
	/**
	 * Raising this number makes existing installs run onUpgrade, which wipes every saved row.
	 */
	private final static int DB_VERSION = 2;

	public DBOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// CHAR columns get SQLite TEXT affinity, so ids and URLs are stored as text.
		db.execSQL("CREATE TABLE IF NOT EXISTS task_info(_id INTEGER PRIMARY KEY AUTOINCREMENT, base_url CHAR, real_url CHAR, file_path CHAR, onThreadProgress INTEGER, file_length INTEGER, cityId CHAR, asId CHAR, subjectId CHAR, stageId CHAR, nodeId CHAR )");
		db.execSQL("CREATE TABLE IF NOT EXISTS thread_info(_id INTEGER PRIMARY KEY AUTOINCREMENT, base_url CHAR, real_url CHAR, file_path CHAR, start INTEGER, end INTEGER, id CHAR, cityId CHAR, asId CHAR, subjectId CHAR, stageId CHAR, nodeId CHAR )");
		db.execSQL("CREATE TABLE IF NOT EXISTS download_info(_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id CHAR, asId CHAR, cityId CHAR, subjectId CHAR, vId CHAR, state INTEGER, path CHAR, progress INTEGER, file_length INTEGER, cache_dir CHAR, cache_filename CHAR)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No migration is done: all three tables are dropped and rebuilt empty, whatever the old
		// and new versions are.
		db.execSQL("DROP TABLE IF EXISTS task_info");
		db.execSQL("DROP TABLE IF EXISTS thread_info");
		db.execSQL("DROP TABLE IF EXISTS download_info");
		onCreate(db);
	}
}
