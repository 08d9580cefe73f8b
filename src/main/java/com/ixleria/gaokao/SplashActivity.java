/*
 * Shows the launch screen and logs a launch analytics event. After a two-second delay it reads the
 * first-launch flag from private preferences, opens the guide screen or the home screen, and then
 * finishes itself so back does not return to the splash.
 */
package com.ixleria.gaokao;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.ixleria.gaokao.home.HomeActivity;
import com.ixleria.gaokao.utils.Utils;
import com.umeng.analytics.MobclickAgent;

public class SplashActivity extends BaseActivity {

	/**
	 * The app's shared preferences file; other screens can read the first-launch flag from it
	 * under this name.
	 */
	public static final String SHAREDPREFERENCES_NAME = "ixleriaGaoKao";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MobclickAgent.onEvent(this, "gaokao_Launch");
		setContentView(R.layout.activity_splash);
		new Handler().postDelayed(new Runnable() {

			public void run() {
				// The user left the splash screen with back during the delay.
				if (isFinishing()) {
					return;
				}
				SharedPreferences settings = getSharedPreferences(
						SHAREDPREFERENCES_NAME, MODE_PRIVATE);
				// 取得相应的值，如果没有该值，说明还未写入，用true作为默认值
				boolean isFirstIn = settings.getBoolean("isFirstIn", true);

				if (isFirstIn) {
					Utils.goActivity(SplashActivity.this, GuideActivity.class);
				} else {
					Utils.goActivity(SplashActivity.this, HomeActivity.class);
				}

				SplashActivity.this.finish();
			}
		}, 2000);
	}
}
