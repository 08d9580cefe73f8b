/*
 * Settings screen for the user named by the "user_id" extra. It loads that user's settings from
 * SettingHelper, falling back to both Wi-Fi-only flags on, and binds two toggles that store each
 * change at once. It also offers cache clearing, about, feedback, app-store rating and logout.
 * Logout stops the download service, starts the course-state and server logout tasks, deletes the
 * local user, and returns SETTING_CODE so the personal center closes as well.
 */
package com.ixleria.gaokao.center;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixleria.downloader.DownloadService;
import com.ixleria.downloader.dao.DownloadDAO;
import com.ixleria.gaokao.BaseActivity;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.center.entity.SettingEntity;
import com.ixleria.gaokao.center.task.ModCourseStateAsyncTask;
import com.ixleria.gaokao.databases.CourseHelper;
import com.ixleria.gaokao.databases.SettingHelper;
import com.ixleria.gaokao.databases.UserHelper;
import com.ixleria.gaokao.dialog.CleanCacheDialogFragment;
import com.ixleria.gaokao.dialog.CleanCacheDialogFragment.CleanCacheDialogListener;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.gaokao.user.task.LogoutAsyncTask;
import com.ixleria.gaokao.utils.CommonUtils;
import com.ixleria.gaokao.utils.ConstantsUtils;
import com.ixleria.gaokao.utils.PreferenceUtils;
import com.ixleria.gaokao.widget.CustomToast;
import com.umeng.analytics.MobclickAgent;

public class SettingActivity extends BaseActivity implements OnClickListener
{
	private TextView  title_name;
	private ImageView iv_close;
	private LinearLayout layout_clearcache;
	private LinearLayout layout_about;
	private LinearLayout layout_feedback;
	private LinearLayout layout_score;
	private ToggleButton tbutton_wifiplay;
	private ToggleButton tbutton_wifidownload;
	
	private String user_id;
	private Button btn_quit;
	/**
	 * In-memory copy of the stored flags, where 1 means on (checked) and 2 means off.
	 */
	private SettingEntity settingEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		MobclickAgent.onEvent(this, "gaokao_Push_SE");
		user_id = getIntent().getStringExtra("user_id");
		settingEntity = SettingHelper.getInstance(this).query(user_id);
		if(settingEntity == null) {
			// With no stored row, both flags default to 1 (on).
			settingEntity = new SettingEntity(user_id, 1, 1);
		}
		initUI();
	}

	private void initUI()
	{
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(R.string.setting);
		iv_close = (ImageView) findViewById(R.id.iv_close);
		iv_close.setOnClickListener(this);
		
		layout_clearcache = (LinearLayout) findViewById(R.id.layout_clearcache);
		layout_about = (LinearLayout) findViewById(R.id.layout_about);
		layout_feedback = (LinearLayout) findViewById(R.id.layout_feedback);
		layout_score = (LinearLayout) findViewById(R.id.layout_score);
		
		layout_clearcache.setOnClickListener(this);
		layout_about.setOnClickListener(this);
		layout_feedback.setOnClickListener(this);
		layout_score.setOnClickListener(this);
		
		btn_quit = (Button) findViewById(R.id.btn_quit);
		btn_quit.setOnClickListener(this);
		
		initToggleButton();
	}
	
	public void initToggleButton() {
		tbutton_wifiplay = (ToggleButton) findViewById(R.id.tbutton_wifiplay);
		// A value other than 1 or 2 leaves the toggle at its layout default.
		if(settingEntity.getOnlyWifiPlay() == 1) {
			tbutton_wifiplay.setChecked(true);
		}else if(settingEntity.getOnlyWifiPlay() == 2) {
			tbutton_wifiplay.setChecked(false);
		}
		
		// The listener is attached after setChecked, so setting the initial state does not write
		// to the database.
		tbutton_wifiplay.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					settingEntity.setOnlyWifiPlay(1);
				}else {
					settingEntity.setOnlyWifiPlay(2);
				}
				
				// insert writes both flags together. The Wi-Fi download value is re-read from
				// SettingHelper, not taken from settingEntity, so the stored one is written back
				// unchanged.
				SettingHelper.getInstance(SettingActivity.this).insert(user_id, settingEntity.getOnlyWifiPlay(), 
						SettingHelper.getInstance(SettingActivity.this).getOnlyWifiDownload(user_id));
			}
		});
		
		tbutton_wifidownload = (ToggleButton) findViewById(R.id.tbutton_wifidownload);
		if(settingEntity.getOnlyWifiDownload() == 1) {
			tbutton_wifidownload.setChecked(true);
		}else if(settingEntity.getOnlyWifiDownload() == 2) {
			tbutton_wifidownload.setChecked(false);
		}
		
		tbutton_wifidownload.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					settingEntity.setOnlyWifiDownload(1);
				}else {
					settingEntity.setOnlyWifiDownload(2);
				}
				
				// Mirrors the play toggle: the stored Wi-Fi play value is re-read and written back
				// next to the new download value.
				SettingHelper.getInstance(SettingActivity.this).insert(user_id, SettingHelper.getInstance(SettingActivity.this).getOnlyWifiPlay(user_id), settingEntity.getOnlyWifiDownload());
			}
		});
	}
	

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.iv_close)
		{
			finish();
		}else if(v.getId() == R.id.btn_quit) {
			logout();
		}else if(v.getId() == R.id.layout_clearcache) {
			cleanCache();
		}
		else if(v.getId() == R.id.layout_about) {
			CommonUtils.skip2Activity(this, AboutActivity.class);
		}
		else if(v.getId() == R.id.layout_feedback) {
			CommonUtils.skip2Activity(this, FeedBackActivity.class);
		}
		else if(v.getId() == R.id.layout_score) {
			// The market: URI asks an app-store app to open this package's page, so a handler for
			// that scheme is needed.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
		}

	}
	
	public void cleanCache() {
		CleanCacheDialogFragment cacheDialogFragment = new CleanCacheDialogFragment();
		cacheDialogFragment.setListener(new CleanCacheDialogListener()
		{

			@Override
			public void doPositive(boolean isCleanVideo)
			{
				// Only when video cleaning is chosen are the cache root folder and this user's
				// course and download records for the current city and AsId deleted. Otherwise
				// only the success toast is shown.
				if (isCleanVideo)
				{
					// 清除视频资源
					CommonUtils.DeleteFolder(ConstantsUtils.getCacheRootDir());
					// 清除数据库资源
					CourseHelper.getInstance(SettingActivity.this).delete(user_id, PreferenceUtils.getCityId(SettingActivity.this), PreferenceUtils.getAsId(SettingActivity.this));
					DownloadDAO.getInstance(SettingActivity.this).delete(user_id, PreferenceUtils.getCityId(SettingActivity.this), PreferenceUtils.getAsId(SettingActivity.this));
					CustomToast.makeText(SettingActivity.this, R.drawable.ic_right, R.string.cleancache_sucess,
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					CustomToast.makeText(SettingActivity.this, R.drawable.ic_right, R.string.cleancache_sucess,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void doNegative()
			{}
		});
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(cacheDialogFragment, "cacheDialogFragment");
		// Allows the dialog to be added even after state is saved; a dialog added then is not
		// restored.
		ft.commitAllowingStateLoss();
	}
	
	public void logout() {
		Intent intent = new Intent();
		intent.setClass(this, DownloadService.class);
		// Downloads are stopped before the user's data is removed below.
		this.stopService(intent);
		
		new ModCourseStateAsyncTask(this).start();
		// The session id is read here, before deleteUser, because it is no longer available
		// afterwards. The callbacks are empty, so the server's answer is ignored.
		new LogoutAsyncTask(this, UserHelper.getInstance(this).getLoginedUser().getSid(), new BaseAsyncTask.AsyncTaskCallBack() {
			@Override
			public void onAsyncTaskSucces(Object object) {
			}

			@Override
			public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {
			}
		});
		// The local user is deleted right away, whatever the server logout returns.
		UserHelper.getInstance(this).deleteUser();
		CustomToast.makeText(this,R.drawable.ic_right,"已退出",Toast.LENGTH_SHORT).show();
		
		// PersonalCenterActivity.SETTING_CODE makes that screen finish as well.
		this.setResult(PersonalCenterActivity.SETTING_CODE);
		this.finish();
		
	}

}
