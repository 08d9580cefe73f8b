/*
 * Checks FileSizeUtil.getFileOrFilesSize on a folder, a single file and a missing path, using
 * files sized exactly so that each unit's rounded-down result is known in advance.
 */
package com.ixleria.gaokao.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSizeUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sets the length directly, so the file reports exactly that size without any content being
	 * written.
	 */
	private static File file(File dir, String name, long length) throws Exception {
		File f = new File(dir, name);
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.setLength(length);
		}
		return f;
	}

	@Test
	public void aFolderAddsUpItsFilesInTheAskedUnitRoundedDownAndAMissingPathIsZero() throws Exception {
		File lesson = tmp.newFolder("stage", "lesson");
		File ts = file(lesson, "1_0.ts", 3 * 1024 * 1024 + 512);
		file(lesson.getParentFile(), "other.m3u8", 1024 * 1024 + 1536);
		String stage = lesson.getParent();
		// 3 MiB+512 in the subfolder plus 1 MiB+1536 beside it gives 4 MiB+2048 bytes. Unit 2 then
		// gives 4098, unit 3 gives 4 and unit 4 gives 0.
		long bytes = 4 * 1024 * 1024 + 2048;
		assertEquals(bytes, FileSizeUtil.getFileOrFilesSize(stage, 1));
		assertEquals(bytes / 1024, FileSizeUtil.getFileOrFilesSize(stage, 2));
		assertEquals(4, FileSizeUtil.getFileOrFilesSize(stage, 3));
		assertEquals(0, FileSizeUtil.getFileOrFilesSize(stage, 4));
		assertEquals(3, FileSizeUtil.getFileOrFilesSize(ts.getPath(), 3));
		assertEquals(0, FileSizeUtil.getFileOrFilesSize(new File(stage, "none").getPath(), 3));
	}
}
