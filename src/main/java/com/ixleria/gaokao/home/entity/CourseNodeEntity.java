/*
 * A mutable tree node used both for the course tree from the network and for rows read back from
 * the database. Links go both ways: children lists the child nodes, parent points up, and
 * parentNodeId can hold a stored parent ID instead. Display state such as icon, checked and
 * isExpand sits on the same object as the course data, so each screen's tree keeps its own display
 * state.
 */
package com.ixleria.gaokao.home.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程树的节点：level 1 章，2 节，3 课（type 为 "2" 的课可播放、可缓存）。
 * downloadState：0 未下载，2 开始，3 下载中，4 暂停，5 完成，6 等待，7 失败；
 * downloadProgress 0-100；icon 是展开/收起图标，-1 表示没有。
 */
public class CourseNodeEntity {

	/** 录播播放状态，与库中 playState 的 0/1/2 对应 */
	public enum PlayState {
		/**
		 * playState itself is kept as a plain int, so compare it with getValue rather than with
		 * the enum.
		 */
		NOTPLAY(0), PLAYING(1), DONE(2);

		private final int value;

		PlayState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private String nodeId;
	private String name;
	private String type;
	private String isNew;
	private String isFree;
	private String cwCode;
	private String stageId;
	private String subjectId;
	private String parentNodeId;
	private int level;
	private int downloadState;
	private int downloadProgress;
	private int recordTime;
	private int playState;
	/**
	 * Starts at -1 so a node shows no expand icon until one is set.
	 */
	private int icon = -1;
	private boolean checked;
	/**
	 * Public and without a getter, so callers read the field directly.
	 */
	public boolean isExpand;
	private CourseNodeEntity parent;
	/**
	 * Starts as an empty list, so a new node is a leaf and getChildren returns a list until
	 * setChildren replaces it.
	 */
	private List<CourseNodeEntity> children = new ArrayList<CourseNodeEntity>();

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIsNew() {
		return isNew;
	}

	public void setIsNew(String isNew) {
		this.isNew = isNew;
	}

	public String getIsFree() {
		return isFree;
	}

	public void setIsFree(String isFree) {
		this.isFree = isFree;
	}

	public String getCwCode() {
		return cwCode;
	}

	public void setCwCode(String cwCode) {
		this.cwCode = cwCode;
	}

	public String getStageId() {
		return stageId;
	}

	public void setStageId(String stageId) {
		this.stageId = stageId;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	/** 网络课程树只设置了 parent，此时取父节点的ID */
	public String getParentNodeId() {
		// An explicit parentNodeId takes priority over parent, so a node with both returns
		// parentNodeId, and a node with neither returns null.
		if (parentNodeId == null && parent != null) {
			return parent.getNodeId();
		}
		return parentNodeId;
	}

	public void setParentNodeId(String parentNodeId) {
		this.parentNodeId = parentNodeId;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	public int getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(int recordTime) {
		this.recordTime = recordTime;
	}

	public int getPlayState() {
		return playState;
	}

	public void setPlayState(int playState) {
		this.playState = playState;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setExpand(boolean isExpand) {
		this.isExpand = isExpand;
	}

	public CourseNodeEntity getParent() {
		return parent;
	}

	public void setParent(CourseNodeEntity parent) {
		// Only this node's upward link changes; the parent's children list is not touched.
		this.parent = parent;
	}

	public List<CourseNodeEntity> getChildren() {
		return children;
	}

	public void setChildren(List<CourseNodeEntity> children) {
		// Replaces the list reference without setting the children's parent fields.
		this.children = children;
	}

	public boolean isLeaf() {
		// Depends only on children, not on level, so a chapter with no children also counts as a
		// leaf.
		return children.isEmpty();
	}
}
