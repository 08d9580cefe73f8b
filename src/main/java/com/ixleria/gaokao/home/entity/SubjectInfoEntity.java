/*
 * Bundles a subject's chapter, unit and class counts, kept as strings exactly as given, with its
 * list of stages. The constructor sets all four values and there are no setters, so new counts
 * mean building a new instance.
 */
package com.ixleria.gaokao.home.entity;

import java.util.List;

/**
 * 科目的章、节、课数量与学段列表
 */
public class SubjectInfoEntity {
	private String chapterCount;
	private String unitCount;
	private String classCount;
	private List<StageEntity> stageList;

	public SubjectInfoEntity(String chapterCount, String unitCount, String classCount, List<StageEntity> stageList) {
		this.chapterCount = chapterCount;
		this.unitCount = unitCount;
		this.classCount = classCount;
		this.stageList = stageList;
	}

	public String getChapterCount() {
		return chapterCount;
	}

	public String getUnitCount() {
		return unitCount;
	}

	public String getClassCount() {
		return classCount;
	}

	public List<StageEntity> getStageList() {
		return stageList;
	}
}
