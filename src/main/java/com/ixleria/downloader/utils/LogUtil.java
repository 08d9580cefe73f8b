package com.ixleria.downloader.utils;

import android.util.Log;

/**
 * 日志工具：调试开关打开时才输出。
 */
public final class LogUtil {

    public static boolean DEBUG = true;

    private static final String TAG = "ixleria";

    private LogUtil() {
    }

    public static void e(String msg) {
        if (DEBUG) {
            Log.e(TAG, String.valueOf(msg));
        }
    }
}
