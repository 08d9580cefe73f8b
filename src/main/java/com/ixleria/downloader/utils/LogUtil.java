/*
 * Writes an error-level log under one fixed tag, and a null message is logged as the text "null".
 */
package com.ixleria.downloader.utils;

import android.util.Log;

/**
 * 日志工具。
 */
public final class LogUtil {

    private static final String TAG = "ixleria";

    private LogUtil() {
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
