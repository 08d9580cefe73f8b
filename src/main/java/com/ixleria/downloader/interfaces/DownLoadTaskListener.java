/*
 * A base callback class with empty defaults, so a subclass overrides only the events it needs. The
 * result of onConnect is the only return value in the class that matters.
 */
package com.ixleria.downloader.interfaces;

import java.io.File;

/**
 * 单个文件的下载回调，在下载线程上调用。默认什么也不做；onConnect 默认继续下载。
 */
public class DownLoadTaskListener {

	public void onStart(String fileName, String realUrl) {
	}

	/** 下载百分比 0-100 */
	public void onProgress(int progress) {
	}

	/** 返回 true 时继续下载 */
	public boolean onConnect(int connectType, String msg) {
		return true;
	}

	public void onError(String msg) {
	}

	/** isStop 为 true 表示被停止而非下载完成 */
	public void onFinish(File localPath, boolean isStop) {
	}
}
