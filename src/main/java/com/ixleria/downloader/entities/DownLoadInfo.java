/*
 * An abstract, serializable base that holds the fields every download record shares. The
 * constructor stores its three arguments unchanged in public fields.
 */
package com.ixleria.downloader.entities;

import java.io.File;
import java.io.Serializable;

/**
 * 下载记录的公共部分：本地文件、基础地址（记录的键）和实际下载地址。
 */
public abstract class DownLoadInfo implements Serializable {
	public File dlLocalFile;
	public String baseUrl;
	public String realUrl;

	public DownLoadInfo(File dlLocalFile, String baseDlUrl, String realDlUrl) {
		this.dlLocalFile = dlLocalFile;
		this.baseUrl = baseDlUrl;
		this.realUrl = realDlUrl;
	}
}
