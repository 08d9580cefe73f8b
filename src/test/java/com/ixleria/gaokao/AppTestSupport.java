package com.ixleria.gaokao;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.gaokao.home.task.SaveCityandSubjectAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * 测试共用：像桌面图标那样启动应用（SplashActivity），跟随应用启动的页面，在替身服务器应答期间
 * 推进主线程，读最近的提示。每个测试开始前调用 reset()。
 */
public final class AppTestSupport {

	private static final long TIMEOUT_MS = 15000;

	private AppTestSupport() {
	}

	/** 丢掉单例里上一个测试的数据库连接与缓存的请求头，清空偏好设置 */
	public static void reset() {
		for (Class<?> c : new Class<?>[] { UserHelper.class, CourseHelper.class, SubjectHelper.class,
				StageHelper.class, SettingHelper.class, DownloadDAO.class, DBManager.class, DownLoadM3U8Manager.class,
				DownLoadManager.class, RequestHeaderParams.class }) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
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
						throw new AssertionError(e);
					}
				}
			}
		}
		RuntimeEnvironment.getApplication().getSharedPreferences(SplashActivity.SHAREDPREFERENCES_NAME, 0).edit()
				.clear().commit();
	}

	/** 启动应用：SplashActivity 等它的 2 秒后，返回它打开的页面 */
	public static ActivityController<? extends Activity> launch() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		return next();
	}

	/** 已看过引导时启动应用，返回首页 */
	@SuppressWarnings("unchecked")
	public static ActivityController<HomeActivity> launchHome() {
		RuntimeEnvironment.getApplication().getSharedPreferences(SplashActivity.SHAREDPREFERENCES_NAME, 0).edit()
				.putBoolean("isFirstIn", false).commit();
		return (ActivityController<HomeActivity>) launch();
	}

	/** 在首页点“登录”，输入用户名和密码登录，回到首页（onResume 后显示该用户） */
	public static void login(ActivityController<HomeActivity> home, String userName, String password) {
		home.get().findViewById(R.id.tv_login).performClick();
		ActivityController<? extends Activity> login = next();
		((TextView) login.get().findViewById(R.id.et_username)).setText(userName);
		((TextView) login.get().findViewById(R.id.et_password)).setText(password);
		login.get().findViewById(R.id.btn_login).performClick();
		idleUntil("login", () -> login.get().isFinishing());
		home.pause().resume();
		idleUntilRequestsDone();
	}

	/** 替身服务器记着用户的城市与文理科：测试改过之后用它改回来 */
	public static void restoreCity(Activity activity, String userId, String asId, String cityId) {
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
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** 推进主线程，直到条件成立（后台线程与替身服务器在此期间应答） */
	public static void idleUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** 推进主线程，直到应用发出的请求（FinalHttp 的线程）都已应答并处理完 */
	public static void idleUntilRequestsDone() {
		idleUntil("requests", () -> {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if ("FinalHttp".equals(t.getName()) && t.isAlive()) {
					return false;
				}
			}
			return shadowOf(Looper.getMainLooper()).isIdle();
		});
	}

	/** 最近一次提示的文字（自定义视图的提示取其中的文字），没有提示为 null */
	public static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		String text = ShadowToast.getTextOfLatestToast();
		return text != null ? text : text(toast.getView());
	}

	/** 视图及其子视图里可见的文字，以空格隔开 */
	public static String text(View view) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String t = text(group.getChildAt(i));
				if (t.length() > 0) {
					sb.append(sb.length() > 0 ? " " : "").append(t);
				}
			}
		}
		return sb.toString();
	}
}
