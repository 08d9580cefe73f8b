/*
 * Loads one stage's course tree in the background, shows it in a ListView through
 * CacheSelectTreeAdapter and reports each outcome to the host activity. onAttach binds the host as
 * listener and reads the IDs before onCreateView starts the request that uses them. On success a
 * logged-in user's tree is saved and each course gets its stored download state; startDownLoad
 * later hands one video to DownloadService as a waiting task.
 */
package com.ixleria.gaokao.home.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixleria.downloader.DownloadService;
import com.ixleria.downloader.entities.DownLoadCourseInfo;
import com.ixleria.gaokao.databases.CourseHelper;
import com.ixleria.gaokao.home.adapter.CacheSelectTreeAdapter;
import com.ixleria.gaokao.home.entity.CourseNodeEntity;
import com.ixleria.gaokao.home.entity.VideoEntity;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.gaokao.home.task.GetCourseTreeAsyncTask;
import com.ixleria.gaokao.utils.PreferenceUtils;
import com.ixleria.gaokao.utils.Utils;

import java.util.List;

/**
 * 缓存选课：学段（参数 "nodeId"）的课程树，已缓存或缓存中的课不能再选。
 * 参数 "userId" 未登录时为 null，此时不读写数据库。
 */
public class CacheSelectFragment extends Fragment {

	/**
	 * Null until a load succeeds and the adapter is built; replaced on every reload.
	 */
	public CacheSelectTreeAdapter<CourseNodeEntity> mAdapter;
	private ListView course_listview;
	private String nodeId;
	private String userId;
	private String subjectId;
	private OnCacheSelectedListener listener;

	public interface OnCacheSelectedListener {
		void onSelected(String playPath);

		void onNetError();

		void onNetSuccess();

		void onReTry();

		void onCacheSelectCount(int count);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnCacheSelectedListener) activity;
		} catch (ClassCastException exception) {
			throw new ClassCastException(activity.toString() + " must implement OnCacheSelectedListener");
		}
		// getArguments must return a bundle here or this line throws; a missing key only leaves
		// its field null.
		Bundle arguments = getArguments();
		nodeId = arguments.getString("nodeId");
		userId = arguments.getString("userId");
		subjectId = arguments.getString("subjectId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new ListView and a new request on every view creation, so recreating the view reloads
		// the tree from scratch.
		course_listview = new ListView(getActivity());
		courseRequest();
		return course_listview;
	}

	private void courseRequest() {
		new GetCourseTreeAsyncTask(getActivity(), subjectId, userId, nodeId, new BaseAsyncTask.AsyncTaskCallBack() {

			@Override
			public void onAsyncTaskSucces(Object object) {
				List<CourseNodeEntity> list = (List<CourseNodeEntity>) object;
				// An empty tree is reported the same way as a failed request, so the host cannot
				// tell the two apart.
				if (list == null || list.size() == 0) {
					listener.onNetError();
					return;
				}
				String cityId = PreferenceUtils.getCityId(getActivity());
				String asId = PreferenceUtils.getAsId(getActivity());
				// Skipped for a guest or when either preference is unset, leaving each node's
				// download state as the task built it.
				if (userId != null && cityId != null && asId != null) {
					// 存入课程树，下载状态的广播才有行可更新；再取回已有的下载状态
					CourseHelper courseHelper = CourseHelper.getInstance(getActivity());
					courseHelper.insertList(userId, cityId, asId, list);
					// Each course's state is looked up by user, city, art/science, subject, stage
					// and the course's own node ID.
					for (CourseNodeEntity node : list) {
						node.setDownloadState(courseHelper.getCourseDownloadState(userId, cityId, asId, subjectId,
								nodeId, node.getNodeId()));
					}
				}
				try {
					// The 3 is the adapter's default expand level: nodes whose level is below 3
					// start expanded.
					mAdapter = new CacheSelectTreeAdapter<CourseNodeEntity>(course_listview, getActivity(), list, 3,
							new CacheSelectTreeAdapter.OnAdapterSelectedListener() {
								@Override
								public void onSelectedCount(int val) {
									listener.onCacheSelectCount(val);
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}
				course_listview.setAdapter(mAdapter);
				listener.onNetSuccess();
			}

			@Override
			public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {
				listener.onNetError();
			}
		});
	}

	/** 新建一个等待中的下载任务交给 DownloadService */
	public void startDownLoad(VideoEntity videoEntity) {
		// Both IDs are read at call time, so a city or art/science switch made since the tree
		// loaded goes into the new task.
		String asId = PreferenceUtils.getAsId(getActivity());
		String cityId = PreferenceUtils.getCityId(getActivity());
		// The art/science ID comes before the city ID both here and in getVideoCacheDir; the file
		// name is the node ID plus .m3u8, kept in that node's cache directory.
		DownLoadCourseInfo downLoadCourseInfo = new DownLoadCourseInfo(userId, asId, cityId, subjectId, nodeId,
				videoEntity.vId, DownloadService.FLAG_DOWNLOAD_WAIT, videoEntity.url, 0, 0,
				Utils.getVideoCacheDir(userId, asId, cityId, subjectId, nodeId, videoEntity.vId), videoEntity.vId + ".m3u8");
		Intent intent = new Intent(getActivity(), DownloadService.class);
		intent.putExtra("DownLoadCourseInfo", downLoadCourseInfo);
		// The waiting flag travels both inside the info object and as a separate "flag" extra.
		intent.putExtra("flag", DownloadService.FLAG_DOWNLOAD_WAIT);
		getActivity().startService(intent);
	}
}
