/*
 * Personal center menu for the logged-in user. It shows the user name, fetches the avatar in the
 * background, and opens the profile, cache or settings screens. Settings is started for a result.
 * When settings returns SETTING_CODE, which SettingActivity sets on logout, this screen finishes
 * too.
 */
package com.ixleria.gaokao.center;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleria.gaokao.BaseActivity;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.center.cache.MyCacheActivity;
import com.ixleria.gaokao.databases.UserHelper;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.gaokao.home.task.GetHeaderImageAsyncTask;
import com.ixleria.gaokao.user.entity.UserEntity;
import com.ixleria.gaokao.widget.CircularImage;
import com.umeng.analytics.MobclickAgent;

import net.tsz.afinal.FinalBitmap;

public class PersonalCenterActivity extends BaseActivity implements OnClickListener
{
	/**
	 * Used as the request code when starting settings and also as the result code settings
	 * returns; onActivityResult compares only the result code.
	 */
	public static final int SETTING_CODE = 10001;
	private ImageView iv_close;
	private CircularImage iv_header;
	private TextView title_name;
	private LinearLayout layout_wo;
	private LinearLayout layout_hc;
	private LinearLayout layout_setting;
	private TextView tv_userName;
	private UserEntity userEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personalcenter);
		MobclickAgent.onEvent(this, "gaokao_Push_UC");
		// initUI reads the user name from it without a null check, so a logged-in user is
		// required.
		userEntity = UserHelper.getInstance(this).getLoginedUser();
		initUI();
		headerRequest("1");
	}

	private void initUI()
	{
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(R.string.center_i);
		iv_close = (ImageView) findViewById(R.id.iv_close);
		iv_close.setOnClickListener(this);

		layout_wo = (LinearLayout) findViewById(R.id.layout_wo);
		layout_hc = (LinearLayout) findViewById(R.id.layout_hc);
		layout_setting = (LinearLayout) findViewById(R.id.layout_setting);
		layout_wo.setOnClickListener(this);
		layout_hc.setOnClickListener(this);
		layout_setting.setOnClickListener(this);


		tv_userName = (TextView) findViewById(R.id.tv_userName);
		tv_userName.setText(userEntity.getUser_name());
		iv_header = (CircularImage) findViewById(R.id.iv_header);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.layout_wo)
		{
			skip2Activity(PersonalInfoActivity.class);
		}
		else if (v.getId() == R.id.layout_hc)
		{
			skip2Activity(MyCacheActivity.class);
		}
		else if (v.getId() == R.id.layout_setting)
		{
			Intent intent = new Intent();
			intent.setClass(this, SettingActivity.class);
			// SettingActivity reads this extra as the key for its per-user settings.
			intent.putExtra("user_id", userEntity.getUser_id());
			startActivityForResult(intent, SETTING_CODE);
		}
		else if (v.getId() == R.id.iv_close)
		{
			finish();
		}

	}

	public void skip2Activity(Class<?> clazz)
	{
		Intent intent = new Intent();
		intent.setClass(this, clazz);
		startActivity(intent);
	}
	
	/**
	 * Re-reads the logged-in user instead of using the field and does nothing when none is stored.
	 * On success the result is cast to an image address string that FinalBitmap loads into the
	 * circular view; a null result leaves the layout's image as is.
	 */
	public void headerRequest(String type) {
		UserEntity userEntity = UserHelper.getInstance(this).getLoginedUser();
		if (userEntity != null)
		{
			new GetHeaderImageAsyncTask(this, userEntity.getSid(), type, new BaseAsyncTask.AsyncTaskCallBack()
			{

				@Override
				public void onAsyncTaskSucces(Object object)
				{
					String headImage = (String) object;
					if (headImage != null)
					{
						FinalBitmap finalBitmap = FinalBitmap.create(PersonalCenterActivity.this);
						finalBitmap.display(iv_header, headImage);
					}
					
				}

				@Override
				public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg)
				{}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// requestCode is not checked, so any child screen returning SETTING_CODE closes this one.
		if(resultCode == SETTING_CODE) {
			this.finish();
		}
	}
}
