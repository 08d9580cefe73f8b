/*
 * Shows one subject and stage's downloaded courses as a chapter > unit > course tree, plays a
 * course offline and, in edit mode, deletes the cache of the selected courses. onAttach reads the
 * subjectId and stageId arguments, the host activity and the logged-in user, and these must be in
 * place before onCreateView starts loading. getLocalDbData builds the tree on a worker thread and
 * posts it to mHandler, which stores it in courseNodeList and lets showData build the adapter.
 * Course clicks either toggle selection or launch the video player, and onActivityResult saves the
 * returned progress. The clear button confirms through a dialog, then clearCache deletes the data
 * and reloads the tree.
 */
package com.ixleria.gaokao.center.cache.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixleria.downloader.dao.DownloadDAO;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.center.cache.CacheManagerActivity;
import com.ixleria.gaokao.center.cache.adapter.HadCacheTreeAdapter;
import com.ixleria.gaokao.databases.CourseHelper;
import com.ixleria.gaokao.databases.UserHelper;
import com.ixleria.gaokao.dialog.CleanCourseCacheDialogFragment;
import com.ixleria.gaokao.home.entity.CourseNodeEntity;
import com.ixleria.gaokao.home.treeview.TreeListViewAdapter;
import com.ixleria.gaokao.user.entity.UserEntity;
import com.ixleria.gaokao.utils.CommonUtils;
import com.ixleria.gaokao.utils.FileSizeUtil;
import com.ixleria.gaokao.utils.PreferenceUtils;
import com.ixleria.gaokao.utils.Utils;
import com.ixleria.gaokao.widget.CustomToast;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

import net.ixleria.koolearnvideolib.MainVideoLibActivity;
import net.ixleria.koolearnvideolib.VideoInfo;

/**
 * The three listener roles are clicks on the clear button, changes of the select-all box, and the
 * adapter's selected-count callback.
 */
public class HadCacheFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, HadCacheTreeAdapter.OnAdapterSelectedListener
{
	private CheckBox cb_stage_all;
	private Button btn_clearcache;
	private TextView tv_cache_size;
	private List<CourseNodeEntity> courseNodeList;
	private ListView course_listview;
	/**
	 * Null until the first load reaches showData and replaced on every reload; the worker thread
	 * reads its originalList to carry expand state over.
	 */
	public HadCacheTreeAdapter<CourseNodeEntity> mAdapter;
	private UserEntity userEntity;

	/**
	 * The host activity itself; here it is used only to report an empty result through onNetError.
	 */
	private CacheingFragment.OnSelectedListener onSelectedListener;

	private String subjectId;

	private String stageId;
	private CacheManagerActivity activity;


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Throws ClassCastException unless the host is CacheManagerActivity, whose btn_edit,
		// btn_complete and showTitleCount are used later.
		this.activity = (CacheManagerActivity) activity;
		try
		{
			onSelectedListener = (CacheingFragment.OnSelectedListener) activity;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnSelectedListener");
		}

		// The arguments bundle must be set; both ids scope the course query, the video path, the
		// size count and the play record.
		Bundle args = getArguments();
		subjectId = args.getString("subjectId");
		stageId = args.getString("stageId");

		userEntity = UserHelper.getInstance(getActivity()).getLoginedUser();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Starting the load here means every recreation of the view reloads the tree from the
		// database.
		View view = inflater.inflate(R.layout.ft_hadcache, null);
		initUI(view);
		getLocalDbData();
		return view;
	}

	/**
	 * The listener is detached while setting the box, so syncing it from a course click doesn't
	 * reach onCheckedChanged, whose selectAll would overwrite the partial selection.
	 */
	public void onSelectAll(boolean isAll)
	{
		cb_stage_all.setOnCheckedChangeListener(null);
		cb_stage_all.setChecked(isAll);
		cb_stage_all.setOnCheckedChangeListener(this);
	}

	private void initUI(View view)
	{
		course_listview = (ListView) view.findViewById(R.id.course_listview);

		layout_buttom_edit = (RelativeLayout) view.findViewById(R.id.layout_buttom_edit);
		// The edit bar stays hidden until visableButtomView, and the clear button stays disabled
		// until something is selected.
		layout_buttom_edit.setVisibility(View.GONE);

		cb_stage_all = (CheckBox) view.findViewById(R.id.cb_stage_all);
		cb_stage_all.setOnCheckedChangeListener(this);

		btn_clearcache = (Button) view.findViewById(R.id.btn_clearcache);
		btn_clearcache.setEnabled(false);
		btn_clearcache.setOnClickListener(this);

		tv_cache_size = (TextView) view.findViewById(R.id.tv_cache_size);
		tv_cache_size.setText(CommonUtils.getSDCardSize(getActivity()));
	}

	/**
	 * Handler() binds to the looper of the thread that creates the fragment, which is where
	 * handleMessage, and so showData, runs.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			courseNodeList = (List<CourseNodeEntity>) msg.obj;
			showData();
		}
	};

	public void getLocalDbData()
	{
		new Thread(new Runnable() {

			@Override
			public void run()
			{
				// Runs off the main thread, on a local list while the main thread reads the shown
				// one. The tree is chapter > unit > course, and only branches that hold downloaded
				// courses are kept for display.
				List<CourseNodeEntity> nodeList = CourseHelper.getInstance(getActivity()).getDownloadedCourse(userEntity.getUser_id(), PreferenceUtils.getCityId(getActivity()), PreferenceUtils.getAsId(getActivity()),
						subjectId, stageId, 5);
				// Each chapter takes the expand flag of the old adapter node with the same id, so
				// a reload keeps open chapters open.
				for (int i = 0; i < nodeList.size(); i++)
				{
					CourseNodeEntity chapterNodeEntity = nodeList.get(i);
					if (mAdapter != null)
					{
						List<CourseNodeEntity> originalList = mAdapter.originalList;
						if (originalList != null)
						{
							for (int k = 0; k < originalList.size(); k++)
							{
								CourseNodeEntity originalEnity = originalList.get(k);
								if (originalEnity.getNodeId().equals(chapterNodeEntity.getNodeId()))
								{
									chapterNodeEntity.setExpand(originalEnity.isExpand);
								}
							}
						}
					}
					if (chapterNodeEntity.getChildren() == null || chapterNodeEntity.getChildren().size() == 0)
					{
						nodeList.remove(chapterNodeEntity);
						// Stepping back after a removal keeps the next item from being skipped:
						// removing index 2 sets i to 1, and the increment returns to index 2,
						// which now holds the former index 3.
						i--;
					} else
					{
						List<CourseNodeEntity> unitList = chapterNodeEntity.getChildren();
						for (int j = 0; j < unitList.size(); j++)
						{
							CourseNodeEntity unitNodeEntity = unitList.get(j);
							if (unitNodeEntity.getChildren() == null || unitNodeEntity.getChildren().size() == 0)
							{
								unitList.remove(unitNodeEntity);
								j--;
							}
						}
						// A chapter whose units were all removed above is dropped as well.
						if (unitList.size() == 0)
						{
							nodeList.remove(chapterNodeEntity);
							i--;
						}
					}
				}
				// The view may only be touched on the main thread, so the result is handed to
				// mHandler, which makes it courseNodeList and builds the adapter in showData.
				mHandler.obtainMessage(0, nodeList).sendToTarget();
			}
		}).start();

	}

	private void showData()
	{
		// A null or empty list builds no adapter and reports onNetError to the host, so the
		// previous adapter stays on the list view.
		if (this.courseNodeList != null && this.courseNodeList.size() != 0)
		{
			try
			{
				mAdapter = new HadCacheTreeAdapter<CourseNodeEntity>(course_listview, getActivity(), courseNodeList, 3, this, this);
				mAdapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {

					@Override
					public void onClick(final CourseNodeEntity node, int position)
					{
						// Only level-3 leaves, the courses, react here; other rows return at once.
						if (!node.isLeaf() || (node.getLevel() != 3))
						{
							return;
						}
						// Edit mode is read from the host: it holds while its complete button is
						// visible.
						if (activity.btn_complete.getVisibility() == View.VISIBLE)
						{
							// --管理模式
							boolean checked = node.isChecked();
							node.setChecked(!checked);
							// Unchecking clears the unit, the chapter and the select-all box.
							// Checking marks the unit when all its courses are selected, the
							// chapter when all its units are, and the box when every chapter is;
							// for example, checking the last of three courses in a unit checks
							// that unit.
							if (!node.isChecked())
							{
								node.getParent().setChecked(false);
								node.getParent().getParent().setChecked(false);
								onSelectAll(false);
							} else
							{
								List<CourseNodeEntity> unitChildren = node.getParent().getChildren();
								if (mAdapter.isSelectedAll(unitChildren))
								{
									node.getParent().setChecked(true);
								}

								List<CourseNodeEntity> chapterChildren = node.getParent().getParent().getChildren();
								if (mAdapter.isSelectedAll(chapterChildren))
								{
									node.getParent().getParent().setChecked(true);

								}
								if (mAdapter.isSelectedAll(courseNodeList))
								{
									onSelectAll(true);
								}
							}
							// Refreshes the clear button's enabled state and its size label.
							onSelectedCount(mAdapter.getSelected().size());
							mAdapter.notifyDataSetChanged();

						} else
						{
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("courseID", node.getNodeId());
							map.put("status", "offline");
							MobclickAgent.onEvent(getActivity(), "gaokao_Play", map);

							// Kept so that onActivityResult knows which node to update.
							currentNodeEntity = node;

							int playState = node.getPlayState();
							int recordTime = node.getRecordTime();
							// A course never played or already finished starts from 0; any other
							// state resumes at the saved recordTime.
							if (playState == CourseNodeEntity.PlayState.NOTPLAY.getValue() || playState == CourseNodeEntity.PlayState.DONE.getValue())
							{
								recordTime = 0;
							}
							Intent mIntent = new Intent(getActivity(), MainVideoLibActivity.class);
							VideoInfo mVideoInfo = new VideoInfo();
							mVideoInfo.setOnline(false);
							mVideoInfo.setAutoPlay(false);
							mVideoInfo.setTimeHistory(recordTime);
							mVideoInfo.setDisplayName(node.getName());
							// The player gets a localhost:7766 address for the m3u8 file named
							// after the node id inside the course's video cache folder.
							mVideoInfo.setPath(
									"http://localhost:7766" + Utils.getVideoCacheDir(userEntity.getUser_id(), PreferenceUtils.getAsId(getActivity()), PreferenceUtils.getCityId(getActivity()),
											subjectId, stageId, node.getNodeId()) + node.getNodeId() + ".m3u8");
							mIntent.putExtra("VIDEOLIB_VideoInfo", mVideoInfo);
							// Request code 0 is the one onActivityResult matches.
							startActivityForResult(mIntent, 0);
						}
					}
				});
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			course_listview.setAdapter(mAdapter);
		} else
		{
			onSelectedListener.onNetError();
		}
	}

	private CourseNodeEntity currentNodeEntity;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The progress sets the state: above 0 and not done gives PLAYING, above 0 and done gives
		// DONE, and 0 gives NOTPLAY even when the done flag is set.
		if ((requestCode == 0) && (resultCode == Activity.RESULT_OK))
		{
			int recordTime = data.getIntExtra("VIDEOLIB_PROGRESS", 0);
			boolean isDone = data.getBooleanExtra("VIDEOLIB_PLAYSTATE", false);
			int playState = CourseNodeEntity.PlayState.NOTPLAY.getValue();
			if (recordTime > 0 && !isDone)
			{
				playState = CourseNodeEntity.PlayState.PLAYING.getValue();
			} else if ((recordTime > 0) && isDone)
			{
				playState = CourseNodeEntity.PlayState.DONE.getValue();
			}
			if (currentNodeEntity != null)
			{
				currentNodeEntity.setPlayState(playState);
				currentNodeEntity.setRecordTime(recordTime);
				// The node is updated in memory for the list, and the same values are written to
				// the database.
				mAdapter.notifyDataSetChanged();
				CourseHelper.getInstance(getActivity()).updateCoursePlayRecord(userEntity.getUser_id(), PreferenceUtils.getCityId(getActivity()), PreferenceUtils.getAsId(getActivity()), subjectId,
						currentNodeEntity.getNodeId(), recordTime, playState);
			}
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Selects or clears every course in the adapter and then refreshes the button the same way
		// onSelectedCount does.
		mAdapter.selectAll(isChecked);
		int size = mAdapter.getSelected().size();
		if (size > 0)
		{
			btn_clearcache.setEnabled(true);
		} else
		{
			btn_clearcache.setEnabled(false);
		}
		btn_clearcache.setText("清除缓存（" + getDeleteFileSize(courseNodeList) + "M）");
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_clearcache)
		{
			// The list is captured before the dialog, so a confirm deletes exactly what was
			// selected when the button was tapped.
			final List<CourseNodeEntity> selected = mAdapter.getSelected();
			if (selected != null && selected.size() != 0)
			{
				Utils.showCleanCourseFragment(getActivity(), R.string.clean_msg, new CleanCourseCacheDialogFragment.CleanCourseCacheDialogListener() {

					@Override
					public void doPositive()
					{
						clearCache(selected);
					}

					@Override
					public void doNegative()
					{
					}
				});
			} else
			{
				Toast.makeText(getActivity(), "请选择文件", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * For each selected course, its course row, its download records and its cache folder are
	 * removed. The list is then reloaded in the background and the edit UI is reset.
	 */
	public void clearCache(List<CourseNodeEntity> selected)
	{
		// The ids for each delete come from the course node itself, not from the fragment's
		// subjectId and stageId.
		for (int i = 0; i < selected.size(); i++)
		{
			CourseNodeEntity courseNodeEntity = selected.get(i);
			CourseHelper.getInstance(getActivity()).deleteByNodeId(userEntity.getUser_id(), PreferenceUtils.getCityId(getActivity()), PreferenceUtils.getAsId(getActivity()),
					courseNodeEntity.getSubjectId(), courseNodeEntity.getStageId(), courseNodeEntity.getNodeId());
			DownloadDAO.getInstance(getActivity()).delete(userEntity.getUser_id(), PreferenceUtils.getCityId(getActivity()), PreferenceUtils.getAsId(getActivity()),
					courseNodeEntity.getSubjectId(), courseNodeEntity.getNodeId());
			CommonUtils.DeleteFolder(Utils.getCourseCacheDir(userEntity.getUser_id(), PreferenceUtils.getAsId(getActivity()), PreferenceUtils.getCityId(getActivity()),
					courseNodeEntity.getSubjectId(), courseNodeEntity.getStageId(), courseNodeEntity.getNodeId()));
		}
		// The reload is asynchronous, so resetViewState below still acts on the old adapter until
		// mHandler delivers the new tree.
		getLocalDbData();

		activity.showTitleCount();
		resetViewState();
		CustomToast.makeText(getActivity(), R.drawable.ic_right, R.string.cleancache_sucess, Toast.LENGTH_SHORT).show();

	}

	private RelativeLayout layout_buttom_edit;

	public void resetViewState()
	{
		// Leaves edit mode, hides the bottom bar and swaps the host back to showing its edit
		// button.
		mAdapter.onEditClick(false);
		inVisableButtomView();
		activity.btn_edit.setVisibility(View.VISIBLE);
		activity.btn_complete.setVisibility(View.GONE);
	}

	public void visableButtomView()
	{
		layout_buttom_edit.setVisibility(View.VISIBLE);
	}

	public void inVisableButtomView()
	{
		layout_buttom_edit.setVisibility(View.GONE);
		// The listener is still attached here, so if the box was checked this also runs
		// onCheckedChanged(false), which clears the adapter selection and the button label.
		cb_stage_all.setChecked(false);

	}
	
	/**
	 * Walks chapter, unit and course and adds up the cache-folder size of each checked course, as
	 * returned by FileSizeUtil with argument 3; the callers show the total followed by "M". The
	 * folder path uses the fragment's subjectId and stageId.
	 */
	public int getDeleteFileSize(List<CourseNodeEntity> list)
	{
		int totalsize = 0;
		for (int i = 0; i < list.size(); i++)//章
		{
			List<CourseNodeEntity> unitList = list.get(i).getChildren();
			if (unitList != null)
			{
				for (int j = 0; j < unitList.size(); j++)//小节
				{
					List<CourseNodeEntity> courseList = unitList.get(j).getChildren();
					if (courseList != null)
					{
						for (int k = 0; k < courseList.size(); k++)
						{
							CourseNodeEntity courseEntity = courseList.get(k);
							if (courseEntity.isChecked())
							{
								int fileSize = FileSizeUtil.getFileOrFilesSize(Utils.getCourseCacheDir(userEntity.getUser_id(), PreferenceUtils.getAsId(getActivity()),
										PreferenceUtils.getCityId(getActivity()), subjectId, stageId, courseEntity.getNodeId()), 3);
								totalsize = totalsize + fileSize;
							}
						}
					}
				}
			}
		}
		return totalsize;
	}

	@Override
	public void onSelectedCount(int count)
	{
		// The button is enabled only while at least one course is selected.
		if (count > 0)
		{
			btn_clearcache.setEnabled(true);
		} else
		{
			btn_clearcache.setEnabled(false);
		}
		btn_clearcache.setText("清除缓存（" + getDeleteFileSize(courseNodeList) + "M）");
	}
}
