/*
 * Reads the state, the progress and the course identifiers from the intent extras and passes them
 * unchanged to one listener method. The listener is called without a null check, so it must be set
 * before any broadcast arrives.
 */
package com.ixleria.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixleria.downloader.interfaces.DownloadProgressListener;

/**
 * Turns "com.ixleria.downloader.state" broadcasts into DownloadProgressListener calls, chosen by
 * the downloadState extra compared with DownloadService flags.
 */
public class DownloadProgressBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Public, so it can be replaced after construction; onReceive reads whatever is set when each
	 * broadcast comes in.
	 */
	public DownloadProgressListener progressListener;
	public DownloadProgressBroadcastReceiver(DownloadProgressListener downloadProgressListener) {
		this.progressListener =downloadProgressListener;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        if (action != null) {
            if (action.equals("com.ixleria.downloader.state")) {
            	// A missing downloadState reads as 0, which matches no flag, so the broadcast is
            	// ignored; a missing progress reads as 0 and missing strings arrive as null.
            	int downloadState = intent.getIntExtra("downloadState",0);
            	int downloadProgress = intent.getIntExtra("downloadProgress",0);
            	String downloadUrl = intent.getStringExtra("downloadUrl");
            	String nodeId = intent.getStringExtra("nodeId");
            	String subjectId = intent.getStringExtra("subjectId");
            	String asID = intent.getStringExtra("asId");
            	// PAUSEALL, CANCEL and NETSTATE have no branch here, so broadcasts carrying them
            	// are dropped.
            	if(downloadState == DownloadService.FLAG_DOWNLOAD_START){
            		progressListener.downloadStart(subjectId,asID, nodeId,downloadUrl,downloadProgress);
            	}else if(downloadState == DownloadService.FLAG_DOWNLOAD_DOING){
            		progressListener.downloading(subjectId,asID, nodeId,downloadUrl,downloadProgress);
            	}else if(downloadState == DownloadService.FLAG_DOWNLOAD_PAUSE){
            		progressListener.downloadPause(subjectId,asID, nodeId,downloadUrl,downloadProgress);
            	}else if(downloadState == DownloadService.FLAG_DOWNLOAD_WAIT){
            		progressListener.downloadWait(subjectId,asID, nodeId,downloadUrl,downloadProgress);
            	}else if(downloadState == DownloadService.FLAG_DOWNLOAD_DONE){
            		progressListener.downloaded(subjectId,asID, nodeId,downloadUrl,downloadProgress);
            	}else if(downloadState == DownloadService.FLAG_DOWNLOAD_FAILED){
            		progressListener.downloadFailed(subjectId,asID, nodeId,downloadUrl,downloadProgress);
            	}
            }
        }
	}

}
