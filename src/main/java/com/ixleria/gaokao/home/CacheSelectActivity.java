/*
 * Lets the user pick course nodes under one parent node and queue their videos for offline
 * caching. init reads nodeId, subjectId and titleName from the launching intent and hosts a
 * CacheSelectFragment in layout_content. The fragment reports selection counts and network results
 * back through the listener callbacks, which drive the start button label, the select-all box and
 * the visibility of the bottom bars. Starting a cache joins the selected node ids into one string,
 * checks the network and the per-user only-WiFi setting, then fetches video entries and hands each
 * to the fragment to download.
 */
package com.ixleria.gaokao.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixleria.downloader.utils.Constants;
import com.ixleria.downloader.utils.NetUtil;
import com.ixleria.gaokao.BaseActivity;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.center.cache.CacheManagerActivity;
import com.ixleria.gaokao.databases.SettingHelper;
import com.ixleria.gaokao.databases.UserHelper;
import com.ixleria.gaokao.dialog.NotWifiDialogFragment;
import com.ixleria.gaokao.home.entity.CourseNodeEntity;
import com.ixleria.gaokao.home.entity.VideoEntity;
import com.ixleria.gaokao.home.fragment.CacheLoadFailureFragment;
import com.ixleria.gaokao.home.fragment.CacheSelectFragment;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.gaokao.home.task.GetVideoFilesAsyncTask;
import com.ixleria.gaokao.user.entity.UserEntity;
import com.ixleria.gaokao.utils.CommonUtils;
import com.ixleria.gaokao.utils.PreferenceUtils;
import com.ixleria.gaokao.utils.Utils;

import java.util.List;

/**
 * 缓存选课（课程节点选择）
 */
public class CacheSelectActivity extends BaseActivity implements View.OnClickListener, CacheSelectFragment.OnCacheSelectedListener, CompoundButton.OnCheckedChangeListener {
	private ImageView iv_close;
	private TextView tv_cache_size;
	private Button btn_manager;
	private Button btn_start;
	private CheckBox cb_all;
	private CacheSelectFragment cacheSelectFragment;
	private UserEntity userEntity;
	/**
	 * Stays null when nobody is logged in, and is then passed as null to the fragment, the
	 * settings lookup, the manager screen and the video request.
	 */
	private String user_id;
	private String nodeId;
	private String subjectId;
	private String titleName;
	private RelativeLayout layout_buttom_edit;
	private LinearLayout layout_sdsize;
	private RelativeLayout rl_all;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cacheselect);
		userEntity = UserHelper.getInstance(this).getLoginedUser();
		if (userEntity == null) {
			user_id = null;
		} else {
			user_id = userEntity.getUser_id();
		}
		
		initUI();
		init();
	}

	private void initUI() {
		iv_close = (ImageView) findViewById(R.id.iv_close);
		iv_close.setOnClickListener(this);
		tv_cache_size = (TextView) findViewById(R.id.tv_cache_size);
		btn_manager = (Button) findViewById(R.id.btn_manager);
		btn_start = (Button) findViewById(R.id.btn_start);
		cb_all = (CheckBox) findViewById(R.id.cb);
		cb_all.setOnCheckedChangeListener(this);
		cb_all.setOnClickListener(this);
		btn_manager.setOnClickListener(this);
		btn_start.setOnClickListener(this);
		//刚进入页面时不允许点击缓存按钮
		btn_start.setEnabled(false);
		layout_buttom_edit = (RelativeLayout) findViewById(R.id.layout_buttom_edit);
		layout_sdsize = (LinearLayout) findViewById(R.id.layout_sdsize);
		rl_all = (RelativeLayout) findViewById(R.id.rl_all);
		// 获取剩余内存并显示
		tv_cache_size.setText(CommonUtils.getSDCardSize(this));
	}
	
	private void init() {
		nodeId = getIntent().getStringExtra("nodeId");
		subjectId = getIntent().getStringExtra("subjectId");
		titleName = getIntent().getStringExtra("titleName");
		// The fragment receives its ids as arguments under the keys nodeId, userId and subjectId.
		// onReTry builds an identical bundle, so a key change must be made in both places.
		cacheSelectFragment = new CacheSelectFragment();
		Bundle bundle = new Bundle();
		bundle.putString("nodeId", nodeId);
		bundle.putString("userId", user_id);
		bundle.putString("subjectId", subjectId);
		cacheSelectFragment.setArguments(bundle);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.layout_content, cacheSelectFragment);
		// commitAllowingStateLoss lets the swap go through even after the activity state has been
		// saved; the transaction is then not restored with that state.
		transaction.commitAllowingStateLoss();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_close: //关闭
			finish();
			break;
		case R.id.cb: //全选
			// The tap is ignored until the fragment has created its adapter. Once the adapter
			// exists, its selection is set to match the box.
			if (cacheSelectFragment.mAdapter != null) {
				cacheSelectFragment.mAdapter.selectAll(cb_all.isChecked());
			}
			break;
		case R.id.btn_manager: //缓存管理
			Intent intent = new Intent();
			intent.setClass(this, CacheManagerActivity.class);
			intent.putExtra("titleName", titleName);
			intent.putExtra("subjectId", subjectId);
			// The manager screen receives this node id under the key stageId, not nodeId.
			intent.putExtra("stageId", nodeId);
			intent.putExtra("user_id", user_id);
			startActivity(intent);
			break;
		case R.id.btn_start:     //开始缓存
			startCache();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 点击缓存按钮事件
	 */
	public void startCache(){
		// Reads the current selection from the fragment's adapter. A null or empty list stops here
		// with a prompt, so no request is sent with an empty id string.
		final List<CourseNodeEntity> selected = cacheSelectFragment.mAdapter.getSelected();
		if (selected == null || selected.size() == 0) {
			Toast.makeText(CacheSelectActivity.this, "请选择缓存课程",Toast.LENGTH_SHORT).show();
			return;
		}
		// On WiFi the request goes straight out, and with no network the method stops with a
		// toast. On any other connection, what happens depends on the only-WiFi setting stored for
		// this user.
		int curNetType = NetUtil.getNetWorkType(this);
		if (Constants.NetType.WIFI == curNetType) {
			// 获取可供下载的视频文件
			videoFilesRequest(getvIds(selected));
		} else {
			if (curNetType == Constants.NetType.INVALID) { // 无网络
				Toast.makeText(this, "无网络", Toast.LENGTH_SHORT).show();
				return;
			} else {
				// The user is asked only when the setting is 1. A res of 0 means no answer has
				// been remembered. HomeActivity resets this saved answer to 0 whenever it is
				// created, so the prompt comes back after the home screen is next created.
				if(SettingHelper.getInstance(this).getOnlyWifiDownload(user_id)==1){
					int res = PreferenceUtils.getUserDownloadSelectd(this);
					//否未记住选择
					if (res == 0) {
						Utils.showNotWifiFragment(this, R.string.download_notwifi_msg, R.string.download_notwifi_positive, R.string.download_notwifi_negative, new NotWifiDialogFragment.NotWifiDialogListener() {
							
							@Override
							public void go(boolean isSelected) {
								// The request runs whether or not the box is ticked. A ticked box
								// saves 1, so later non-WiFi starts skip the dialog.
								videoFilesRequest(getvIds(selected));
								if (isSelected) { // 记住选择
									PreferenceUtils.saveUserDownloadSelected(CacheSelectActivity.this, 1);
								}
							}
							
							@Override
							public void cancel() {
								
							}
						});
					} else {
						//获取可供下载的视频文件
						videoFilesRequest(getvIds(selected));
					}
				}else{
					// 获取可供下载的视频文件
					videoFilesRequest(getvIds(selected));
				}
			}
		}
	}
	
	/**
	 * 获取选择视频Id
	 * @param selected
	 * @return
	 */
	public String getvIds(List<CourseNodeEntity> selected){
		// Joins node ids with commas and no trailing comma. For example, nodes 11, 12 and 13 give
		// "11,12,13", and a single node 11 gives "11". The separator is left off only at the last
		// index.
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < selected.size(); i++) {
			if (i == selected.size() - 1) {
				builder.append(selected.get(i).getNodeId());
			} else {
				builder.append(selected.get(i).getNodeId()).append(",");
			}
		}
		return builder.toString();
	}
	
	public void videoFilesRequest(String ids){
		// The task turns the comma-joined ids for this user into video entries. Failures are
		// ignored, so selection and download states stay unchanged.
		new GetVideoFilesAsyncTask(CacheSelectActivity.this, user_id ,ids, new BaseAsyncTask.AsyncTaskCallBack() {
			
			@Override
			public void onAsyncTaskSucces(Object object) {
				List<VideoEntity> videoList = (List<VideoEntity>) object;
				for (int i = 0; i < videoList.size(); i++) {
					cacheSelectFragment.startDownLoad(videoList.get(i));
				}
				//开始下载后更改课程的下载状态
				List<CourseNodeEntity> selectList = cacheSelectFragment.mAdapter.getSelected();
				for (int i = 0; i < selectList.size(); i++) {
						selectList.get(i).setDownloadState(6);
				}
				cacheSelectFragment.mAdapter.notifyDataSetChanged();
				Toast.makeText(CacheSelectActivity.this, "请到缓存管理查看缓存进度", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {
				
			}
		});
	}

	/**
	 * 全选
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Runs for user taps and for any setChecked call made while this listener is attached. It
		// applies the box state to the whole list, then sizes the button from the resulting
		// selection. For example, if selecting all yields 5 nodes, the button is enabled as
		// 开始缓存（5）; unchecking gives （0） and disables it.
		if(cacheSelectFragment.mAdapter!=null){
			cacheSelectFragment.mAdapter.selectAll(isChecked);
			int size = cacheSelectFragment.mAdapter.getSelected().size();
			if(size>0){
				btn_start.setEnabled(true);
			}else{
				btn_start.setEnabled(false);
			}
			btn_start.setText("开始缓存（" + cacheSelectFragment.mAdapter.getSelected().size() + "）") ;
		}
	}

	/**
	 * 课程标题文字 点击事件
	 */
	@Override
	public void onSelected(String playPath) {
	}
	
	/**
	 * 网络问题点击屏幕刷新
	 */
	@Override
	public void onNetError() {
		// Hides the bottom edit bar, the storage line and the select-all row, then replaces the
		// list fragment with the failure fragment in the same container.
		layout_buttom_edit.setVisibility(View.GONE);
		layout_sdsize.setVisibility(View.GONE);
		rl_all.setVisibility(View.GONE);
		CacheLoadFailureFragment cacheLoadFailureFragment =  new CacheLoadFailureFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.layout_content, cacheLoadFailureFragment);
		transaction.commitAllowingStateLoss();
	}
	
	@Override
	public void onNetSuccess() {
		layout_buttom_edit.setVisibility(View.VISIBLE);
		layout_sdsize.setVisibility(View.VISIBLE);
		rl_all.setVisibility(View.VISIBLE);
	}

	/**
	 * Fragment请求超时或失败 点击重试事件
	 */
	@Override
	public void onReTry() {
		// A new fragment with the same arguments replaces whichever fragment is shown. The field
		// is reassigned, so later select-all and start actions read the new fragment's adapter.
		cacheSelectFragment =  new CacheSelectFragment();
		Bundle bundle = new Bundle();
		bundle.putString("nodeId", nodeId);
		bundle.putString("userId", user_id);
		bundle.putString("subjectId", subjectId);
		cacheSelectFragment.setArguments(bundle);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.layout_content, cacheSelectFragment);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Fragment全选时回调
	 */
	public void onSelectAll(boolean isAll) {
		// The listener is removed while the box is set, so syncing it from the fragment does not
		// call onCheckedChanged and reapply selectAll to the whole list.
		cb_all.setOnCheckedChangeListener(null);
		cb_all.setChecked(isAll);
		cb_all.setOnCheckedChangeListener(this);
	}

	/**
	 * Fragment单选时回调
	 */
	@Override
	public void onCacheSelectCount(int count) {
		// Button state follows the count the fragment reports. For example, 3 enables it with the
		// label 开始缓存（3）, while 0 disables it.
		if (count > 0) {
			btn_start.setEnabled(true);
		} else {
			btn_start.setEnabled(false);
		}
		btn_start.setText("开始缓存（" + count + "）");
	}
	
	@Override
	public void finish() {
		super.finish();
	}
}
