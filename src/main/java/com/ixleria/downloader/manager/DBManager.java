/*
 * Wraps one TaskDAO and one ThreadDAO in a singleton, so every caller in the process shares the
 * same two DAO objects. Each method forwards straight to a single DAO call. Task records are
 * looked up by the six values cityId, asId, subjectId, stageId, nodeId and url, while thread
 * records use a single string ID. Each method locks on its own, so a query followed by an update
 * is two steps, and another thread can run between them.
 */
package com.ixleria.downloader.manager;

import android.content.Context;

import com.ixleria.downloader.dao.TaskDAO;
import com.ixleria.downloader.dao.ThreadDAO;
import com.ixleria.downloader.entities.DownLoadTaskInfo;
import com.ixleria.downloader.entities.ThreadInfo;

/**
 * 任务表与线程表的统一入口（单例）。多个下载线程同时调用，方法逐个执行。
 */
public class DBManager {

	private static DBManager sInstance;
	private TaskDAO taskDAO;
	private ThreadDAO threadDAO;

	private DBManager(Context context) {
		taskDAO = new TaskDAO(context);
		threadDAO = new ThreadDAO(context);
	}

	public static synchronized DBManager getInstance(Context context) {
		if (sInstance == null) {
			// The application context is kept instead of the caller's, so an Activity passed in
			// here is not held for the life of the process. Only the context from the first call
			// is ever used.
			sInstance = new DBManager(context.getApplicationContext());
		}
		return sInstance;
	}

	public synchronized DownLoadTaskInfo queryTaskInfoByUrl(String cityId, String asId, String subjectId,
			String stageId, String nodeId, String url) {
		// The DAO returns a general type that is cast here, so a result of any other type throws
		// ClassCastException.
		return (DownLoadTaskInfo) taskDAO.queryInfo(cityId, asId, subjectId, stageId, nodeId, url);
	}

	public synchronized void deleteTaskInfo(String cityId, String asId, String subjectId,
			String stageId, String nodeId, String url) {
		taskDAO.deleteInfo(cityId, asId, subjectId, stageId, nodeId, url);
	}

	public synchronized void insertTaskInfo(DownLoadTaskInfo info) {
		taskDAO.insertInfo(info);
	}

	public synchronized void updateTaskInfo(DownLoadTaskInfo info) {
		taskDAO.updateInfo(info);
	}

	public synchronized void insertThreadInfo(ThreadInfo info) {
		threadDAO.insertInfo(info);
	}

	public synchronized void deleteThreadInfoById(String id) {
		threadDAO.deleteInfo(id);
	}

	public synchronized ThreadInfo queryThreadInfoById(String id) {
		// Like the task query, this casts the DAO result to ThreadInfo.
		return (ThreadInfo) threadDAO.queryInfo(id);
	}

	public synchronized void updateThreadInfo(ThreadInfo info) {
		threadDAO.updateInfo(info);
	}
}
