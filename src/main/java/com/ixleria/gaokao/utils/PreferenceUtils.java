/*
 * All accessors work on one private SharedPreferences file named by SplashActivity's constant.
 * Each setter opens its own editor and commits synchronously, so a getter called right after a
 * save already sees the new value.
 */
package com.ixleria.gaokao.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixleria.gaokao.SplashActivity;

/**
 * 应用偏好设置：当前文理ID与城市ID（未设置为 null）、非WiFi播放/缓存是否记住选择（0 否，1 是）、
 * 忽略升级的版本（发布日期，默认 0）。
 */
public class PreferenceUtils {

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(SplashActivity.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/** 先文理ID后城市ID；传 null 即清除 */
	public static void saveCityIdAndAsId(Context context, String asId, String cityId) {
		// Both keys go in one edit and one commit, so the pair is written together by this call.
		getPreferences(context).edit().putString("asId", asId).putString("cityId", cityId).commit();
	}

	public static String getCityId(Context context) {
		return getPreferences(context).getString("cityId", null);
	}

	public static String getAsId(Context context) {
		return getPreferences(context).getString("asId", null);
	}

	public static void saveUserPlaySelected(Context context, int selected) {
		getPreferences(context).edit().putInt("userPlaySelected", selected).commit();
	}

	public static int getUserPlaySelectd(Context context) {
		// The method name and the stored key are spelled differently; the key string is what is
		// saved, so renaming the method is harmless but changing the key loses saved choices. The
		// same holds for the download choice.
		return getPreferences(context).getInt("userPlaySelected", 0);
	}

	public static void saveUserDownloadSelected(Context context, int selected) {
		getPreferences(context).edit().putInt("userDownloadSelected", selected).commit();
	}

	public static int getUserDownloadSelectd(Context context) {
		return getPreferences(context).getInt("userDownloadSelected", 0);
	}

	public static void saveIgnoredVersion(Context context, long version) {
		getPreferences(context).edit().putLong("ignoredVersion", version).commit();
	}

	public static long getIgnoredVersion(Context context) {
		return getPreferences(context).getLong("ignoredVersion", 0);
	}
}
