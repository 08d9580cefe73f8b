/*
 * Lists the logged-in user's subjects in a grid, each filled with lesson counts and the size of
 * its cache folder. Tapping a subject opens SubjectStageCacheActivity. In edit mode a tap instead
 * toggles a checked flag, and the clear button's label shows the summed size of the checked
 * subjects. Clearing asks for confirmation through a dialog, then deletes each selected subject's
 * course rows, downloader records and cache folder, reloads the grid and leaves edit mode. Edit
 * mode is tracked only by whether tv_complete is visible.
 */
package com.ixleria.gaokao.center.cache;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixleria.downloader.dao.DownloadDAO;
import com.ixleria.gaokao.BaseActivity;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.center.cache.adapter.CacheAdapter;
import com.ixleria.gaokao.databases.CourseHelper;
import com.ixleria.gaokao.databases.SubjectHelper;
import com.ixleria.gaokao.databases.UserHelper;
import com.ixleria.gaokao.dialog.CleanCourseCacheDialogFragment;
import com.ixleria.gaokao.home.entity.SubjectEntity;
import com.ixleria.gaokao.user.entity.UserEntity;
import com.ixleria.gaokao.utils.CommonUtils;
import com.ixleria.gaokao.utils.FileSizeUtil;
import com.ixleria.gaokao.utils.PreferenceUtils;
import com.ixleria.gaokao.utils.Utils;
import com.ixleria.gaokao.widget.CustomToast;

import java.util.List;

/**
 * @Description:我的缓存
 */

public class MyCacheActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
	private List<SubjectEntity> list;
	private ImageView iv_close;
	private TextView title_name, btn_edit, tv_complete;
	private TextView tv_cache_size;
	private RelativeLayout layout_buttom_edit;
	private CheckBox cb_stage_all;
	private Button btn_clearcache;
	private GridView cache_gridView;
	private CacheAdapter cacheAdapter;
	private UserEntity userEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycache);
		initUI();
		// onResume also calls showData, so at startup the list is queried and the adapter built
		// twice.
		showData();

	}

	private void initUI() {
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(R.string.mycache);
		iv_close = (ImageView) findViewById(R.id.iv_close);
		iv_close.setOnClickListener(this);
		tv_complete = (TextView) findViewById(R.id.tv_complete);
		tv_complete.setOnClickListener(this);
		btn_edit = (TextView) findViewById(R.id.btn_edit);
		btn_edit.setOnClickListener(this);
		tv_cache_size = (TextView) findViewById(R.id.tv_cache_size);
		layout_buttom_edit = (RelativeLayout) findViewById(R.id.layout_buttom_edit);
		cb_stage_all = (CheckBox) findViewById(R.id.cb_stage_all);
		cb_stage_all.setOnCheckedChangeListener(this);
		btn_clearcache = (Button) findViewById(R.id.btn_clearcache);
		btn_clearcache.setOnClickListener(this);
		cache_gridView = (GridView) findViewById(R.id.cache_gridView);
		cache_gridView.setOnItemClickListener(this);

		// Set once here; showData and clearCache do not refresh it.
		tv_cache_size.setText(CommonUtils.getSDCardSize(this));
	}

	public void showData() {
		// The user id, with the city id and as-id from preferences, scopes every query and path in
		// this activity.
		userEntity = UserHelper.getInstance(this).getLoginedUser();
		list = SubjectHelper.getInstance(this).queryList(
				userEntity.getUser_id(), PreferenceUtils.getCityId(this),
				PreferenceUtils.getAsId(this));
		// Runs before the adapter is built, so each entity already carries its counts and size
		// when first drawn.
		getcacheCount();
		// Each call builds a new adapter over a newly queried list, so any checked flags from the
		// previous list are dropped.
		cacheAdapter = new CacheAdapter(this, list);
		cache_gridView.setAdapter(cacheAdapter);
	}

	/**
	 * For each subject, makes three CourseHelper count queries, with 5 and 7 passed as strings to
	 * getSubjectCacheCount, and reads the size of the subject's folder. All results are stored on
	 * the entity as strings. A null list does nothing.
	 */
	public void getcacheCount() {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				SubjectEntity subjectEntity = list.get(i);
				int cacheingingCount = CourseHelper
						.getInstance(MyCacheActivity.this)
						.getSubjectDownloadStateCount(userEntity.getUser_id(),
								PreferenceUtils.getCityId(MyCacheActivity.this),
								PreferenceUtils.getAsId(MyCacheActivity.this),
								subjectEntity.getSubjectId());
				int hadCacheCount = CourseHelper
						.getInstance(MyCacheActivity.this)
						.getSubjectCacheCount(
								userEntity.getUser_id(),
								PreferenceUtils.getCityId(MyCacheActivity.this),
								PreferenceUtils.getAsId(MyCacheActivity.this),
								subjectEntity.getSubjectId(),
								String.valueOf(5));
				// 缓存失败
				int cacheFailedCount = CourseHelper
						.getInstance(MyCacheActivity.this)
						.getSubjectCacheCount(
								userEntity.getUser_id(),
								PreferenceUtils.getCityId(MyCacheActivity.this),
								PreferenceUtils.getAsId(MyCacheActivity.this),
								subjectEntity.getSubjectId(),
								String.valueOf(7));
				subjectEntity.setCacheFailedCount(String
						.valueOf(cacheFailedCount));
				subjectEntity.setCacheingCount(String.valueOf(cacheingingCount));
				subjectEntity.setHadCacheCount(String.valueOf(hadCacheCount));
				// getFileOrFilesSize is given 3 as its second argument. Its result is stored as
				// text and later parsed as an int by getDeleteFileSize.
				subjectEntity.setFileSize(String.valueOf(FileSizeUtil
						.getFileOrFilesSize(Utils
								.getSubjectCacheDir(userEntity.getUser_id(),
										PreferenceUtils
												.getAsId(MyCacheActivity.this),
										PreferenceUtils
												.getCityId(MyCacheActivity.this),
										subjectEntity.getSubjectId()),
								3)));
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		showData();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_close) {
			finish();
		} else if (v.getId() == R.id.btn_edit) {
			btn_edit.setVisibility(View.GONE);
			cacheAdapter.visableCheckbox(true);
			tv_complete.setVisibility(View.VISIBLE);
			layout_buttom_edit.setVisibility(View.VISIBLE);
		} else if (v.getId() == R.id.tv_complete) {
			resetViewState();
		} else if (v.getId() == R.id.btn_clearcache) {
			// Captured as final so the dialog's doPositive callback can pass this same selection
			// to clearCache after the user confirms; doNegative leaves everything as it is.
			final List<SubjectEntity> selectedList = cacheAdapter.getSelected();
			// An empty or null selection stops here with a toast, and no dialog is shown.
			if (selectedList == null || selectedList.size() == 0) {
				Toast.makeText(this, "请选择文件", Toast.LENGTH_SHORT).show();
				return;
			}
			Utils.showCleanCourseFragment(
					this,
					R.string.clean_subject_msg,
					new CleanCourseCacheDialogFragment.CleanCourseCacheDialogListener() {
						@Override
						public void doPositive() {
							clearCache(selectedList);
						}

						@Override
						public void doNegative() {
						}
					});
		}
	}

	public void clearCache(List<SubjectEntity> selectedList) {
		for (int position = 0; position < selectedList.size(); position++) {
			SubjectEntity subjectEntity = selectedList.get(position);
			String subjectId = subjectEntity.getSubjectId();

			// For each subject this deletes the course rows, the subject's downloader records and
			// the subject's cache folder. Note that getSubjectCacheDir takes
			// as-id before city id, the reverse of the database calls.
			CourseHelper.getInstance(this).deleteBySubjectId(
					userEntity.getUser_id(),PreferenceUtils.getCityId(this) ,
					PreferenceUtils.getAsId(this) ,subjectId);
			DownloadDAO.getInstance(this).delete(userEntity.getUser_id(),PreferenceUtils.getCityId(this), PreferenceUtils.getAsId(this), subjectId);
			CommonUtils.DeleteFolder(Utils.getSubjectCacheDir(
					userEntity.getUser_id(), PreferenceUtils.getAsId(this),
					PreferenceUtils.getCityId(this), subjectId));
		}
		// Reloads after deletion so the counts and sizes reflect the removed data, then leaves
		// edit mode. resetViewState also recomputes the clear button label from the new list.
		showData();
		resetViewState();
		CustomToast.makeText(this, R.drawable.ic_right, R.string.cleancache_sucess, Toast.LENGTH_SHORT).show();
	}

	public void resetViewState() {
		cacheAdapter.visableCheckbox(false);
		tv_complete.setVisibility(View.GONE);
		btn_edit.setVisibility(View.VISIBLE);
		layout_buttom_edit.setVisibility(View.GONE);
		// Unchecks the select-all box without triggering selectedAll, by going through
		// setSelectAll.
		setSelectAll(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (tv_complete.getVisibility() == View.VISIBLE) {// 完成还可见，表示现在看到的所有的checkbox,应该是可以多选的状态
			// Flips the flag on the entity itself. The adapter was built from this same list in
			// showData, so notifyDataSetChanged redraws it.
			list.get(position).setChecked(!list.get(position).isChecked());
			cacheAdapter.notifyDataSetChanged();
			btn_clearcache.setText("清除缓存（" + getDeleteFileSize(list) + "M）");
		} else {

			Intent intent = new Intent();
			intent.setClass(this, SubjectStageCacheActivity.class);
			// The whole entity goes as an extra, so the next screen gets the subject with the
			// counts filled in by getcacheCount.
			intent.putExtra("subjectEntity", list.get(position));
			startActivity(intent);
		}
	}

	public void setSelectAll(boolean isAll) {
		btn_clearcache.setText("清除缓存（" + getDeleteFileSize(list) + "M）");
		// The listener is detached around setChecked so the programmatic change does not reach
		// onCheckedChanged and select or deselect every subject.
		cb_stage_all.setOnCheckedChangeListener(null);
		cb_stage_all.setChecked(isAll);
		cb_stage_all.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Fires only for user changes, since setSelectAll detaches this listener. The label is
		// recomputed after the adapter updates the flags.
		cacheAdapter.selectedAll(isChecked);
		btn_clearcache.setText("清除缓存（" + getDeleteFileSize(list) + "M）");
	}

	/**
	 * Sums the fileSize of checked entities, parsed as int, skipping empty values. Example:
	 * checked sizes "12" and "30" plus an unchecked "50" give 42, shown as 清除缓存（42M）.
	 */
	public int getDeleteFileSize(List<SubjectEntity> list) {
		int totalsize = 0;
		for (int i = 0; i < list.size(); i++) {
			SubjectEntity subjectEntity = list.get(i);
			if (subjectEntity.isChecked()) {
				if (!TextUtils.isEmpty(subjectEntity.getFileSize())) {
					totalsize += Integer.parseInt(subjectEntity.getFileSize());
				}
			}
		}
		return totalsize;
	}
}
