/*
 * Builds the video cache root under the external storage directory, read again on every call.
 */
package com.ixleria.gaokao.utils;

import android.os.Environment;

public class ConstantsUtils {

	/** 视频缓存根目录，以 / 结尾 */
	public static String getCacheRootDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/ixleriaGaokao/";
	}
}
