/*
 * Started service that turns each start command into a DownLoadM3U8Manager call. A command carries
 * an int flag extra and a serialized DownLoadCourseInfo. The flag selects start, pause, pause all
 * or cancel, and any other value, including a missing flag, also starts the download. onCreate
 * publishes the instance through getInstance and builds the manager, and onDestroy stops every
 * download.
 */
package com.ixleria.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixleria.downloader.entities.DownLoadCourseInfo;
import com.ixleria.downloader.manager.DownLoadM3U8Manager;

public class DownloadService extends Service {

    /**
     * DownloadProgressBroadcastReceiver compares its downloadState extra with these values;
     * onStartCommand reads them from the flag extra.
     */
    public static final int FLAG_DOWNLOAD_START = 2;
    public static final int FLAG_DOWNLOAD_DOING = 3;
    public static final int FLAG_DOWNLOAD_PAUSE = 4;
    public static final int FLAG_DOWNLOAD_DONE = 5;
    public static final int FLAG_DOWNLOAD_WAIT = 6;
    public static final int FLAG_DOWNLOAD_FAILED = 7;
    public static final int FLAG_DOWNLOAD_PAUSEALL = 8;
    public static final int FLAG_DOWNLOAD_CANCEL = 9;
    public static final int FLAG_DOWNLOAD_NETSTATE = 10;
    /**
     * Set in onCreate and never cleared in this class, so getInstance returns null until the
     * service has been created once.
     */
    private static DownloadService instance;
    private int progress = 0;
    private DownLoadM3U8Manager downLoadM3U8Manager;
    private int flag;
    
    public static DownloadService getInstance(){
    	return instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
       // Binding is not supported; the service is driven only through onStartCommand.
       return null;
    }

    @Override
    public void onCreate() {
    	instance = this;
        super.onCreate();
        downLoadM3U8Manager = DownLoadM3U8Manager.getM3U8Instance(this);
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
       
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system may deliver on restart, goes straight to the superclass
        // with no download action.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);
        // getFlag returns the flag of the latest start command.
        flag = intent.getIntExtra("flag", 0);
        // getExtras is read before the flag is checked, so every command, pause all included,
        // needs an extras bundle; course is null if its key is absent.
        DownLoadCourseInfo course = (DownLoadCourseInfo) intent.getExtras().getSerializable(DownLoadCourseInfo.class.getSimpleName());
            // WAIT and any unmatched flag both start the download for the given course.
            if(flag==FLAG_DOWNLOAD_WAIT){
            	startDownload(course);
            }else if(flag==FLAG_DOWNLOAD_PAUSE){
            	stopDownload(course);
            }else if(flag==FLAG_DOWNLOAD_PAUSEALL){
            	stopAllDownload();
            }else if(flag==FLAG_DOWNLOAD_CANCEL){
            	cancelDownload(course);
            }else{
            	startDownload(course);
            }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startDownload(DownLoadCourseInfo courseInfo) {
    	downLoadM3U8Manager.startDownload(courseInfo);
    }
    
    private void stopDownload(DownLoadCourseInfo courseInfo) {
    	downLoadM3U8Manager.stopDownload(courseInfo);
    }
    
    public void cancelDownload(DownLoadCourseInfo courseInfo) {
    	downLoadM3U8Manager.cancelDownload(courseInfo);
    }
    
	private void stopAllDownload() {
		downLoadM3U8Manager.stopAllDownload();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopAllDownload runs after super.onDestroy, so downloads are stopped whenever the
        // service ends.
        stopAllDownload();
    }
    
    public int getProgress() {
        return progress;
    }

    public int getFlag() {
        return flag;
    }


}
