/*
 * Runs the home screen, which shows the login name or login link, the avatar, the chosen province,
 * the arts/science stream and the subject courses for that choice. Each onResume reads the
 * logged-in user and starts a chain. First areaRequest fetches address data and picks the stream
 * and city, then request fetches the subject list for that stream and fills layout_course_conent
 * with either a course fragment or an empty-state fragment. Separately, onCreate clears saved play
 * and download choices, starts a course-state task and checks for an app upgrade. onDestroy stops
 * the download service.
 */
package com.ixleria.gaokao.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixleria.downloader.DownloadService;
import com.ixleria.gaokao.BaseActivity;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.center.PersonalCenterActivity;
import com.ixleria.gaokao.center.task.ModCourseStateAsyncTask;
import com.ixleria.gaokao.databases.SubjectHelper;
import com.ixleria.gaokao.databases.UserHelper;
import com.ixleria.gaokao.dialog.UpgradeDialogFragment;
import com.ixleria.gaokao.home.entity.AppEntity;
import com.ixleria.gaokao.home.entity.ProvinceEntity;
import com.ixleria.gaokao.home.entity.SubjectEntity;
import com.ixleria.gaokao.home.entity.SwitchAddressEntity;
import com.ixleria.gaokao.home.fragment.HomeCourseFragment;
import com.ixleria.gaokao.home.fragment.HomeNoCourseFragment;
import com.ixleria.gaokao.home.task.AddressAsyncTask;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.gaokao.home.task.GetAllSubjectsInfoAsyncTask;
import com.ixleria.gaokao.home.task.GetHeaderImageAsyncTask;
import com.ixleria.gaokao.home.task.UpgradeAppAsyncTask;
import com.ixleria.gaokao.user.LoginActivity;
import com.ixleria.gaokao.user.entity.UserEntity;
import com.ixleria.gaokao.utils.ASType;
import com.ixleria.gaokao.utils.PreferenceUtils;
import com.ixleria.gaokao.widget.CircularImage;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class HomeActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_wenli;
	private TextView tv_city;
	private TextView tv_login;
	private LinearLayout selected_address_layout;
	private UserEntity userEntity;
	/**
	 * Holds the latest address response and is replaced on every successful areaRequest.
	 */
	public SwitchAddressEntity addressEntity;
	private FrameLayout header_layout;
	private CircularImage home_iv_header;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		MobclickAgent.onEvent(this, "gaokao_Push_SU");
		
		//清除播放、下载相关标志（异常退出时保存）
		PreferenceUtils.saveUserPlaySelected(this, 0);
		PreferenceUtils.saveUserDownloadSelected(this, 0);
		
		new ModCourseStateAsyncTask(this).start();
		initUI();
		checkAppVersion();
	}
	
	private void initUI() {
		//清除上一次登录的城市信息
		PreferenceUtils.saveCityIdAndAsId(this, null, null);
		header_layout = (FrameLayout) findViewById(R.id.header_layout);
		home_iv_header = (CircularImage) findViewById(R.id.home_iv_header);
		tv_login = (TextView) findViewById(R.id.tv_login);
		selected_address_layout = (LinearLayout) findViewById(R.id.selected_address_layout);
		tv_city = (TextView) findViewById(R.id.tv_city);
		tv_wenli = (TextView) findViewById(R.id.tv_wenli);
		
		header_layout.setOnClickListener(this); //头像
		tv_login.setOnClickListener(this);
		selected_address_layout.setOnClickListener(this);
	}
	
	/**
	 * classType is the stream id chosen in areaRequest. A null user_id means the user is logged
	 * out, and in that case nothing is stored locally.
	 */
	public void request(final String user_id, final String classType) {
		new GetAllSubjectsInfoAsyncTask(this, user_id, classType, new BaseAsyncTask.AsyncTaskCallBack() {
					@Override
					public void onAsyncTaskSucces(Object object) {
						final List<SubjectEntity> subjectList = (List<SubjectEntity>) object;
						// A null list changes nothing on screen, so whatever fragment was shown
						// before stays.
						if (subjectList != null) {
								if (user_id != null) { // 用户登录状态，将数据存入数据库
									// The database write runs on a separate thread so the UI
									// thread is not blocked. The city id is read when the thread
									// runs, so it uses whatever value is saved at that moment.
									new Thread(new Runnable() {
										@Override
										public void run() {
											SubjectHelper.getInstance(HomeActivity.this).insertList(user_id,
													PreferenceUtils.getCityId(HomeActivity.this), classType, subjectList);
										}
									}).start();
								}
							// 当加载的学科课程成功，但是学科列表为空，加载初始默认界面，
							if (subjectList.size() > 0) {
								// Non-empty lists go to HomeCourseFragment under the bundle key
								// subjectList; the cast needs the returned list to implement
								// Serializable.
								HomeCourseFragment homeCourseFragment = new HomeCourseFragment();
								Bundle bundle = new Bundle();
								bundle.putSerializable("subjectList", (Serializable) subjectList);
								homeCourseFragment.setArguments(bundle);
								FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
								transaction.replace(R.id.layout_course_conent, homeCourseFragment);
								transaction.commitAllowingStateLoss();
							} else {
								// An empty list shows the no-course fragment instead of an empty
								// course view.
								HomeNoCourseFragment noCourseFragment = new HomeNoCourseFragment();
								FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
								transaction.replace(R.id.layout_course_conent, noCourseFragment);
								transaction.commitAllowingStateLoss();
							}
						}
					}

					@Override
					public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {

					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-read on every resume, so a login or logout on another screen shows when the user
		// comes back. onClick uses this field to pick its destination.
		userEntity = UserHelper.getInstance(this).getLoginedUser();
		if (userEntity == null) {
			tv_login.setText("登录");
			home_iv_header.setImageResource(R.drawable.home_title_header_cover);
			// A logged-out user gets the default cover image and no avatar request.
			areaRequest(null);
		} else {
			tv_login.setText(userEntity.getUser_name());
			areaRequest(userEntity.getUser_id());
			headerRequest("1");
		}
	}
	
	public void areaRequest (final String userId){
		new AddressAsyncTask(this, userId, "1", new BaseAsyncTask.AsyncTaskCallBack() {
			@Override
			public void onAsyncTaskSucces(Object object) {
				addressEntity = (SwitchAddressEntity) object;
				String defaultAS = null;
				String defaultCity = null;
				if (userId != null) { // 登录情况下使用用户默认地址
					// For a logged-in user, the server's defaults are always used and are written
					// to preferences.
					defaultAS = addressEntity.getDefaultAS();
					defaultCity = addressEntity.getDefaultCity();
					PreferenceUtils.saveCityIdAndAsId(HomeActivity.this, defaultAS, defaultCity);
				} else { // 未登录情况下使用首页选择地址
					// For a logged-out user, values saved from the address screen are used. initUI
					// clears them on every creation, so the first resume after launch falls back
					// to the server defaults below, which this branch does not save.
					defaultAS = PreferenceUtils.getAsId(HomeActivity.this);
					defaultCity = PreferenceUtils.getCityId(HomeActivity.this);
					if (defaultAS == null || defaultCity == null) { // 第一次进入首页
						defaultAS = addressEntity.getDefaultAS();
						defaultCity = addressEntity.getDefaultCity();
						
					}
				}
				// Both values are parsed as integers. A stream id matching neither ART nor science
				// leaves the label unchanged.
				if (Integer.parseInt(defaultAS) == ASType.ART.getId()) {
					tv_wenli.setText(ASType.ART.getName());
				} else if (Integer.parseInt(defaultAS) == ASType.science.getId()) {
					tv_wenli.setText(ASType.science.getName());
				}
				List<ProvinceEntity> provinceList = addressEntity.getProvinceList();
				// The first province whose id equals the city id sets the label. With no match,
				// the label keeps its previous text.
				for (int i = 0; i < provinceList.size(); i++) {
					ProvinceEntity provinceEntity = provinceList.get(i);
					if (provinceEntity.getId() == Integer.parseInt(defaultCity)) {
						tv_city.setText(provinceEntity.getProvinceName());
						break;
					}
				}
				// The subject request takes the stream id, not the city, as its class type.
				request(userId, defaultAS);
			}

			@Override
			public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The header and the login text behave alike. A logged-in user goes to the personal
		// center; a logged-out user goes to login with the slide-in animation, which
		// overridePendingTransition applies to the transition just started.
		case R.id.header_layout:  //头像
			if (userEntity != null) { // 登录
				skip2Activity(PersonalCenterActivity.class);
			} else { // 未登录
				skip2Activity(LoginActivity.class);
				//添加进入登录界面动画
				overridePendingTransition(R.anim.buttomin , 0);
			}
			break;
		case R.id.tv_login: 
			if (userEntity != null) { // 登录
				skip2Activity(PersonalCenterActivity.class);
			} else { // 未登录
				skip2Activity(LoginActivity.class);
				//添加进入登录界面动画
				overridePendingTransition(R.anim.buttomin , 0);
			}
			break;
		case R.id.selected_address_layout: //地址选择
			Intent intent = new Intent();
			intent.setClass(this, SwitchAddressActivity.class);
			startActivity(intent);
			//添加进入地址选择界面动画
			overridePendingTransition(R.anim.buttomin , 0);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Starts the given activity with an explicit intent that carries no extras.
	 */
	public void skip2Activity(Class<?> clazz){
		Intent intent = new Intent();
		intent.setClass(this, clazz);
		startActivity(intent);
	}
	
	/**
	 * Time of the last back press that showed the exit toast; 0 means there has been none yet.
	 */
	private long exitTime = 0;
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN) {
            // Two back presses within 2000 ms exit. For example, a press at 10000 ms shows the
            // toast and stores 10000; a press at 11500 ms, 1500 later, finishes, while one at
            // 12500 ms would show the toast again. The key is consumed either way.
            if((System.currentTimeMillis()-exitTime) > 2000) {
                Toast.makeText(getApplicationContext(),"再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	public void checkAppVersion() {
		new UpgradeAppAsyncTask(this, new BaseAsyncTask.AsyncTaskCallBack() {
			@Override
			public void onAsyncTaskSucces(Object object) {
				final AppEntity appEntity = (AppEntity) object;
				Long ignoredVersion = PreferenceUtils.getIgnoredVersion(HomeActivity.this);
				// The dialog shows only when a publish date is present, differs from the date the
				// user chose to ignore, and the status is 2. The date string is parsed as a long
				// for the comparison.
				if (!appEntity.getPublishDate().equals("") && ignoredVersion != Long.parseLong(appEntity.getPublishDate()) && appEntity.getStatus() == 2) {
					UpgradeDialogFragment dialogFragment = new UpgradeDialogFragment();
					Bundle bundle = new Bundle();
					bundle.putSerializable("entity", appEntity);
					dialogFragment.setArguments(bundle);
					dialogFragment.setListener(new UpgradeDialogFragment.UpgradeDialogListener() {
						
						@Override
						public void go() {
							Intent  intent=new Intent();
						      intent.setAction("android.intent.action.VIEW");
						      Uri content_url = Uri.parse(appEntity.getDownloadPath());
						      intent.setData(content_url);
						      startActivity(intent);
						      // The download page opens in every case, and a forceUpdateStatus of
						      // 2 also closes the home screen.
						      if (appEntity.forceUpdateStatus == 2) {
						    	  finish();
						      }
						}
						
						@Override
						public void cancel(boolean isIgnore) {
							// Ignoring stores this publish date, so the same release no longer
							// brings up the dialog while that value stays saved.
							if (isIgnore) {
								PreferenceUtils.saveIgnoredVersion(HomeActivity.this, Long.parseLong(appEntity.publishDate));
							}
						}
					});
					FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
					// The dialog is added by tag and committed allowing state loss, so it still
					// goes through if the callback arrives after the activity state was saved.
					beginTransaction.add(dialogFragment, "dialogFragment");
					beginTransaction.commitAllowingStateLoss();
				}
			}

			@Override
			public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {
					
			}
		});
	}
	
	public void headerRequest(String type) {
		// Reads the user again rather than using the field, and does nothing when logged out. The
		// avatar changes only when the task returns a non-null image address, which FinalBitmap
		// loads into the header view.
		UserEntity userEntity = UserHelper.getInstance(this).getLoginedUser();
		if(userEntity!=null){
			new GetHeaderImageAsyncTask(this, userEntity.getSid(), type, new BaseAsyncTask.AsyncTaskCallBack() {
						
						@Override
						public void onAsyncTaskSucces(Object object) {
							String headImage = (String) object;
							if (headImage != null) {
								FinalBitmap finalBitmap = FinalBitmap.create(HomeActivity.this);
								finalBitmap.display(home_iv_header, headImage);
							}
						}
						
						@Override
						public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {
							
						}
					});
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The download service is stopped with an explicit intent whenever this activity is
		// destroyed, including after the double-back exit.
		Intent intent = new Intent();
		intent.setClass(this, DownloadService.class);
		stopService(intent);
	}
}
