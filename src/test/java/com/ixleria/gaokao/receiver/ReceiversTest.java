/*
 * Tests the two broadcast receivers declared in the manifest. One logs network changes as
 * analytics events; the other deletes the cache root when this app's own package is removed.
 * send() delivers a broadcast as the system would: it resolves the receiver from the manifest's
 * filters, creates it and calls onReceive.
 */
package com.ixleria.gaokao.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.ixleria.gaokao.AppTestSupport;
import com.ixleria.gaokao.utils.ConstantsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** 清单里声明的两个接收器，广播像系统那样发给应用 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AppTestSupport.reset();
		// Each test also opens home as a guest before any broadcast is sent.
		AppTestSupport.home(null, null);
	}

	/**
	 * 像系统那样投递：按清单里的 intent-filter 找到接收器，新建一个，调 onReceive。
	 * （Robolectric 只按 action 注册清单里的接收器，带 package: 数据的广播经 sendBroadcast 到不了。）
	 */
	private void send(Intent intent) throws Exception {
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one receiver must match, so a filter change that drops or duplicates a match
		// fails here.
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
				.onReceive(app, intent);
	}

	@Test
	public void networkChangesAreReportedAsNoneWifiOrG() throws Exception {
		// Clears earlier log lines, so only the three events from this loop are compared.
		ShadowLog.clear();
		// Each pair is a network type and subtype. -1 gives the none event, WiFi gives wifi and
		// mobile LTE gives G.
		for (int[] network : new int[][] { { -1, 0 }, { ConnectivityManager.TYPE_WIFI, 0 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE } }) {
			AppTestSupport.network(app, network[0], network[1]);
			send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		List<String> events = new ArrayList<>();
		// The events are read back from log lines under the MobclickAgent tag, in the order they
		// were sent.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
			events.add(item.msg);
		}
		assertEquals("[gaokao_NetStatus {netStatusWillChange=none}, gaokao_NetStatus {netStatusWillChange=wifi}, "
				+ "gaokao_NetStatus {netStatusWillChange=G}]", events.toString());
	}

	@Test
	public void removingThisAppDeletesTheCacheRoot() throws Exception {
		File root = new File(ConstantsUtils.getCacheRootDir());
		// Creates nested directories, so the delete has to remove a non-empty tree.
		new File(root, "10001/2/110100").mkdirs();
		Uri own = Uri.parse("package:" + app.getPackageName());
		// An add, a replace and another package's removal all leave the root in place.
		send(new Intent(Intent.ACTION_PACKAGE_ADDED, own));
		send(new Intent(Intent.ACTION_PACKAGE_REPLACED, own));
		send(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other")));
		assertTrue(root.exists());
		// Only the removal of this app's own package deletes the root.
		send(new Intent(Intent.ACTION_PACKAGE_REMOVED, own));
		assertFalse(root.exists());
	}
}
