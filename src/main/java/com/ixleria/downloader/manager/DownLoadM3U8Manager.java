/*
 * Runs course video downloads one course at a time. Courses wait in a static queue, and a polling
 * thread takes the head only when the inherited segment queue and executor are idle. It asks
 * M3U8urlTask for the real playlist URL, downloads the playlist into the course's cache file, then
 * parses it and queues every segment as a task of the inherited downloader. Progress is the share
 * of finished segments held in count, and each state change goes out as a broadcast Intent with
 * DOWNLOAD_PROGRESS_ACTION. Both queues are static, so all instances share them; getM3U8Instance
 * hands out the single instance.
 */
package com.ixleria.downloader.manager;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ixleria.downloader.DownloadService;
import com.ixleria.downloader.M3U8urlTask;
import com.ixleria.downloader.entities.DownLoadCourseInfo;
import com.ixleria.downloader.entities.DownloadTsInfo;
import com.ixleria.downloader.interfaces.DownLoadTaskListener;
import com.ixleria.downloader.utils.AssetCopyer;
import com.ixleria.downloader.utils.Constants;
import com.ixleria.downloader.utils.FileUtil;
import com.ixleria.downloader.utils.LogUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class DownLoadM3U8Manager extends DownLoadManager {

	private static DownLoadM3U8Manager sManager;
	/**
	 * Segment URLs of the course now running; the finish callbacks compare count with its size to
	 * find the last segment.
	 */
	List<String> resultList;
	/**
	 * Courses waiting for their turn, matched by vId; several callers lock on this list before
	 * touching it.
	 */
	private static LinkedList<DownLoadCourseInfo> waitDlm3u8Queue = new LinkedList<DownLoadCourseInfo>();
	/**
	 * Holds the running course; the watcher clears it before adding one, and the error and cancel
	 * paths clear it, so downloadingContans tells whether a course is the active one.
	 */
	private static LinkedList<DownLoadCourseInfo> downloadingM3U8Queue = new LinkedList<DownLoadCourseInfo>();
	private DownloadManagerThread waitDLm3u8QueueWatcher;
	/**
	 * Segments finished for the running course; dlTsFileStart resets it and each segment's
	 * onFinish raises it.
	 */
	int count = 0;
	public static final String DOWNLOAD_PROGRESS_ACTION =	"com.ixleria.downloader.state";

	public class DownloadManagerThread extends Thread {
		private final int SLEEP_TIME = 1000;
		/**
		 * Volatile so that setStop from another thread reaches the loop; once true, the loop exits
		 * after its current sleep and the thread is not reused.
		 */
		private volatile boolean isStop = false;

		public void run() {
			while (!isStop) {
				// A new course is taken only when the ts queue is empty, no file task is registered
				// and no executor thread is active, so courses download one at a time.
				if (waitDlTsQueue.size() == 0 && sTaskDLing.size() == 0 && mExecutor.getActiveCount() == 0) {
					DownLoadCourseInfo downLoadCourseInfo = getDownloadTask();
					if (downLoadCourseInfo != null) {
						// The course replaces any paused or failed one left in the running queue
						// before the request, so downloadingContans finds only the course that runs.
						downloadingM3U8Queue.clear();
						downloadingM3U8Queue.addLast(downLoadCourseInfo);
						requestM3U8Url(downLoadCourseInfo);
					}
				}
				// An interrupt only cuts one sleep short; the loop keeps running until
				// setStop(true).
				try {
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
		public void setStop(boolean isStop) {
			this.isStop = isStop;
		}
	}
	
	
	/**
	 * Starting the polling thread here guarantees waitDLm3u8QueueWatcher is non-null for
	 * stopAllDownload and startAllDownload.
	 */
	public DownLoadM3U8Manager(Context context) {
		super(context);
		startDownloadWatcher();
	}

	/**
	 * Returns the same singleton as getM3U8Instance, typed as the base manager.
	 */
	public static DownLoadManager getInstance(Context context) {
		return getM3U8Instance(context);
	}
	/**
	 * 获取单例模式实例化的引用，确保其只实例化一次
	 *
	 * @param context
	 * @return
	 */
	public static DownLoadM3U8Manager getM3U8Instance(Context context) {
		// The context reaches the constructor only on the first call; later calls return the
		// existing instance.
		if (null == sManager) {
			sManager = new DownLoadM3U8Manager(context);
		}
		return sManager;
	}

	/**
	 * Called once the playlist is saved: it parses cache_dir/cache_filename with a base cut after
	 * the last slash of path, so a/b/index.m3u8 gives a/b/, and a path with no slash gives an
	 * empty base because lastIndexOf returns -1.
	 */
	public void dlTsFileStart(final DownLoadCourseInfo courseInfo) {
		// 相对的分段地址以播放列表所在的目录为根
		resultList = FileUtil.parseM3u8File(new File(courseInfo.getCache_dir(), courseInfo.getCache_filename()),
				courseInfo.getPath().substring(0, courseInfo.getPath().lastIndexOf("/") + 1));
		// Each finished segment is worth 100/size percent; with 8 segments that is 12.5, so after
		// 3 finishes the broadcast shows ceil(37.5) = 38.
		final double tsUnit = getTsProgressSize(resultList.size());
		// Reset before any task is queued, because every callback of this course adds to the same
		// field.
		count = 0;
		for (int i = 0; i < resultList.size(); i++) {
			LogUtil.e("path:"+resultList.get(i));
			// Each segment task carries the course keys, the real playlist path, the segment URL,
			// the cache dir and a null file name.
			DownloadTsInfo downloadTsInfo=new DownloadTsInfo(courseInfo.getCityId(),courseInfo.getAsId(), 
					courseInfo.getSubjectId(), courseInfo.getStageId(),courseInfo.getvId(), courseInfo.getPath(),
					resultList.get(i), courseInfo.getCache_dir(), null, new DownLoadTaskListener() {
						
						public void onStart(String fileName, String realUrl) {
							super.onStart(fileName, realUrl);									
						}
						public void onProgress(int fileLength) {
							super.onProgress(fileLength);
						}

						// Losing the network, or having no Wi-Fi, stops every waiting and running
						// download; the return value is always false.
						public boolean onConnect(int connectType, String msg) {
							super.onConnect(connectType, msg);
							if (connectType == Constants.NetType.INVALID || connectType == Constants.NetType.NO_WIFI) {
								stopAllDownload();
							}
							return false;
						}

						// Drops the course from the running queue and stops the segment tasks; the
						// failure broadcast carries the progress reached, so 3 of 8 segments gives
						// 38.
						public void onError(String realUrl) {
							super.onError(realUrl);
							downloadingM3U8Queue.clear();
							stopTsDownload();
							double downloadprogress = count * tsUnit;
							sendBroadcast(courseInfo.getSubjectId(),courseInfo.getAsId(),courseInfo.getPath(), courseInfo.getvId(),DownloadService.FLAG_DOWNLOAD_FAILED,(int)Math.ceil(downloadprogress));

						}

						public void onFinish(File localPath, boolean isstop) {
							super.onFinish(localPath, isstop);
							// Raised for stopped tasks too, so the count includes every finish
							// callback.
							count++;
							double downloadprogress = count * tsUnit;
							// On the last segment the local playlist is rewritten by
							// modifyM3u8File before DONE is sent, and the running queue is emptied
							// so downloadingContans no longer matches this course.
							if(count == resultList.size()){
								LogUtil.e("下载完成：count:"+count+"下载进度："+count*tsUnit);
								downloadingM3U8Queue.clear();
								FileUtil.modifyM3u8File(new File(courseInfo.getCache_dir(), courseInfo.getCache_filename()));
								sendBroadcast(courseInfo.getSubjectId(),courseInfo.getAsId(),courseInfo.getPath(), courseInfo.getvId(),DownloadService.FLAG_DOWNLOAD_DONE,(int)Math.ceil(downloadprogress));
							}else{
								LogUtil.e("count:"+count+"下载进度："+count*tsUnit);
								// Intermediate progress is broadcast only for segments that were
								// not stopped.
								if(!isstop){
									sendBroadcast(courseInfo.getSubjectId(),courseInfo.getAsId(),courseInfo.getPath(), courseInfo.getvId(),DownloadService.FLAG_DOWNLOAD_DOING,(int)Math.ceil(downloadprogress));
								}
							}
						}
					});
			addDownloadTsTask(downloadTsInfo);
		}
		// Starts the inherited segment watcher once every segment of the playlist is queued.
		startWatcher();
	}
		
	/**m3u8与ts文件的下载使用一个队列，
	 * 1：视频m3u8文件下载队列添加任务时，应该启动下载队列检查线程
	 * 2：开始下载线程获得DownloadTaskInfo，请求其M3U8实际下载地址
	 * 3：根据M3U8请求出来的实际地址下载M3U8文件。
	 * 4：M3U8文件下载完成之后，在启动TS文件的下载任务
	 * 5：下载监听 */
	
	//=== 把M3U8下载任务添加至队列并启动线程开始下载
	public synchronized void startDownload(DownLoadCourseInfo downLoadCourseInfo) {
		// Adding sends WAIT for the course; startDownloadWatcher replaces the polling thread only
		// if it has stopped.
		addDownloadTask(downLoadCourseInfo);
		startDownloadWatcher();
		startWatcher();
	}
	//====  停止M3U8下载任务为停止当前任务和等待队列中的任务
	public synchronized void cancelDownload(DownLoadCourseInfo downLoadCourseInfo) {
		// Both the queue lock and the manager lock are held while matching by vId. A waiting
		// course is removed from the queue; a running one is cleared from the running queue and
		// its segment tasks stopped. Unlike stopDownload, no broadcast is sent here.
		synchronized (waitDlm3u8Queue) {
			if (contans(downLoadCourseInfo)) {
				DownLoadCourseInfo tempCourseInfo = null;
				for(int i =0;i<waitDlm3u8Queue.size();i++){
					DownLoadCourseInfo courseInfo = waitDlm3u8Queue.get(i);
					if (courseInfo != null) {
						if(courseInfo.getvId().equals(downLoadCourseInfo.getvId())){
							tempCourseInfo = courseInfo;
							break;
						}
					}
				}
				// No waiting copy was found, so the segment download is stopped instead.
				if(tempCourseInfo == null){
					stopTsDownload();
				}else{
					waitDlm3u8Queue.remove(tempCourseInfo);
				}
			} else {
				if (downloadingContans(downLoadCourseInfo)) {
					downloadingM3U8Queue.clear();
					stopTsDownload();
				}
			}
		}
	}

	//====  停止当前的下载任务
	public void stopDownload(DownLoadCourseInfo downLoadCourseInfo) {
		if (contans(downLoadCourseInfo)) { // 下载队列中存在该下载任务则删除
			// Same lookup as cancelDownload but without the queue lock, and the running queue is
			// left unchanged.
			DownLoadCourseInfo tempCourseInfo = null;
			for(int i =0;i<waitDlm3u8Queue.size();i++){
				DownLoadCourseInfo courseInfo = waitDlm3u8Queue.get(i);
				if (courseInfo != null) {
					if(courseInfo.getvId().equals(downLoadCourseInfo.getvId())){
						tempCourseInfo = courseInfo;
						break;
					}
				}
			}
			if(tempCourseInfo == null){
				stopTsDownload();
			}else{
				waitDlm3u8Queue.remove(tempCourseInfo);
			}
		} else if (downloadingContans(downLoadCourseInfo)) { // 正在下载的是该任务才停止
			stopTsDownload();
		}
		// PAUSE is broadcast in every case, with the progress stored on the passed course, even
		// when the course was neither waiting nor running.
		sendBroadcast(downLoadCourseInfo.getSubjectId(),downLoadCourseInfo.getAsId(),downLoadCourseInfo.getPath(), downLoadCourseInfo.getvId(),DownloadService.FLAG_DOWNLOAD_PAUSE,downLoadCourseInfo.getProgress());
	}

	//====  停止所有下载的任务
	public void stopAllDownload() {
		// The polling thread ends after its current sleep; startDownload or startAllDownload must
		// replace it before queued courses run again.
		if (!waitDLm3u8QueueWatcher.isStop) {
			waitDLm3u8QueueWatcher.setStop(true);
		}
		// Each waiting course is told it is paused before the queue is emptied.
		synchronized (waitDlm3u8Queue) {
			for (int i =0;i<waitDlm3u8Queue.size();i++) {
				DownLoadCourseInfo courseInfo = waitDlm3u8Queue.get(i);
				sendBroadcast(courseInfo.getSubjectId(),courseInfo.getAsId(),courseInfo.getPath(), courseInfo.getvId(),DownloadService.FLAG_DOWNLOAD_PAUSE,courseInfo.getProgress());
			}
			waitDlm3u8Queue.clear();
		}
		// Stops the segment tasks of the running course through the inherited method.
		stopTsDownload();
	}

	//====  开始下载所有任务
	public void startAllDownload(List<DownLoadCourseInfo> downLoadCourseInfos) {
		addDownloadTaskList(downLoadCourseInfos);
		// 停掉的监听线程已退出循环，只能换新线程
		if (waitDLm3u8QueueWatcher.isStop) {
			startDownloadWatcher();
		}
		// The inherited segment watcher is restarted only when it has stopped.
		if(dlTsQueueWatcherThread.isStop){
			startWatcher();
		}
	}
	
	/**
	 * Percent that each of size segments contributes: 100.0/4 gives 25.0, and size 0 gives
	 * infinity rather than an exception because the division is done in double.
	 */
	public double getTsProgressSize(int size) {
		return 100.0/size;
	}
	
	/**
	 * A course whose vId is already waiting is not queued again but still gets a WAIT broadcast
	 * and a short toast; a new course gets WAIT and then goes to the tail.
	 */
	public void addDownloadTask(DownLoadCourseInfo downLoadCourseInfo) {
		synchronized (waitDlm3u8Queue) {
			if (!contans(downLoadCourseInfo)) {		
				sendBroadcast(downLoadCourseInfo.getSubjectId(),downLoadCourseInfo.getAsId(),downLoadCourseInfo.getPath(), downLoadCourseInfo.getvId(),DownloadService.FLAG_DOWNLOAD_WAIT,downLoadCourseInfo.getProgress());			
				waitDlm3u8Queue.addLast(downLoadCourseInfo);
			} else {
				Toast.makeText( context, "已经在下载队列中", Toast.LENGTH_SHORT).show();
				sendBroadcast(downLoadCourseInfo.getSubjectId(),downLoadCourseInfo.getAsId(),downLoadCourseInfo.getPath(), downLoadCourseInfo.getvId(),DownloadService.FLAG_DOWNLOAD_WAIT,downLoadCourseInfo.getProgress());

			}
		}

	}

	public void addDownloadTaskList(List<DownLoadCourseInfo> downLoadCourseInfos) {
		// A null list adds nothing.
		if (downLoadCourseInfos != null) {
			for (int i = 0; i < downLoadCourseInfos.size(); i++) {
				addDownloadTask(downLoadCourseInfos.get(i));
			}
		}
	}

	//取出队首的任务则移除队列
	public DownLoadCourseInfo getDownloadTask() {
		// Removes and returns the head, or null when the queue is empty, under the same lock
		// addDownloadTask uses.
		synchronized (waitDlm3u8Queue) {
			DownLoadCourseInfo downloadTaskInfo = null;
			if (waitDlm3u8Queue.size() > 0) {
				System.out.println("取出M3U8下载任务");
				downloadTaskInfo =waitDlm3u8Queue.removeFirst();
			}
			return downloadTaskInfo;
		}
	}
	
	//请求真实的M3U8地址，请求成功之后开始下载M3U8文件
	public void requestM3U8Url(final DownLoadCourseInfo courseInfo) {
		// M3U8urlTask performs the lookup. On success the course path becomes the real playlist
		// URL, which later roots the segment addresses, and the playlist download begins; on
		// failure FAILED is broadcast with the stored progress.
		M3U8urlTask m3u8urlTask = new M3U8urlTask(context,courseInfo, 
				new M3U8urlTask.M3U8UrlRequestCallBack() {

					@Override
					public void onRequestSuccess(String m3u8RealUrl) {
						LogUtil.e("M3U8URL请求成功："+m3u8RealUrl);
						courseInfo.setPath(m3u8RealUrl);
						downloadM3U8File(courseInfo);
					}

					@Override
					public void onRequestFailed() {
						LogUtil.e("M3U8URL请求失败");
						sendBroadcast(courseInfo.getSubjectId(),courseInfo.getAsId(),courseInfo.getPath(), courseInfo.getvId(),DownloadService.FLAG_DOWNLOAD_FAILED,courseInfo.getProgress());
					}
				});
		m3u8urlTask.start();;
	}
	
	//下载m3u8文件开始 /m3u8文件下载完成后，在进行ts文件下载
	public void downloadM3U8File(final DownLoadCourseInfo courseInfo) {
		// DOING is sent with the course's file length in the progress slot.
		sendBroadcast(courseInfo.getSubjectId(),courseInfo.getAsId(),courseInfo.getPath(), courseInfo.getvId(),DownloadService.FLAG_DOWNLOAD_DOING,courseInfo.getFile_length());
		// The real URL serves as both playlist path and download URL, and the cache file name
		// places the file where dlTsFileStart reads it.
		DownloadTsInfo downloadTsInfo = new DownloadTsInfo(
				courseInfo.getCityId(), courseInfo.getAsId(),
				courseInfo.getSubjectId(), courseInfo.getStageId(),
				courseInfo.getvId(), courseInfo.getPath(), courseInfo.getPath(),
				courseInfo.getCache_dir(), courseInfo.getCache_filename(),
				new DownLoadTaskListener() {
					public void onStart(String fileName, String realUrl) {
						super.onStart(fileName, realUrl);
					}

					public void onProgress(int fileLength) {
						super.onProgress(fileLength);
					}

					public boolean onConnect(int connectType, String msg) {
						super.onConnect(connectType, msg);
						if (connectType == Constants.NetType.INVALID || connectType == Constants.NetType.NO_WIFI) {
							stopAllDownload();
						}
						return false;
					}

					 

					public void onFinish(File localPath, boolean isstop) {
						super.onFinish(localPath, isstop);		 
						LogUtil.e("M3u8文件下载成功："+localPath.getName());
						// A stopped playlist download reports PAUSE; otherwise AssetCopyer is
						// built for the cache dir and the segments are queued.
						if (isstop) {
							sendBroadcast(courseInfo.getSubjectId(),courseInfo.getAsId(),courseInfo.getPath(), courseInfo.getvId(),DownloadService.FLAG_DOWNLOAD_PAUSE,courseInfo.getProgress());
						}else{		
							new AssetCopyer(context, courseInfo.getCache_dir());
							dlTsFileStart(courseInfo);
						}
					}

					public void onError(String realUrl) {
						super.onError(realUrl);	
						// Also stops any segment tasks and reports FAILED with the stored
						// progress, so the course leaves the running queue.
						downloadingM3U8Queue.clear();//移除当前下载的M3U8任务
						stopTsDownload();
						LogUtil.e("M3U8文件下载失败："+realUrl);
						sendBroadcast(courseInfo.getSubjectId(),courseInfo.getAsId(),courseInfo.getPath(), courseInfo.getvId(),DownloadService.FLAG_DOWNLOAD_FAILED,courseInfo.getProgress());
					}
				});
		addDownloadTsTask(downloadTsInfo);
		startWatcher();

	}
	
	 

	/**
	 * A Java Thread can run only once, so a stopped watcher is replaced by a new one, while a
	 * running watcher is left alone.
	 */
	public void startDownloadWatcher() {
		if (waitDLm3u8QueueWatcher != null) {
			if (waitDLm3u8QueueWatcher.isStop) {
				waitDLm3u8QueueWatcher = null;
				waitDLm3u8QueueWatcher = new DownloadManagerThread();
				waitDLm3u8QueueWatcher.start();
			}
		} else {
			waitDLm3u8QueueWatcher = new DownloadManagerThread();
			waitDLm3u8QueueWatcher.start();
		}
	}

	/**
	 * Checks the waiting queue by vId under the manager's lock; a null course gives false.
	 */
	public synchronized boolean contans(DownLoadCourseInfo downLoadCourseInfo) {
		boolean contans = false;
		if (downLoadCourseInfo != null) {
			for(int i =0;i<waitDlm3u8Queue.size();i++){
				DownLoadCourseInfo courseInfo = waitDlm3u8Queue.get(i);
				if (courseInfo != null) {
					if(courseInfo.getvId().equals(downLoadCourseInfo.getvId())){
						contans = true;
						break; 
					}
				}
			}
		}
		return contans;
	}
	
	/**
	 * Same vId check on the running queue, holding both the manager lock and the list's own lock.
	 */
	public synchronized boolean downloadingContans(DownLoadCourseInfo downLoadCourseInfo) {
		boolean contans = false;
		if (downLoadCourseInfo != null) {
			synchronized (downloadingM3U8Queue) {
				for(int i =0;i<downloadingM3U8Queue.size();i++){
					DownLoadCourseInfo courseInfo = downloadingM3U8Queue.get(i);
					if (courseInfo != null) {
						if(courseInfo.getvId().equals(downLoadCourseInfo.getvId())){
							contans = true;
							break;
						}
					}
				}
			}
		}
		return contans;
	}

	
	/**
	 * Sends extras keyed downloadUrl, nodeId, downloadState, downloadProgress, subjectId and asId.
	 * Callers pass the course path as downloadUrl and vId as latestNodeId, in that argument order.
	 */
	public void sendBroadcast(String subjectId, String asId,
			String downloadUrl, String latestNodeId, int downloadState,
			int downloadProgress) {
		Intent intent = new Intent();
		intent.setAction(DOWNLOAD_PROGRESS_ACTION);
		intent.putExtra("downloadUrl", downloadUrl);
		intent.putExtra("nodeId", latestNodeId);
		intent.putExtra("downloadState", downloadState);
		intent.putExtra("downloadProgress", downloadProgress);
		intent.putExtra("subjectId", subjectId);
		intent.putExtra("asId", asId);
		context.sendBroadcast(intent);
	}

}
