/*
 * Drives the cache manager screen end to end under Robolectric. Each test starts from a reset app
 * and reaches the screen in one of two ways: through the lesson picker, or by seeding the course
 * database and building the activity directly. It then reads rows, tab titles, download states,
 * folders and download records back. Helpers follow one pattern: act on a row or button, then idle
 * until the app's requests or started services have run, because the screen only changes after
 * those finish. Rows are found by node id, and taps go through performItemClick so the list's own
 * listener runs.
 */
package com.ixleria.gaokao.center.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixleria.downloader.dao.DownloadDAO;
import com.ixleria.gaokao.AppTestSupport;
import com.ixleria.gaokao.CacheTestSupport;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.center.cache.fragment.CacheingFragment;
import com.ixleria.gaokao.center.cache.fragment.HadCacheFragment;
import com.ixleria.gaokao.center.cache.fragment.NoCacheFragment;
import com.ixleria.gaokao.databases.CourseHelper;
import com.ixleria.gaokao.dialog.CleanCourseCacheDialogFragment;
import com.ixleria.gaokao.dialog.NotWifiDialogFragment;
import com.ixleria.gaokao.home.CacheSelectActivity;
import com.ixleria.gaokao.home.entity.CourseNodeEntity;
import com.ixleria.gaokao.utils.PreferenceUtils;
import com.ixleria.gaokao.utils.Utils;
import com.ixleria.gaokao.widget.RoundProgressBar;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.ixleria.koolearnvideolib.MainVideoLibActivity;
import net.ixleria.koolearnvideolib.VideoInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerActivityTest {

	@Before
	public void setUp() {
		// Runs before every test so logins, stored lessons and network state from an earlier test
		// don't carry over.
		AppTestSupport.reset();
	}

	@After
	public void tearDown() {
		CacheTestSupport.tearDown();
	}

	private static Fragment content(CacheManagerActivity manager) {
		// The manager swaps whole fragments into layout_content (caching list, cached list or
		// NoCacheFragment), so callers fetch it again after each change instead of holding one.
		return manager.getSupportFragmentManager().findFragmentById(R.id.layout_content);
	}

	private static ListView list(CacheManagerActivity manager) {
		return CacheTestSupport.courseList(content(manager).getView());
	}

	/** 某课时那一行显示的“状态文字:进度条进度” */
	private static String lessonRow(ListAdapter adapter, ListView list, String nodeId) throws Exception {
		// Each matching row is bound fresh with a null convertView, so the text reflects the
		// adapter's current data and not a recycled view; the method returns null once the node
		// has left the list.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((CourseNodeEntity) adapter.getItem(i)).getNodeId().equals(nodeId)) {
				View row = adapter.getView(i, null, list);
				// Progress comes from RoundProgressBar's private progress field by reflection, so
				// a lesson at half shows up as "正在下载:50".
				Field progress = RoundProgressBar.class.getDeclaredField("progress");
				progress.setAccessible(true);
				return ((TextView) row.findViewById(R.id.tv_downloadstate)).getText() + ":"
						+ progress.get(row.findViewById(R.id.downloadProgress));
			}
		}
		return null;
	}

	/** 把每一行绑定到新行上，数列表因此被通知刷新了几次 */
	private static int refreshesWhileBinding(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// A one-element array lets the anonymous observer raise a counter that the method can
		// still read once binding is done.
		final int[] changes = new int[1];
		DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		};
		adapter.registerDataSetObserver(observer);
		// A null convertView forces every row to be built from scratch, so any notify call made
		// while binding is counted; the edit tests expect zero.
		for (int i = 0; i < adapter.getCount(); i++) {
			adapter.getView(i, null, list);
		}
		// Unregistering keeps later, legitimate refreshes out of this count.
		adapter.unregisterDataSetObserver(observer);
		return changes[0];
	}

	private static String tabs(CacheManagerActivity manager) {
		return ((TextView) manager.findViewById(R.id.rb_hadcache)).getText() + " "
				+ ((TextView) manager.findViewById(R.id.rb_cacheing)).getText();
	}

	/** 点某课那一行，等它发出的请求答完 */
	private static void tap(ListView list, String nodeId) {
		View row = CacheTestSupport.row(list, nodeId);
		// The position doubles as the id, and performItemClick reaches the screen's item listener
		// just as a real tap would.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, position);
		// A tap can send requests (the resume path checks the network, for example), so the wait
		// keeps the next assertion from racing them.
		AppTestSupport.idleUntilRequestsDone();
	}

	/** 选课页勾 201111、201112 开始缓存，点“缓存管理”，等“正在缓存”列表出来 */
	private static CacheManagerActivity managerWhileCaching() {
		CacheSelectActivity select = CacheTestSupport.openCacheSelect(
				CacheTestSupport.openPlay(AppTestSupport.home("alice", "alice123").get(), 0)).get();
		ListView selectList = CacheTestSupport.courseList(select.findViewById(R.id.layout_content));
		CacheTestSupport.check(selectList, "201111");
		CacheTestSupport.check(selectList, "201112");
		// Wi‑Fi is set before start is pressed, so no mobile-network prompt interrupts the flow.
		AppTestSupport.network(RuntimeEnvironment.getApplication(), ConnectivityManager.TYPE_WIFI, 0);
		select.findViewById(R.id.btn_start).performClick();
		AppTestSupport.idleUntilRequestsDone();
		CacheTestSupport.runServices();
		// Waiting for 201112 to read 6/0 means both lessons are queued and the second has not
		// moved yet, which gives the progress sequence recorded later a known first entry.
		CacheTestSupport.awaitState("201112", "6/0");
		select.findViewById(R.id.btn_manager).performClick();
		CacheManagerActivity manager = (CacheManagerActivity) AppTestSupport.next().get();
		// The caching fragment fills its adapter asynchronously, and an earlier return would hand
		// back a list with no adapter.
		AppTestSupport.idleUntil("list", () -> ((CacheingFragment) content(manager)).mAdapter != null);
		return manager;
	}

	/** 等 201111 下完第一段，点它暂停 */
	private static void pauseFirst(CacheManagerActivity manager) {
		// The pattern needs state 3 with progress starting at a non-zero digit, so the pause lands
		// on a download that has already written data and created its folder.
		AppTestSupport.idleUntil("201111 running", () -> CacheTestSupport.state("201111").matches("3/[1-9].*"));
		tap(list(manager), "201111");
		// The pause reaches the download service as a started service, which only runs once
		// runServices is called.
		CacheTestSupport.runServices();
		AppTestSupport.idleUntil("201111 paused", () -> CacheTestSupport.state("201111").startsWith("4/"));
	}

	@Test
	public void downloadingTabFollowsTheLessonsAndATapPausesOrResumes() throws Exception {
		CacheManagerActivity manager = managerWhileCaching();
		final ListView list = list(manager);
		final ListAdapter adapter = list.getAdapter();
		final List<String> seen = new ArrayList<String>();
		// Each adapter change records the 201112 row, but only when it differs from the last
		// entry, so repeated broadcasts at the same progress collapse into one element.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				try {
					String row = lessonRow(adapter, list, "201112");
					if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(row)) {
						seen.add(row);
					}
				} catch (Exception e) {
					// onChanged cannot throw checked exceptions, so a reflection failure is
					// rethrown as an AssertionError and fails the test.
					throw new AssertionError(e);
				}
			}
		});
		assertEquals("正在缓存（2）", ((TextView) manager.findViewById(R.id.rb_cacheing)).getText());

		pauseFirst(manager);
		// Pausing 201111 frees the queue, so 201112 runs from waiting to done while the observer
		// watches.
		CacheTestSupport.awaitState("201112", "5/100");
		// 进度条跟着广播走到 100，缓存完的课离开“正在缓存”
		assertEquals("[等待下载:0, 正在下载:0, 正在下载:50, 已完成:100]", seen.toString());
		// A finished lesson makes the fragment install a new adapter, so a change of adapter
		// identity is the signal that the list reloaded.
		AppTestSupport.idleUntil("reload", () -> list(manager).getAdapter() != adapter);
		assertEquals("第1章 第1单元 第1课 已暂停", AppTestSupport.rows(list(manager)));
		assertEquals("已缓存（1） 正在缓存（1）", tabs(manager));

		// On a UMTS mobile network the resume tap raises the not-Wi‑Fi prompt, and only its
		// positive button lets the download continue.
		AppTestSupport.network(RuntimeEnvironment.getApplication(), ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
		tap(list(manager), "201111");
		NotWifiDialogFragment dialog = (NotWifiDialogFragment) manager.getSupportFragmentManager().findFragmentByTag("notWifiFragment");
		dialog.getView().findViewById(R.id.btn_dialog_positive).performClick();
		AppTestSupport.idleUntilRequestsDone();
		CacheTestSupport.runServices();
		CacheTestSupport.awaitState("201111", "5/100");
		// With nothing left downloading, the manager replaces the list with NoCacheFragment and
		// the caching tab drops to zero.
		AppTestSupport.idleUntil("no cache", () -> content(manager) instanceof NoCacheFragment);
		assertEquals("已缓存（2） 正在缓存（0）", tabs(manager));
	}

	@Test
	public void editDeletesTheCheckedLessonsRowsAndFolders() {
		CacheManagerActivity manager = managerWhileCaching();
		pauseFirst(manager);
		String dir = Utils.getVideoCacheDir("10001", "2", "110100", "2", "201", "201111");
		// The folder must exist before the delete so that its absence afterwards proves the delete
		// removed it.
		assertTrue(new File(dir, "201111.m3u8").exists());
		// 删暂停的课不该停下正在下载的另一课
		AppTestSupport.idleUntil("201112 running", () -> CacheTestSupport.state("201112").startsWith("3/"));
		manager.findViewById(R.id.btn_edit).performClick();
		View bar = content(manager).getView().findViewById(R.id.layout_buttom_edit);
		assertEquals(View.VISIBLE, bar.getVisibility());
		CacheTestSupport.check(list(manager), "201111");
		// Zero means checking a row changes only its own state while rows are bound and does not
		// notify the whole data set.
		assertEquals(0, refreshesWhileBinding(list(manager)));
		Button delete = (Button) bar.findViewById(R.id.btn_clearcache);
		assertEquals("删除（1）", delete.getText());
		// The returned DAO is queried after the delete for both 201111 and the unrelated 201113,
		// which tells a targeted removal apart from a wiped table.
		DownloadDAO dao = CacheTestSupport.record("201111", "201113");
		delete.performClick();
		AppTestSupport.idleUntilRequestsDone();
		CleanCourseCacheDialogFragment confirm = (CleanCourseCacheDialogFragment) manager.getSupportFragmentManager()
				.findFragmentByTag("cleanCourseFragment");
		assertEquals("确定删除所选课程的缓存吗？", ((TextView) confirm.getView().findViewById(R.id.tv_dialog_msg)).getText());
		confirm.getView().findViewById(R.id.btn_dialog_positive).performClick();
		// The delete runs through a started service, so the state, folder and toast checks below
		// only hold after runServices.
		CacheTestSupport.runServices();
		assertNull(CacheTestSupport.state("201111"));
		assertFalse(new File(dir).exists());
		assertEquals("清除成功", AppTestSupport.latestToast());
		assertNull(dao.query("10001", "2", "110100", "2", "201111"));
		assertNotNull(dao.query("10001", "2", "110100", "2", "201113")); // 别的课的下载记录留着

		// 201112 finishing afterwards shows the delete left the other download running, and the
		// second folder check shows that finishing did not recreate the deleted lesson's folder.
		CacheTestSupport.awaitState("201112", "5/100");
		AppTestSupport.idleUntil("no cache", () -> content(manager) instanceof NoCacheFragment);
		assertFalse(new File(dir).exists());
	}

	/** 点已缓存的课播放，播 ms 毫秒（-1 播完）后退出，把结果交回缓存管理；返回传给播放器的历史进度 */
	private static int playCached(CacheManagerActivity manager, String nodeId, int ms) throws Exception {
		tap(list(manager), nodeId);
		// Peeking leaves the intent queued, so AppTestSupport.next() can still build the player
		// from it.
		Intent request = shadowOf(manager).peekNextStartedActivityForResult().intent;
		VideoInfo info = request.getParcelableExtra("VIDEOLIB_VideoInfo");
		// Registers a 4000 ms clip with a 100 ms preparation delay for this exact URL, since
		// ShadowMediaPlayer needs media info for every data source it plays.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(info.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 100));
		MainVideoLibActivity player = (MainVideoLibActivity) AppTestSupport.next().get();
		player.findViewById(R.id.main_video_control_centre_play_btn).performClick();
		// 本地服务送出缓存的播放列表
		assertArrayEquals(Files.readAllBytes(new File(new URL(info.getPath()).getPath()).toPath()),
				AppTestSupport.get(info.getPath(), 200, null));
		// -1 plays to the end: 4100 ms is past the 4000 ms duration, so the clip completes before
		// the player leaves.
		AppTestSupport.idleFor(ms < 0 ? 4100 : ms);
		// The two exits cover a session watched to completion and one left part-way.
		if (ms < 0) {
			player.onBackPressed();
		} else {
			player.finish();
		}
		// Robolectric does not route a finished activity's result back by itself, so the player's
		// code and intent are handed to the manager here; the play state and record time asserted
		// afterwards come from this result.
		shadowOf(manager).receiveResult(request, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
		AppTestSupport.idleUntilRequestsDone();
		// This is the resume point the manager gave the player, not where the player stopped.
		return info.getTimeHistory();
	}

	@Test
	public void downloadedTabPlaysOfflineKeepsTheProgressAndDeletes() throws Exception {
		CacheSelectActivity select = CacheTestSupport.openCacheSelect(
				CacheTestSupport.openPlay(AppTestSupport.home("alice", "alice123").get(), 0)).get();
		// Both lessons are fully cached before the manager opens, so rows appear only under the
		// cached tab.
		CacheTestSupport.cacheLessons(select, "201111", "201112");
		select.findViewById(R.id.btn_manager).performClick();
		CacheManagerActivity manager = (CacheManagerActivity) AppTestSupport.next().get();
		manager.findViewById(R.id.rb_hadcache).performClick();
		AppTestSupport.idleUntil("list", () -> ((HadCacheFragment) content(manager)).mAdapter != null);
		assertEquals("第1章 第1单元 第1课 开始学习 第2课 开始学习", AppTestSupport.rows(list(manager)));

		String dir = Utils.getVideoCacheDir("10001", "2", "110100", "2", "201", "201111");
		tap(list(manager), "201111");
		// Taking this launch and dropping the application's matching start leaves the queue empty,
		// so the peek in playCached sees only its own launch.
		Intent request = shadowOf(manager).getNextStartedActivityForResult().intent;
		// The folder path is joined straight to the file name, so it ends with a separator, and
		// the player gets a localhost:7766 URL instead of the file.
		assertEquals("http://localhost:7766" + dir + "201111.m3u8",
				((VideoInfo) request.getParcelableExtra("VIDEOLIB_VideoInfo")).getPath());
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

		// The first play starts at 0 and leaves after 2 s, so the state becomes 1, a positive
		// record time is stored and the row reads 继续学习.
		assertEquals(0, playCached(manager, "201111", 2000));
		CourseNodeEntity node = CourseHelper.getInstance(manager).query("10001", "110100", "2", "2", "201111");
		assertEquals(1, node.getPlayState());
		assertTrue(node.getRecordTime() > 0);
		assertEquals("第1章 第1单元 第1课 继续学习 第2课 开始学习", AppTestSupport.rows(list(manager)));
		// The second play resumes from that record time and runs to the end, which sets state 2
		// and the row 重新学习.
		assertEquals(node.getRecordTime(), playCached(manager, "201111", -1));
		assertEquals(2, CourseHelper.getInstance(manager).query("10001", "110100", "2", "2", "201111").getPlayState());
		assertEquals("第1章 第1单元 第1课 重新学习 第2课 开始学习", AppTestSupport.rows(list(manager)));
		assertEquals(0, playCached(manager, "201111", 1000)); // 播完的从头放

		manager.findViewById(R.id.btn_edit).performClick();
		View bar = content(manager).getView().findViewById(R.id.layout_buttom_edit);
		// The stage-wide box checks every cached row at once.
		bar.findViewById(R.id.cb_stage_all).performClick();
		assertEquals(0, refreshesWhileBinding(list(manager)));
		Button delete = (Button) bar.findViewById(R.id.btn_clearcache);
		assertEquals("清除缓存（0M）", delete.getText()); // 替身的课只有几 KB
		DownloadDAO dao = CacheTestSupport.record("201111", "201113");
		delete.performClick();
		AppTestSupport.idleUntilRequestsDone();
		((CleanCourseCacheDialogFragment) manager.getSupportFragmentManager().findFragmentByTag("cleanCourseFragment"))
				.getView().findViewById(R.id.btn_dialog_positive).performClick();
		AppTestSupport.idleUntil("no cache", () -> content(manager) instanceof NoCacheFragment);
		// Both lessons lose their state and 201111 its folder, and both tabs read zero.
		assertNull(CacheTestSupport.state("201111"));
		assertNull(CacheTestSupport.state("201112"));
		assertFalse(new File(dir).exists());
		assertEquals("已缓存（0） 正在缓存（0）", tabs(manager));
		assertNull(dao.query("10001", "2", "110100", "2", "201111"));
		assertNotNull(dao.query("10001", "2", "110100", "2", "201113")); // 别的课的下载记录留着
	}

	@Test
	public void treesSplitFinishedFromUnfinishedLessonsLeavingEmptyBranchesOutAndATapFollowsTheState() {
		Context app = RuntimeEnvironment.getApplication();
		AppTestSupport.addAlice();
		// Stores the ids the rest of the app reads, so the seeded tree matches the extras passed
		// below.
		PreferenceUtils.saveCityIdAndAsId(app, "2", "110100");
		// 阶段 201 的课程树，像选课页那样存入，再按课时写下载状态（0 未缓存）
		String states = "530 700 465 000";
		List<CourseNodeEntity> tree = new ArrayList<CourseNodeEntity>();
		for (int c = 1; c <= 2; c++) {
			CourseNodeEntity chapter = AppTestSupport.node(tree, null, "201" + c, "第" + c + "章", 1);
			for (int u = 1; u <= 2; u++) {
				CourseNodeEntity unit = AppTestSupport.node(tree, chapter, chapter.getNodeId() + u, "第" + u + "单元", 2);
				for (int l = 1; l <= 3; l++) {
					// Subtracting '0' turns the digit character into its int value.
					AppTestSupport.node(tree, unit, unit.getNodeId() + l, "第" + l + "课", 3).setDownloadState(states.charAt((c - 1) * 8 + (u - 1) * 4 + l - 1) - '0');
				}
			}
		}
		CourseHelper.getInstance(app).insertList("10001", "110100", "2", tree);
		Intent intent = new Intent(app, CacheManagerActivity.class).putExtra("titleName", "数学-一轮复习")
				.putExtra("subjectId", "2").putExtra("stageId", "201").putExtra("user_id", "10001");
		// Built directly with the extras the picker would pass, so no login or picker is involved.
		CacheManagerActivity manager = Robolectric.buildActivity(CacheManagerActivity.class, intent).setup().get();
		AppTestSupport.idleUntil("caching", () -> ((CacheingFragment) content(manager)).mAdapter != null);
		// Only unfinished, started lessons are listed, and a unit or chapter appears only above
		// one of them; unit 20122 (all 0) and both chapters' cached lessons are left out.
		assertEquals("第1章 第1单元 第2课 正在下载 第2单元 第1课 下载失败 第2章 第1单元 第1课 已暂停 第2课 等待下载",
				AppTestSupport.rows(list(manager)));
		// 点一下：下载中、等待中的暂停（4），暂停、失败的继续（6）
		AppTestSupport.network(app, ConnectivityManager.TYPE_WIFI, 0);
		StringBuilder flags = new StringBuilder();
		for (String id : new String[] { "201112", "201121", "201211", "201212" }) {
			tap(list(manager), id);
			// Each tap starts one service whose flag extra records what the tap asked for:
			// downloading and waiting pause with 4, while failed and paused resume with 6.
			flags.append(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("flag", 0));
		}
		assertEquals("4664", flags.toString());
		manager.findViewById(R.id.rb_hadcache).performClick();
		AppTestSupport.idleUntil("cached", () -> ((HadCacheFragment) content(manager)).mAdapter != null);
		// The cached tree holds only 201111 and 201213, the two lessons seeded with 5, each under
		// its own chapter and unit.
		assertEquals("第1章 第1单元 第1课 开始学习 第2章 第1单元 第3课 开始学习", AppTestSupport.rows(list(manager)));
		assertEquals("已缓存（2） 正在缓存（4）", tabs(manager));
	}
}
