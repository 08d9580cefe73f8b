/*
 * Downloads one file described by a DownloadTsInfo and keeps its state in
 * DownLoadManager.sDBManager so a later run can finish, restart or resume it. run checks the
 * stored record, returns early if the file is already complete, and asks the listener about the
 * network type. It then registers the task with DownLoadManager and starts DownLoadThread work on
 * DownLoadManager.mExecutor: one thread per entry in mThreadInfos when isResume is set, otherwise
 * a single thread from byte 0 after a probe request. Each DownLoadThread writes into the local
 * file and reports every buffer to onThreadProgress, which adds it to totalProgress and decides
 * when the file is finished. Files named .m3u8 skip record inserts and progress reports, and
 * isStop, set from outside, ends every read loop.
 */
package com.ixleria.downloader;

import android.content.Context;
import android.util.Log;

import com.ixleria.downloader.entities.DownLoadTaskInfo;
import com.ixleria.downloader.entities.DownloadTsInfo;
import com.ixleria.downloader.entities.ThreadInfo;
import com.ixleria.downloader.interfaces.DownLoadTaskListener;
import com.ixleria.downloader.interfaces.IDownloadThreadListener;
import com.ixleria.downloader.manager.DownLoadManager;
import com.ixleria.downloader.utils.Constants;
import com.ixleria.downloader.utils.FileUtil;
import com.ixleria.downloader.utils.LogUtil;
import com.ixleria.downloader.utils.NetUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.UUID;

public class DownLoadTask implements Runnable, IDownloadThreadListener {
    /**
     * Its cityId, asId, subjectId, stageId and nodeId, with the download URL, form the key for
     * every task record query, update and delete.
     */
    private DownloadTsInfo downloadTsInfo;
    /**
     * Task record, either loaded from the database or built fresh in run; progress and length are
     * written back to the database through it.
     */
    private DownLoadTaskInfo info;
    private Context context;
    /**
     * Sum of the byte counts every thread of this task has reported, changed only inside the
     * synchronized onThreadProgress.
     */
    private int totalProgress;
    /**
     * Last percentage passed to onProgress, kept so the same value is not sent twice.
     */
    private int totalProgressIn100;
    /**
     * Set from the probe in run, then overwritten by each DownLoadThread from its own response; -1
     * when the server sends no length.
     */
    private int fileLength;
    private List<ThreadInfo> mThreadInfos;
    private DownLoadTaskListener mListener;
    /**
     * Volatile so the read loops on executor threads see a stop set from another thread before
     * their next read.
     */
    public volatile boolean isStop;
    /**
     * Chooses the stored-thread path in run and makes DownLoadThread skip inserting its thread
     * record.
     */
    public boolean isResume;
    /**
     * Set when an existing non-playlist file already has the remote length, so no download thread
     * is started.
     */
    private boolean isExists;
    /**
     * Starts true, so any network type other than INVALID, or NO_WIFI with no listener, lets the
     * download go ahead.
     */
    private boolean isConnect = true;

    /**
     * Each read loop checks the flag before its next read, so a stop takes effect after the buffer
     * being written.
     */
    public void setStop(boolean stop) {
        isStop = stop;
    }

    public DownLoadTask(Context context, DownloadTsInfo downloadTsInfo, DownLoadTaskListener listener) {
        this.context = context;
        this.downloadTsInfo = downloadTsInfo;
        this.mListener = listener;
    }

    @Override
    public void run() {
        info = DownLoadManager.sDBManager.queryTaskInfoByUrl(downloadTsInfo.cityId,
                downloadTsInfo.asId,
                downloadTsInfo.subjectId,
                downloadTsInfo.stageId,
                downloadTsInfo.nodeId,
                downloadTsInfo.downloadPath);
        if(info != null) {
            // A record whose progress equals its length, with the file still on disk, counts as
            // finished without any network access. onFinish and the removal from DownLoadManager
            // both run only when a listener is set.
            if(info.progress ==info.length && info.dlLocalFile.exists()) {
                if (mListener != null) {
                    mListener.onFinish(info.dlLocalFile,isStop);
                    DownLoadManager.removeDownloadTask(info.baseUrl);
                }
                LogUtil.e("已下载完成");
                return;
            }
        }
        if (downloadTsInfo.fileName == null) {
            // The name comes from FileUtil.getFileNameFromUrl with every slash removed, so it
            // cannot point into a subdirectory of dirPath.
            downloadTsInfo.fileName = FileUtil.getFileNameFromUrl(downloadTsInfo.downloadPath).replace("/", "");
        }
        if (mListener != null) {
            mListener.onStart(downloadTsInfo.fileName, downloadTsInfo.downloadPath);
        }
        File dlLocalFile = new File(downloadTsInfo.dirPath, downloadTsInfo.fileName);
        // A fresh record with progress and length 0 replaces the stored one when none exists or
        // the local file has gone, and the URL serves as both base and real URL.
        if(info == null || !dlLocalFile.exists()){
        info = new DownLoadTaskInfo(FileUtil.createFile(downloadTsInfo.dirPath, downloadTsInfo.fileName),
                downloadTsInfo.downloadPath, downloadTsInfo.downloadPath, 0, 0,
                downloadTsInfo.cityId, downloadTsInfo.asId,downloadTsInfo.subjectId,downloadTsInfo.stageId,downloadTsInfo.nodeId);
        }
        // Unless resuming, a record under this key is deleted, and the file too if present. So
        // every run past this point that is not a resume starts from byte 0.
        if (!isResume && DownLoadManager.sDBManager.queryTaskInfoByUrl(info.cityId,info.asId,info.subjectId,info.stageId,info.nodeId,info.baseUrl) != null) {
            if(!info.dlLocalFile.exists()){
                DownLoadManager.sDBManager.deleteTaskInfo(info.cityId,info.asId,info.subjectId,info.stageId,info.nodeId,info.baseUrl);
            }else{
                //没有下载完成,重新下载;
                info.dlLocalFile.delete();
                DownLoadManager.sDBManager.deleteTaskInfo(info.cityId,info.asId,info.subjectId,info.stageId,info.nodeId,info.baseUrl);
            }
        }
        // INVALID always blocks the download; for NO_WIFI the boolean returned by the listener's
        // onConnect decides whether to go on.
        if (NetUtil.getNetWorkType(context) == Constants.NetType.INVALID) {
            if (mListener != null) {
                mListener.onConnect(Constants.NetType.INVALID, "无网络连接");
            }
            isConnect = false;
        } else if (NetUtil.getNetWorkType(context) == Constants.NetType.NO_WIFI) {
            if (mListener != null) {
                isConnect = mListener.onConnect(Constants.NetType.NO_WIFI, "正在使用非WIFI网络下载");
            }
        }
        if (isConnect) {
            // Registered under baseUrl before any thread starts; the finish, stop and error paths
            // remove it again by the same key.
            DownLoadManager.addDownloadTask(info.baseUrl, this);
            if (isResume) {
                // 开启线程方式处理下载;
                for (ThreadInfo threadInfo : mThreadInfos) {
                    // Each stored ThreadInfo continues from its saved start, since DownLoadThread
                    // sends a Range header whenever start is above 0.
                    DownLoadManager.mExecutor.execute(new DownLoadThread(threadInfo, mListener, this));
                }
            } else {
                HttpURLConnection conn = null;
                try {
                    // 获取网络文件的长度;
                    conn = NetUtil.buildConnection(info.realUrl);
                    int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {
                        // Playlists, matched in either case, are always fetched again: the old
                        // file is deleted and one thread covers 0 to the content length, with no
                        // task record inserted.
                        if (info.dlLocalFile.getName().contains(".m3u8")||info.dlLocalFile.getName().contains(".M3U8")) {
                            fileLength = conn.getContentLength();
                            if (info.dlLocalFile.exists()) {
                                info.dlLocalFile.delete();
                            }
                            ThreadInfo threadInfo = new ThreadInfo(
                                    info.dlLocalFile,
                                    info.baseUrl,
                                    info.realUrl,
                                    0,
                                    fileLength,
                                    UUID.randomUUID().toString(),
                                    downloadTsInfo.cityId,
                                    downloadTsInfo.asId,
                                    downloadTsInfo.subjectId,
                                    downloadTsInfo.stageId,
                                    downloadTsInfo.nodeId);
                            DownLoadManager.mExecutor.execute(new DownLoadThread(threadInfo, mListener, this));
                        } else {
                            fileLength = conn.getContentLength();
                            // An existing file whose size equals the content length counts as
                            // complete. Example: a 2048000-byte file with Content-Length 2048000
                            // gets onFinish here and no download thread.
                            if (info.dlLocalFile.exists() && info.dlLocalFile.length() == fileLength) {
                                isExists = true;
                                DownLoadManager.removeDownloadTask(info.baseUrl);
                                if (mListener != null) {
                                    mListener.onFinish(info.dlLocalFile,isStop);
                                }
                            }
                            if (!isExists) {
                                if (info.dlLocalFile.exists()) {
                                    info.dlLocalFile.delete();
                                }
                                // The record is stored with the remote length before the thread
                                // starts, so onThreadProgress can update it and a later run can
                                // compare progress with length.
                                info.length = fileLength;
                                DownLoadManager.sDBManager.insertTaskInfo(info);
                                // Each file gets its own random thread id. Thread records are
                                // queried, updated and deleted by this id.
                                ThreadInfo threadInfo = new ThreadInfo(
                                        info.dlLocalFile,
                                        info.baseUrl,
                                        info.realUrl,
                                        0,
                                        info.length,
                                        UUID.randomUUID().toString(),
                                        downloadTsInfo.cityId,
                                        downloadTsInfo.asId,
                                        downloadTsInfo.subjectId,
                                        downloadTsInfo.stageId,
                                        downloadTsInfo.nodeId);
                                DownLoadManager.mExecutor.execute(new DownLoadThread(threadInfo, mListener, this));
                            }
                        }
                    } else {
                        // Any status other than 200 is thrown so it takes the same error path as a
                        // network failure.
                        throw new IOException("HTTP " + responseCode);
                    }
                } catch (Exception e) {
                    // Progress is saved only when a task record exists under the key; otherwise
                    // the error is reported with nothing stored.
                    if (DownLoadManager.sDBManager.queryTaskInfoByUrl(info.cityId, info.asId, info.subjectId, info.stageId, info.nodeId, info.baseUrl) != null) {
                        info.progress = totalProgress;
                        DownLoadManager.sDBManager.updateTaskInfo(info);
                    }
                    DownLoadManager.removeDownloadTask(info.baseUrl);
                    if (mListener != null) {
                        mListener.onError(e.getMessage());
                    }
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

            }
        }else{
            LogUtil.e("链接失败");
            // The task was never registered on this path, but removeDownloadTask still runs for
            // the key before onError.
            DownLoadManager.removeDownloadTask(info.baseUrl);
            if(mListener != null) {
                mListener.onError("链接失败");
            }
        }
    }

    /**
     * 线程下载进度回调;
     */
    @Override
    public synchronized void onThreadProgress(int progress) {
        // Called once per buffer write with that write's byte count. Example: 512000 of 2048000
        // bytes gives 25. onProgress fires only when the whole percent changes, and only while
        // fileLength is known (above 0).
        totalProgress += progress;
        // The division is done in double before the multiply, and the cast truncates, so 2047999
        // of 2048000 bytes shows 99 and 100 appears only with the last byte.
        int t = (int) (1.0 * totalProgress / fileLength * 100);
        if (mListener != null && fileLength > 0 && t != totalProgressIn100) {
            mListener.onProgress(t);
            totalProgressIn100 = t;
        }
        // Completion needs exact equality, so a body longer or shorter than fileLength never
        // reaches onFinish here. A body without a length finishes through the thread at its end.
        if (fileLength == totalProgress) {
            // 更新任务信息；
            info.progress = totalProgress;
            DownLoadManager.sDBManager.updateTaskInfo(info);
            DownLoadManager.removeDownloadTask(info.baseUrl);
            if (mListener != null) {
                mListener.onFinish(info.dlLocalFile,isStop);
            }
        }
        // Saves the bytes counted so far as task progress; this needs a report that arrives after
        // setStop(true), such as the buffer being written when the flag changed.
        if (isStop) {
            info.progress = totalProgress;
            DownLoadManager.sDBManager.updateTaskInfo(info);
            DownLoadManager.removeDownloadTask(info.baseUrl);
        }
    }

    /**
     * 下载文件
     */
    public class DownLoadThread implements Runnable {

        /**
         * Shadows the outer task record, so info here is the thread record, while isStop,
         * isResume, totalProgress and fileLength still refer to the outer task.
         */
        private ThreadInfo info;
        /**
         * The owning task, which receives each buffer's byte count; it shadows the outer listener
         * field, so errors use DownLoadTask.this.mListener.
         */
        private IDownloadThreadListener mListener;
        /**
         * Bytes written by this thread in this run, added to info.start to give the next resume
         * point.
         */
        private int progress;
        private DownLoadTaskListener downLoadTaskListener;

        public DownLoadThread(ThreadInfo info, DownLoadTaskListener downLoadTaskListener, IDownloadThreadListener listener) {
            this.info = info;
            this.mListener = listener;
            this.downLoadTaskListener = downLoadTaskListener;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            RandomAccessFile raf = null;
            try {
                conn = NetUtil.buildConnection(info.realUrl);
                // 续传的线程只取断点之后的部分
                if (info.start > 0) {
                    conn.setRequestProperty("Range", "bytes=" + info.start + "-");
                }
                // Mode rwd writes file content to the device on every write, so the bytes on disk
                // keep pace with the progress that is counted.
                raf = new RandomAccessFile(info.dlLocalFile, "rwd");
                int code = conn.getResponseCode();
                // 206 answers a ranged request; any other status is thrown and handled like an I/O
                // error.
                if (code == 200 || code == 206) {
                    if (info.dlLocalFile.getName().contains(".m3u8")||info.dlLocalFile.getName().contains(".M3U8")) {
                        is = conn.getInputStream();
                        raf.seek(info.start);
                        byte buffer[] = new byte[1024];
                        int len;
                        // The playlist loop reports no progress, and afterwards, stopped or not,
                        // the task record is deleted and onFinish receives isStop so the listener
                        // can tell a stop from a full file.
                        while (!isStop) {
                            len = is.read(buffer);
                            if (len == -1) {
                                break;
                            }
                            raf.write(buffer, 0, len);
                        }
                        LogUtil.e(info.dlLocalFile.getName() + "下载完成");
                        DownLoadManager.sDBManager.deleteTaskInfo(
                                info.cityId,
                                info.asId,
                                info.subjectId,
                                info.stageId,
                                info.nodeId,
                                info.baseUrl);
                        DownLoadManager.removeDownloadTask(info.baseUrl);
                        if (downLoadTaskListener != null) {
                            downLoadTaskListener.onFinish(info.dlLocalFile,isStop);
                        }
                    } else {
                        // On resume the thread record already exists, so it is inserted only on a
                        // fresh run.
                        if (!isResume) {
                            DownLoadManager.sDBManager.insertThreadInfo(info);
                        }
                        is = conn.getInputStream();
                        Log.e("test","range:"+(info.end-info.start)+" contentLength:"+conn.getContentLength());
                        // 从下载的位置开始写入,记录写入的进度;
                        raf.seek(info.start);
                        // Bytes this thread must fetch. Example: start 0 and end 2048000 give
                        // 2048000, and once progress reaches that the thread record is deleted
                        // because nothing is left to resume.
                        int range = info.end - info.start;
                        int len;
                        // Writes this response's Content-Length into the outer fileLength; for a
                        // ranged response that is the length of the remaining part only.
                        fileLength = conn.getContentLength();
                        byte buffer[] = new byte[1024];
                        while (!isStop) {
                            len = is.read(buffer);
                            if (len == -1) {
                                break;
                            }
                            // 随机写文件
                            raf.write(buffer, 0, len);
                            progress += len;
                            // Reported after the write, so totalProgress never counts bytes that
                            // are not yet in the file.
                            mListener.onThreadProgress(len);
                            if (progress >= range) {
                                // Runs for every buffer once the range is reached, so a later stop
                                // or error finds no record and saves no resume point.
                                DownLoadManager.sDBManager.deleteThreadInfoById(info.id);
                            }
                        }
                        // 服务器没给长度（-1）时，读到末尾即下载完成
                        if (!isStop && fileLength < 0) {
                            // Making fileLength equal totalProgress and reporting 0 bytes lets
                            // onThreadProgress meet its equality check and run the normal finish
                            // path.
                            fileLength = totalProgress;
                            mListener.onThreadProgress(0);
                        }
                        if (isStop) {
                            // The resume point is saved only while the thread record exists; a
                            // thread that covered its range has already deleted it.
                            if (DownLoadManager.sDBManager.queryThreadInfoById(info.id) != null) {
                                info.start = info.start + progress;
                                DownLoadManager.sDBManager.updateThreadInfo(info);
                            }
                        }
                    }
                } else {
                    throw new IOException("HTTP " + code);
                }
            } catch (Exception e) {
                e.printStackTrace();
                //保存断点信息;
                if (DownLoadManager.sDBManager.queryThreadInfoById(info.id) != null) {
                    info.start = info.start + progress;
                    DownLoadManager.sDBManager.updateThreadInfo(info);
                }
                // The error goes to the task's own listener, since mListener in this class is the
                // owning task.
                DownLoadManager.removeDownloadTask(info.baseUrl);
                if (DownLoadTask.this.mListener != null) {
                    DownLoadTask.this.mListener.onError("下载错误");
                }
            } finally {
                // The stream and file are closed before the disconnect, and an IOException while
                // closing is printed without skipping the disconnect.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (raf != null) {
                        raf.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
