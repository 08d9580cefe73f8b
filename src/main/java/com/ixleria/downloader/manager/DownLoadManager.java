/*
 * Keeps a first-in, first-out queue of pending ts downloads and runs them one at a time on a
 * shared fixed pool. addDownloadTsTask appends to waitDlTsQueue. A watcher thread polls every 500
 * ms and, only while sTaskDLing is empty, takes the head and passes it to downloadTsStart, which
 * records the task by path and submits it. The queue and the running-task map are static, so every
 * instance shares them. The stop methods halt the watcher until startWatcher is called again.
 */
package com.ixleria.downloader.manager;

import android.content.Context;
import android.widget.Toast;

import com.ixleria.downloader.DownLoadTask;
import com.ixleria.downloader.entities.DownloadTsInfo;
import com.ixleria.downloader.interfaces.DownLoadTaskListener;
import com.ixleria.downloader.utils.LogUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 下载队列管理器
 */
public class DownLoadManager {

	private static final int THREAD_POOL_SIZE = 4;

	private static DownLoadManager sManager;
	public DlTsQueueWatcherThread dlTsQueueWatcherThread;// 下载监听线程
	public static ThreadPoolExecutor mExecutor = (ThreadPoolExecutor) Executors
			.newFixedThreadPool(THREAD_POOL_SIZE);
	public Context context;
	public static DBManager sDBManager;
	public static LinkedList<DownloadTsInfo> waitDlTsQueue;
	public static Hashtable<String, DownLoadTask> sTaskDLing;

	/**
	 * Replaces the static map and queue, so constructing a second manager discards whatever the
	 * previous one had queued or recorded.
	 */
	public DownLoadManager(Context context) {
		this.context = context;
		sDBManager = DBManager.getInstance(context);
		sTaskDLing = new Hashtable<String, DownLoadTask>();
		sTaskDLing.clear();
		waitDlTsQueue = new LinkedList<DownloadTsInfo>();
		startWatcher();// 开启线程监听
	}

	public static DownLoadManager getInstance(Context context) {
		if (sManager == null)
			sManager = new DownLoadManager(context);
		return sManager;
	}

	/**
	 * 开启ts下载线程监听
	 */
	public void startWatcher() {
		// A new watcher is started only when none exists or the current one has been flagged
		// stopped, so repeated calls do not add a second polling thread while one is running.
		if (dlTsQueueWatcherThread != null) {
			if (dlTsQueueWatcherThread.isStop == true) {
				dlTsQueueWatcherThread = null;
				dlTsQueueWatcherThread = new DlTsQueueWatcherThread();
				dlTsQueueWatcherThread.start();
			}
		} else {
			dlTsQueueWatcherThread = new DlTsQueueWatcherThread();
			dlTsQueueWatcherThread.start();
		}
	}

	public void addDownloadTsTask(DownloadTsInfo info) {
		synchronized (waitDlTsQueue) {
			// contains compares with DownloadTsInfo.equals, so what counts as a duplicate depends
			// on that method.
			if (!waitDlTsQueue.contains(info)) {
				waitDlTsQueue.addLast(info);
			} else {
				Toast.makeText(context, "已经在下载队列中", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public DownloadTsInfo getDownloadTsTask() {
		synchronized (waitDlTsQueue) {
			DownloadTsInfo info = null;
			if (waitDlTsQueue.size() > 0) {
				LogUtil.e("取出ts下载任务");
				info = waitDlTsQueue.removeFirst();
			}
			return info;
		}
	}

	public void downloadTsStart(DownloadTsInfo downloadInfo,
			DownLoadTaskListener listener) {
		DownLoadTask task = new DownLoadTask(context, downloadInfo, listener);
		// The map is keyed by downloadPath. If that path is already recorded, the map keeps the
		// older task, yet this new task is still executed.
		addDownloadTask(downloadInfo.downloadPath, task);
		mExecutor.execute(task);
	}

	public void stopAllTSdownload() {
		// stop thread to download ts
		dlTsQueueWatcherThread.setStop(true);
		synchronized (waitDlTsQueue) {
			waitDlTsQueue.clear();
		}
		Iterator<String> it = sTaskDLing.keySet().iterator();
		while (it.hasNext()) {
			String path = it.next();
			DownLoadTask task = sTaskDLing.get(path);
			task.setStop(true);
		}
	}

	/**
	 * Same as stopAllTSdownload but also empties sTaskDLing, which lets a restarted watcher
	 * dispatch at once instead of waiting for the stopped tasks to be removed.
	 */
	public void stopTsDownload() {
		// stop thread to download ts
		dlTsQueueWatcherThread.setStop(true);
		synchronized (waitDlTsQueue) {
			waitDlTsQueue.clear();
		}
		Iterator<String> it = sTaskDLing.keySet().iterator();
		while (it.hasNext()) {
			String path = it.next();
			DownLoadTask task = sTaskDLing.get(path);
			task.setStop(true);
		}
		sTaskDLing.clear();
	}

	public static void addDownloadTask(String path, DownLoadTask task) {
		synchronized (sTaskDLing) {
			if (!sTaskDLing.containsKey(path)) {
				sTaskDLing.put(path, task);
			}
		}
	}

	public static void removeDownloadTask(String path) {
		sTaskDLing.remove(path);
	}

	public class DlTsQueueWatcherThread extends Thread {
		private final int SLEEP_TIME = 500;
		public volatile boolean isStop = false;

		public DlTsQueueWatcherThread() {

		}

		public void run() {

			while (!isStop) {
				// One item is dispatched per cycle, and only when no task is recorded, so the
				// queue advances once the running entry has been removed from sTaskDLing.
				if (sTaskDLing.size() == 0) {
					LogUtil.e("ts线程观察者");
					// 获取下载任务
					DownloadTsInfo downloadTsInfo = getDownloadTsTask();
					if (downloadTsInfo != null) {
						downloadTsStart(downloadTsInfo,
								downloadTsInfo.downLoadTaskListener);
					}
					try {
						Thread.sleep(SLEEP_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					LogUtil.e("sTaskDLing.size:" + sTaskDLing.size());
					try {
						Thread.sleep(SLEEP_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if (isStop) {
				LogUtil.e("ts 队列管理器暂停");
			}
		}

		public void setStop(boolean isStop) {
			this.isStop = isStop;
		}
	}
}
