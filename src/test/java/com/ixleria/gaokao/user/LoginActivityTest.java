/*
 * Tests logging in from home with a password, WeChat or QQ, and how wrong or empty input is
 * refused. It also checks that only one user is kept and how the WeChat token and user-info tasks
 * report failures. Each test opens home as a guest, and openLogin taps the login label and takes
 * the started LoginActivity. After a third-party login, assertHomeShows waits for the login screen
 * to finish, checks the stored user, then pauses and resumes home so it reloads the name and
 * avatar.
 */
package com.ixleria.gaokao.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixleria.gaokao.AppTestSupport;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.databases.UserHelper;
import com.ixleria.gaokao.home.HomeActivity;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.gaokao.user.entity.UserEntity;
import com.ixleria.gaokao.user.task.GetUserInfoAsyncTask;
import com.ixleria.gaokao.user.task.GetWeixinAccessTokenAsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private ActivityController<HomeActivity> home;

	@Before
	public void setUp() {
		AppTestSupport.reset();
		home = AppTestSupport.home(null, null);
	}

	private static UserEntity user() {
		// The logged-in user as UserHelper reports it. Null before any login succeeds.
		return UserHelper.getInstance(RuntimeEnvironment.getApplication()).getLoginedUser();
	}

	@SuppressWarnings("unchecked")
	private ActivityController<LoginActivity> openLogin() {
		home.get().findViewById(R.id.tv_login).performClick();
		// next() is taken to return the LoginActivity the tap started. The cast is unchecked.
		return (ActivityController<LoginActivity>) AppTestSupport.next();
	}

	/** 登录页关闭后回到首页：存下的用户、首页的名字与头像 */
	private void assertHomeShows(ActivityController<LoginActivity> login, String name) {
		// Login finishes through requests, so the test polls until the screen is finishing.
		AppTestSupport.idleUntil("login", () -> login.get().isFinishing());
		assertEquals("登录成功", AppTestSupport.latestToast());
		assertEquals(name, user().getUser_name());
		// Resuming home makes it read the stored user again. The requests are awaited before the
		// label is checked.
		home.pause().resume();
		AppTestSupport.idleUntilRequestsDone();
		assertEquals(name, ((TextView) home.get().findViewById(R.id.tv_login)).getText().toString());
		ImageView avatar = (ImageView) home.get().findViewById(R.id.home_iv_header);
		// The avatar arrives after the name, so the test polls until a bitmap drawable is set.
		AppTestSupport.idleUntil("avatar", () -> avatar.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void passwordLoginStoresTheUserAndHomeShowsIt() {
		AppTestSupport.login(home, "alice", "alice123");
		assertEquals("登录成功", AppTestSupport.latestToast());
		// The stored user's id and real name come from the login response.
		assertEquals("10001 张明", user().getUser_id() + " " + user().getReal_name());
		assertEquals("alice", ((TextView) home.get().findViewById(R.id.tv_login)).getText().toString());
		ImageView avatar = (ImageView) home.get().findViewById(R.id.home_iv_header);
		AppTestSupport.idleUntil("avatar", () -> avatar.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void wrongPasswordShowsTheDialogAndEmptyFieldsAreRefused() {
		LoginActivity login = openLogin().get();
		TextView name = (TextView) login.findViewById(R.id.et_username);
		TextView password = (TextView) login.findViewById(R.id.et_password);
		TextView button = (TextView) login.findViewById(R.id.btn_login);
		name.setText("alice");
		// The button stays disabled until both fields contain text.
		assertFalse(button.isEnabled());
		password.setText("wrong");
		assertTrue(button.isEnabled());
		button.performClick();
		AppTestSupport.idleUntilRequestsDone();
		Fragment dialog = login.getSupportFragmentManager().findFragmentByTag("singleButtonFragment");
		// contains is used because the dialog text holds more than the message.
		assertTrue(AppTestSupport.text(dialog.getView()).contains("用户名或密码错误"));
		assertFalse(login.isFinishing());
		// A failed login stores no user.
		assertNull(user());

		// Each clear button empties its field and disables the button again. login() is then
		// called directly to reach the empty-field toasts, which the disabled button would block.
		login.findViewById(R.id.login_clear).performClick();
		assertFalse(button.isEnabled());
		login.login();
		assertEquals("用户名不能为空！", AppTestSupport.latestToast());
		name.setText("alice");
		login.findViewById(R.id.password_clear).performClick();
		assertFalse(button.isEnabled());
		login.login();
		assertEquals("密码不能为空！", AppTestSupport.latestToast());
	}

	@Test
	public void weChatLoginBindsTheAccountAndShowsTheUser() {
		ActivityController<LoginActivity> login = openLogin();
		login.get().findViewById(R.id.iv_login_other_weixin).performClick();
		AppTestSupport.next(); // WXEntryActivity 收到微信的应答，把 code 交回登录页
		Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		// The intent sent back targets LoginActivity and carries flag 110, which is checked before
		// it is delivered.
		assertEquals(110, back.getIntExtra("flag", 0));
		login.newIntent(back); // singleTask：系统把它交给已打开的登录页
		assertHomeShows(login, "微信同学");
	}

	@Test
	public void qqLoginBindsTheAccountAndShowsTheUser() {
		ActivityController<LoginActivity> login = openLogin();
		login.get().findViewById(R.id.iv_login_other_qq).performClick();
		Activity qq = AppTestSupport.next().get(); // 替身 QQ 授权后立即返回
		// Passes the QQ screen's result code and intent back to the login screen, as an activity
		// result would arrive.
		shadowOf(login.get()).receiveResult(qq.getIntent(), shadowOf(qq).getResultCode(), shadowOf(qq).getResultIntent());
		assertHomeShows(login, "QQ用户QQ_OPENID_0001");
	}

	@Test
	public void oneUserIsKeptAndAnExpiredSessionStaysSilent() {
		AppTestSupport.addAlice();
		// Adding a second user replaces the first, so getLoginedUser now returns the newer
		// account.
		UserHelper.getInstance(RuntimeEnvironment.getApplication()).addUser(new UserEntity("S-expired", "", "10002", "bob", 1,
				"", "", "", "", "李华", "", "", "", "", "", "", ""));
		assertEquals("bob", user().getUser_name());

		// 首页按过期的 sid 取头像，GetUserInfoAsyncTask 也一样：9708 不提示，也不回调
		home.pause().resume();
		// A one-element array lets the anonymous callback record that it ran.
		boolean[] called = new boolean[1];
		new GetUserInfoAsyncTask(home.get(), "S-expired", new BaseAsyncTask.AsyncTaskCallBack() {
			@Override
			public void onAsyncTaskSucces(Object object) {
				called[0] = true;
			}

			@Override
			public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {
				called[0] = true;
			}
		});
		AppTestSupport.idleUntilRequestsDone();
		// Home keeps the stored name, no toast appears and neither callback runs.
		assertEquals("bob", ((TextView) home.get().findViewById(R.id.tv_login)).getText().toString());
		assertNull(AppTestSupport.latestToast());
		assertFalse(called[0]);
	}

	@Test
	public void anInvalidWeChatCodeIsReportedAsAFailure() {
		String[] got = new String[1];
		// An unknown code makes the token task report failure, with the error number and message
		// from the response.
		new GetWeixinAccessTokenAsyncTask(home.get(), "wxcode-NOBODY-1", new BaseAsyncTask.AsyncTaskCallBack() {
			@Override
			public void onAsyncTaskSucces(Object object) {
				got[0] = "success";
			}

			@Override
			public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {
				got[0] = errorNo + " " + strMsg;
			}
		});
		AppTestSupport.idleUntilRequestsDone();
		assertEquals("40029 invalid code", got[0]);
	}
}
