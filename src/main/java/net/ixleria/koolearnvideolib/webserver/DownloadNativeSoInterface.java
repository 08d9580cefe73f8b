/*
 * Callbacks that DownloadNativeSoService posts on the main thread; postAction carries the detected
 * CPU type and feature value.
 */
package net.ixleria.koolearnvideolib.webserver;

import com.baidu.cyberplayer.utils.VersionManager;

/**
 * DownloadNativeSoService 的回调：进度、完成的步骤（0 为 CPU 检测完，1 为解码库下载解压完）和错误。
 */
public interface DownloadNativeSoInterface {

	void onProgress(int count, String str);

	void postAction(int setp, VersionManager.CPU_TYPE cpuType, int feature);

	void onDownloadSoError(String ctxStr);
}
