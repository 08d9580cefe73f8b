/*
 * Sets a VideoInfo's online flag from its path; a null info, or a null or empty path, leaves the
 * flag unchanged.
 */
package net.ixleria.koolearnvideolib.utils;

import net.ixleria.koolearnvideolib.VideoInfo;

public class IxleriaVideoLibUtils {

	public void checkOnLine(VideoInfo mVideoInfo) {
		if (mVideoInfo != null && mVideoInfo.path != null && !"".equals(mVideoInfo.path)) {
			if (!mVideoInfo.path.contains("localhost") && mVideoInfo.path.contains("http")) {
				mVideoInfo.setOnline(true);
			}else {
				mVideoInfo.setOnline(false);
			}
			
		}
	}
	
}
