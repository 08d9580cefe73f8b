/*
 * Checks three helpers in isolation: the request signature from CommonRequestParams, the network
 * type codes from NetUtil under shadowed connectivity, and FileUtil's playlist parsing and
 * in-place rewriting on files in a temporary folder.
 */
package com.ixleria.downloader.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.ixleria.gaokao.AppTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloaderUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void signIsMd5OfSortedParamsWithoutSignAndNulls() {
		// The sign entry and the null-valued sid must be left out, and the rest joined in key
		// order app_id, userId, vIds (a, u and v sort that way), whatever order the HashMap holds.
		Map<String, String> params = new HashMap<String, String>();
		params.put("vIds", "30111");
		params.put("userId", "10001");
		params.put("app_id", "YOUR_APP_ID");
		params.put("sid", null);
		params.put("sign", "old");
		// md5("app_id=YOUR_APP_ID&userId=10001&vIds=30111")
		assertEquals("7976e560ed263888b7aa0ad242ee3333", CommonRequestParams.getSign(params));
	}

	@Test
	public void networkTypeMapping() {
		Context context = RuntimeEnvironment.getApplication();
		// Each row is network type, subtype and expected code: no network 0, EDGE 1, UMTS 2, LTE
		// 3, Wi-Fi 4, Ethernet 5.
		int[][] cases = {
				{ -1, 0, 0 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, 1 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, 2 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, 3 },
				{ ConnectivityManager.TYPE_WIFI, 0, 4 },
				{ ConnectivityManager.TYPE_ETHERNET, 0, 5 },
		};
		for (int[] c : cases) {
			AppTestSupport.network(context, c[0], c[1]);
			assertEquals(Arrays.toString(c), c[2], NetUtil.getNetWorkType(context));
		}
		// A disconnected Wi-Fi network must still give 0, so the code checks the connection state
		// and not only the type.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals(0, NetUtil.getNetWorkType(context));
	}

	@Test
	public void playlistParsedAndRewrittenToLocalNames() throws Exception {
		File m3u8 = tmp.newFile("201111.m3u8");
		String media = "http://media.example/v/201111/";
		Files.write(m3u8.toPath(), ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
				+ "#EXT-X-KEY:METHOD=AES-128,URI=\"http://media.example/v/key.bin\"\n"
				+ "#EXTINF:10.0,\n" + media + "201111_0.ts\n#EXTINF:10.0,\n" + media + "201111_1.ts\n"
				+ "#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));

		// With a null root only absolute segment lines count, and they come back in playlist
		// order; the key URI is not a segment.
		assertEquals(Arrays.asList(media + "201111_0.ts", media + "201111_1.ts"), FileUtil.parseM3u8File(m3u8, null));

		// modifyM3u8File rewrites the file in place: the key URI becomes key_.bin, each segment
		// URL becomes its last path part, and every other line stays as it was.
		assertEquals(Arrays.asList("201111_0.ts", "201111_1.ts"), FileUtil.modifyM3u8File(m3u8));
		assertEquals("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
				+ "#EXT-X-KEY:METHOD=AES-128,URI=\"key_.bin\"\n"
				+ "#EXTINF:10.0,\n201111_0.ts\n#EXTINF:10.0,\n201111_1.ts\n#EXT-X-ENDLIST\n",
				new String(Files.readAllBytes(m3u8.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void secureSegmentLinesStayAbsoluteAndRelativeOnesTakeTheRoot() throws Exception {
		File m3u8 = tmp.newFile("s.m3u8");
		String media = "https://media.example/v/s/";
		Files.write(m3u8.toPath(), ("#EXTM3U\n#EXTINF:10.0,\n" + media + "s_0.ts\n#EXTINF:10.0,\n" + media + "s_1\n"
				+ "#EXTINF:10.0,\ns_2.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));

		// https segments stay as written, a name without .ts such as s_1 still counts as a
		// segment, and the relative s_2.ts gets the root prepended.
		assertEquals(Arrays.asList(media + "s_0.ts", media + "s_1", "http://root/s_2.ts"), FileUtil.parseM3u8File(m3u8, "http://root/"));
		assertEquals(Arrays.asList("s_0.ts", "s_1", "s_2.ts"), FileUtil.modifyM3u8File(m3u8));
		assertEquals("#EXTM3U\n#EXTINF:10.0,\ns_0.ts\n#EXTINF:10.0,\ns_1\n#EXTINF:10.0,\ns_2.ts\n#EXT-X-ENDLIST\n",
				new String(Files.readAllBytes(m3u8.toPath()), StandardCharsets.UTF_8));
	}
}
