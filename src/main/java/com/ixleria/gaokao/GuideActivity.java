/*
 * The first-run guide screen: its single button marks the app as already launched and moves on to
 * the home screen.
 */
package com.ixleria.gaokao;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.ixleria.gaokao.home.HomeActivity;
import com.ixleria.gaokao.utils.Utils;

/**
 * 首次启动的引导页：点“立即体验”后记下已不是首次启动（isFirstIn 为 false），进入首页
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		findViewById(R.id.btn_guide_start).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		SharedPreferences settings = getSharedPreferences(SplashActivity.SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		// commit() writes synchronously, so the flag is stored before the next screen starts; it
		// uses the file named by SplashActivity.SHAREDPREFERENCES_NAME.
		settings.edit().putBoolean("isFirstIn", false).commit();
		Utils.goActivity(this, HomeActivity.class);
		// finish() takes the guide off the back stack, so pressing Back on the home screen does
		// not return here.
		finish();
	}
}
