/*
 * Lists the user's course downloads for one subject and stage as a chapter, unit and course tree,
 * and lets the user start, pause or delete them. showLocalData reads the records from CourseHelper
 * on a worker thread and prunes the tree. It then passes the tree to mHandler, which stores it in
 * courseNodeList and rebuilds CacheingTreeAdapter in showData. Download state broadcasts, received
 * through the receiver registered in onAttach and unregistered in onDetach, reach the download
 * callbacks below. Each callback finds its course through getCourseNode, updates that course's
 * progress and state, refreshes the adapter and writes the state back through CourseHelper.
 * clearCache asks DownloadService to cancel, deletes records and cache folders, then reloads.
 */
package com.ixleria.gaokao.center.cache.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.ixleria.downloader.DownloadProgressBroadcastReceiver;
import com.ixleria.downloader.DownloadService;
import com.ixleria.downloader.dao.DownloadDAO;
import com.ixleria.downloader.entities.DownLoadCourseInfo;
import com.ixleria.downloader.interfaces.DownloadProgressListener;
import com.ixleria.downloader.utils.Constants;
import com.ixleria.downloader.utils.NetUtil;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.center.cache.CacheManagerActivity;
import com.ixleria.gaokao.center.cache.adapter.CacheingTreeAdapter;
import com.ixleria.gaokao.databases.CourseHelper;
import com.ixleria.gaokao.databases.SettingHelper;
import com.ixleria.gaokao.dialog.CleanCourseCacheDialogFragment;
import com.ixleria.gaokao.dialog.NotWifiDialogFragment;
import com.ixleria.gaokao.home.entity.CourseNodeEntity;
import com.ixleria.gaokao.home.entity.VideoEntity;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.gaokao.home.task.GetVideoFilesAsyncTask;
import com.ixleria.gaokao.home.treeview.TreeListViewAdapter;
import com.ixleria.gaokao.utils.CommonUtils;
import com.ixleria.gaokao.utils.FileSizeUtil;
import com.ixleria.gaokao.utils.PreferenceUtils;
import com.ixleria.gaokao.utils.Utils;
import com.ixleria.gaokao.widget.CustomToast;

import java.util.List;

public class CacheingFragment extends Fragment implements DownloadProgressListener, CacheingTreeAdapter.OnAdapterSelectedListener, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private String subjectId;
	private String stageId;
	/**
	 * Chapter nodes currently shown. It is replaced only on the main thread, in mHandler, and
	 * getCourseNode and removeDeleteCourse walk it as a three-level tree.
	 */
	private List<CourseNodeEntity> courseNodeList;
	/**
	 * Stays null until showData receives a non-empty list. getCourseNode returns null while it is
	 * null, so download callbacks that arrive before then are dropped.
	 */
	public CacheingTreeAdapter<CourseNodeEntity> mAdapter;
	/**
	 * The host, cast in onAttach. Its btn_complete visibility tells this fragment whether edit
	 * mode is on.
	 */
	private CacheManagerActivity activity;
	private OnSelectedListener onSelectedListener;
	private DownloadProgressBroadcastReceiver broadcastReceiver;
	private ListView course_listview;
	private RelativeLayout layout_buttom_edit;
	private Button btn_clearcache;
	private TextView tv_cache_size;
	private CheckBox cb_stage_all;
	private String user_id;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (CacheManagerActivity) activity;
		try {
			onSelectedListener = (OnSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnSelectedListener");
		}
		Bundle arguments = getArguments();
		subjectId = arguments.getString("subjectId");
		stageId = arguments.getString("stageId");
		user_id = arguments.getString("user_id");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ixleria.downloader.state");
		// Passes this fragment as the listener, so broadcasts with the action above end up in the
		// download callbacks. This registration is undone in onDetach.
		broadcastReceiver = new DownloadProgressBroadcastReceiver(this);
		activity.registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ft_cacheing, null);
		initUI(view);
		// Starts loading only after initUI has bound the views, because the handler's showData
		// sets the adapter on course_listview.
		showLocalData();
		return view;
	}

	private void initUI(View view) {
		course_listview = (ListView) view.findViewById(R.id.course_listview);
		layout_buttom_edit = (RelativeLayout) view.findViewById(R.id.layout_buttom_edit);
		tv_cache_size = (TextView) view.findViewById(R.id.tv_cache_size);
		tv_cache_size.setText(CommonUtils.getSDCardSize(getActivity()));
		cb_stage_all = (CheckBox) view.findViewById(R.id.cb_stage_all);
		cb_stage_all.setOnCheckedChangeListener(this);
		btn_clearcache = (Button) view.findViewById(R.id.btn_clearcache);
		// Starts disabled with a zero count. onSelectedCount and onCheckedChanged enable it once
		// at least one course is selected.
		btn_clearcache.setEnabled(false);
		btn_clearcache.setOnClickListener(this);
		btn_clearcache.setText("删除（0）");
	}

	public void showLocalData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Fetches the tree for this user, city, as id, subject and stage. Each call makes
				// a new list, so the pruning below never edits the list currently shown.
				List<CourseNodeEntity> nodeList = CourseHelper.getInstance(getActivity()).getDowloadingList(user_id, PreferenceUtils.getCityId(getActivity()),
						PreferenceUtils.getAsId(getActivity()), subjectId, stageId);
				// Walks the freshly loaded tree on this background thread and prunes it. Every
				// removal steps the index back by one so the element that slides into the freed
				// slot is not skipped. The tree is built in a local list, so the main thread keeps
				// reading the shown list meanwhile.
				for (int i = 0; i < nodeList.size(); i++) {
					CourseNodeEntity chapterNodeEntity = nodeList.get(i);
					// Copies each chapter's expand flag from the currently shown list, matched by
					// node id, so a chapter that was open stays open after a reload.
					if (mAdapter != null) {
						List<CourseNodeEntity> originalList = mAdapter.originalList;
						if (originalList != null) {
							for (int k = 0; k < originalList.size(); k++) {
								CourseNodeEntity originalEnity = originalList.get(k);
								if (originalEnity.getNodeId().equals(chapterNodeEntity.getNodeId())) {
									chapterNodeEntity.setExpand(originalEnity.isExpand);
								}
							}
						}
					}
					// Drops every unit that has no courses, then every chapter left without units.
					// Example: chapter A has U1 with two courses and U2 with none. U2 is removed
					// at j=1, j steps back to 0 and the loop ends, so A survives with U1 alone.
					if (chapterNodeEntity.getChildren() != null && chapterNodeEntity.getChildren().size() != 0) {
						List<CourseNodeEntity> unitList = chapterNodeEntity.getChildren();
						for (int j = 0; j < unitList.size(); j++) {
							CourseNodeEntity unitNodeEntity = unitList.get(j);
							if (unitNodeEntity.getChildren() == null || unitNodeEntity.getChildren().size() == 0) {
								unitList.remove(unitNodeEntity);
								j--;
							}
						}
						if (unitList.size() == 0) {
							nodeList.remove(chapterNodeEntity);
							i--;
						}
					} else {
						nodeList.remove(chapterNodeEntity);
						i--;
					}
				}
				// The adapter and ListView must only be touched on the main thread, so the pruned
				// list is handed over through mHandler, which makes it courseNodeList there.
				mHandler.obtainMessage(0, nodeList).sendToTarget();
			}
		}).start();
	}

	/**
	 * Made with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates the fragment. There the message's obj becomes courseNodeList and showData refreshes
	 * the list.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			courseNodeList = (List<CourseNodeEntity>) msg.obj;
			showData();
		};
	};

	public void showData() {
		// A null or empty tree is reported to the host through onNetError. In that case no adapter
		// is built and the previous one stays on the list.
		if (courseNodeList != null && courseNodeList.size() != 0) {
			try {
				// A new adapter is built on every load, so selection and edit-mode state held by
				// the old adapter do not carry over.
				mAdapter = new CacheingTreeAdapter<CourseNodeEntity>(course_listview, getActivity(), courseNodeList, 3, this, this);
				mAdapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
					@Override
					public void onClick(CourseNodeEntity node, int position) {
						// Only leaf nodes of type "2" respond. With btn_complete visible, a tap
						// toggles the check mark, otherwise it starts or toggles the download.
						if (node.isLeaf() && node.getType().equals("2")) {
							if (activity.btn_complete.getVisibility() == View.VISIBLE) {
								boolean checked = node.isChecked();
								node.setChecked(!checked);
								// Unchecking a course clears its unit and chapter and the
								// select-all box. Checking marks the unit, the chapter and the box
								// only once all of their children are selected. Example: a unit
								// with courses c1 checked and c2 unchecked becomes checked when c2
								// is tapped.
								if (!node.isChecked()) {
									node.getParent().setChecked(false);
									node.getParent().getParent().setChecked(false);
									onSelectAll(false);
								} else {
									List<CourseNodeEntity> unitChildren = node.getParent().getChildren();
									if (mAdapter.isSelectedAll(unitChildren)) {
										node.getParent().setChecked(true);
									}
									List<CourseNodeEntity> chapterChildren = node.getParent().getParent().getChildren();
									if (mAdapter.isSelectedAll(chapterChildren)) {
										node.getParent().getParent().setChecked(true);
									}
									if (mAdapter.isSelectedAll(courseNodeList)) {
										onSelectAll(true);
									}
								}
								onSelectedCount(mAdapter.getSelected().size());
								mAdapter.notifyDataSetChanged();
							} else {
								// A stored state of 3, the value downloading() writes, goes
								// straight to the request without a network check; startDownLoad
								// then turns it into a pause.
								int courseDownloadState = CourseHelper.getInstance(getActivity()).getCourseDownloadState(
										user_id, PreferenceUtils.getCityId(getActivity()),
										PreferenceUtils.getAsId(getActivity()), subjectId, stageId, node.getNodeId());
								if (3 == courseDownloadState) {
									videoFilesRequest(node.getNodeId());
								} else {
									int netWorkType = NetUtil.getNetWorkType(getActivity());
									if ((Constants.NetType.WIFI == netWorkType)) {
										videoFilesRequest(node.getNodeId());
									} else if (netWorkType == Constants.NetType.INVALID) {
										Toast.makeText(getActivity(), "无网络", Toast.LENGTH_SHORT).show();
									} else {
										// On a non-WiFi network with the WiFi-only setting at 1,
										// the confirm dialog appears only while the saved choice
										// is 0. Accepting with its box ticked saves 1, so later
										// taps download without asking.
										boolean onlyWifiDownload = SettingHelper.getInstance(getActivity()).getOnlyWifiDownload(user_id) == 1;
										if (onlyWifiDownload) {
											int downloadSelectd = PreferenceUtils.getUserDownloadSelectd(getActivity());
											if (downloadSelectd == 0) {
												Utils.showNotWifiFragment(getActivity(), R.string.download_notwifi_msg,R.string.download_notwifi_positive,R.string.download_notwifi_negative, new NotWifiDialogFragment.NotWifiDialogListener() {
													@Override
													public void go(boolean isSelected) {
														videoFilesRequest(node.getNodeId());
														if (isSelected) {
															PreferenceUtils.saveUserDownloadSelected(getActivity(), 1);
														}
													}
													@Override
													public void cancel() {

													}
												});
							                    
											} else {
												videoFilesRequest(node.getNodeId());
											}
										} else {
											videoFilesRequest(node.getNodeId());
										}
									}
								}
							}
						}

					}
				});
				mAdapter.setOnTreeNodeLongClickListener(new TreeListViewAdapter.OnTreeNodeLongClickListener() {

					@Override
					public void onItemLongClick(final CourseNodeEntity node, int position) {
						if (node.isLeaf() && node.getType().equals("2")) {
							Utils.showCleanCourseFragment(getActivity(), R.string.clean_msg, new CleanCourseCacheDialogFragment.CleanCourseCacheDialogListener() {

								@Override
								public void doPositive() {
									// Checks the long-pressed course and then deletes every
									// selected course. Courses already checked in edit mode are
									// deleted along with it.
									node.setChecked(true);
									List<CourseNodeEntity> selected = mAdapter.getSelected();
									clearCache(selected);
								}
								@Override
								public void doNegative() {

								}
							});
						}

					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs even when listener setup threw, so the list shows whatever mAdapter then holds.
			course_listview.setAdapter(mAdapter);
		} else {
			onSelectedListener.onNetError();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_clearcache) {
			// The selection is read when the button is pressed and kept for the dialog, so changes
			// made while the dialog is open are not included.
			final List<CourseNodeEntity> selected = mAdapter.getSelected();
			if (selected == null || selected.size() == 0) {
				Toast.makeText(getActivity(), "请选择文件", Toast.LENGTH_SHORT).show();
				return;
			}
			Utils.showCleanCourseFragment(getActivity(), R.string.clean_msg, new CleanCourseCacheDialogFragment.CleanCourseCacheDialogListener() {

				@Override
				public void doPositive() {
					clearCache(selected);
				}
				@Override
				public void doNegative() {

				}
			});
			
		}
	}

	public void cancelDownload(CourseNodeEntity courseNodeEntity) {
		// Sends a cancel request for one course with its current progress. The download URL, cache
		// directory and file name are left null.
		Intent intent = new Intent();
		intent.setClass(getActivity(), DownloadService.class);
		String asId = PreferenceUtils.getAsId(getActivity());
		String cityId = PreferenceUtils.getCityId(getActivity());
		DownLoadCourseInfo downLoadCourseInfo = new DownLoadCourseInfo(user_id, asId, cityId, subjectId, stageId,
				courseNodeEntity.getNodeId(), DownloadService.FLAG_DOWNLOAD_CANCEL, null, courseNodeEntity.getDownloadProgress(), 0,
				null, null);
		intent.putExtra("DownLoadCourseInfo", downLoadCourseInfo);
		intent.putExtra("flag", DownloadService.FLAG_DOWNLOAD_CANCEL);
		getActivity().startService(intent);
	}

	public void clearCache(List<CourseNodeEntity> selected) {
		// For each course this sends the cancel request, then deletes the CourseHelper and
		// DownloadDAO records and the course's cache folder. The node's own subject and stage ids
		// are used here, not the fragment's.
		for (int i = 0; i < selected.size(); i++) {
			CourseNodeEntity courseNodeEntity = selected.get(i);
			cancelDownload(courseNodeEntity);
			CourseHelper.getInstance(getActivity()).deleteByNodeId(user_id, PreferenceUtils.getCityId(getActivity()),
					PreferenceUtils.getAsId(getActivity()), courseNodeEntity.getSubjectId(), courseNodeEntity.getStageId(),
					courseNodeEntity.getNodeId());
			DownloadDAO.getInstance(getActivity()).delete(user_id, PreferenceUtils.getCityId(getActivity()),PreferenceUtils.getAsId(getActivity()),
					courseNodeEntity.getSubjectId(), courseNodeEntity.getNodeId());
			CommonUtils.DeleteFolder(Utils.getCourseCacheDir(user_id, PreferenceUtils.getAsId(getActivity()),
					PreferenceUtils.getCityId(getActivity()), courseNodeEntity.getSubjectId(), courseNodeEntity.getStageId(),
					courseNodeEntity.getNodeId()));
		}
		// Reloads the tree from the database, updates the host's title count and leaves edit mode
		// once all deletions are done.
		showLocalData();
		activity.showTitleCount();
		resetViewState();
		CustomToast.makeText(getActivity(), R.drawable.ic_right, R.string.cleancache_sucess, Toast.LENGTH_SHORT).show();
	}

	public void removeDeleteCourse(CourseNodeEntity node) {
		// Removes the matching course from each unit's list, at most one per unit, since break
		// ends only the innermost loop. The adapter is not told to refresh here.
		for (int i = 0; i < courseNodeList.size(); i++) {

			CourseNodeEntity chapterCourseEntity = courseNodeList.get(i);
			List<CourseNodeEntity> unitCourseList = chapterCourseEntity.getChildren();
			if (unitCourseList != null) {
				for (int j = 0; j < unitCourseList.size(); j++) {
					CourseNodeEntity unitCourseEntity = unitCourseList.get(j);
					List<CourseNodeEntity> courseList = unitCourseEntity.getChildren();
					if (courseList != null) {
						for (int k = 0; k < courseList.size(); k++) {
							CourseNodeEntity courseNodeEntity = courseList.get(k);
							if (courseNodeEntity.getNodeId().equals(node.getNodeId())) {
								courseList.remove(courseNodeEntity);
								break;
							}
						}
					}
				}
			}

		}
	}

	public void resetViewState() {
		// Leaves edit mode. Hiding the bar unchecks cb_stage_all while this fragment is still its
		// listener, so onCheckedChanged runs and clears every selection in the adapter.
		mAdapter.onEditClick(false);
		inVisableButtomView();
		activity.btn_edit.setVisibility(View.VISIBLE);
		activity.btn_complete.setVisibility(View.GONE);
	}

	public void visableButtomView() {
		layout_buttom_edit.setVisibility(View.VISIBLE);
	}

	public void inVisableButtomView() {
		layout_buttom_edit.setVisibility(View.GONE);
		btn_clearcache.setText("删除（0）");
		cb_stage_all.setChecked(false);
	}

	public void videoFilesRequest(String vIds) {
		// Fetches the video entries for the given id and starts or toggles each of them. A null
		// list or a failure does nothing.
		new GetVideoFilesAsyncTask(getActivity(), user_id, vIds, new BaseAsyncTask.AsyncTaskCallBack() {
			@SuppressWarnings("unchecked")
			@Override
			public void onAsyncTaskSucces(Object object) {
				List<VideoEntity> list = (List<VideoEntity>) object;
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						VideoEntity videoEntity = list.get(i);
						startDownLoad(videoEntity);
					}
				}
			}

			@Override
			public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {
			}
		});
	}

	public interface OnSelectedListener {
		public void onSelected(String subjectId);
		public void onReTry();
		public void onNetError();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The box applies to every node through the adapter, and the button label and enabled
		// state are then taken from the adapter's new selection count.
		mAdapter.selectAll(isChecked);
		int size = mAdapter.getSelected().size();
		if (size > 0) {
			btn_clearcache.setEnabled(true);
		} else {
			btn_clearcache.setEnabled(false);
		}
		btn_clearcache.setText("删除（" + mAdapter.getSelected().size() + "）");
	}

	public void onSelectAll(boolean isAll) {
		// Removes the listener while setting the box, so that a change made from code does not
		// reach onCheckedChanged and select or clear every node.
		cb_stage_all.setOnCheckedChangeListener(null);
		cb_stage_all.setChecked(isAll);
		cb_stage_all.setOnCheckedChangeListener(this);
	}

	@Override
	public void onSelectedCount(int count) {
		if (count > 0) {
			btn_clearcache.setEnabled(true);
		} else {
			btn_clearcache.setEnabled(false);
		}
		btn_clearcache.setText("删除（" + count + "）");
	}

	public void startDownLoad(VideoEntity videoEntity) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), DownloadService.class);
		// The video goes into a per-video cache directory under the file name vId plus ".m3u8".
		String cache_dir = Utils.getVideoCacheDir(user_id, PreferenceUtils.getAsId(getActivity()),
				PreferenceUtils.getCityId(getActivity()),subjectId, stageId, videoEntity.vId);
		int flag = 0;
		String asId = PreferenceUtils.getAsId(getActivity());
		String cityId = PreferenceUtils.getCityId(getActivity());
		CourseNodeEntity courseNodeEntity = CourseHelper.getInstance(getActivity()).query(user_id, cityId, asId, subjectId,
				videoEntity.vId);
		DownLoadCourseInfo downLoadCourseInfo;
		// Acts as a toggle based on the stored state. 3 and 6 send a pause and set 4, 4 and 7 send
		// a wait and set 6, and 5 only shows a toast. Any other stored state, such as 2, keeps
		// flag 0 and sends it with the stored progress.
		if (courseNodeEntity != null) {
			int state = courseNodeEntity.getDownloadState();
			if (state == 3) {
				flag = DownloadService.FLAG_DOWNLOAD_PAUSE;
				courseNodeEntity.setDownloadState(4);
			} else if (state == 7) {
				flag = DownloadService.FLAG_DOWNLOAD_WAIT;
				courseNodeEntity.setDownloadState(6);
			} else if (state == 4) {
				flag = DownloadService.FLAG_DOWNLOAD_WAIT;
				courseNodeEntity.setDownloadState(6);
			} else if (state == 6) {
				flag = DownloadService.FLAG_DOWNLOAD_PAUSE;
				courseNodeEntity.setDownloadState(4);
			} else if (state == 5) {
				Toast.makeText(getActivity(), "已下载完成", Toast.LENGTH_SHORT).show();
				return;
			}
			downLoadCourseInfo = new DownLoadCourseInfo(user_id, asId, cityId, subjectId, stageId,
					videoEntity.vId, flag, videoEntity.url, courseNodeEntity.getDownloadProgress(), 0, cache_dir,
					videoEntity.vId + ".m3u8");
		} else {
			// A course not yet in the database is queued with a wait flag and progress 0.
			flag = DownloadService.FLAG_DOWNLOAD_WAIT;
			downLoadCourseInfo = new DownLoadCourseInfo(user_id, asId, cityId, subjectId, stageId,
					videoEntity.vId, DownloadService.FLAG_DOWNLOAD_WAIT, videoEntity.url, 0, 0, cache_dir, videoEntity.vId+ ".m3u8");
		}
		intent.putExtra("DownLoadCourseInfo", downLoadCourseInfo);
		intent.putExtra("flag", flag);
		getActivity().startService(intent);
	}

	public void stopDownload(String m3u8Url) {
		// Pauses by URL alone, with no DownLoadCourseInfo attached.
		Intent intent = new Intent();
		intent.setClass(getActivity(), DownloadService.class);
		intent.putExtra("flag", DownloadService.FLAG_DOWNLOAD_PAUSE);
		intent.putExtra("url", m3u8Url);
		getActivity().startService(intent);
	}

	/**
	 * Expects the three-level chapter, unit, course tree produced by showLocalData. Returns null
	 * when the id is not found or the list is not shown yet (no adapter to refresh).
	 */
	public CourseNodeEntity getCourseNode(String nodeId) {
		if (courseNodeList != null && mAdapter != null) {
			for (int i = 0; i < courseNodeList.size(); i++) {
				CourseNodeEntity chapterEntity = courseNodeList.get(i);
				List<CourseNodeEntity> unitList = chapterEntity.getChildren();
				// No null checks are needed on the children lists here, because the pruning in
				// showLocalData keeps only chapters and units that have children.
				for (int j = 0; j < unitList.size(); j++) {
					CourseNodeEntity unitCourseNodeEntity = unitList.get(j);
					List<CourseNodeEntity> courseList = unitCourseNodeEntity.getChildren();
					for (int k = 0; k < courseList.size(); k++) {
						CourseNodeEntity courseNodeEntity = courseList.get(k);
						if (courseNodeEntity.getNodeId().equals(nodeId)) {
							return courseNodeEntity;
						}
					}
				}
			}
			return null;
		} else {
			return null;
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the registration in onAttach, so broadcasts stop reaching a detached
		// fragment.
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void downloadStart(String subjectId, String asId, String nodeId, String downloadUrl, int downloadProgress) {
		// The subject and as id from the broadcast are used in the database update, not the
		// fragment's fields. The same holds for each callback below.
		CourseNodeEntity courseNodeEntity = getCourseNode(nodeId);
		if (courseNodeEntity != null) {
			courseNodeEntity.setDownloadProgress(downloadProgress);
			courseNodeEntity.setDownloadState(2);
			mAdapter.notifyDataSetChanged();
			CourseHelper.getInstance(getActivity()).updateCourseDownloadState(user_id, PreferenceUtils.getCityId(getActivity()),
							subjectId, asId, nodeId, String.valueOf(downloadProgress), String.valueOf(2));
		}
	}

	@Override
	public void downloading(String subjectId, String asId, String nodeId, String downloadUrl, int downloadProgress) {
		CourseNodeEntity courseNodeEntity = getCourseNode(nodeId);
		if (courseNodeEntity != null) {
			// Shown progress only moves forward. Example: with the node at 40 and an event at 35,
			// the node keeps 40 while the database still receives 35 and state 3.
			if (downloadProgress>= courseNodeEntity.getDownloadProgress()) {
				courseNodeEntity.setDownloadProgress(downloadProgress);
				courseNodeEntity.setDownloadState(3);
				mAdapter.notifyDataSetChanged();
				CourseHelper.getInstance(getActivity()).updateCourseDownloadState(user_id, PreferenceUtils.getCityId(getActivity()),
								subjectId, asId, nodeId, String.valueOf(downloadProgress),String.valueOf(3));
			} else {
				courseNodeEntity.setDownloadState(3);
				mAdapter.notifyDataSetChanged();
				CourseHelper.getInstance(getActivity()).updateCourseDownloadState(user_id, PreferenceUtils.getCityId(getActivity()), subjectId,
								asId, nodeId, String.valueOf(downloadProgress),String.valueOf(3));
			}
		}
	}

	@Override
	public void downloadPause(String subjectId, String asId, String nodeId, String downloadUrl, int downloadProgress) {
		CourseNodeEntity courseNodeEntity = getCourseNode(nodeId);
		if (courseNodeEntity != null) {
			courseNodeEntity.setDownloadProgress(downloadProgress);
			// Marks the course paused (4) and keeps the progress reported at the moment of
			// pausing.
			courseNodeEntity.setDownloadState(4);
			mAdapter.notifyDataSetChanged();
			CourseHelper.getInstance(getActivity()).updateCourseDownloadState(user_id, PreferenceUtils.getCityId(getActivity()),
							subjectId, asId, nodeId, String.valueOf(downloadProgress),String.valueOf(4));
		}
	}

	@Override
	public void downloadWait(String subjectId, String asId, String nodeId, String downloadUrl, int downloadProgress) {
		CourseNodeEntity courseNodeEntity = getCourseNode(nodeId);
		if (courseNodeEntity != null) {
			courseNodeEntity.setDownloadProgress(downloadProgress);
			// Marks the course waiting (6) with the progress carried by the broadcast.
			courseNodeEntity.setDownloadState(6);
			mAdapter.notifyDataSetChanged();
			CourseHelper.getInstance(getActivity()).updateCourseDownloadState(user_id, PreferenceUtils.getCityId(getActivity()),
							subjectId, asId, nodeId, String.valueOf(downloadProgress),String.valueOf(6));
		}
	}

	@Override
	public void downloaded(String subjectId, String asId, String nodeId, String downloadUrl, int downloadProgress) {
		CourseNodeEntity courseNodeEntity = getCourseNode(nodeId);
		if (courseNodeEntity != null) {
			courseNodeEntity.setDownloadProgress(downloadProgress);
			// Writes state 5, then reloads the tree in the background and updates the title count.
			// notifyDataSetChanged runs on the old list until the handler delivers the new one.
			courseNodeEntity.setDownloadState(5);
			CourseHelper.getInstance(getActivity()).updateCourseDownloadState(user_id, PreferenceUtils.getCityId(getActivity()),
							subjectId, asId, nodeId, String.valueOf(downloadProgress),String.valueOf(5));
			showLocalData();
			mAdapter.notifyDataSetChanged();
			activity.showTitleCount();
		}
	}

	@Override
	public void downloadFailed(String subjectId, String asId, String nodeId, String downloadUrl, int downloadProgress) {
		CourseNodeEntity courseNodeEntity = getCourseNode(nodeId);
		if (courseNodeEntity != null) {
			// Only the state changes on the shown node, while the reported progress is still
			// written to the database.
			courseNodeEntity.setDownloadState(7);
			mAdapter.notifyDataSetChanged();
			CourseHelper.getInstance(getActivity()).updateCourseDownloadState(user_id, PreferenceUtils.getCityId(getActivity()),
							subjectId, asId, nodeId, String.valueOf(downloadProgress),String.valueOf(7));
		}
	}

	public int getDeleteFileSize(List<CourseNodeEntity> list) {
		// Adds up the cache-folder sizes of checked course leaves, in whatever unit FileSizeUtil
		// returns for code 3. Example: checked courses of 12 and 30 give 42. Paths use the
		// fragment's subjectId and stageId, not the node's.
		int totalsize=0;
		for (int i = 0; i < list.size(); i++) {
			CourseNodeEntity courseNodeEntity=list.get(i);
			List<CourseNodeEntity> unitList = courseNodeEntity.getChildren();
			if (unitList != null) {
				for (int j = 0; j < unitList.size(); j++) {
					CourseNodeEntity unitCourseNodeEntity=unitList.get(j);
					List<CourseNodeEntity> courseList = unitCourseNodeEntity.getChildren();
					if (courseList!=null) {
						for (int k = 0; k < courseList.size(); k++) {
							CourseNodeEntity courseEntity=courseList.get(k);
							if (courseEntity.isChecked()) {
								int fileSize = FileSizeUtil.getFileOrFilesSize(Utils.getCourseCacheDir(user_id, PreferenceUtils.getAsId(getActivity()),
										PreferenceUtils.getCityId(getActivity()), subjectId, stageId,courseEntity.getNodeId()), 3);
								totalsize+=fileSize;
							}
						}
					}
				}
			}
		}
		return totalsize;
	}
}
