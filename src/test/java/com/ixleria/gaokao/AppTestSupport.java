/*
 * Drives the whole app under Robolectric the way a user would. reset() wipes singleton state and
 * preferences before each test. launch() and next() turn each started intent into a live activity.
 * The idle helpers advance the main looper while the app's background HTTP threads get their
 * answers. Higher-level steps such as home(), login() and switchAddress() chain these calls in the
 * order the app needs: open a screen, wait for its requests, act, then pause and resume the caller
 * so it reloads. The remaining helpers set network state, make direct GETs, build course node
 * trees and read visible text.
 */
package com.ixleria.gaokao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixleria.downloader.dao.DownloadDAO;
import com.ixleria.downloader.manager.DBManager;
import com.ixleria.downloader.manager.DownLoadM3U8Manager;
import com.ixleria.downloader.manager.DownLoadManager;
import com.ixleria.downloader.utils.RequestHeaderParams;
import com.ixleria.gaokao.databases.CourseHelper;
import com.ixleria.gaokao.databases.SettingHelper;
import com.ixleria.gaokao.databases.StageHelper;
import com.ixleria.gaokao.databases.SubjectHelper;
import com.ixleria.gaokao.databases.UserHelper;
import com.ixleria.gaokao.home.HomeActivity;
import com.ixleria.gaokao.home.SwitchAddressActivity;
import com.ixleria.gaokao.home.entity.CourseNodeEntity;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.gaokao.home.task.SaveCityandSubjectAsyncTask;
import com.ixleria.gaokao.user.entity.UserEntity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * 测试共用：像桌面图标那样启动应用（SplashActivity），跟随应用启动的页面，在替身服务器应答期间
 * 推进主线程，读最近的提示。每个测试开始前调用 reset()。
 */
public final class AppTestSupport {

	/**
	 * Limit for every idleUntil wait; with 20 ms sleeps that is at most about 1500 polling passes.
	 */
	private static final long TIMEOUT_MS = 30000;

	private AppTestSupport() {
	}

	/** 丢掉单例里上一个测试的数据库连接与缓存的请求头，清空偏好设置 */
	public static void reset() {
		// Static fields of these classes hold instances and caches that would otherwise carry over
		// into the next test, so they are reset by reflection.
		for (Class<?> c : new Class<?>[] { UserHelper.class, CourseHelper.class, SubjectHelper.class,
				StageHelper.class, SettingHelper.class, DownloadDAO.class, DBManager.class, DownLoadM3U8Manager.class,
				DownLoadManager.class, RequestHeaderParams.class }) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				// Only static, non-final reference fields are touched: final fields cannot be
				// reassigned this way, and primitives cannot be set to null.
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
					f.setAccessible(true);
					try {
						// 下载器的队列与线程池留着（清空队列），其余置空
						Object v = f.get(null);
						if (v instanceof Collection) {
							((Collection<?>) v).clear();
						} else if (v instanceof Map) {
							((Map<?, ?>) v).clear();
						} else if (!(v instanceof Executor)) {
							f.set(null, null);
						}
					} catch (IllegalAccessException e) {
						// setAccessible(true) was called just above, so this is not expected; it
						// is turned into a test failure instead of a checked exception.
						throw new AssertionError(e);
					}
				}
			}
		}
		// commit() writes synchronously, so the cleared preferences are already visible to the
		// very next launch.
		RuntimeEnvironment.getApplication().getSharedPreferences(SplashActivity.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.clear().commit();
	}

	/** 启动应用：SplashActivity 等它的 2 秒后，返回它打开的页面 */
	public static ActivityController<? extends Activity> launch() {
		// setup() takes the splash screen through create, start and resume; advancing the looper
		// clock then releases its delayed start of the next screen.
		Robolectric.buildActivity(SplashActivity.class).setup();
		idleFor(2000);
		return next();
	}

	/** 已看过引导时启动应用，等首页加载完；user 不为 null 时再登录 */
	@SuppressWarnings("unchecked")
	public static ActivityController<HomeActivity> home(String user, String password) {
		// With isFirstIn false the splash screen skips the guide, which the first-launch test
		// shows it opens otherwise.
		RuntimeEnvironment.getApplication().getSharedPreferences(SplashActivity.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstIn", false).commit();
		// The unchecked cast holds only because the flag above sends the splash screen to
		// HomeActivity.
		ActivityController<HomeActivity> home = (ActivityController<HomeActivity>) launch();
		idleUntilRequestsDone();
		if (user != null) {
			login(home, user, password);
		}
		return home;
	}

	/** 在首页点“登录”，输入用户名和密码登录，回到首页（onResume 后显示该用户） */
	public static void login(ActivityController<HomeActivity> home, String userName, String password) {
		// With nobody logged in, this label opens the login screen; next() takes that screen's
		// intent.
		home.get().findViewById(R.id.tv_login).performClick();
		ActivityController<? extends Activity> login = next();
		((TextView) login.get().findViewById(R.id.et_username)).setText(userName);
		((TextView) login.get().findViewById(R.id.et_password)).setText(password);
		login.get().findViewById(R.id.btn_login).performClick();
		// The wait is on the login screen closing, not only on requests; if it never closes, the
		// call fails after TIMEOUT_MS.
		idleUntil("login", () -> login.get().isFinishing());
		// Home stays alive under the login screen, so pause then resume is needed to run its
		// onResume.
		home.pause().resume();
		idleUntilRequestsDone();
	}

	/** 库里存下已登录的 alice */
	public static void addAlice() {
		// The user row is written straight into the database, with no request; other helpers look
		// data up under user id 10001.
		UserHelper.getInstance(RuntimeEnvironment.getApplication()).addUser(new UserEntity("S-10001-7f3a9c2e", "", "10001",
				"alice", 2, "", "", "", "", "张明", "", "", "", "", "", "", ""));
	}

	/** 首页点地址栏，choose 在地址页上选好，点确认，回到首页 */
	public static void switchAddress(ActivityController<HomeActivity> home, Consumer<SwitchAddressActivity> choose) {
		home.get().findViewById(R.id.selected_address_layout).performClick();
		// The cast fails if the address bar opened a different screen.
		SwitchAddressActivity switchAddress = (SwitchAddressActivity) next().get();
		// choose runs only after the address page's own requests are done, so what the page
		// fetches on start is already shown.
		idleUntilRequestsDone();
		choose.accept(switchAddress);
		switchAddress.findViewById(R.id.btn_mod).performClick();
		idleUntilRequestsDone();
		// Confirming must close the address page; the assertion fails here if it stays open.
		assertTrue(switchAddress.isFinishing());
		home.pause().resume();
		idleUntilRequestsDone();
	}

	/** 替身服务器记着用户的城市与文理科：测试改过之后用它改回来 */
	public static void restoreCity(Activity activity, String userId, String asId, String cityId) {
		// Both callbacks are empty, so the outcome is not checked; the wait below only lets the
		// task's requests complete.
		new SaveCityandSubjectAsyncTask(activity, userId, asId, cityId, new BaseAsyncTask.AsyncTaskCallBack() {
			@Override
			public void onAsyncTaskSucces(Object object) {
			}

			@Override
			public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {
			}
		});
		idleUntilRequestsDone();
	}

	/** 创建并显示应用最近一次 startActivity 打开的页面 */
	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> next() {
		// The intent is consumed, so a later call cannot return the same one; null means nothing
		// was started.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		try {
			// The class comes from the component name, so the intent must name an explicit
			// component.
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// The original intent is passed on, so the new screen sees its extras, such as the
			// user_id that the settings test checks.
			return Robolectric.buildActivity(c, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** 推进主线程，直到条件成立（后台线程与替身服务器在此期间应答） */
	public static void idleUntil(String what, BooleanSupplier condition) {
		// The deadline uses wall-clock time because the background threads run in real time, while
		// the main looper runs only when idled.
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			// idle() runs everything queued on the main looper, including results the background
			// threads posted since the last pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				// The short sleep gives the background threads real time to progress instead of
				// spinning.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void idleFor(long ms) {
		// Advances the looper clock, running delayed messages due within that span; no real time
		// passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** 替身服务器连不上（代理换成关着的端口）时执行 action，之后换回 */
	public static <T> T unreachable(Supplier<T> action) throws IOException {
		String port = System.getProperty("http.proxyPort");
		// Port 0 gets a free port from the OS; closing the socket at once leaves nothing listening
		// there, so connections are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			return action.get();
		} finally {
			// Restored even when action throws, so later code reaches the backend again.
			System.setProperty("http.proxyPort", port);
		}
	}

	/** 在应用读网络的 context 上设当前网络：type 为 TYPE_*（-1 无网络），subType 为移动网络制式 */
	public static void network(Context context, int type, int subType) {
		// A negative type gives null network info, which means offline; for example, network(ctx,
		// ConnectivityManager.TYPE_WIFI, 0) reports a connected wifi.
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType,
				true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** GET（本机地址不经代理），核对状态码；200 时核对类型（给了的话）与长度，返回内容 */
	public static byte[] get(String url, int status, String type) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setReadTimeout(5000);
		// A status other than the expected one fails at once; a non-200 expectation returns null
		// without reading the body.
		assertEquals(status, conn.getResponseCode());
		if (status != 200) {
			return null;
		}
		if (type != null) {
			assertEquals(type, conn.getContentType());
		}
		try (InputStream in = conn.getInputStream()) {
			byte[] body = in.readAllBytes();
			// The body must match Content-Length exactly, so a response without a length header
			// fails, since getContentLength then reports -1.
			assertEquals(conn.getContentLength(), body.length);
			return body;
		}
	}

	/** 数学（科目 2）阶段 201 的课程节点，挂到 parent 下，加入平铺列表 tree */
	public static CourseNodeEntity node(List<CourseNodeEntity> tree, CourseNodeEntity parent, String id, String name, int level) {
		CourseNodeEntity node = new CourseNodeEntity();
		node.setNodeId(id);
		node.setName(name);
		node.setLevel(level);
		// Type is level minus one, for example level 2 gives type "1"; subject and stage are
		// always 2 and 201.
		node.setType(String.valueOf(level - 1));
		node.setSubjectId("2");
		node.setStageId("201");
		// A null parent makes a root node; the node is appended to the flat list either way, so
		// building top-down keeps parents before their children.
		if (parent != null) {
			node.setParent(parent);
			parent.getChildren().add(node);
		}
		tree.add(node);
		return node;
	}

	/** 推进主线程，直到应用发出的请求（FinalHttp 的线程）都已应答并处理完 */
	public static void idleUntilRequestsDone() {
		idleUntil("requests", () -> {
			// Request threads are found by name among all live threads, since the test holds no
			// reference to them.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if ("FinalHttp".equals(t.getName()) && t.isAlive()) {
					return false;
				}
			}
			// Even with no request thread left, results they posted may still be queued, so the
			// looper must also be empty.
			return shadowOf(Looper.getMainLooper()).isIdle();
		});
	}

	/** 最近一次提示的文字（自定义视图的提示取其中的文字），没有提示为 null */
	public static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		// The text is null for a toast built from a custom view, so it is collected from that view
		// instead.
		String text = ShadowToast.getTextOfLatestToast();
		return text != null ? text : text(toast.getView());
	}

	/** 视图及其子视图里可见的文字，以空格隔开 */
	public static String text(View view) {
		// Hidden or gone views give an empty string, which the caller skips, so no double spaces
		// appear.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return "";
		}
		// A TextView returns its own text without descending; buttons and edit fields are
		// TextViews, so their labels count too.
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String t = text(group.getChildAt(i));
				if (t.length() > 0) {
					// For example, children reading "a", "" and "b" give "a b".
					sb.append(sb.length() > 0 ? " " : "").append(t);
				}
			}
		}
		return sb.toString();
	}

	/** 列表各行视图里的文字，以空格隔开 */
	public static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter with no recycled view, so off-screen rows
			// are read too; an empty row still adds a separating space.
			sb.append(i > 0 ? " " : "").append(text(list.getAdapter().getView(i, null, list)));
		}
		return sb.toString();
	}
}
