/*
 * Shows the stages of one subject with their cache status for the logged-in user, and lets the
 * user delete the cached courses of the stages they select. Each onResume fetches the stage list
 * from the network and stores it through StageHelper. It then fills in each stage's cached,
 * caching and failed counts and its folder size, and binds the list to the grid adapter. Edit mode
 * shows checkboxes and a bottom bar, and checking stages updates the size on the clear button.
 * Confirming the dialog deletes the stage rows and folders, then reloads the list from the local
 * database rather than the network.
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

import com.ixleria.gaokao.BaseActivity;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.center.cache.adapter.SubjectStageCacheAdapter;
import com.ixleria.gaokao.databases.CourseHelper;
import com.ixleria.gaokao.databases.StageHelper;
import com.ixleria.gaokao.databases.UserHelper;
import com.ixleria.gaokao.dialog.CleanCourseCacheDialogFragment;
import com.ixleria.gaokao.dialog.CoursePromptSingleButtonFragment;
import com.ixleria.gaokao.home.entity.StageEntity;
import com.ixleria.gaokao.home.entity.SubjectEntity;
import com.ixleria.gaokao.home.entity.SubjectInfoEntity;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.gaokao.home.task.Get4StagesAsyncTask;
import com.ixleria.gaokao.user.entity.UserEntity;
import com.ixleria.gaokao.utils.CommonUtils;
import com.ixleria.gaokao.utils.FileSizeUtil;
import com.ixleria.gaokao.utils.PreferenceUtils;
import com.ixleria.gaokao.utils.Utils;
import com.ixleria.gaokao.widget.CustomToast;

import java.util.List;

public class SubjectStageCacheActivity extends BaseActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener,AdapterView.OnItemClickListener{
	private TextView title_name;
	private ImageView iv_close;
	private TextView btn_edit;
	private TextView tv_cache_size;

	
	private TextView tv_complete;
	private RelativeLayout layout_buttom_edit;
	private CheckBox cb_stage_all;
	private Button btn_clearcache;
	private GridView cache_gridView;
	private SubjectStageCacheAdapter cacheAdapter;
	/**
	 * Arrives through the "subjectEntity" intent extra; its name titles the screen and its id
	 * scopes the stage request.
	 */
	private SubjectEntity subjectEntity;
	private UserEntity userEntity;
	/**
	 * Stages on show; the adapter is built on this same list, so the checked flags and counts set
	 * here are what the grid draws and what getDeleteFileSize sums.
	 */
	private List<StageEntity> list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subjectcache);
		subjectEntity=(SubjectEntity) getIntent().getSerializableExtra("subjectEntity");
		userEntity=UserHelper.getInstance(this).getLoginedUser();
		initUI();
	}

	private void initUI(){
		title_name=(TextView) findViewById(R.id.title_name);
		title_name.setText(subjectEntity.getName());
		iv_close=(ImageView) findViewById(R.id.iv_close);
		iv_close.setOnClickListener(this);
		btn_edit=(TextView) findViewById(R.id.btn_edit);
		btn_edit.setOnClickListener(this);
		
		tv_complete=(TextView) findViewById(R.id.tv_complete);
		tv_complete.setOnClickListener(this);
		tv_cache_size=(TextView) findViewById(R.id.tv_cache_size);
		layout_buttom_edit=(RelativeLayout) findViewById(R.id.layout_buttom_edit);
		cb_stage_all=(CheckBox) findViewById(R.id.cb_stage_all);
		cb_stage_all.setOnCheckedChangeListener(this);
		btn_clearcache=(Button) findViewById(R.id.btn_clearcache);
		btn_clearcache.setOnClickListener(this);
		cache_gridView=(GridView) findViewById(R.id.cache_subject_gridView);
		cache_gridView.setOnItemClickListener(this);
		tv_cache_size.setText(CommonUtils.getSDCardSize(this));
	}

	
	/**
	 * Runs on every onResume, so coming back from CacheManagerActivity fetches the stages and
	 * their counts again. A null result shows a dialog whose button closes the screen; a network
	 * failure shows a toast and closes it at once.
	 */
	public void stagesRequest(){
		new Get4StagesAsyncTask(this, userEntity.getUser_id(),subjectEntity.getSubjectId(), new BaseAsyncTask.AsyncTaskCallBack() {
			
			@Override
			public void onAsyncTaskSucces(Object object) {
				SubjectInfoEntity subjectInfoEntity = (SubjectInfoEntity) object;
				if (subjectInfoEntity == null) {
					Utils.showSingleButtonFragment(SubjectStageCacheActivity.this, R.string.nocourse, R.string.wozhidaole, new CoursePromptSingleButtonFragment.CourseDialogListener() {

						@Override
						public void doPositive() {
							finish();
						}
					});
				} else {
					list=subjectInfoEntity.getStageList();
					// Saving the fetched stages here is what lets showData rebuild the list from
					// the database after a deletion without another request.
					StageHelper.getInstance(SubjectStageCacheActivity.this).insertList(userEntity.getUser_id(), PreferenceUtils.getCityId(SubjectStageCacheActivity.this), PreferenceUtils.getAsId(SubjectStageCacheActivity.this), subjectInfoEntity.getStageList());
					getCacheCount();
					cacheAdapter=new SubjectStageCacheAdapter(SubjectStageCacheActivity.this,list,subjectEntity.getName());
					cache_gridView.setAdapter(cacheAdapter);
				}
			
			}

			

			@Override
			public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(SubjectStageCacheActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
	
	/**
	 * Rebuilds the list from the local stage table, keyed by user, city, the as-id preference and
	 * subject, and binds a new adapter; used after deletion in place of a network request.
	 */
	private void showData(){
		list=StageHelper.getInstance(this).queryList(userEntity.getUser_id(), PreferenceUtils.getCityId(this),
				PreferenceUtils.getAsId(this), subjectEntity.getSubjectId());
		getCacheCount();
		cacheAdapter=new SubjectStageCacheAdapter(SubjectStageCacheActivity.this,list,subjectEntity.getName());
		cache_gridView.setAdapter(cacheAdapter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		stagesRequest();
	}
	
	/**
	 * Writes four strings into each entity of list: the in-progress count, the counts in states 5
	 * and 7, and the size of the stage's cache folder. Each stage costs three course-table queries
	 * plus a folder size walk. Nothing happens while list is null.
	 */
	public void getCacheCount() {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				StageEntity stageEntity = list.get(i);
				int cacheingingCount = CourseHelper.getInstance(this).getStageDownloadStateCount(userEntity.getUser_id(), PreferenceUtils.getCityId(this), PreferenceUtils.getAsId(this), stageEntity.getSubjectId(), stageEntity.getStageId());
				// download state 5: cached, 7: failed
				int hadCacheCount = CourseHelper.getInstance(this).getStageCacheCount(userEntity.getUser_id(), PreferenceUtils.getCityId(this), PreferenceUtils.getAsId(this), stageEntity.getSubjectId(), stageEntity.getStageId(), 5+"");
				int cacheFailedCount = CourseHelper.getInstance(this).getStageCacheCount(userEntity.getUser_id(), PreferenceUtils.getCityId(this), PreferenceUtils.getAsId(this), stageEntity.getSubjectId(), stageEntity.getStageId(), 7+"");
				stageEntity.setCacheFailedCount(cacheFailedCount+"");
				stageEntity.setCacheingCount(cacheingingCount+"");
				stageEntity.setHadCacheCount(hadCacheCount+"");
				stageEntity.setFileSize(FileSizeUtil.getFileOrFilesSize(Utils.getSubjectStageCacheDir(userEntity.getUser_id(), PreferenceUtils.getAsId(this), PreferenceUtils.getCityId(this), stageEntity.getSubjectId(), stageEntity.getStageId()),3)+"");
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_close) {
			finish();

		} else if (v.getId() == R.id.btn_edit && cacheAdapter != null) {
			btn_edit.setVisibility(View.GONE);
			cacheAdapter.visableCheckbox(true);
			tv_complete.setVisibility(View.VISIBLE);
			layout_buttom_edit.setVisibility(View.VISIBLE);
		} else if (v.getId() == R.id.tv_complete) {
			resetViewState();
		}else if(v.getId() == R.id.btn_clearcache){
			// Selection comes from the entities' checked flags and is held final, so the dialog
			// callback deletes what was selected when the button was pressed.
			final List<StageEntity> selectedList=cacheAdapter.getSelected();
			if (selectedList == null || selectedList.size() == 0) {
				Toast.makeText(this, "请选择文件", Toast.LENGTH_SHORT).show();
				return;
			}
			Utils.showCleanCourseFragment(SubjectStageCacheActivity.this, R.string.clean_stage_msg, new CleanCourseCacheDialogFragment.CleanCourseCacheDialogListener() {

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

	/**
	 * For each selected stage, removes its course rows and then its cache folder, using the same
	 * keys as getCacheCount. Afterwards the list is rebuilt from the stage table, edit mode ends
	 * and a success toast shows.
	 */
	public void clearCache(List<StageEntity> selectedList) {

		for (int i = 0; i < selectedList.size(); i++) {
			StageEntity stageEntity = selectedList.get(i);
			String subjectId = stageEntity.getSubjectId();
			String stageId = stageEntity.getStageId();
			CourseHelper.getInstance(this).deleteByStageId(userEntity.getUser_id(), PreferenceUtils.getCityId(this),
					PreferenceUtils.getAsId(this), subjectId, stageId);
			CommonUtils.DeleteFolder(Utils.getSubjectStageCacheDir(userEntity.getUser_id(), PreferenceUtils.getAsId(this), PreferenceUtils.getCityId(this), subjectId, stageId));
		}
		showData();
		resetViewState();
		CustomToast.makeText(SubjectStageCacheActivity.this, R.drawable.ic_right, R.string.cleancache_sucess, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Leaves edit mode and unchecks the select-all box; the stages' own checked flags are not
	 * touched here.
	 */
	public void resetViewState() {
		cacheAdapter.visableCheckbox(false);
		tv_complete.setVisibility(View.GONE);
		btn_edit.setVisibility(View.VISIBLE);
		layout_buttom_edit.setVisibility(View.GONE);
		setSelectAll(false);
	}

	/**
	 * The listener is detached while the box is set, so this change made in code does not reach
	 * onCheckedChanged, which would call selectedAll and overwrite the per-stage selection. The
	 * label is recomputed from the stages checked now.
	 */
	public void setSelectAll(boolean isAll) {
		btn_clearcache.setText("清除缓存（"+getDeleteFileSize(list)+"M）");
		cb_stage_all.setOnCheckedChangeListener(null);
		cb_stage_all.setChecked(isAll);
		cb_stage_all.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		cacheAdapter.selectedAll(isChecked);
		btn_clearcache.setText("清除缓存（"+getDeleteFileSize(list)+"M）");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The done button is visible only in edit mode, so its visibility decides whether a tap
		// toggles selection or opens the stage's cache manager.
		if (tv_complete.getVisibility() == View.VISIBLE) {
			list.get(position).setChecked(!list.get(position).isChecked);
			cacheAdapter.notifyDataSetChanged();
			btn_clearcache.setText("清除缓存（"+getDeleteFileSize(list)+"M）");
		} else {
			Intent intent = new Intent();
			intent.setClass(this, CacheManagerActivity.class);
			intent.putExtra("titleName", subjectEntity.getName() + "-" + list.get(position).getName());
			intent.putExtra("stageId", list.get(position).getStageId());
			intent.putExtra("subjectId", list.get(position).getSubjectId());
			intent.putExtra("user_id", userEntity.getUser_id());
			startActivity(intent);
		}
	}
	
	/**
	 * Adds up the sizes of checked stages and skips empty ones; Integer.parseInt needs each size
	 * text to be a whole number. Example: checked sizes "12" and "3" plus an unchecked "40" give
	 * 15, shown as 清除缓存（15M）. An empty list gives 0.
	 */
	public int getDeleteFileSize(List<StageEntity> list) {
		int totalsize = 0;
		for (int i = 0; i < list.size(); i++) {
			StageEntity stageEntity = list.get(i);
			if (stageEntity.isChecked() && !TextUtils.isEmpty(stageEntity.getFileSize())) {
				totalsize += Integer.parseInt(stageEntity.getFileSize());
			}
		}
		return totalsize;
	}




}
