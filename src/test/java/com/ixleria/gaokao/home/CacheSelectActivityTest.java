/*
 * Checks the lesson picker that sits between the play page and the cache manager. It covers how
 * checks cascade through the chapter, unit and lesson tree, how the start button counts and
 * enables, and what start does on Wi‑Fi, on mobile and with no network, with the only-Wi‑Fi
 * setting on or off. It also covers how a failed tree load recovers. Tests log in, open the play
 * page and then the picker, act on rows by node id, and read results back as short strings. These
 * include the start label with a disabled mark, a run of check symbols, and each started download
 * reduced to its flag, lesson and folder match.
 */
package com.ixleria.gaokao.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixleria.downloader.entities.DownLoadCourseInfo;
import com.ixleria.gaokao.AppTestSupport;
import com.ixleria.gaokao.CacheTestSupport;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.center.cache.CacheManagerActivity;
import com.ixleria.gaokao.dialog.NotWifiDialogFragment;
import com.ixleria.gaokao.home.fragment.CacheLoadFailureFragment;
import com.ixleria.gaokao.utils.PreferenceUtils;
import com.ixleria.gaokao.utils.Utils;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class CacheSelectActivityTest {

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	@After
	public void tearDown() {
		CacheTestSupport.tearDown();
	}

	private static ListView list(Activity select) {
		return CacheTestSupport.courseList(select.findViewById(R.id.layout_content));
	}

	private static CheckBox box(ListView list, String nodeId) {
		return (CheckBox) CacheTestSupport.row(list, nodeId).findViewById(R.id.cb);
	}

	private static String start(Activity select) {
		Button start = (Button) select.findViewById(R.id.btn_start);
		// The disabled mark is appended so one string assertion covers both the count and whether
		// the button can be pressed.
		return start.getText() + (start.isEnabled() ? "" : "(禁用)");
	}

	@Test
	public void checkedLessonsDownloadIntoTheirFoldersAndTheirRowsSayDone() {
		CacheSelectActivity select = CacheTestSupport.openCacheSelect(
				CacheTestSupport.openPlay(AppTestSupport.home("alice", "alice123").get(), 0)).get();
		ListView list = list(select);
		// 18 rows is the fully expanded tree: 2 chapters, 4 units and 12 lessons.
		assertEquals(18, list.getAdapter().getCount()); // 2 章 × 2 单元 × 3 课
		assertFalse(((TextView) select.findViewById(R.id.tv_cache_size)).getText().toString().isEmpty());
		assertEquals(View.VISIBLE, select.findViewById(R.id.layout_sdsize).getVisibility());
		assertEquals("开始缓存（0）(禁用)", start(select));

		CacheTestSupport.check(list, "201111");
		CacheTestSupport.check(list, "201112");
		assertEquals("开始缓存（2）", start(select));
		// startCache must carry both lessons to completion before returning, because the folder
		// listing and the 5/100 state checked next depend on it.
		CacheTestSupport.startCache(select, "201111", "201112");
		assertEquals("请到缓存管理查看缓存进度", AppTestSupport.latestToast());
		String dir = Utils.getVideoCacheDir("10001", "2", "110100", "2", "201", "201111");
		String[] files = new File(dir).list();
		Arrays.sort(files);
		// A finished lesson folder holds its playlist, three segments and a key file; sorting
		// fixes the order of the listing.
		assertEquals("[201111.m3u8, 201111_0.ts, 201111_1.ts, 201111_2.ts, key_.bin]", Arrays.toString(files));
		assertEquals(CacheTestSupport.state("201112"), "5/100");

		select.findViewById(R.id.btn_manager).performClick();
		Intent manager = shadowOf(select).getNextStartedActivity();
		assertEquals(CacheManagerActivity.class.getName(), manager.getComponent().getClassName());
		// These four extras are the same ones the manager test passes by hand when it builds the
		// activity directly.
		assertEquals("数学-一轮复习 2 201 10001", manager.getStringExtra("titleName") + " " + manager.getStringExtra("subjectId")
				+ " " + manager.getStringExtra("stageId") + " " + manager.getStringExtra("user_id"));
	}

	/** 勾选状态：每个节点 ✓ 或 ·，已缓存的课（框不可见）为 x */
	private static String checks(ListView list, String... nodeIds) {
		StringBuilder sb = new StringBuilder();
		for (String id : nodeIds) {
			CheckBox box = box(list, id);
			// Cached lessons hide their box, so visibility is checked first and overrides the
			// checked flag.
			sb.append(box.getVisibility() != View.VISIBLE ? "x" : box.isChecked() ? "✓" : "·");
		}
		return sb.toString();
	}

	@Test
	public void checksCascadeBetweenChapterUnitAndLessonAndCachedLessonsAreNotOffered() {
		Activity play = CacheTestSupport.openPlay(AppTestSupport.home("alice", "alice123").get(), 0);
		CacheSelectActivity select = CacheTestSupport.openCacheSelect(play).get();
		// Closing and reopening makes the picker read the cached lessons again, so 201111 and
		// 201121 then show x.
		CacheTestSupport.cacheLessons(select, "201111", "201121");
		select.findViewById(R.id.iv_close).performClick();
		select = CacheTestSupport.openCacheSelect(play).get();
		ListView list = list(select);
		String[] chapter = { "2011", "20111", "201111", "201112", "201113", "20112", "201121", "201122", "201123" };
		assertEquals("··x···x··", checks(list, chapter));
		// Position 1 is unit 20111, right under chapter 2011; the tap collapses its three lessons,
		// so the next read lists six ids.
		list.performItemClick(null, 1, 1); // 收起单元 20111：其后的行仍显示自己的下载状态
		assertEquals("···x··", checks(list, "2011", "20111", "20112", "201121", "201122", "201123"));
		list.performItemClick(null, 1, 1);

		// Checking chapter 2011 checks both units and the four lessons not yet cached: 201112,
		// 201113, 201122 and 201123.
		box(list, "2011").performClick();
		assertEquals("✓✓x✓✓✓x✓✓", checks(list, chapter));
		assertEquals("开始缓存（4）", start(select));
		// Unchecking one lesson clears its unit and the chapter but not its siblings, so the count
		// drops from 4 to 3.
		box(list, "201122").performClick();
		assertEquals("·✓x✓✓·x·✓", checks(list, chapter));
		assertEquals("开始缓存（3）", start(select));
		box(list, "201122").performClick(); // 单元的课全勾上，单元也勾上
		// substring(1) drops the chapter's mark, so this assertion does not say whether the
		// chapter is checked again.
		assertEquals("✓x✓✓✓x✓✓", checks(list, chapter).substring(1));
		assertEquals("开始缓存（4）", start(select));
		box(list, "20111").performClick();
		// Unchecking unit 20111 clears its two uncached lessons and the chapter; the other unit's
		// two stay checked, giving 2.
		assertEquals("··x··✓x✓✓", checks(list, chapter));
		assertEquals("开始缓存（2）", start(select));

		CheckBox all = (CheckBox) select.findViewById(R.id.cb);
		all.performClick();
		assertEquals("✓✓x✓✓✓x✓✓", checks(list, chapter));
		// Select all checks every uncached lesson in the stage: 12 lessons minus the 2 cached ones
		// gives 10.
		assertEquals("开始缓存（10）", start(select));
		all.performClick();
		assertEquals("··x···x··", checks(list, chapter));
		assertEquals("开始缓存（0）(禁用)", start(select));
	}

	@Test
	public void selectAllWhileTheListIsStillLoadingSelectsNothing() throws Exception {
		Activity play = CacheTestSupport.openPlay(AppTestSupport.home("alice", "alice123").get(), 0);
		String port = System.getProperty("http.proxyPort");
		// Port 0 takes a free port; the socket accepts connections but never answers, so the
		// course-tree request stalls and the list stays empty while select all is pressed.
		try (ServerSocket silent = new ServerSocket(0)) { // 收下连接却不应答：课程树还在加载
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			play.findViewById(R.id.btn_cache).performClick();
			CacheSelectActivity select = (CacheSelectActivity) AppTestSupport.next().get();
			select.findViewById(R.id.cb).performClick();
			assertEquals("开始缓存（0）(禁用)", start(select));
		} finally {
			// The proxy port is restored in finally, so later tests reach the usual server even
			// after a failure here.
			System.setProperty("http.proxyPort", port);
		}
		// The wait runs only after the silent socket has closed, so the stalled load can end
		// before teardown.
		AppTestSupport.idleUntilRequestsDone();
	}

	/** 应用启动的下载服务交给的课时（flag/课时/目录），没有为 null */
	private static String startedDownload() {
		// Each call takes the next recorded service start off the queue, so repeated calls see
		// successive starts and null once none are left.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent == null) {
			return null;
		}
		DownLoadCourseInfo info = (DownLoadCourseInfo) intent.getSerializableExtra("DownLoadCourseInfo");
		// The boolean is true when the lesson was sent to the folder that Utils builds for it
		// under stage 201.
		return intent.getIntExtra("flag", 0) + " " + info.getvId() + " " + info.getCache_dir().equals(
				Utils.getVideoCacheDir("10001", "2", "110100", "2", "201", info.getvId()));
	}

	/** 首页 → 个人中心 → 设置，切换“仅wifi下载” */
	private static void toggleOnlyWifiDownload(HomeActivity home) {
		home.findViewById(R.id.tv_login).performClick();
		AppTestSupport.next().get().findViewById(R.id.layout_setting).performClick();
		AppTestSupport.next().get().findViewById(R.id.tbutton_wifidownload).performClick();
	}

	private static NotWifiDialogFragment notWifi(CacheSelectActivity select) {
		return (NotWifiDialogFragment) select.getSupportFragmentManager().findFragmentByTag("notWifiFragment");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void startAsksOnAMobileNetworkWhileOnlyWifiIsOnAndNeedsALessonAndANetwork() {
		ActivityController<HomeActivity> home = AppTestSupport.home("alice", "alice123");
		// With only-Wi‑Fi off, start on a mobile network goes ahead without the prompt.
		toggleOnlyWifiDownload(home.get()); // 关
		CacheSelectActivity select = CacheTestSupport.openCacheSelect(CacheTestSupport.openPlay(home.get(), 0)).get();
		ListView list = list(select);
		View start = select.findViewById(R.id.btn_start);
		AppTestSupport.network(RuntimeEnvironment.getApplication(), ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
		CacheTestSupport.check(list, "201111");
		start.performClick();
		AppTestSupport.idleUntilRequestsDone();
		assertNull(notWifi(select));
		assertEquals("6 201111 true", startedDownload());
		start.performClick(); // 已在缓存的课不算
		assertEquals("请选择缓存课程", AppTestSupport.latestToast());

		toggleOnlyWifiDownload(home.get()); // 开
		CacheTestSupport.check(list, "201112");
		start.performClick();
		AppTestSupport.idleUntilRequestsDone();
		// The whole prompt reads in order: the message, the remember box, then the cancel and
		// continue buttons.
		assertEquals("当前为非WiFi网络，继续缓存将消耗流量 记住选择 取消 继续缓存", AppTestSupport.text(notWifi(select).getView()).trim());
		// 真实字形、360dp 宽的屏上提示语折成两行，两行都露出来
		TextView msg = (TextView) notWifi(select).getView().findViewById(R.id.tv_dialog_msg);
		assertEquals(2, msg.getLineCount());
		// The text's layout height matching the view's inner height means neither line is clipped.
		assertEquals(msg.getLayout().getHeight(), msg.getHeight() - msg.getTotalPaddingTop() - msg.getTotalPaddingBottom());
		notWifi(select).getView().findViewById(R.id.btn_dialog_negative).performClick();
		AppTestSupport.idleUntilRequestsDone();
		// Cancel starts no download.
		assertNull(startedDownload());
		start.performClick();
		AppTestSupport.idleUntilRequestsDone();
		// Ticking remember before continuing stores the choice, which the preference then reads as
		// 1.
		notWifi(select).getView().findViewById(R.id.cb_dialog).performClick();
		notWifi(select).getView().findViewById(R.id.btn_dialog_positive).performClick();
		AppTestSupport.idleUntilRequestsDone();
		assertEquals("6 201112 true", startedDownload());
		assertEquals(1, PreferenceUtils.getUserDownloadSelectd(select));
		CacheTestSupport.check(list, "201113");
		start.performClick(); // 记住了选择，不再问
		AppTestSupport.idleUntilRequestsDone();
		assertNull(notWifi(select));
		assertEquals("6 201113 true", startedDownload());

		// A network type of -1 leaves no active network, so start stops at the 无网络 toast and no
		// service is started.
		AppTestSupport.network(select, -1, 0);
		CacheTestSupport.check(list, "201121");
		start.performClick();
		assertEquals("无网络", AppTestSupport.latestToast());
		AppTestSupport.idleUntilRequestsDone();
		assertNull(startedDownload());
	}

	@Test
	public void aFailedLoadShowsTheRetryViewWhoseTapReloads() throws Exception {
		Activity play = CacheTestSupport.openPlay(AppTestSupport.home("alice", "alice123").get(), 0);
		// The picker opens while the network is unreachable, so the tree load fails and the
		// failure fragment takes layout_content.
		CacheSelectActivity select = AppTestSupport.unreachable(() -> CacheTestSupport.openCacheSelect(play)).get();
		// 支持库把碎片的视图包在一层 FrameLayout 里
		View failure = ((ViewGroup) select.getSupportFragmentManager().findFragmentById(R.id.layout_content).getView()).getChildAt(0);
		assertTrue(select.getSupportFragmentManager().findFragmentById(R.id.layout_content) instanceof CacheLoadFailureFragment);
		// The bottom edit bar stays hidden until a tree has loaded.
		assertEquals(View.GONE, select.findViewById(R.id.layout_buttom_edit).getVisibility());

		// Tapping the failure view retries; once the requests finish, the full 18-row list and the
		// bar are back.
		failure.performClick();
		AppTestSupport.idleUntilRequestsDone();
		assertEquals(18, list(select).getAdapter().getCount());
		assertEquals(View.VISIBLE, select.findViewById(R.id.layout_buttom_edit).getVisibility());
	}
}
