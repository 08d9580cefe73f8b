/*
 * Each refresh reads the total received bytes and the elapsed time, returns the rate since the
 * previous reading and keeps the new reading.
 */
package net.ixleria.koolearnvideolib.utils;

import android.net.TrafficStats;
import android.os.SystemClock;

/**
 * 网速：自上次调用（或创建）以来本机收到的字节数，折算成 KB/s。
 */
public class IxleriaVideoTrafficUtils {

	private long mLastBytes = TrafficStats.getTotalRxBytes();
	private long mLastTime = SystemClock.elapsedRealtime();

	public String refresh() {
		long bytes = TrafficStats.getTotalRxBytes();
		long now = SystemClock.elapsedRealtime();
		if (bytes == TrafficStats.UNSUPPORTED || mLastBytes == TrafficStats.UNSUPPORTED) {
			return "--KB/s";
		}
		// Example: 2048000 bytes over 1000 ms gives 2048000*1000/1024/1000 = 2000 KB/s; a zero
		// interval gives 0.
		long speed = now > mLastTime ? (bytes - mLastBytes) * 1000 / 1024 / (now - mLastTime) : 0;
		mLastBytes = bytes;
		mLastTime = now;
		return speed + "KB/s";
	}
}
