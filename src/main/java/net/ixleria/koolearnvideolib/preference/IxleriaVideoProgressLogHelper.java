/*
 * Appends timestamped text lines to a log file at a fixed path under external storage. The private
 * constructor deletes the file when it is over 2 MB. It runs once, through the lazy holder, the
 * first time getInstance is called. writeLogtoFile is static and never touches the singleton, so
 * the size check happens only if getInstance has been called at some point.
 */
package net.ixleria.koolearnvideolib.preference;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IxleriaVideoProgressLogHelper {

	public static final String KOOVIDEOPROLOG = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/ixleria_video.log";

	private IxleriaVideoProgressLogHelper() {
		File mLogFile = new File(KOOVIDEOPROLOG);
		// The size is divided into MiB as a double, so 2,097,152 bytes (exactly 2.0) is kept and
		// 2,097,153 bytes is deleted.
		if (mLogFile.exists() && mLogFile.isFile()) {
			// 日志超过 2MB 时删除
			if ((mLogFile.length() / (1024.00 * 1024.00)) > 2.00) {
				mLogFile.delete();
			}
		}
	}

	public static IxleriaVideoProgressLogHelper getInstance() {
		return IxleriaVideoProgressLogHelperHolder.instance;
	}

	private static class IxleriaVideoProgressLogHelperHolder {
		private static IxleriaVideoProgressLogHelper instance = new IxleriaVideoProgressLogHelper();
	}

	/**
	 * Each call opens the file in append mode, writes "date  :  text" and a line separator, then
	 * closes it. An IOException is swallowed, so the caller never learns that a write failed.
	 */
	public static void writeLogtoFile(String str) {
		try {
			File mFile = new File(KOOVIDEOPROLOG);
			
			final String FORMAT = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat sdf  =   new  SimpleDateFormat(FORMAT); 
			String strDate  =  sdf.format(new  Date());
			
			FileWriter filerWriter = new FileWriter(mFile, true);// 后面这个参数代表是不是要接上文件中原来的数据，不进行覆盖
			BufferedWriter bufWriter = new BufferedWriter(filerWriter);
			bufWriter.write(strDate);
			bufWriter.append("  :  ");
			bufWriter.append(str);
			bufWriter.newLine();
			bufWriter.flush();
			bufWriter.close();
			filerWriter.close();
		} catch (IOException e) {
		}
	}
}
