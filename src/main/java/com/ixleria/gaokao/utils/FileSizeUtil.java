/*
 * Adds up the byte lengths of a file or of every file under a folder, then divides the total by
 * 1024 once per unit step.
 */
package com.ixleria.gaokao.utils;

import java.io.File;

/**
 * 文件或文件夹（递归）的大小
 */
public class FileSizeUtil {

	/** sizeType：1 B，2 KB，3 MB，4 GB，换算后取整；路径不存在为 0 */
	public static int getFileOrFilesSize(String path, int sizeType) {
		long size = getSize(new File(path));
		// Each step truncates: for 5,000,000 bytes and sizeType 3 the loop runs twice, 5,000,000
		// to 4882 to 4.
		for (int i = 1; i < sizeType; i++) {
			size /= 1024;
		}
		return (int) size;
	}

	private static long getSize(File file) {
		File[] files = file.listFiles();
		if (files == null) {
			// A plain file returns its length; a missing path also lands here and File.length
			// gives 0.
			return file.length();
		}
		long size = 0;
		for (File f : files) {
			size += getSize(f);
		}
		return size;
	}
}
