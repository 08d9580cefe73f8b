/*
 * A stage within a subject. Four identity fields are set once in the constructor, and the cache
 * statistics, kept as strings, can change later. The statistics start as null, so a stage that was
 * never counted shows nothing until a setter runs.
 */
package com.ixleria.gaokao.home.entity;

import java.io.Serializable;

/**
 * 学段。缓存数量、占用空间与选中状态只用于界面，不入库；
 * 选中状态既有公有字段 isChecked（调用方直接读），也有同名方法。
 */
public class StageEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private String subjectId;
	private String stageId;
	private String isNew;
	private String name;

	/**
	 * Counts are strings, so callers parse or format them, and each is null until its setter runs.
	 */
	private String cacheFailedCount;
	private String cacheingCount;
	private String hadCacheCount;
	private String fileSize;
	/**
	 * isChecked() and setChecked() read and write this same field, so the direct access and the
	 * methods always agree.
	 */
	public boolean isChecked;

	public StageEntity(String subjectId, String stageId, String isNew, String name) {
		this.subjectId = subjectId;
		this.stageId = stageId;
		this.isNew = isNew;
		this.name = name;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public String getStageId() {
		return stageId;
	}

	public String getIsNew() {
		return isNew;
	}

	public String getName() {
		return name;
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
		this.fileSize = fileSize;
	}

	public boolean isChecked() {
		return isChecked;
	}

	/**
	 * Writes the public field above, so a later direct read sees this value.
	 */
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
}
