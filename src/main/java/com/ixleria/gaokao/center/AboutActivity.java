/*
 * Shows the app's version name under an About title, and its close icon simply finishes the
 * activity.
 */
package com.ixleria.gaokao.center;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixleria.gaokao.BaseActivity;
import com.ixleria.gaokao.R;

/**
 * 关于：应用名与版本号
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		((TextView) findViewById(R.id.title_name)).setText(R.string.about);
		findViewById(R.id.iv_close).setOnClickListener(this);
		// Starts empty so the version line still renders when the package lookup fails.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.tv_about_version)).setText(getString(R.string.about_version, version));
	}

	@Override
	public void onClick(View v) {
		// This is the only listener in the class, so every click closes the screen.
		finish();
	}
}
