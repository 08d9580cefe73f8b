/*
 * Record for one file download task: the local file and the two URLs go to DownLoadInfo's
 * constructor, and this class adds the course keys, task progress and total length as public
 * fields.
 */
package com.ixleria.downloader.entities;

import java.io.File;
import java.io.Serializable;

public class DownLoadTaskInfo extends DownLoadInfo implements Serializable{
	public String nodeId;
	public String cityId;// 用户所在城市
	public String asId;// 视频课程Id
	public String subjectId;// 科目Id
	public String stageId;// 阶段Id
	public int progress;  //===任务下载进度 
	public int length;   //===文件总大小 
	
	/**
	 * The sectionId argument lands in stageId.
	 */
	public DownLoadTaskInfo(File dlLocalFile, String baseDlUrl,
			String realDlUrl, int progress,int length, String cityId,
			String asId,String subjectId,String sectionId,String nodeId) {
		super(dlLocalFile, baseDlUrl, realDlUrl);	
		this.progress=progress;
		this.length=length;
		this.cityId = cityId;
		this.asId=asId;
		this.subjectId=subjectId;
		this.stageId=sectionId;
		this.nodeId=nodeId;
	}
}
