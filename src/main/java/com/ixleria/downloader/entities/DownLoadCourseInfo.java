/*
 * Serializable record of one course video download, keyed by user_id, asId, cityId, subjectId,
 * stageId and vId, and carrying the playlist URL, the state and progress numbers and the local
 * cache file location. DownLoadM3U8Manager queues these records and matches them by vId. It
 * rewrites path with the real playlist URL and reads cache_dir and cache_filename to find the
 * saved playlist.
 */
package com.ixleria.downloader.entities;

import java.io.Serializable;

public class DownLoadCourseInfo implements Serializable{
	/**
	 * Left null by the constructor; in this class only setId writes it.
	 */
	private String id;
	private String user_id;// 用户Id	
	private String asId;
	private String cityId;// 用户所在城市
	private String subjectId;// 科目Id
	private String stageId;// 阶段Id
	private String vId;// 视频Id
	private int state;// 下载状态
	/**
	 * DownLoadM3U8Manager replaces this with the real playlist URL, whose directory then serves as
	 * the root for relative segment addresses.
	 */
	private String path;// 视频url地址
	private int progress;// 下载进度
	/**
	 * Sent as the progress value of the DOING broadcast when the playlist download starts.
	 */
	private int file_length;
	/**
	 * Together with cache_filename, names the local playlist file that downloadM3U8File writes and
	 * dlTsFileStart parses.
	 */
	private String cache_dir;// 缓存目录
	private String cache_filename;// 缓存file名字;

	/**
	 * The sectionId argument is stored as stageId, and id is not set here.
	 */
	public DownLoadCourseInfo(String user_id, String asId, String cityId,
			String subjectId,String sectionId, String vId, int state, String path,
			int progress, int file_length, String cache_dir, String cache_filename) {
		super();
		this.user_id = user_id;
		this.asId = asId;
		this.cityId = cityId;
		this.subjectId = subjectId;
		this.stageId=sectionId;
		this.vId = vId;
		this.state = state;
		this.path = path;
		this.progress = progress;
		this.file_length = file_length;
		this.cache_dir = cache_dir;
		this.cache_filename = cache_filename;
	}
	

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getAsId() {
		return asId;
	}

	public void setAsId(String asId) {
		this.asId = asId;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	public String getvId() {
		return vId;
	}

	public void setvId(String vId) {
		this.vId = vId;
	}
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getFile_length() {
		return file_length;
	}

	public void setFile_length(int file_length) {
		this.file_length = file_length;
	}



	public String getId() {
		return id;
	}



	public void setId(String id) {
		this.id = id;
	}



	public String getCache_dir() {
		return cache_dir;
	}



	public void setCache_dir(String cache_dir) {
		this.cache_dir = cache_dir;
	}



	public String getCache_filename() {
		return cache_filename;
	}



	public void setCache_filename(String cache_filename) {
		this.cache_filename = cache_filename;
	}


	public String getStageId() {
		return stageId;
	}


	public void setStageId(String stageId) {
		this.stageId = stageId;
	}
	
	
}
