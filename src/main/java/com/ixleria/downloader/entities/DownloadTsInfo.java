/*
 * Describes one file to fetch for a course, either the playlist or a segment. It holds the course
 * keys, the playlist URL, the URL to download, the target directory and file name, and the
 * listener for the task's callbacks; DownLoadM3U8Manager builds these and passes them to
 * addDownloadTsTask.
 */
package com.ixleria.downloader.entities;

import com.ixleria.downloader.interfaces.DownLoadTaskListener;

public class DownloadTsInfo {
	public String cityId;// 用户所在城市
	public String asId;// 视频课程Id
	public String subjectId;// 科目Id
	public String stageId;// 阶段Id
	public String nodeId;// 视频Id
	public String m3u8Path;
	public String downloadPath;//ts文件下载地址
	public String dirPath;// 文件要下载到的目录路径
	/**
	 * Null for the segment tasks built in dlTsFileStart; the playlist task passes the course's
	 * cache file name.
	 */
	public String fileName;// 指定下载的文件的名字
	public DownLoadTaskListener downLoadTaskListener;
	
		public DownloadTsInfo(String cityId, String asId, String subjectId,
			String sectionId, String nodeId, String m3u8Path,
			String downloadPath, String dirPath, String fileName,
			DownLoadTaskListener downLoadTaskListener) {
		super();
		this.cityId = cityId;
		this.asId = asId;
		this.subjectId = subjectId;
		this.stageId = sectionId;
		this.nodeId = nodeId;
		this.m3u8Path = m3u8Path;
		this.downloadPath = downloadPath;
		this.dirPath = dirPath;
		this.fileName = fileName;
		this.downLoadTaskListener = downLoadTaskListener;
	}



	

}
