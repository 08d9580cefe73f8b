/*
 * Shows the cached lessons of one subject stage under two tabs, done and in progress, with a
 * cursor image under the checked tab. Intent extras fix the user, subject and stage. onCreate
 * clicks the first tab, so onCheckedChanged builds the first fragment into layout_content. After a
 * tab switch only one of hadCacheFragment and cacheingFragment is non-null, and the edit and
 * complete buttons forward to whichever one that is. showTitleCount puts counts from CourseHelper
 * into the tab labels, scoped also by the city id and as-id kept in preferences.
 */
package com.ixleria.gaokao.center.cache;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixleria.gaokao.BaseActivity;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.center.cache.fragment.CacheingFragment;
import com.ixleria.gaokao.center.cache.fragment.HadCacheFragment;
import com.ixleria.gaokao.center.cache.fragment.NoCacheFragment;
import com.ixleria.gaokao.databases.CourseHelper;
import com.ixleria.gaokao.home.PlayActivity;
import com.ixleria.gaokao.utils.CommonUtils;
import com.ixleria.gaokao.utils.PreferenceUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 缓存管理Activity
 * 
 */
public class CacheManagerActivity extends BaseActivity implements
		View.OnClickListener, CacheingFragment.OnSelectedListener, RadioGroup.OnCheckedChangeListener {
	public TextView title_name;
	private ImageView iv_close;
	public Button btn_edit, btn_complete;
	private RadioGroup radiogroup;
	private RadioButton rb_hadcache, rb_cacheing;
	private ImageView iv_cursor;
	/**
	 * The cursor's x offset after the last tab move, in pixels. The next animation starts from it,
	 * so it is 0 before the first tab is chosen.
	 */
	float mCurrentCheckedRadioLeft;
	private HadCacheFragment hadCacheFragment;
	private CacheingFragment cacheingFragment;
	private String subjectId;
	private String stageId;
	private String titleName;
	private String user_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cachemanager);
		MobclickAgent.onEvent(this, "gaokao_Push_DM");
		titleName = getIntent().getStringExtra("titleName");
		subjectId = getIntent().getStringExtra("subjectId");
		stageId = getIntent().getStringExtra("stageId");
		user_id = getIntent().getStringExtra("user_id");
		initUI();

		// Must follow initUI, which registers the check listener. The click checks the first tab
		// and so triggers onCheckedChanged, which loads its fragment and moves the cursor.
		radiogroup.getChildAt(0).performClick();
		showTitleCount();
	}

	/**
	 * Public and can be called again; each call queries both counts afresh and rewrites both tab
	 * labels.
	 */
	public void showTitleCount() {
		// 正在缓存数
		int cacheingingCount = CourseHelper
				.getInstance(CacheManagerActivity.this)
				.getStageDownloadStateCount(user_id,
						PreferenceUtils.getCityId(CacheManagerActivity.this),
						PreferenceUtils.getAsId(CacheManagerActivity.this),
						subjectId, stageId);
		// 缓存完成的个数
		int hadCacheCount = CourseHelper
				.getInstance(CacheManagerActivity.this).getStageCacheCount(
						user_id,
						PreferenceUtils.getCityId(CacheManagerActivity.this),
						PreferenceUtils.getAsId(CacheManagerActivity.this),
						subjectId, stageId, String.valueOf(5));
		rb_hadcache.setText("已缓存（" + hadCacheCount + "）");
		rb_cacheing.setText("正在缓存（" + cacheingingCount + "）");
	}

	private void initUI() {
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(titleName);
		iv_close = (ImageView) findViewById(R.id.iv_close);
		iv_close.setOnClickListener(this);
		btn_edit = (Button) findViewById(R.id.btn_edit);
		btn_edit.setOnClickListener(this);
		btn_complete = (Button) findViewById(R.id.btn_complete);
		btn_complete.setOnClickListener(this);
		radiogroup = (RadioGroup) findViewById(R.id.radiogroup);
		radiogroup.setOnCheckedChangeListener(this);
		rb_hadcache = (RadioButton) findViewById(R.id.rb_hadcache);
		rb_cacheing = (RadioButton) findViewById(R.id.rb_cacheing);
		iv_cursor = (ImageView) findViewById(R.id.iv_cursor);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_close) {
			finish();
		} else if (v.getId() == R.id.btn_edit) {// 编辑
			// Each tab switch nulls the other fragment reference, so this picks the fragment now
			// shown. If neither adapter is ready, only the buttons toggle.
			if ((hadCacheFragment != null) && (hadCacheFragment.mAdapter != null)) {
				hadCacheFragment.mAdapter.onEditClick(true);
				hadCacheFragment.visableButtomView();
			} else if ((cacheingFragment != null) && (cacheingFragment.mAdapter != null)) {
				cacheingFragment.visableButtomView();
				cacheingFragment.mAdapter.onEditClick(true);
			}

			btn_edit.setVisibility(View.GONE);
			btn_complete.setVisibility(View.VISIBLE);
		} else if (v.getId() == R.id.btn_complete) {// 完成
			if ((hadCacheFragment != null) && (hadCacheFragment.mAdapter != null)) {
				hadCacheFragment.mAdapter.onEditClick(false);
				hadCacheFragment.inVisableButtomView();
			} else if ((cacheingFragment != null) && (cacheingFragment.mAdapter != null)) {
				cacheingFragment.inVisableButtomView();
				cacheingFragment.mAdapter.onEditClick(false);
			}

			btn_edit.setVisibility(View.VISIBLE);
			btn_complete.setVisibility(View.GONE);
		} else if (v.getId() == R.id.btn_clearcache) {// 清除缓存

			// This branch only shows a toast; nothing is deleted here.
			Toast.makeText(CacheManagerActivity.this, "清除缓存", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 不保存状态
	}

	/**
	 * 切换
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		RadioButton rb = (RadioButton) group.findViewById(checkedId);
		ViewGroup.LayoutParams layoutParams = iv_cursor.getLayoutParams();
		// The cursor is sized to the width of the checked label's text, as measured by
		// PlayActivity.getTextLength.
		int textWidth = (int) PlayActivity.getTextLength(rb, rb.getText().toString());
		layoutParams.width = textWidth;
		iv_cursor.setLayoutParams(layoutParams);
		// Animates from the stored offset to the new one. setFillAfter keeps the cursor at the end
		// position, since the view itself is not moved.
		TranslateAnimation translateAnimation = new TranslateAnimation(mCurrentCheckedRadioLeft,
				getCurrentCheckedRadioLeft(), 0f, 0f);
		translateAnimation.setFillAfter(true);
		translateAnimation.setDuration(200);
		iv_cursor.startAnimation(translateAnimation);
		mCurrentCheckedRadioLeft = getCurrentCheckedRadioLeft();

		// A newly created fragment starts outside edit mode, so the buttons go back to the edit
		// state to match.
		btn_edit.setVisibility(View.VISIBLE);
		btn_complete.setVisibility(View.GONE);
		if (checkedId == R.id.rb_hadcache) {
			// Clearing the other reference keeps onClick from sending edit calls to a fragment
			// that has been replaced.
			cacheingFragment = null;
			hadCacheFragment = new HadCacheFragment();
			Bundle bundle = new Bundle();
			bundle.putString("subjectId", subjectId);
			bundle.putString("stageId", stageId);
			hadCacheFragment.setArguments(bundle);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.layout_content, hadCacheFragment);
			// commitAllowingStateLoss lets the switch go through even after the activity's state
			// would have been saved.
			fragmentTransaction.commitAllowingStateLoss();
		} else if (checkedId == R.id.rb_cacheing) {// 正在缓存
			hadCacheFragment = null;
			cacheingFragment = new CacheingFragment();
			Bundle bundle = new Bundle();
			bundle.putString("subjectId", subjectId);
			bundle.putString("stageId", stageId);
			bundle.putString("user_id", user_id);
			cacheingFragment.setArguments(bundle);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.layout_content, cacheingFragment);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Adds up the widths of the tabs before the checked one, then centres the text in a slot half
	 * the screen wide. Example: screen 1080 px, first tab 540 px wide, second tab checked with
	 * text 200 px: 540 + (540 - 200) / 2 = 710. Returns 0 when no tab is checked.
	 */
	private float getCurrentCheckedRadioLeft() {
		float currentCheckedRadioLeft = 0;
		for (int i = 0; i < radiogroup.getChildCount(); i++) {
			if (((RadioButton) radiogroup.getChildAt(i)).isChecked()) {
				// Half the screen width is taken as each tab's width, matching two tabs sharing
				// the row.
				int radioButtonWidth = CommonUtils.getScreenWidthPx(this) / 2;
				currentCheckedRadioLeft = currentCheckedRadioLeft
						+ (radioButtonWidth - PlayActivity.getTextLength(
								(RadioButton) radiogroup.getChildAt(i),
								((RadioButton) radiogroup.getChildAt(i))
										.getText().toString())) / 2.0f;
				break;
			}
			currentCheckedRadioLeft += radiogroup.getChildAt(i).getWidth();
		}

		return currentCheckedRadioLeft;
	}

	@Override
	public void onSelected(String playPath) {
	}

	/**
	 * 查询缓存出错
	 */
	@Override
	public void onNetError() {
		// Replaces whatever tab content is shown with NoCacheFragment; the two fragment fields
		// keep their values.
		NoCacheFragment noCacheFragment = new NoCacheFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.layout_content, noCacheFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onReTry() {
	}

}
