/*
 * Static setters and getters that keep three values in the app's default SharedPreferences: an int
 * play state under isPause, a CPU type string under cputype, and a native library path under
 * sopath. Each call fetches the preferences again from the Context it is given.
 */
package net.ixleria.koolearnvideolib.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class VideoLibSharedPreferences {

	public static void setVideoPlayState(Context mContext, int isPause) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// commit() writes synchronously on the calling thread before it returns, and the same
		// holds for the other setters.
		mPreferences.edit().putInt("isPause", isPause).commit();
	}

	public static int getVideoPlayState(Context mContext) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Returns 0 when no state has been saved yet.
		return mPreferences.getInt("isPause", 0);
	}

	public static void setCpuType(Context mContext, String cputype) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mPreferences.edit().putString("cputype", cputype).commit();
	}

	public static String getCpuType(Context mContext) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// An empty string means no CPU type is stored yet, and DownloadNativeSoHelp.startCheck
		// takes that as the cue to bind the download service.
		return mPreferences.getString("cputype", "");
	}
	
	public static void setSoPaht(Context mContext, String soPath) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mPreferences.edit().putString("sopath", soPath).commit();
	}

	public static String getSoPaht(Context mContext) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		return mPreferences.getString("sopath", "");
	}
}
