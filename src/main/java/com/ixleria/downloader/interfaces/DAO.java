/*
 * Abstract base for storing DownLoadInfo records: it builds a DBOpenHelper from the context, and
 * subclasses implement insert, update, query and delete keyed by cityId, asId, subjectId, stageId,
 * nodeId and path.
 */
package com.ixleria.downloader.interfaces;

import android.content.Context;

import com.ixleria.downloader.dao.DBOpenHelper;
import com.ixleria.downloader.entities.DownLoadInfo;

public abstract class DAO {
	protected DBOpenHelper dbHelper;

	public DAO(Context context) {
		this.dbHelper = new DBOpenHelper(context);
	}

	public void close() {
		this.dbHelper.close();
	}

	public abstract void deleteInfo(String cityId, String asId,
			String subjectId, String stageId, String nodeId, String path);

	public abstract void insertInfo(DownLoadInfo downLoadInfo);

	public abstract DownLoadInfo queryInfo(String cityId, String asId,
			String subjectId, String stageId, String nodeId, String path);

	public abstract void updateInfo(DownLoadInfo downLoadInfo);
}
