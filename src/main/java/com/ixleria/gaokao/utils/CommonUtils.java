/*
 * Static helpers sharing no state, each working only from its arguments and the Context passed in.
 */
package com.ixleria.gaokao.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.File;

public class CommonUtils {

	public static int getScreenWidthPx(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** 外部存储的剩余空间，用于显示 */
	public static String getSDCardSize(Context context) {
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Casting to long before multiplying keeps the product from overflowing int: 1,000,000
		// blocks of 4096 bytes is 4,096,000,000, past the int maximum.
		long available = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
		return Formatter.formatFileSize(context, available);
	}

	/** 递归删除文件或文件夹，路径不存在返回 false */
	public static boolean DeleteFolder(String path) {
		return delete(new File(path));
	}

	private static boolean delete(File file) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion. Child
		// results are ignored and only the top-level delete decides the return, so a folder that
		// kept any child reports false.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		return file.delete();
	}

	public static void skip2Activity(Context context, Class<?> clazz) {
		Intent intent = new Intent();
		intent.setClass(context, clazz);
		context.startActivity(intent);
	}

	public static int getStatusBarHeight(Context context) {
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when no such resource exists, and the height is then 0.
		return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
	}
}
