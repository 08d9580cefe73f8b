/*
 * A subject with its purchase and learning status, all kept as the strings received. Only
 * onLearning and the cache fields can change after construction. The checked flag and the cache
 * fields start at false and null.
 */
package com.ixleria.gaokao.home.entity;

import java.io.Serializable;

/**
 * 科目。available：0 未购买，1 可用，2 冻结，3 退课；expired、hasTry：0/1；
 * isFinished：0 开始学习，1 继续学习，2 重新学习；onLearning：正在学习的课程节点ID。
 * 缓存数量与占用空间只用于我的缓存界面，不入库。
 */
public class SubjectEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private String subjectId;
	private String available;
	private String courseId;
	private String expired;
	private String hasTry;
	private String isFinished;
	private String name;
	private String onLearning;

	/**
	 * Null until set; a subject that was never counted has no values here.
	 */
	private String cacheFailedCount;
	private String cacheingCount;
	private String hadCacheCount;
	private String fileSize;
	/**
	 * Unlike in StageEntity, this checked flag is private and reached only through isChecked and
	 * setChecked.
	 */
	private boolean checked;

	/**
	 * The arguments are stored as given, with no check against the code ranges listed above.
	 */
	public SubjectEntity(String subjectId, String available, String courseId, String expired, String hasTry,
			String isFinished, String name, String onLearning) {
		this.subjectId = subjectId;
		this.available = available;
		this.courseId = courseId;
		this.expired = expired;
		this.hasTry = hasTry;
		this.isFinished = isFinished;
		this.name = name;
		this.onLearning = onLearning;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public String getAvailable() {
		return available;
	}

	public String getCourseId() {
		return courseId;
	}

	public String getExpired() {
		return expired;
	}

	public String getHasTry() {
		return hasTry;
	}

	public String getIsFinished() {
		return isFinished;
	}

	public String getName() {
		return name;
	}

	public String getOnLearning() {
		return onLearning;
	}

	/**
	 * The only identity field with a setter, so the node being learned can change without building
	 * a new entity.
	 */
	public void setOnLearning(String onLearning) {
		this.onLearning = onLearning;
	}

	public String getCacheFailedCount() {
		return cacheFailedCount;
	}

	public void setCacheFailedCount(String cacheFailedCount) {
		this.cacheFailedCount = cacheFailedCount;
	}

	public String getCacheingCount() {
		return cacheingCount;
	}

	public void setCacheingCount(String cacheingCount) {
		this.cacheingCount = cacheingCount;
	}

	public String getHadCacheCount() {
		return hadCacheCount;
	}

	public void setHadCacheCount(String hadCacheCount) {
		this.hadCacheCount = hadCacheCount;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		// Stored as given with no unit conversion, so callers choose the format.
		this.fileSize = fileSize;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
