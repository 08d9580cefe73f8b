/*
 * Runs DownloadService through start commands that carry a flag and a course, and records every
 * progress broadcast as nodeId:state/progress. Each test waits on the main looper until an
 * expected state appears. It then compares the state sequences, and the cached playlist, key and
 * segments, with what the media host serves. The tests read the states as 6 queued, 3 downloading,
 * 4 paused, 5 done and 7 failed.
 */
package com.ixleria.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.ixleria.downloader.dao.DownloadDAO;
import com.ixleria.downloader.entities.DownLoadCourseInfo;
import com.ixleria.downloader.manager.DownLoadM3U8Manager;
import com.ixleria.downloader.manager.DownLoadManager;
import com.ixleria.gaokao.AppTestSupport;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Drives DownloadService as the app starts it, against the stand-in server (media host and getVideoFiles). */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	/**
	 * The key URL the served playlists point at; assertCached expects it rewritten to key_.bin and
	 * the key bytes saved under that name.
	 */
	private static final String KEY = "http://media.example/v/key.bin";
	/**
	 * A synchronized list; states still locks it while iterating, as Collections.synchronizedList
	 * requires.
	 */
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private ServiceController<DownloadService> controller;
	/**
	 * Incremented for every command so each startCommand gets a new id.
	 */
	private int startId;

	@Before
	public void setUp() {
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Missing extras log as -1, so a broadcast without state or progress still shows
				// up in the assertions.
				log.add(intent.getStringExtra("nodeId") + ":" + intent.getIntExtra("downloadState", -1) + "/"
						+ intent.getIntExtra("downloadProgress", -1));
			}
		}, new IntentFilter(DownLoadM3U8Manager.DOWNLOAD_PROGRESS_ACTION));
		controller = Robolectric.buildService(DownloadService.class).create();
		// The manager keeps the first service it was given as its context; the network type is read there.
		AppTestSupport.network(DownLoadM3U8Manager.getM3U8Instance(controller.get()).context, ConnectivityManager.TYPE_WIFI, 0);
	}

	@After
	public void tearDown() {
		// Waiting until the executor has no active task keeps this test's downloads from
		// broadcasting into the next test.
		controller.destroy();
		AppTestSupport.idleUntil("downloads stopped", () -> DownLoadManager.mExecutor.getActiveCount() == 0);
	}

	private static String dir(String vId) {
		// Example: 201111 maps to .../ixleriaGaokao/10001/2/110100/2/201/201111/, with the first
		// three digits forming the middle level.
		return Environment.getExternalStorageDirectory() + "/ixleriaGaokao/10001/2/110100/2/" + vId.substring(0, 3) + "/" + vId + "/";
	}

	private static DownLoadCourseInfo course(String vId) {
		// The 6 is the starting state, read back as 6 in savedCourseDownloadsAreReadBack; the
		// cache file is vId.m3u8 in dir(vId).
		return new DownLoadCourseInfo("10001", "2", "110100", "2", vId.substring(0, 3), vId, 6, null, 0, 0, dir(vId), vId + ".m3u8");
	}

	private void send(int flag, DownLoadCourseInfo course) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class).putExtra("flag", flag);
		if (course != null) {
			intent.putExtra("DownLoadCourseInfo", course);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	private List<String> states(String vId) {
		List<String> out = new ArrayList<String>();
		synchronized (log) {
			for (String s : log) {
				if (s.startsWith(vId + ":")) {
					out.add(s.substring(vId.length() + 1));
				}
			}
		}
		return out;
	}

	private void awaitState(String vId, String state) {
		AppTestSupport.idleUntil(vId + " " + state, () -> states(vId).contains(state));
	}

	/** Idles the main looper for a while so that anything still running can show itself. */
	private static void settle() {
		// 2500 ms gives late broadcasts and file writes time to appear before a test asserts that
		// something did not happen.
		long end = System.currentTimeMillis() + 2500;
		AppTestSupport.idleUntil("settle", () -> System.currentTimeMillis() > end);
	}

	private static String playlistUrl(String vId) {
		return "http://media.example/v/" + vId + "/index.m3u8";
	}

	private static List<String> segments(String vId) throws Exception {
		List<String> urls = new ArrayList<String>();
		for (String line : new String(AppTestSupport.get(playlistUrl(vId), 200, null), "UTF-8").split("\n")) {
			// Only absolute http lines count as segments; tags and relative lines are skipped.
			if (line.startsWith("http://")) {
				urls.add(line);
			}
		}
		return urls;
	}

	/** The states a finished course broadcasts: queued, playlist, one progress step a segment, done. */
	private static List<String> finished(int segments) {
		List<String> expected = new ArrayList<String>();
		expected.add("6/0");
		expected.add("3/0");
		for (int i = 1; i < segments; i++) {
			// Example: three segments give 6/0, 3/0, 3/34, 3/67, 5/100, since ceil(100/3) = 34 and
			// ceil(200/3) = 67; there is no 3/100 step.
			expected.add("3/" + (int) Math.ceil(i * 100.0 / segments));
		}
		expected.add("5/100");
		return expected;
	}

	private void assertCached(String vId) throws Exception {
		String served = new String(AppTestSupport.get(playlistUrl(vId), 200, null), "UTF-8");
		String base = playlistUrl(vId).substring(0, playlistUrl(vId).lastIndexOf('/') + 1);
		String local = new String(Files.readAllBytes(new File(dir(vId), vId + ".m3u8").toPath()), "UTF-8");
		assertEquals(served.replace(KEY, "key_.bin").replace(base, ""), local);
		assertArrayEquals(AppTestSupport.get(KEY, 200, null), Files.readAllBytes(new File(dir(vId), "key_.bin").toPath()));
		for (String url : segments(vId)) {
			assertArrayEquals(url, AppTestSupport.get(url, 200, null), Files.readAllBytes(local(vId, url).toPath()));
		}
	}

	private static File local(String vId, String url) {
		// Segments are saved under the last path part of their URL.
		return new File(dir(vId), url.substring(url.lastIndexOf('/') + 1));
	}

	private static String lastSegment(String vId) throws Exception {
		List<String> urls = segments(vId);
		return urls.get(urls.size() - 1);
	}

	@Test
	public void startCachesCoursesOneAfterTheOther() throws Exception {
		send(DownloadService.FLAG_DOWNLOAD_WAIT, course("201111"));
		send(DownloadService.FLAG_DOWNLOAD_WAIT, course("201112"));
		awaitState("201112", "5/100");

		assertEquals(finished(segments("201111").size()), states("201111"));
		assertEquals(finished(segments("201112").size()), states("201112"));
		// The first course's 5/100 must come before the second's 3/0, so courses download one at a
		// time.
		assertTrue(log.toString(), log.indexOf("201111:5/100") < log.indexOf("201112:3/0"));
		assertCached("201111");
		assertCached("201112");
	}

	@Test
	public void pauseStopsTheRestAndStartFinishes() throws Exception {
		send(DownloadService.FLAG_DOWNLOAD_WAIT, course("201113"));
		// ceil(100/n) is the first progress step, so the pause arrives while the course is
		// mid-download.
		awaitState("201113", "3/" + (int) Math.ceil(100.0 / segments("201113").size()));
		send(DownloadService.FLAG_DOWNLOAD_PAUSE, course("201113"));
		settle();

		List<String> paused = states("201113");
		// After settling, the last broadcast must be the paused state and the last segment must
		// not have been written.
		assertEquals(paused.toString(), "4/0", paused.get(paused.size() - 1));
		assertFalse(paused.contains("5/100"));
		assertFalse(local("201113", lastSegment("201113")).exists());

		// Starting the same course again must finish and leave a complete cache.
		send(DownloadService.FLAG_DOWNLOAD_WAIT, course("201113"));
		awaitState("201113", "5/100");
		assertCached("201113");
	}

	@Test
	public void cancelAndPauseAllStopAsTheCodeDoes() throws Exception {
		for (String vId : new String[] { "201121", "201122", "201211", "201212" }) {
			send(DownloadService.FLAG_DOWNLOAD_WAIT, course(vId));
		}
		awaitState("201121", "3/" + (int) Math.ceil(100.0 / segments("201121").size()));
		// 201122 is still queued when it is cancelled and 201121 is downloading; after both,
		// 201211 must start.
		send(DownloadService.FLAG_DOWNLOAD_CANCEL, course("201122"));
		send(DownloadService.FLAG_DOWNLOAD_CANCEL, course("201121"));
		awaitState("201211", "3/" + (int) Math.ceil(100.0 / segments("201211").size()));
		send(DownloadService.FLAG_DOWNLOAD_PAUSEALL, null);
		settle();

		assertFalse(states("201121").contains("5/100"));
		assertFalse(local("201121", lastSegment("201121")).exists());
		// A course cancelled while queued only ever broadcast 6/0, and its cache directory is
		// gone.
		assertEquals(Arrays.asList("6/0"), states("201122"));
		assertFalse(states("201211").contains("5/100"));
		assertFalse(local("201211", lastSegment("201211")).exists());
		// The course still queued at pause-all gets a single 4/0.
		assertEquals(Arrays.asList("6/0", "4/0"), states("201212"));
		assertFalse(new File(dir("201122")).exists());
	}

	@Test
	public void failedLookupGivesStateSevenAndTheNextCourseDownloads() throws Exception {
		send(DownloadService.FLAG_DOWNLOAD_WAIT, course("201123"));
		send(DownloadService.FLAG_DOWNLOAD_WAIT, course("201213"));
		awaitState("201213", "5/100");

		// The failed lookup broadcasts 7/0 right after 6/0 and shows the toast, and the queue
		// moves on to 201213.
		assertEquals(Arrays.asList("6/0", "7/0"), states("201123"));
		assertEquals("该课时暂不提供下载", ShadowToast.getTextOfLatestToast());
		assertCached("201213");
	}

	@Test
	public void noNetworkStopsAll() throws Exception {
		// Type -1 is the case that NetUtil.getNetWorkType maps to 0 in DownloaderUtilsTest.
		AppTestSupport.network(DownLoadM3U8Manager.getM3U8Instance(controller.get()).context, -1, 0);
		send(DownloadService.FLAG_DOWNLOAD_WAIT, course("201221"));
		send(DownloadService.FLAG_DOWNLOAD_WAIT, course("201222"));
		awaitState("201221", "7/0");
		settle();

		// The running course fails after its playlist step, and the queued one is paused without
		// starting.
		assertEquals(Arrays.asList("6/0", "3/0", "7/0"), states("201221"));
		assertEquals(Arrays.asList("6/0", "4/0"), states("201222"));
	}

	@Test
	public void pauseOfAnotherCourseLeavesTheRunningOneAlone() throws Exception {
		send(DownloadService.FLAG_DOWNLOAD_WAIT, course("202111"));
		awaitState("202111", "3/" + (int) Math.ceil(100.0 / segments("202111").size()));
		send(DownloadService.FLAG_DOWNLOAD_PAUSE, course("202112"));
		awaitState("202111", "5/100");

		// Pausing a course that is not running only broadcasts 4/0 for it; the running one still
		// finishes.
		assertEquals(Arrays.asList("4/0"), states("202112"));
		assertCached("202111");
	}

	@Test
	public void startAllAfterPauseAllDownloadsTheGivenCourses() throws Exception {
		send(DownloadService.FLAG_DOWNLOAD_PAUSEALL, null);
		// startAllDownload is called on the manager directly with the courses to restart after
		// pause-all.
		DownLoadM3U8Manager.getM3U8Instance(controller.get()).startAllDownload(Arrays.asList(course("202121"), course("202122")));
		awaitState("202122", "5/100");

		assertEquals(finished(segments("202121").size()), states("202121"));
		assertCached("202121");
		assertCached("202122");
	}

	@Test
	public void missingPlaylistGivesStateSevenAndTheNextCourseDownloads() throws Exception {
		DownLoadCourseInfo missing = course("201299");
		missing.setPath(playlistUrl("201299"));
		// downloadM3U8File is called directly with a playlist URL the host does not serve, so the
		// expected states start at 3/0 with no queued 6/0.
		DownLoadM3U8Manager.getM3U8Instance(controller.get()).downloadM3U8File(missing);
		awaitState("201299", "7/0");
		send(DownloadService.FLAG_DOWNLOAD_WAIT, course("201223"));
		awaitState("201223", "5/100");

		assertEquals(Arrays.asList("3/0", "7/0"), states("201299"));
		assertCached("201223");
	}

	@Test
	public void courseFromAHostThatSendsNoLengthAndRelativeSegmentsFinishes() throws Exception {
		// 本机的媒体主机转发替身的内容，不给长度（分块传输），播放列表里的分段是相对地址
		HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Port 0 takes a free port; relative segment lines resolve against this base.
		String local = "http://127.0.0.1:" + host.getAddress().getPort() + "/v/";
		host.createContext("/v/", ex -> {
			String path = ex.getRequestURI().getPath();
			byte[] body = AppTestSupport.get("http://media.example" + path, 200, null);
			// A length of 0 makes HttpServer send the body chunked, with no Content-Length.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(path.endsWith(".m3u8") ? new String(body, "UTF-8").replace(playlistUrl("202112").replace("index.m3u8", ""), "")
					.getBytes("UTF-8") : body);
			ex.close();
		});
		host.start();
		try {
			DownLoadCourseInfo course = course("202112");
			course.setPath(local + "202112/index.m3u8");
			DownLoadM3U8Manager.getM3U8Instance(controller.get()).downloadM3U8File(course);
			awaitState("202112", "5/100");
		} finally {
			// Stopped even if the wait fails, so the port is freed.
			host.stop(0);
		}
		// The cache must match the media host's content, as for any other course.
		assertCached("202112");
	}

	@Test
	public void savedCourseDownloadsAreReadBack() {
		DownloadDAO dao = DownloadDAO.getInstance(controller.get());
		dao.insert(course("201112"));
		// The query takes the four course keys and the vId, without the three-digit level.
		DownLoadCourseInfo read = dao.query("10001", "2", "110100", "2", "201112");
		assertEquals(Arrays.asList("201112", "6", dir("201112"), "201112.m3u8"),
				Arrays.asList(read.getvId(), "" + read.getState(), read.getCache_dir(), read.getCache_filename()));
		List<String> all = new ArrayList<String>();
		for (DownLoadCourseInfo c : dao.queryAll()) {
			all.add(c.getvId());
		}
		// queryAll must include the inserted course among any others already saved.
		assertTrue(all.toString(), all.contains("201112"));
	}
}
