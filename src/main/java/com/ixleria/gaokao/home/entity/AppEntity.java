/*
 * The result of an update check. It is Serializable so it can travel in a Bundle, as
 * UpgradeDialogFragment's "entity" argument does. Only some fields have getters, and publishDate
 * and forceUpdateStatus are also public.
 */
package com.ixleria.gaokao.home.entity;

import java.io.Serializable;

/**
 * 最新版本信息。status 为 2 表示有新版本；forceUpdateStatus 为 2 表示强制升级；
 * publishDate 是数字，当作版本号比较。
 */
public class AppEntity implements Serializable {
	/**
	 * A fixed value keeps serialized instances readable after compatible changes to the fields.
	 */
	private static final long serialVersionUID = 1L;

	private int status;
	private String downloadPath;
	private String iconPath;
	private String description;
	private String sysVersion;
	private String appId;
	public String publishDate;
	/**
	 * Public, so callers such as UpgradeDialogFragment read it without a getter.
	 */
	public int forceUpdateStatus;

	public AppEntity(int status, String downloadPath, String iconPath, String description, String sysVersion,
			String appId, String publishDate, int forceUpdateStatus) {
		this.status = status;
		this.downloadPath = downloadPath;
		this.iconPath = iconPath;
		this.description = description;
		this.sysVersion = sysVersion;
		this.appId = appId;
		this.publishDate = publishDate;
		this.forceUpdateStatus = forceUpdateStatus;
	}

	public int getStatus() {
		return status;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public String getDescription() {
		return description;
	}

	public String getSysVersion() {
		return sysVersion;
	}

	public String getPublishDate() {
		return publishDate;
	}
}
