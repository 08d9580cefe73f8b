/*
 * Lets download threads report progress as byte counts rather than percentages.
 */
package com.ixleria.downloader.interfaces;

/**
 * 下载线程每写入一段数据回调一次，参数为本次写入的字节数。
 */
public interface IDownloadThreadListener {
	void onThreadProgress(int progress);
}
