/*
 * Robolectric tests of the playback screen that opens when a subject is tapped on home. They cover
 * stage tabs and counts, folding the course tree, the prompt each subject state brings, lesson
 * playback and resume position, the non-WiFi prompt, and the cache button. open() finds the
 * subject cell by its visible name, clicks it, takes the started PlayActivity from
 * AppTestSupport.next() and calls settle() until requests finish and the video is prepared. Every
 * opened activity is recorded so that tearDown can stop its timer. setUp registers media info for
 * each lesson URL, so ShadowMediaPlayer can prepare and play them.
 */
package com.ixleria.gaokao.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixleria.gaokao.AppTestSupport;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.databases.CourseHelper;
import com.ixleria.gaokao.databases.SettingHelper;
import com.ixleria.gaokao.databases.StageHelper;
import com.ixleria.gaokao.home.fragment.CourseFragment;
import com.ixleria.gaokao.home.fragment.CourseLoadFailureFragment;
import com.ixleria.gaokao.home.fragment.StageNoCourseFragment;
import com.ixleria.gaokao.user.LoginActivity;
import com.ixleria.gaokao.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** 播放页：从首页点科目进入，替身服务器应答。alice 只看不离开（离开会存进度，改变首页的学习状态），存进度用 bob */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

	/**
	 * Holds every PlayActivity that open() produced during one test, since a test may open
	 * several. It is kept only so tearDown can stop their timers; JUnit creates a new test object
	 * per test, so the list starts empty each time.
	 */
	private final List<PlayActivity> opened = new ArrayList<PlayActivity>();

	@Before
	public void setUp() {
		AppTestSupport.reset();
		// Every test starts on WiFi. The non-WiFi tests switch to a mobile network before they
		// open the screen.
		AppTestSupport.network(RuntimeEnvironment.getApplication(), ConnectivityManager.TYPE_WIFI, 0);
		// 替身的课时 nodeId：阶段 + 章 + 单元 + 课
		for (String lesson : new String[] { "201111", "201112", "201121", "202111", "301111" }) {
			// ShadowMediaPlayer needs MediaInfo for a data source before it can prepare it: 600000
			// ms is the duration and 100 the preparation delay in ms. Only these five lessons can
			// be played.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(lesson)), new ShadowMediaPlayer.MediaInfo(600000, 100));
		}
	}

	@After
	public void tearDown() {
		for (PlayActivity play : opened) {
			// Stops each screen's timer so that it does not keep posting work after the test has
			// ended.
			play.stopTimer();
		}
	}

	private static String url(String lesson) {
		// assertPlaying compares the player's path with this same URL, so the lesson id alone
		// names what should play.
		return "http://media.example/v/" + lesson + "/index.m3u8";
	}

	/** 在首页点名为 subject 的科目，等播放页的请求都应答、视频准备好 */
	@SuppressWarnings("unchecked")
	private ActivityController<PlayActivity> open(ActivityController<HomeActivity> home, String subject) {
		GridView grid = (GridView) home.get().findViewById(R.id.home_gridView);
		ListAdapter adapter = grid.getAdapter();
		// Cells are built through the adapter and matched by visible name. The click position
		// therefore follows the grid order for the current city and track.
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView name = (TextView) adapter.getView(i, null, grid).findViewById(R.id.tv_kecheng_name);
			if (subject.equals(name.getText().toString())) {
				grid.performItemClick(null, i, i);
				// next() is taken to return the controller of the activity the click started. It
				// is cast to PlayActivity without checking, hence the suppressed warning.
				ActivityController<PlayActivity> play = (ActivityController<PlayActivity>) AppTestSupport.next();
				opened.add(play.get());
				// settle is called before returning, so callers can assert on tabs, tree and
				// playback right away.
				settle();
				return play;
			}
		}
		// Reached when no cell has that name, for example 历史 before the account switches to 广东.
		throw new AssertionError("no subject " + subject);
	}

	private static void settle() {
		// Waits for outstanding requests, then advances 200 ms for work they posted, such as
		// preparing the video. It then waits again for any requests that work started.
		AppTestSupport.idleUntilRequestsDone();
		AppTestSupport.idleFor(200);
		AppTestSupport.idleUntilRequestsDone();
	}

	private static Fragment content(PlayActivity play) {
		// The stage content is whichever fragment currently occupies R.id.layout_content: a course
		// list, a no-course view or a load failure.
		return play.getSupportFragmentManager().findFragmentById(R.id.layout_content);
	}

	private static DialogFragment dialog(PlayActivity play, String tag) {
		return (DialogFragment) play.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static String prompt(PlayActivity play) {
		DialogFragment d = dialog(play, "singleButtonFragment");
		// Null when no single-button dialog is shown, so tests can assert that a subject opened
		// straight into playback.
		return d == null ? null : ((TextView) d.getView().findViewById(R.id.tv_dialog_msg)).getText().toString();
	}

	private static ListView tree(PlayActivity play) {
		// The tree lives inside the content fragment's view, so this only works while that
		// fragment is a CourseFragment.
		return (ListView) content(play).getView().findViewById(R.id.course_listview);
	}

	private static void tapRow(PlayActivity play, int row) {
		tree(play).performItemClick(null, row, row);
		// Settles after the tap, because tapping a lesson starts requests and playback.
		settle();
	}

	private static void tapTab(PlayActivity play, int index) {
		((RadioGroup) play.findViewById(R.id.rg_stage)).getChildAt(index).performClick();
		// The stage tabs are the RadioGroup's children in stage order. Index 1 selects the second
		// stage, and settling lets its course list load.
		settle();
	}

	private static String stageOf(Fragment fragment) {
		// A course fragment's stage is its nodeId argument. For example, "201" is the first maths
		// stage and "202" the second.
		return fragment.getArguments().getString("nodeId");
	}

	private static void assertPlaying(PlayActivity play, String lesson) {
		// Requires the expected URL, online playback and a video view that is actually playing.
		assertEquals(url(lesson), play.mVideoInfo.getPath());
		assertTrue(play.mVideoInfo.isOnline());
		assertTrue(play.mVideoView.isPlaying());
	}

	@Test
	public void stagesFillTheCountsAndOneTabEachAndAnotherTabSwapsTheCourseList() {
		PlayActivity play = open(AppTestSupport.home(null, null), "数学").get();
		assertEquals("数学", ((TextView) play.findViewById(R.id.tv_kecheng_name)).getText().toString());
		// The counts line summarises units, chapters and lessons for the subject as a whole.
		assertEquals("6单元  3章节  16课时", ((TextView) play.findViewById(R.id.tv_kecheng_count)).getText().toString());
		RadioGroup tabs = (RadioGroup) play.findViewById(R.id.rg_stage);
		assertEquals("一轮复习 二轮复习 考前冲刺", AppTestSupport.text(tabs));
		assertEquals(tabs.getChildAt(0).getId(), tabs.getCheckedRadioButtonId());
		assertTrue(content(play) instanceof CourseFragment);
		assertEquals("201", stageOf(content(play)));
		// The left edge of the checked tab is remembered, to check that it moves right for tab 1
		// and comes back within 0.01 for tab 0.
		float firstLeft = play.mCurrentCheckedRadioLeft;

		tapTab(play, 1);
		assertEquals(tabs.getChildAt(1).getId(), tabs.getCheckedRadioButtonId());
		assertEquals("202", stageOf(content(play)));
		assertTrue(play.mCurrentCheckedRadioLeft > firstLeft);
		// The second stage has one chapter with two units of two lessons each: seven rows.
		assertEquals("第1章 第1单元 第1课 第2课 第2单元 第1课 第2课", AppTestSupport.rows(tree(play)));
		// 回到第一个阶段：沿用已载入的课程列表
		tapTab(play, 0);
		assertEquals(firstLeft, play.mCurrentCheckedRadioLeft, 0.01f);
		assertEquals("201", stageOf(content(play)));
		// Only the start is compared. The first stage's three-lesson first unit returns intact,
		// with no fresh load replacing it.
		assertTrue(AppTestSupport.rows(tree(play)).startsWith("第1章 第1单元 第1课 第2课 第3课 第2单元"));
	}

	@Test
	public void subjectWithoutStagesShowsNoCourseWhoseButtonClosesTheScreen() {
		ActivityController<HomeActivity> home = AppTestSupport.home("bob", "bob456");
		try {
			// 历史（科目 10，没有阶段）只在广东文科：bob 切到广东，文科不变
			AppTestSupport.switchAddress(home, s -> ((GridView) s.findViewById(R.id.address_gridview)).performItemClick(null, 2, 2));
			PlayActivity play = open(home, "历史").get();
			// A subject with no stages gets no tabs and a no-course dialog. That dialog's positive
			// button finishes the screen.
			assertEquals(0, ((RadioGroup) play.findViewById(R.id.rg_stage)).getChildCount());
			assertEquals("暂无课程", prompt(play));
			assertFalse(play.isFinishing());
			dialog(play, "singleButtonFragment").getView().findViewById(R.id.btn_dialog_positive).performClick();
			assertTrue(play.isFinishing());
		} finally {
			// Runs in finally so this account's default city goes back to its original value even
			// if an assertion fails.
			AppTestSupport.restoreCity(home.get(), "10002", "1", "310100");
		}
	}

	@Test
	public void courseTreeFoldsAndUnfoldsIsKeptForAUserAndAnEmptyStageShowsNoCourse() {
		PlayActivity play = open(AppTestSupport.home("alice", "alice123"), "数学").get();
		// The fully expanded first maths stage: two chapters, each with two units of three
		// lessons.
		String all = "第1章 第1单元 第1课 第2课 第3课 第2单元 第1课 第2课 第3课 "
				+ "第2章 第1单元 第1课 第2课 第3课 第2单元 第1课 第2课 第3课";
		assertEquals(all, AppTestSupport.rows(tree(play)));
		// Row 0 is 第1章, so tapping it hides every row under it and leaves only 第2章's subtree
		// below.
		tapRow(play, 0);
		assertEquals("第1章 第2章 第1单元 第1课 第2课 第3课 第2单元 第1课 第2课 第3课", AppTestSupport.rows(tree(play)));
		// Tapping the same row again unfolds it back to the full list.
		tapRow(play, 0);
		assertEquals(all, AppTestSupport.rows(tree(play)));

		// The stages and the tree are stored asynchronously after loading, so the test polls until
		// three stages and lesson 201123 are found.
		AppTestSupport.idleUntil("stages and tree stored", () -> StageHelper.getInstance(play)
				.queryList("10001", "110100", "2", "2").size() == 3
				&& CourseHelper.getInstance(play).query("10001", "110100", "2", "2", "201123") != null);
		// Node ids join stage, chapter, unit and lesson. 201123 is stage 201, chapter 1, unit 2,
		// lesson 3, so its parent is unit 20112.
		assertEquals("20112", CourseHelper.getInstance(play).query("10001", "110100", "2", "2", "201123").getParentNodeId());

		// The third stage has no lessons for this subject, so its tab shows StageNoCourseFragment
		// instead of a tree.
		tapTab(play, 2);
		assertTrue(content(play) instanceof StageNoCourseFragment);
		assertEquals("本阶段暂无课程", AppTestSupport.text(content(play).getView()));
	}

	@Test
	public void failedCourseLoadShowsTheFailurePromptAndATapRetriesWithTheSameArguments() throws Exception {
		PlayActivity play = open(AppTestSupport.home(null, null), "数学").get();
		// Only the tab switch runs while requests fail. The first stage loaded normally, so the
		// failure belongs to stage 202.
		AppTestSupport.unreachable(() -> {
			tapTab(play, 1);
			return play;
		});
		assertTrue(content(play) instanceof CourseLoadFailureFragment);
		assertEquals("网络不给力，请检查网络", AppTestSupport.latestToast());

		// support-v4 套在 Fragment 视图外一层 NoSaveStateFrameLayout，点的是里面整屏的视图
		((ViewGroup) content(play).getView()).getChildAt(0).performClick();
		// The retry loads stage 202 again, with the same arguments, not the default first stage.
		settle();
		assertTrue(content(play) instanceof CourseFragment);
		assertEquals("202", stageOf(content(play)));
		assertEquals("第1章 第1单元 第1课 第2课 第2单元 第1课 第2课", AppTestSupport.rows(tree(play)));
		// In the second stage, row 2 is 第1章 第1单元 第1课, which is lesson 202111.
		tapRow(play, 2);
		assertPlaying(play, "202111");
	}

	@Test
	public void subjectPlaysItsCurrentLessonAndATappedLessonPlays() {
		ActivityController<PlayActivity> controller = open(AppTestSupport.home(null, null), "数学");
		PlayActivity play = controller.get();
		// Opening a subject as a guest starts its current lesson near the beginning, under one
		// second in.
		assertPlaying(play, "201111");
		assertTrue(play.mVideoView.getCurrentPosition() < 1000);

		// Rows count from 0: 第1章, 第1单元, its three lessons, then 第2单元 at 5, so row 6 is lesson
		// 201121.
		tapRow(play, 6); // 第2单元 第1课，免费
		assertPlaying(play, "201121");
		// 试学科目里不免费的课：游客去登录，播放页关闭
		tapRow(play, 3);
		// Row 3 is 第1单元 第2课. As a guest, tapping it starts LoginActivity and finishes the playback
		// screen.
		assertEquals(LoginActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(play.isFinishing());
	}

	@Test
	public void eachSubjectStateOpensWithItsPromptOrItsLesson() {
		ActivityController<HomeActivity> home = AppTestSupport.home("alice", "alice123");
		assertEquals("该课程只能在电脑上解锁", prompt(open(home, "物理").get())); // 未购买，不能试学
		assertEquals("课程已冻结", prompt(open(home, "化学").get()));
		assertEquals("该课程只能在电脑上解锁", prompt(open(home, "生物").get())); // 退课
		PlayActivity play = open(home, "英语").get(); // 未购买，可试学：从头播放
		// No prompt means the subject went straight to playback.
		assertNull(prompt(play));
		assertPlaying(play, "301111");
		// 已登录时点不免费的课只提示
		tapRow(play, 3);
		assertEquals("该课程只能在电脑上解锁", prompt(play));
		// Unlike the guest case, the logged-in tap leaves the screen open and only shows the
		// prompt.
		assertFalse(play.isFinishing());
	}

	@Test
	public void positionSentOnLeavingIsWhereTheLessonStartsNextTime() {
		ActivityController<HomeActivity> home = AppTestSupport.home("bob", "bob456");
		ActivityController<PlayActivity> controller = open(home, "数学");
		PlayActivity play = controller.get();
		tapRow(play, 3); // 第1单元 第2课
		// Row 3 is 第1单元 第2课, so lesson 201112 plays.
		assertPlaying(play, "201112");
		// Four seconds of playback set the position that is reported when the screen is left.
		AppTestSupport.idleFor(4000);
		play.findViewById(R.id.main_video_lib_back_btn).performClick();
		assertTrue(play.isFinishing());
		// Destroying the screen is where the position is sent. The requests are awaited so it
		// arrives before home reloads.
		controller.pause().stop().destroy();
		AppTestSupport.idleUntilRequestsDone();
		// Pausing and resuming home refreshes its subject data, so the next open reads the lesson
		// and position just saved.
		home.pause().resume();
		AppTestSupport.idleUntilRequestsDone();

		play = open(home, "数学").get();
		assertPlaying(play, "201112");
		int position = play.mVideoView.getCurrentPosition();
		// Allows 4000 to 4999 ms, because the play before the four seconds and the settling add a
		// little to the saved position.
		assertTrue("position " + position, position >= 4000 && position < 5000);
	}

	@Test
	public void notWifiPromptPausesGoResumesAndARememberedChoiceIsNotAskedAgain() {
		// Switches to a mobile network before opening, so the periodic network check raises the
		// prompt.
		AppTestSupport.network(RuntimeEnvironment.getApplication(), ConnectivityManager.TYPE_MOBILE, 0);
		PlayActivity play = open(AppTestSupport.home(null, null), "数学").get();
		// The prompt comes from a later check, not from opening, so the test polls for it.
		AppTestSupport.idleUntil("not-wifi prompt", () -> dialog(play, "notWifiFragment") != null);
		AppTestSupport.idleFor(1000);
		// One more second confirms that the prompt keeps playback paused.
		assertFalse(play.mVideoView.isPlaying());
		View prompt = dialog(play, "notWifiFragment").getView();
		assertEquals("当前为非WiFi网络，继续播放将消耗流量", ((TextView) prompt.findViewById(R.id.tv_dialog_msg)).getText());
		// Ticking the checkbox before continuing stores the choice, which getUserPlaySelectd reads
		// back as 1.
		prompt.findViewById(R.id.cb_dialog).performClick();
		prompt.findViewById(R.id.btn_dialog_positive).performClick();
		AppTestSupport.idleFor(100);
		assertTrue(play.mVideoView.isPlaying());
		assertEquals(1, PreferenceUtils.getUserPlaySelectd(play));
		assertNull(dialog(play, "notWifiFragment"));

		// Running NetStateTask by hand repeats the check, and the remembered choice keeps the
		// prompt from returning.
		play.new NetStateTask().run();
		AppTestSupport.idleFor(100);
		assertNull(dialog(play, "notWifiFragment"));
	}

	@Test
	public void notWifiPromptAsksAUserOnlyWhileOnlyWifiPlayIsOn() {
		AppTestSupport.network(RuntimeEnvironment.getApplication(), ConnectivityManager.TYPE_MOBILE, 0);
		PlayActivity play = open(AppTestSupport.home("alice", "alice123"), "数学").get();
		// With the timer stopped, only the manual NetStateTask runs check the network, each at a
		// known point.
		play.stopTimer();
		// With 2 as the second value stored for this user, a check raises no prompt. After 1 is
		// stored, the next check does.
		SettingHelper.getInstance(play).insert("10001", 2, 1);
		play.new NetStateTask().run();
		AppTestSupport.idleFor(100);
		assertNull(dialog(play, "notWifiFragment"));

		SettingHelper.getInstance(play).insert("10001", 1, 1);
		play.new NetStateTask().run();
		AppTestSupport.idleFor(100);
		assertTrue(dialog(play, "notWifiFragment") != null);
	}

	@Test
	public void cacheButtonSendsAGuestToLoginAndAUserToTheCheckedStage() {
		PlayActivity play = open(AppTestSupport.home(null, null), "数学").get();
		// Without a login the cache button starts LoginActivity and finishes the playback screen.
		play.findViewById(R.id.btn_cache).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
		assertTrue(play.isFinishing());

		ActivityController<HomeActivity> home = AppTestSupport.home("alice", "alice123");
		play = open(home, "数学").get();
		// Selecting the second tab makes the cache intent carry nodeId 202. Its title joins the
		// subject and tab names.
		tapTab(play, 1);
		play.findViewById(R.id.btn_cache).performClick();
		Intent cache = shadowOf(play).getNextStartedActivity();
		assertEquals(CacheSelectActivity.class.getName(), cache.getComponent().getClassName());
		assertEquals("2", cache.getStringExtra("subjectId"));
		assertEquals("202", cache.getStringExtra("nodeId"));
		assertEquals("数学-二轮复习", cache.getStringExtra("titleName"));

		play = open(home, "物理").get();
		// 物理 opens with its locked prompt. Dismissing it first means the prompt seen later must
		// come from the cache button.
		dialog(play, "singleButtonFragment").dismiss();
		play.findViewById(R.id.btn_cache).performClick();
		// The short idle lets the new dialog commit before it is read.
		AppTestSupport.idleFor(10);
		assertEquals("该课程只能在电脑上解锁", prompt(play));
		// A locked subject's cache button only prompts and starts no activity.
		assertNull(shadowOf(play).getNextStartedActivity());
	}
}
