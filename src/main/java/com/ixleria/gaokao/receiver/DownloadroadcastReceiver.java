/*
 * Copies download progress into the course database. Each broadcast with action
 * com.ixleria.downloader.state carries a state code, a progress value and the ids of the item.
 * onReceive writes them through CourseHelper.updateCourseDownloadState, keyed by the logged-in
 * user's id, the city id from PreferenceUtils, subjectId, asId and nodeId. The start, doing,
 * pause, wait, done and failed states are each stored as the flag that matched; any other state
 * value is ignored.
 */
package com.ixleria.gaokao.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixleria.downloader.DownloadService;
import com.ixleria.downloader.utils.LogUtil;
import com.ixleria.gaokao.databases.CourseHelper;
import com.ixleria.gaokao.databases.UserHelper;
import com.ixleria.gaokao.user.entity.UserEntity;
import com.ixleria.gaokao.utils.PreferenceUtils;

/**
* @ClassName: DownloadroadcastReceiver 
* @Description: 下载结果消息接收 
*/
public class DownloadroadcastReceiver extends BroadcastReceiver {
	/**
	 * Caches the logged-in user after the first successful lookup, so later broadcasts on this
	 * instance skip the database read.
	 */
	private UserEntity userEntity;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null && action.equals("com.ixleria.downloader.state")) {
			// With no logged-in user, the broadcast is dropped without saving, and the lookup is
			// tried again on the next one.
			if(userEntity==null){
				userEntity =  UserHelper.getInstance(context).getLoginedUser();
				if(userEntity==null){
					return;
				}
			}
			// Missing int extras read as 0 and missing string extras as null; both are passed on
			// as they are.
			int downloadState = intent.getIntExtra("downloadState", 0);
			int downloadProgress = intent.getIntExtra("downloadProgress", 0);
			String downloadUrl = intent.getStringExtra("downloadUrl");
			String nodeId = intent.getStringExtra("nodeId");
			String subjectId = intent.getStringExtra("subjectId");
			String asId = intent.getStringExtra("asId");
			// The progress is stored as text, so a progress of 42 is saved as "42" next to the
			// state flag.
			if(downloadState==DownloadService.FLAG_DOWNLOAD_START){
				LogUtil.e("DownloadroadcastReceiver:开始下载 "+nodeId);
				CourseHelper.getInstance(context).updateCourseDownloadState(userEntity.getUser_id(), PreferenceUtils.getCityId(context), subjectId, asId, nodeId, String.valueOf(downloadProgress), String.valueOf(DownloadService.FLAG_DOWNLOAD_START));
			}else if(downloadState==DownloadService.FLAG_DOWNLOAD_DOING){
				LogUtil.e("DownloadroadcastReceiver:正在下载"+nodeId);
				CourseHelper.getInstance(context).updateCourseDownloadState(userEntity.getUser_id(), PreferenceUtils.getCityId(context), subjectId, asId, nodeId, String.valueOf(downloadProgress), String.valueOf(DownloadService.FLAG_DOWNLOAD_DOING));
			}else if(downloadState==DownloadService.FLAG_DOWNLOAD_PAUSE){
				LogUtil.e("DownloadroadcastReceiver:暂停"+nodeId);
				CourseHelper.getInstance(context).updateCourseDownloadState(userEntity.getUser_id(), PreferenceUtils.getCityId(context), subjectId, asId, nodeId, String.valueOf(downloadProgress), String.valueOf(DownloadService.FLAG_DOWNLOAD_PAUSE));
			}else if(downloadState==DownloadService.FLAG_DOWNLOAD_WAIT){//等待下载
				LogUtil.e("DownloadroadcastReceiver:等待下载"+nodeId);
				CourseHelper.getInstance(context).updateCourseDownloadState(userEntity.getUser_id(), PreferenceUtils.getCityId(context), subjectId, asId, nodeId, String.valueOf(downloadProgress), String.valueOf(DownloadService.FLAG_DOWNLOAD_WAIT));
			}else if(downloadState==DownloadService.FLAG_DOWNLOAD_DONE){
				LogUtil.e("DownloadroadcastReceiver:下载完成"+nodeId);
				CourseHelper.getInstance(context).updateCourseDownloadState(userEntity.getUser_id(), PreferenceUtils.getCityId(context), subjectId, asId, nodeId, String.valueOf(downloadProgress), String.valueOf(DownloadService.FLAG_DOWNLOAD_DONE));
			}else if(downloadState==DownloadService.FLAG_DOWNLOAD_FAILED){
				// Failures are stored like the other states but are not logged.
				CourseHelper.getInstance(context).updateCourseDownloadState(userEntity.getUser_id(), PreferenceUtils.getCityId(context), subjectId, asId, nodeId, String.valueOf(downloadProgress), String.valueOf(DownloadService.FLAG_DOWNLOAD_FAILED));
			}
		}
	}
}
