/*
 * Robolectric tests of the home screen. They cover the city, track and subject grid shown to a
 * guest and to a logged-in account, and what fills the course area when a track has no subjects or
 * requests fail. They also cover how the upgrade dialog's buttons act and how two back presses end
 * the screen. Every test starts from AppTestSupport.reset() and gets the activity from
 * AppTestSupport.home, then reads the outcome from views, fragments, toasts and started intents.
 * Tests that change the city put it back in a finally block, because the choice outlives the test.
 */
package com.ixleria.gaokao.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixleria.downloader.DownloadService;
import com.ixleria.downloader.utils.RequestHeaderParams;
import com.ixleria.gaokao.AppTestSupport;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.dialog.UpgradeDialogFragment;
import com.ixleria.gaokao.home.entity.AppEntity;
import com.ixleria.gaokao.home.fragment.HomeCourseFragment;
import com.ixleria.gaokao.home.fragment.HomeNoCourseFragment;
import com.ixleria.gaokao.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Before
	public void setUp() {
		// Each test relies on the state reset() prepares, not on whatever the previous test left
		// behind.
		AppTestSupport.reset();
	}

	/**
	 * The course area is whichever fragment currently occupies R.id.layout_course_conent. Null
	 * means nothing was placed there, as the unreachable-server test expects.
	 */
	private static Fragment content(HomeActivity home) {
		return home.getSupportFragmentManager().findFragmentById(R.id.layout_course_conent);
	}

	private static String label(HomeActivity home, int id) {
		// The cast is unchecked, so the id must belong to a TextView.
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	/** 科目格子：名称:状态，带锁的加 (锁) */
	static String subjects(HomeActivity home) {
		GridView grid = (GridView) home.findViewById(R.id.home_gridView);
		ListAdapter adapter = grid.getAdapter();
		StringBuilder sb = new StringBuilder();
		// Each cell is built from the adapter with no recycled view, so the text comes from the
		// adapter's data even when the grid has not laid out any children.
		for (int i = 0; i < adapter.getCount(); i++) {
			View cell = adapter.getView(i, null, grid);
			TextView state = (TextView) cell.findViewById(R.id.tv_kecheng_state);
			// A left compound drawable on the state label counts as the lock. For example, a
			// locked unbought maths cell gives "数学:未购买(锁) " and an unlocked one gives "数学:开始学习 ".
			sb.append(((TextView) cell.findViewById(R.id.tv_kecheng_name)).getText()).append(':').append(state.getText())
					.append(state.getCompoundDrawables()[0] != null ? "(锁) " : " ");
		}
		// trim removes the space after the last cell, so whole rows can be compared with
		// assertEquals.
		return sb.toString().trim();
	}

	private static UpgradeDialogFragment upgradeDialog(HomeActivity home) {
		// The upgrade dialog is found by the tag "dialogFragment". A null result means home showed
		// no dialog.
		return (UpgradeDialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialogFragment");
	}

	@Test
	public void guestSeesTheDefaultCityTrackAndItsLockedSubjects() {
		// Null name and password open home without a login.
		HomeActivity home = AppTestSupport.home(null, null).get();
		assertEquals("北京", label(home, R.id.tv_city));
		assertEquals("理科", label(home, R.id.tv_wenli));
		assertTrue(content(home) instanceof HomeCourseFragment);
		assertEquals("数学:未购买(锁) 语文:未购买(锁) 英语:未购买(锁) 物理:未购买(锁) 化学:未购买(锁) 生物:未购买(锁)", subjects(home));
	}

	@Test
	public void subjectStatesShowForAUserAndATrackWithoutSubjectsShowsNoCourse() {
		// With a stored account, the grid mixes unlocked and locked states. This shows the states
		// come from that account, not from the guest default.
		AppTestSupport.addAlice();
		ActivityController<HomeActivity> controller = AppTestSupport.home(null, null);
		HomeActivity home = controller.get();
		assertEquals("数学:开始学习 语文:开始学习 英语:未购买(锁) 物理:未购买(锁) 化学:冻结(锁) 生物:退课(锁)", subjects(home));

		// Position 2 in the address grid is 广东, the third of the cities SwitchAddressActivityTest
		// sees listed. The track is kept, and that city has no subjects for it.
		try {
			// 广东，理科不变
			AppTestSupport.switchAddress(controller, s -> ((GridView) s.findViewById(R.id.address_gridview)).performItemClick(null, 2, 2));
			assertEquals("广东", label(home, R.id.tv_city));
			assertEquals("理科", label(home, R.id.tv_wenli));
			assertTrue(content(home) instanceof HomeNoCourseFragment);
			assertEquals("当前地区暂无课程", AppTestSupport.text(content(home).getView()));
		} finally {
			// Runs in finally so that a failed assertion still restores the city; otherwise later
			// tests would start from 广东.
			AppTestSupport.restoreCity(home, "10001", "2", "110100");
		}
	}

	@Test
	public void unreachableServerShowsTheNetworkErrorToast() throws Exception {
		// Only the home launch runs inside unreachable, so its requests fail. The screen then
		// shows the network toast and places no course fragment.
		HomeActivity home = AppTestSupport.unreachable(() -> AppTestSupport.home(null, null)).get();
		assertEquals("网络不给力，请检查网络", AppTestSupport.latestToast());
		assertNull(content(home));
	}

	@Test
	public void upgradeOpensTheDownloadAndClosesHomeOnlyWhenForced() {
		HomeActivity home = AppTestSupport.home(null, null).get();
		UpgradeDialogFragment dialog = upgradeDialog(home);
		assertEquals("发现新版本 1.1 新增离线缓存管理，修复已知问题 忽略此版本 以后再说 立即升级",
				AppTestSupport.text(dialog.getView()));
		// 提示框有布局给的 280dp 宽，不随内容收窄
		assertTrue(dialog.getView().getWidth() >= 280 * home.getResources().getDisplayMetrics().density);
		dialog.getView().findViewById(R.id.btn_dialog_positive).performClick();
		// The positive button starts an ACTION_VIEW intent for the package URL. It leaves home
		// running, because this version record is not forced.
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://media.example/app/gaokao-1.1.apk", view.getDataString());
		assertFalse(home.isFinishing());

		// A second launch gives a new dialog. The test changes the entity in its arguments before
		// clicking, relying on the button reading forceUpdateStatus at that moment.
		home = AppTestSupport.home(null, null).get();
		dialog = upgradeDialog(home);
		// 替身服务器的版本记录不是强制升级：把收到的记录标成强制
		((AppEntity) dialog.getArguments().getSerializable("entity")).forceUpdateStatus = 2;
		dialog.getView().findViewById(R.id.btn_dialog_positive).performClick();
		assertTrue(home.isFinishing());
	}

	@Test
	public void ignoredVersionAndOtherStatusesShowNoDialog() {
		HomeActivity home = AppTestSupport.home(null, null).get();
		View dialog = upgradeDialog(home).getView();
		// Ticking the checkbox before the negative button stores the record's version as ignored.
		// The next launch then shows no dialog.
		dialog.findViewById(R.id.cb_dialog).performClick();
		dialog.findViewById(R.id.btn_dialog_negative).performClick();
		assertEquals(201506011200L, PreferenceUtils.getIgnoredVersion(home));
		assertNull(upgradeDialog(AppTestSupport.home(null, null).get()));

		// Saving 0 clears the ignored version. The second launch then proves that a matching app
		// version alone also suppresses the dialog.
		PreferenceUtils.saveIgnoredVersion(home, 0);
		RequestHeaderParams.version = "1.1"; // 与记录同版本，替身答 status 1
		assertNull(upgradeDialog(AppTestSupport.home(null, null).get()));
	}

	@Test
	public void backTwiceWithinTwoSecondsLeavesHomeAndStopsTheDownloads() {
		ActivityController<HomeActivity> controller = AppTestSupport.home(null, null);
		HomeActivity home = controller.get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press is consumed, since onKeyDown returns true, and only shows a toast.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", AppTestSupport.latestToast());
		assertFalse(home.isFinishing());
		// No clock is advanced between the presses, so the second falls inside the two-second
		// window and finishes home.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(home.isFinishing());
		// Finishing alone does not run onDestroy under Robolectric. Stopping DownloadService only
		// shows once the controller drives the activity through pause, stop and destroy.
		controller.pause().stop().destroy();
		assertEquals(DownloadService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}
}
