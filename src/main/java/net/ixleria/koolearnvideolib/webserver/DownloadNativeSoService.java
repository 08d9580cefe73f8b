/*
 * Detects the CPU type for a bound client. The client takes the service from
 * MSGBinder.getServices, sets the listener and then calls startCheckAndDowonload. The check runs
 * on a new thread, and every result or RuntimeException is posted to the main looper for the
 * listener.
 */
package net.ixleria.koolearnvideolib.webserver;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.baidu.cyberplayer.utils.VersionManager;

/**
 * 检测 CPU 类型，决定能否用百度解码库。检测在后台线程进行，结果回到主线程交给监听者。
 */
public class DownloadNativeSoService extends Service {

	/**
	 * Passed as the timeout of the CPU lookup.
	 */
	private static final int CHECK_TIMEOUT = 10000;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Used without a null check in the posted runnables, so it must be set before the check
	 * starts.
	 */
	private DownloadNativeSoInterface mListener;

	public class MSGBinder extends Binder {
		public DownloadNativeSoService getServices() {
			return DownloadNativeSoService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new MSGBinder();
	}

	public void setDownloadProgressLintener(DownloadNativeSoInterface listener) {
		mListener = listener;
	}

	/**
	 * soPath 是解码库要放的目录。没有可下载的解码库（CPU 类型为 UNKNOWN）时报告第 0 步。
	 */
	public void startCheckAndDowonload(String soPath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 没有配置百度的 AK/SK
					VersionManager.getInstance().getCurrentSystemCpuTypeAndFeature(CHECK_TIMEOUT, null, null,
							new VersionManager.RequestCpuTypeAndFeatureCallback() {
								@Override
								public void onComplete(final VersionManager.CPU_TYPE type, final int feature) {
									mMainHandler.post(new Runnable() {
										@Override
										public void run() {
											mListener.postAction(0, type, feature);
										}
									});
								}
							});
				} catch (final RuntimeException e) {
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							mListener.onDownloadSoError("检测CPU类型失败：" + e.getMessage());
						}
					});
				}
			}
		}).start();
	}
}
