/*
 * Holds one download range of a file. The local file and URLs go to DownLoadInfo, start and end
 * mark the range, and id plus the course keys identify the record.
 */
package com.ixleria.downloader.entities;

import java.io.File;
import java.io.Serializable;

public class ThreadInfo extends DownLoadInfo implements Serializable {
	public String nodeId;
	public String cityId;// 用户所在城市
	public String asId;// 视频课程Id
	public String subjectId;// 科目Id
	public String stageId;// 阶段Id
	public String id;
	public int start; // 开始位置
	public int end; // 结束位置

	/**
	 * The sectionId argument is stored in stageId.
	 */
	public ThreadInfo(File dlLocalFile, String baseDlUrl, String realDlUrl,
			int start, int end, String id,String cityId,
			String asId,String subjectId,String sectionId,String nodeId) {
		super(dlLocalFile, baseDlUrl, realDlUrl);
		this.start = start;
		this.end = end;
		this.id = id;
		this.cityId = cityId;
		this.asId=asId;
		this.subjectId=subjectId;
		this.stageId=sectionId;
		this.nodeId=nodeId;
	}



	

}
