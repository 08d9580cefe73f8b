/*
 * Read-only profile screen that fills the user name, real name and sex from the locally stored
 * logged-in user. It fetches the avatar in the background the same way the personal center does.
 */
package com.ixleria.gaokao.center;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixleria.gaokao.BaseActivity;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.databases.UserHelper;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.gaokao.home.task.GetHeaderImageAsyncTask;
import com.ixleria.gaokao.user.entity.UserEntity;
import com.ixleria.gaokao.widget.CircularImage;

import net.tsz.afinal.FinalBitmap;

public class PersonalInfoActivity extends BaseActivity implements OnClickListener
{
	private TextView  title_name;
	private ImageView iv_close;
	
	private CircularImage iv_header;
	private TextView tv_username;
	private TextView tv_realname;
	private TextView tv_sex;
	
	private UserEntity userEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personalinfo);
		// initUI uses this without a null check, so the screen requires a logged-in user.
		userEntity = UserHelper.getInstance(this).getLoginedUser();
		initUI();
		headerRequest("1");
	}

	private void initUI()
	{
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(R.string.center_info);
		iv_close = (ImageView) findViewById(R.id.iv_close);
		iv_close.setOnClickListener(this);
		
		iv_header = (CircularImage) findViewById(R.id.iv_header);
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_realname = (TextView) findViewById(R.id.tv_realname);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		
		tv_username.setText(userEntity.getUser_name());
		
		String real_name = userEntity.getReal_name();
		// A null or empty real name shows the "未填" placeholder.
		if(TextUtils.isEmpty(real_name)) {
			tv_realname.setText("未填");
		}else {
			tv_realname.setText(real_name);
		}
		
		int sex = userEntity.getSex();
		// Sex code 1 is shown as 女 and 2 as 男; any other value shows the placeholder.
		if(sex == 1) {
			tv_sex.setText("女");
		}else if(sex == 2) {
			tv_sex.setText("男");
		}else {
			tv_sex.setText("未填");
		}
	}
	

	@Override
	public void onClick(View v)
	{
		// Only the close button has this listener.
		if (v.getId() == R.id.iv_close)
		{
			finish();
		}
	}
	
	/**
	 * A null result keeps the view's current image; the failure callback does nothing.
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
						FinalBitmap finalBitmap = FinalBitmap.create(PersonalInfoActivity.this);
						finalBitmap.display(iv_header, headImage);
					}
					
				}

				@Override
				public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg)
				{}
			});
		}
	}

}
