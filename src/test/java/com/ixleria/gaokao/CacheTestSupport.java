/*
 * Adds caching steps on top of AppTestSupport. From home it opens a subject's play screen and its
 * course-selection screen, ticks lesson rows and starts caching over a simulated wifi connection.
 * Service intents the app starts are only recorded, so runServices delivers them to one shared
 * DownloadService controller. tearDown stops the play screens' timers and that service between
 * tests. Progress is read as download state from the course database for user 10001, using the
 * city and as id held in preferences.
 */
package com.ixleria.gaokao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.ixleria.downloader.DownloadService;
import com.ixleria.downloader.dao.DownloadDAO;
import com.ixleria.downloader.entities.DownLoadCourseInfo;
import com.ixleria.downloader.manager.DownLoadManager;
import com.ixleria.gaokao.databases.CourseHelper;
import com.ixleria.gaokao.home.CacheSelectActivity;
import com.ixleria.gaokao.home.HomeActivity;
import com.ixleria.gaokao.home.PlayActivity;
import com.ixleria.gaokao.home.entity.CourseNodeEntity;
import com.ixleria.gaokao.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * 缓存相关测试共用：登录 alice 后从首页进入科目、点“缓存”选课，勾选课时开始缓存；
 * 像系统那样把应用启动的服务交给 DownloadService；查课时在库中的下载状态。
 */
public final class CacheTestSupport {

	/**
	 * Shared across calls so that every start command reaches the same service instance; tearDown
	 * destroys it and sets it back to null.
	 */
	private static ServiceController<DownloadService> service;
	/**
	 * Incremented for every command and never reset, so start ids stay distinct even across tests.
	 */
	private static int startId;
	/**
	 * Every play screen opened, kept so tearDown can stop their timers.
	 */
	private static final List<PlayActivity> plays = new ArrayList<PlayActivity>();

	private CacheTestSupport() {
	}

	/** 首页点科目格子（北京理科：0 数学，1 语文），等播放页加载完 */
	public static Activity openPlay(HomeActivity home, int subject) {
		GridView grid = (GridView) home.findViewById(R.id.home_gridView);
		grid.performItemClick(null, subject, subject);
		PlayActivity play = (PlayActivity) AppTestSupport.next().get();
		plays.add(play);
		AppTestSupport.idleUntilRequestsDone();
		return play;
	}

	/** 播放页点“缓存”，等选课页加载完 */
	@SuppressWarnings("unchecked")
	public static ActivityController<CacheSelectActivity> openCacheSelect(Activity play) {
		play.findViewById(R.id.btn_cache).performClick();
		ActivityController<CacheSelectActivity> select = (ActivityController<CacheSelectActivity>) AppTestSupport.next();
		AppTestSupport.idleUntilRequestsDone();
		return select;
	}

	/** 列表滚到某节点，返回它那一行 */
	public static View row(ListView list, String nodeId) {
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((CourseNodeEntity) adapter.getItem(i)).getNodeId().equals(nodeId)) {
				list.setSelection(i); // 滚到这一行
				// setSelection only requests the scroll; idling lets the list lay out, after which
				// the row is the child at position minus first visible position, for example 12 −
				// 9 = child 3.
				shadowOf(Looper.getMainLooper()).idle();
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		}
		// No adapter item has this node id.
		throw new AssertionError("no row " + nodeId);
	}

	/** 点某节点那一行的复选框 */
	public static void check(ListView list, String nodeId) {
		((CheckBox) row(list, nodeId).findViewById(R.id.cb)).performClick();
	}

	/** 视图里第一个列表 */
	public static ListView courseList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		// Depth-first search; the condition also ends at once for views that are not ViewGroups,
		// and null means no ListView anywhere below.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = courseList(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	/** 选课页勾选课时，开始缓存，等它们缓存完 */
	public static void cacheLessons(CacheSelectActivity select, String... nodeIds) {
		for (String id : nodeIds) {
			// The list is looked up again for each id rather than held across clicks.
			check(courseList(select.findViewById(R.id.layout_content)), id);
		}
		startCache(select, nodeIds);
	}

	/** wifi 下点“开始缓存”，等所勾的课时缓存完 */
	public static void startCache(CacheSelectActivity select, String... nodeIds) {
		// Wifi is reported first because both wifi-only switches start on, as the settings test
		// shows.
		AppTestSupport.network(RuntimeEnvironment.getApplication(), ConnectivityManager.TYPE_WIFI, 0);
		select.findViewById(R.id.btn_start).performClick();
		AppTestSupport.idleUntilRequestsDone();
		// Clicking start only records the service intent, so the service is run by hand before the
		// downloads are awaited.
		runServices();
		for (String id : nodeIds) {
			// State 5 with progress 100 is what this helper waits for as finished; each wait fails
			// after AppTestSupport's time limit.
			awaitState(id, "5/100");
		}
	}

	/** 把应用启动的服务意图交给 DownloadService（Robolectric 不替应用启动服务） */
	public static void runServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Any other service the app starts fails the test here.
			assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
			if (service == null) {
				// Created once from the first intent; later intents reuse it, as a running service
				// would.
				service = Robolectric.buildService(DownloadService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** 停下播放页的网络检查定时器和服务，等下载线程退出；每个测试结束时调用 */
	public static void tearDown() {
		for (PlayActivity play : plays) {
			play.stopTimer();
		}
		plays.clear();
		if (service != null) {
			service.destroy();
			service = null;
			// Waits until the download executor has no active task, so no thread is still writing
			// when the next test resets state.
			AppTestSupport.idleUntil("downloads stopped", () -> DownLoadManager.mExecutor.getActiveCount() == 0);
		}
	}

	/** 课时在库中的“状态/进度”，没有该行为 null */
	public static String state(String nodeId) {
		Context app = RuntimeEnvironment.getApplication();
		// The subject is the node id's first character, for example node 2211 is subject 2, so
		// this reads the row for the place currently selected.
		CourseNodeEntity node = CourseHelper.getInstance(app).query("10001", PreferenceUtils.getCityId(app),
				PreferenceUtils.getAsId(app), nodeId.substring(0, 1), nodeId);
		return node == null ? null : node.getDownloadState() + "/" + node.getDownloadProgress();
	}

	/** 给这些课各存一条 alice 的下载记录（课号首位是科目，前三位是阶段） */
	public static DownloadDAO record(String... vIds) {
		DownloadDAO dao = DownloadDAO.getInstance(RuntimeEnvironment.getApplication());
		for (String vId : vIds) {
			// For example, vId 2011 gives subject 2 and stage 201; each row uses user 10001, as id
			// 2, city 110100 and state 5.
			dao.insert(new DownLoadCourseInfo("10001", "2", "110100", vId.substring(0, 1), vId.substring(0, 3), vId, 5, null, 0, 0, null, null));
		}
		return dao;
	}

	public static void awaitState(String nodeId, String expected) {
		AppTestSupport.idleUntil(nodeId + " " + expected, () -> expected.equals(state(nodeId)));
	}
}
