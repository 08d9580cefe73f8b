/*
 * Exercises the settings screen reached through home, the personal center and its settings entry
 * after logging in; setUp repeats that path for every test. The tests cover the two wifi-only
 * switches and the values stored for the user, and clearing the cache with and without videos.
 * They also cover logout with the backend reachable and unreachable, the about and rating entries,
 * and the feedback form's checks, counter and submission. Results are read from screens, toasts,
 * the app's databases and files, and from the backend over HTTP.
 */
package com.ixleria.gaokao.center;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixleria.downloader.DownloadService;
import com.ixleria.downloader.dao.DBOpenHelper;
import com.ixleria.downloader.dao.DownloadDAO;
import com.ixleria.downloader.entities.DownLoadCourseInfo;
import com.ixleria.downloader.utils.CommonRequestParams;
import com.ixleria.gaokao.AppTestSupport;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.databases.CourseHelper;
import com.ixleria.gaokao.databases.SettingHelper;
import com.ixleria.gaokao.databases.UserHelper;
import com.ixleria.gaokao.home.HomeActivity;
import com.ixleria.gaokao.home.entity.CourseNodeEntity;
import com.ixleria.gaokao.utils.ConstantsUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** 设置、关于、评分、意见反馈：alice 从首页登录，经个人中心进入设置 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/**
	 * Kept from setUp; center stays open under settings so the logout test can hand it the
	 * settings result.
	 */
	private ActivityController<HomeActivity> home;
	private Activity center;
	private Activity settings;

	@Before
	public void setUp() {
		AppTestSupport.reset();
		home = AppTestSupport.home("alice", "alice123");
		home.get().findViewById(R.id.tv_login).performClick();
		center = AppTestSupport.next().get();
		center.findViewById(R.id.layout_setting).performClick();
		settings = AppTestSupport.next().get();
	}

	private static boolean[] switches(Activity settings) {
		// Order is wifi-only play, then wifi-only download.
		return new boolean[] { ((ToggleButton) settings.findViewById(R.id.tbutton_wifiplay)).isChecked(),
				((ToggleButton) settings.findViewById(R.id.tbutton_wifidownload)).isChecked() };
	}

	/** 播放页与缓存页读的值 */
	private static String stored() {
		SettingHelper helper = SettingHelper.getInstance(RuntimeEnvironment.getApplication());
		// For example "1 1" when both switches are on.
		return helper.getOnlyWifiPlay("10001") + " " + helper.getOnlyWifiDownload("10001");
	}

	@Test
	public void theWifiOnlySwitchesShowAndStoreTheChoice() {
		assertEquals("10001", settings.getIntent().getStringExtra("user_id"));
		// Both switches start on, which is stored as 1.
		assertTrue(switches(settings)[0] && switches(settings)[1]);
		assertEquals("1 1", stored());
		// Each click flips one switch and stores the new value at once, off being 2, so the pair
		// goes 1 1, 2 1, 2 2, 1 2.
		settings.findViewById(R.id.tbutton_wifiplay).performClick();
		assertEquals("2 1", stored());
		settings.findViewById(R.id.tbutton_wifidownload).performClick();
		assertEquals("2 2", stored());
		settings.findViewById(R.id.tbutton_wifiplay).performClick();
		assertEquals("1 2", stored());
		// A fresh settings screen built from the same intent must read 1 2 back as play on,
		// download off.
		boolean[] shown = switches(Robolectric.buildActivity(SettingActivity.class, settings.getIntent()).setup().get());
		assertTrue(shown[0]);
		assertFalse(shown[1]);
	}

	private void cleanCache(boolean videosToo, boolean confirm) {
		settings.findViewById(R.id.layout_clearcache).performClick();
		// The dialog fragment is committed through the looper, so it only exists after idle().
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) ((SettingActivity) settings).getSupportFragmentManager()
				.findFragmentByTag("cacheDialogFragment");
		assertTrue(AppTestSupport.text(dialog.getView()).contains("同时清除已缓存的视频"));
		if (videosToo) {
			// Ticking the checkbox opts in to deleting cached videos too.
			dialog.getView().findViewById(R.id.cb_dialog).performClick();
		}
		dialog.getView().findViewById(confirm ? R.id.btn_dialog_positive : R.id.btn_dialog_negative).performClick();
		// Runs whatever the button posted before the caller inspects files and tables.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 缓存文件、课程行、下载行（当前城市与文理，和另一个城市）都还在几样 */
	private static String cacheLeft(File lesson) {
		CourseHelper courses = CourseHelper.getInstance(RuntimeEnvironment.getApplication());
		String downloads = "user_id = ? and cityId = ?";
		SQLiteDatabase db = new DBOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// The result reads like "file course other-course 1 1": the lesson file, the course rows
		// for cities 110100 and 310100, then the download row counts for those two cities.
		return (lesson.exists() ? "file " : "") + (courses.isExist("10001", "110100", "2", "2", "2211") ? "course " : "")
				+ (courses.isExist("10001", "310100", "1", "2", "2211") ? "other-course " : "")
				+ DatabaseUtils.queryNumEntries(db, "download_info", downloads, new String[] { "10001", "110100" }) + " "
				+ DatabaseUtils.queryNumEntries(db, "download_info", downloads, new String[] { "10001", "310100" });
	}

	@Test
	public void cleanCacheRemovesVideosAndRowsOnlyWhenAskedTo() throws Exception {
		// The path follows the order of the download rows below: user, as id, city, subject,
		// stage, node.
		File lesson = new File(ConstantsUtils.getCacheRootDir() + "10001/2/110100/2/22/2211/2211.m3u8");
		lesson.getParentFile().mkdirs();
		Files.write(lesson.toPath(), "#EXTM3U".getBytes(UTF_8));
		CourseNodeEntity node = new CourseNodeEntity();
		node.setSubjectId("2");
		node.setStageId("22");
		node.setNodeId("2211");
		// The same lesson is stored for city 110100 with as id 2 and for city 310100 with as id 1,
		// so the test can see what clearing reaches.
		for (String[] place : new String[][] { { "110100", "2" }, { "310100", "1" } }) {
			CourseHelper.getInstance(settings).insert("10001", place[0], place[1], node);
			DownloadDAO.getInstance(settings).insert(new DownLoadCourseInfo("10001", place[1], place[0], "2", "22", "2211", 5,
					lesson.getPath(), 100, 7, lesson.getParent() + "/", "2211.m3u8"));
		}
		String all = "file course other-course 1 1";
		assertEquals(all, cacheLeft(lesson));

		// The toast count shows that cancelling shows nothing.
		int toasts = ShadowToast.shownToastCount();
		cleanCache(true, false);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(all, cacheLeft(lesson));

		// Confirming without the video option reports success but keeps every file and row.
		cleanCache(false, true);
		assertEquals("清除成功", AppTestSupport.latestToast());
		assertEquals(all, cacheLeft(lesson));

		cleanCache(true, true);
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertEquals("清除成功", AppTestSupport.latestToast());
		// With videos, the file and the current place's course and download rows go; the other
		// city keeps its course row but loses... no: it keeps its download row, and only its
		// course row is listed, so the result is "other-course 0 1".
		assertEquals("other-course 0 1", cacheLeft(lesson));
		// The whole cache root is deleted, not just the lesson file.
		assertFalse(new File(ConstantsUtils.getCacheRootDir()).exists());
	}

	@Test
	public void logoutStopsDownloadsEndsTheSessionForgetsTheUserAndHomeShowsTheGuest() throws Exception {
		CourseNodeEntity node = new CourseNodeEntity();
		node.setSubjectId("2");
		node.setStageId("22");
		node.setNodeId("2211");
		node.setDownloadState(3);
		CourseHelper courses = CourseHelper.getInstance(settings);
		courses.insert("10001", "110100", "2", node);

		// The session id is read before logout, because the user row is gone afterwards.
		String sid = UserHelper.getInstance(settings).getLoginedUser().getSid();
		settings.findViewById(R.id.btn_quit).performClick();
		// Robolectric only records the stop request, which is read back here.
		assertEquals(DownloadService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals("已退出", AppTestSupport.latestToast());
		assertNull(UserHelper.getInstance(settings).getLoginedUser());
		assertTrue(settings.isFinishing());
		// ModCourseStateAsyncTask：下载中的课改为暂停
		AppTestSupport.idleUntil("course state", () -> courses.getCourseDownloadState("10001", "110100", "2", "2", "22", "2211") == 4);
		// LogoutAsyncTask：后端不再认这个 sid
		AppTestSupport.idleUntilRequestsDone();
		// The backend is queried directly with the old sid, signed the way the app's requests are,
		// so only the sid decides the answer.
		String info = new String(AppTestSupport.get("http://mobi.service.example/sns/get_user_info?sid=" + sid + "&sign="
				+ CommonRequestParams.getSign(Map.of("sid", sid)), 200, null), UTF_8);
		assertEquals(9708, new JSONObject(info).getInt("code"));

		// Robolectric does not deliver activity results itself, so the settings result is handed
		// to the center by hand, which then closes.
		shadowOf(center).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
		assertTrue(center.isFinishing());
		// Resuming home makes it refresh for nobody logged in: the label reads 登录 again and the
		// avatar is no longer a loaded bitmap.
		home.pause().resume();
		AppTestSupport.idleUntilRequestsDone();
		assertEquals("登录", AppTestSupport.text(home.get().findViewById(R.id.tv_login)));
		assertFalse(((ImageView) home.get().findViewById(R.id.home_iv_header)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void logoutWithTheBackendUnreachableStillForgetsTheUser() throws Exception {
		// The backend refuses connections during logout; the user is still removed locally and
		// settings still closes, with a network error toast.
		AppTestSupport.unreachable(() -> {
			settings.findViewById(R.id.btn_quit).performClick();
			AppTestSupport.idleUntilRequestsDone();
			return null;
		});
		assertEquals("网络不给力，请检查网络", AppTestSupport.latestToast());
		assertNull(UserHelper.getInstance(settings).getLoginedUser());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void aboutShowsNameAndVersionAndRatingOpensTheMarket() {
		settings.findViewById(R.id.layout_about).performClick();
		Activity about = AppTestSupport.next().get();
		// Texts of the whole window in view order: close button, title, app name, version line.
		assertEquals("关闭 关于我们 高考课堂 版本 1.0", AppTestSupport.text(about.getWindow().getDecorView()));
		about.findViewById(R.id.iv_close).performClick();
		assertTrue(about.isFinishing());

		settings.findViewById(R.id.layout_score).performClick();
		// The market intent is only read, never launched.
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.ixleria.gaokao", market.getDataString());
	}

	private Activity openFeedback() {
		settings.findViewById(R.id.layout_feedback).performClick();
		return AppTestSupport.next().get();
	}

	@Test
	public void feedbackIsSentOverHttpsAndKeptWithTheUser() throws Exception {
		Activity feedback = openFeedback();
		// nanoTime makes the text unique, so the check below cannot match feedback from an earlier
		// run.
		String text = "视频卡顿 " + System.nanoTime();
		((EditText) feedback.findViewById(R.id.et_content)).setText(text);
		feedback.findViewById(R.id.btn_commit).performClick();
		AppTestSupport.idleUntilRequestsDone();
		assertEquals("提交成功", AppTestSupport.latestToast());
		// The backend's record of received feedback must contain this user id and text as JSON.
		assertTrue(new String(AppTestSupport.get("http://standin.example/standin/feedback", 200, null), UTF_8)
				.contains("{\"userId\":\"10001\",\"errorDescription\":\"" + text + "\""));
	}

	@Test
	public void feedbackRefusesBlankTextAndCountsAndLimitsItsLength() {
		Activity feedback = openFeedback();
		EditText content = (EditText) feedback.findViewById(R.id.et_content);
		TextView count = (TextView) feedback.findViewById(R.id.text_count);
		TextView commit = (TextView) feedback.findViewById(R.id.btn_commit);
		// Submit is disabled while the field is empty; whitespace enables it, but submitting
		// whitespace is refused with a prompt.
		assertFalse(commit.isEnabled());
		content.setText("   ");
		assertTrue(commit.isEnabled());
		commit.performClick();
		assertEquals("请输入内容", AppTestSupport.latestToast());

		content.setText("abc");
		// The counter counts weight, not characters: "abc" shows 2 and "好a" also shows 2, which
		// fits a letter weighing one half and a Chinese character one, rounded up.
		assertEquals("2/100", count.getText().toString());
		content.setText("好a");
		assertEquals("2/100", count.getText().toString());
		// 在光标处粘贴 210 个字母（权重 105）：光标前多出的被删掉
		content.setText("");
		content.getText().insert(content.getSelectionStart(), new String(new char[210]).replace('\0', 'a'));
		// 210 letters are cut to 200, weight 100, the limit.
		assertEquals(200, content.length());
		assertEquals("100/100", count.getText().toString());
		// At the limit a further character is dropped, so the length and the counter stay the
		// same.
		content.getText().insert(content.getSelectionStart(), "好");
		assertEquals(200, content.length());
		assertEquals("100/100", count.getText().toString());
	}
}
