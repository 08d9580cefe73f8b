/*
 * Helpers for local files and HLS playlists. They create directories and empty files, and make two
 * passes over an m3u8 file: one collects absolute segment URLs to download, and one rewrites the
 * playlist to point at local file names.
 */
package com.ixleria.downloader.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class FileUtil {

	/**
	 * 根据url获取文件名
	 * 
	 * @param url
	 * @return
	 */
	public static String getFileNameFromUrl(String url) {
		return url.substring(url.lastIndexOf("/") + 1);
	}

	/**
	 * 创建文件夹
	 * 
	 * @return
	 */
	public static File makeDir(String filePath) {
		File fp = new File(filePath);
		if (!isExist(fp))
			fp.mkdirs();
		return fp;
	}
	/**
	 * 创建文件 如果存在返回
	 * @param filePath
	 * @param fileName
	 */
	public static File createFile(String filePath, String fileName) {
		// makeDir runs first so the parent directory exists. On an IOException the error is logged
		// and the File is still returned even though nothing was created.
		File fp = new File(makeDir(filePath), fileName);
		if (!isExist(fp)) {
			try {
				fp.createNewFile();
			} catch (IOException e) {
				LogUtil.e("path:"+filePath+ "  fileName:"+fileName);
				e.printStackTrace();
			}
		}
		return fp;
	}
	/**
	 * 判断文件或文件夹是否存在
	 * @param fileInfo
	 * @return
	 */
	public static boolean isExist(File fileInfo) {
		return fileInfo.exists();
	}

	/**
	 * 解析M3U8文件 把里面正确的ts下载列表保存起来
	 * 
	 * @param m3u8File
	 *            列表文件
	 * @param urlRoot
	 *            相对路径前要拼接的根地址
	 */
	public static List<String> parseM3u8File(File m3u8File, String urlRoot) {
		if (m3u8File == null) {
			return null;
		} else {
			List<String> urlList = null;
			try {
				urlList = new ArrayList<String>();
				String line = "";
				BufferedReader br = new BufferedReader(
						new FileReader(m3u8File));
				while ((line = br.readLine()) != null) {
					if (line.startsWith("#") || line.length() <= 0) {
						continue;
					} else {
						if (line.startsWith("http://") || line.startsWith("https://")
								|| line.endsWith(".ts")) { // http开头的url地址或ts文件
							if (line.startsWith("http://") || line.startsWith("https://")) {
								urlList.add(line);
							} else {
								urlList.add(urlRoot + line);
							}
						}

					}
				}
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If reading fails midway, the URLs gathered so far are returned, not null.
			return urlList;
		}
	}

	/**
	 * 将M3U8文件中的key地址和ts地址改为本地文件名并写回原文件
	 */
	public static List<String> modifyM3u8File(File m3u8File) {
		if (m3u8File == null) {
			return null;
		} else {
			List<String> fileNameList = null;
			StringBuffer sb = new StringBuffer();
			try {
				fileNameList = new ArrayList<String>();
				String line = "";
				BufferedReader br = new BufferedReader(
						new FileReader(m3u8File));
				while ((line = br.readLine()) != null) {
					if (line.startsWith("#")) {
						if (line.startsWith("#EXT-X-KEY")) {
							String[] strs = line.split(",");
							if (strs != null && strs.length > 1) {
								String keyLine = strs[1].replace("URI=\"", "")
										.replace("\"", "");
								sb.append(line.replace(keyLine, "key_.bin"))
										.append("\n");
							} else {
								sb.append(line).append("\n");
							}
						} else {
							sb.append(line).append("\n");
						}

					} else {

						if (line.length() <= 0) {
							sb.append(line).append("\n");
						} else {
							if (line.startsWith("http://") || line.startsWith("https://")
									|| line.endsWith(".ts")) { // http开头的url地址或ts文件
								String fileName = line.substring(line
										.lastIndexOf("/") + 1);
								fileNameList.add(fileName);
								sb.append(fileName).append("\n");
							} else {
								sb.append(line).append("\n");
							}
						}
					}
				}
				br.close();
				// The whole rewritten text overwrites the original using the default charset and
				// \n line ends. An exception while reading leaves the file unchanged.
				FileOutputStream fos = new FileOutputStream(m3u8File);
				fos.write(sb.toString().getBytes());
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return fileNameList;
		}
	}
}
