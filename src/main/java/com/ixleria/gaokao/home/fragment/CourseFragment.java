/*
 * Shows one subject's course tree as an expandable list and turns a click on a lesson into a video
 * selection for the host activity. Arguments are read in onAttach, the host must implement
 * OnCourseSelectedListener, and the first onCreateView starts courseRequest, which loads the tree
 * through GetCourseTreeAsyncTask and builds the adapter. A click on a lesson leaf goes through
 * handleCourse, which uses the subject's availability and trial flags to either call
 * videoFilesRequest or show a dialog or the login screen. The subject's onLearning id is shared
 * state that decides which node is drawn as checked.
 */
package com.ixleria.gaokao.home.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.databases.CourseHelper;
import com.ixleria.gaokao.databases.UserHelper;
import com.ixleria.gaokao.home.entity.CourseNodeEntity;
import com.ixleria.gaokao.home.entity.SubjectEntity;
import com.ixleria.gaokao.home.entity.VideoEntity;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.gaokao.home.task.GetCourseTreeAsyncTask;
import com.ixleria.gaokao.home.task.GetVideoFilesAsyncTask;
import com.ixleria.gaokao.home.treeview.SimpleTreeAdapter;
import com.ixleria.gaokao.home.treeview.TreeListViewAdapter;
import com.ixleria.gaokao.user.LoginActivity;
import com.ixleria.gaokao.user.entity.UserEntity;
import com.ixleria.gaokao.utils.PreferenceUtils;
import com.ixleria.gaokao.utils.Utils;

import java.util.List;

/**
 * 电子课程
 * 
 */
public class CourseFragment extends Fragment {

	private ListView course_listview;

	/**
	 * Kept after the view is destroyed so a later onCreateView can reuse the inflated list and
	 * adapter instead of requesting the tree again.
	 */
	private View rootView;
	private SimpleTreeAdapter<CourseNodeEntity> mAdapter;
	/**
	 * Null until the first tree request succeeds; the click listener, the reuse path in
	 * onCreateView and the background cache insert all read this same list.
	 */
	private List<CourseNodeEntity> courseNodeList;
	private String subjectId;
	private String userId;
	private String nodeId;
	/**
	 * Its onLearning node id marks the current lesson; handleCourse overwrites it whenever a
	 * lesson is started.
	 */
	private SubjectEntity subjectEntity;
	private OnCourseSelectedListener onSelectedListener;

	public interface OnCourseSelectedListener {
		public void onSelected(String videoId, String courseId, String courseTitle, String courseUrl);
		
		public void onNetError();
		
		public void noCourse();
		
		public void onReTry();
	}

	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// If the host does not implement the interface, attaching fails at once with a message
		// naming the host, rather than failing later at the first callback.
		try {
			onSelectedListener = (OnCourseSelectedListener) activity;
		} catch (ClassCastException exception) {
			throw new ClassCastException(activity.toString() + " must implement OnSelectedListener");
		}

		// Arguments must have been set before attach, under the keys subjectId, nodeId, userId and
		// subjectEntity.
		Bundle arguments = getArguments();
		subjectId = arguments.getString("subjectId");
		nodeId = arguments.getString("nodeId");
		userId = arguments.getString("userId");
		subjectEntity = (SubjectEntity) arguments.getSerializable("subjectEntity");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Reuse only applies after an earlier request produced a non-empty list. The old view is
		// detached first because a view cannot have two parents, and every node's checked flag is
		// reset from onLearning. For example, if a lesson started earlier changed onLearning, only
		// that lesson is checked on return.
		if (rootView != null && courseNodeList != null && courseNodeList.size() > 0) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			for (int i = 0; i < courseNodeList.size(); i++) {
				CourseNodeEntity courseNodeEntity = courseNodeList.get(i);
				if (courseNodeEntity.getNodeId().equals(subjectEntity.getOnLearning())) {
					courseNodeEntity.setChecked(true);
				} else {
					courseNodeEntity.setChecked(false);
				}
			}
			mAdapter.notifyDataSetChanged();
			return rootView;
		}

		// Inflated without a parent so the same view can later be removed and attached to a new
		// container.
		rootView = inflater.inflate(R.layout.ft_play_course, null);
		initUI(rootView);
		// The nodeId from the arguments is passed to the tree request.
		courseRequest(nodeId);
		return rootView;

	}

	private void initUI(View view) {
		course_listview = (ListView) view.findViewById(R.id.course_listview);
	}

	// 获取课程列表
	public void courseRequest(String nodeId) {
		
		// The task is built with a callback that fills courseNodeList, caches it, marks the
		// current lesson and installs a new SimpleTreeAdapter on the list.
		new GetCourseTreeAsyncTask(getActivity(), subjectId, userId, nodeId, new BaseAsyncTask.AsyncTaskCallBack() {
			
			@Override
			public void onAsyncTaskSucces(Object object) {
				
				courseNodeList = (List<CourseNodeEntity>) object;
				// With a known user, the list is written to CourseHelper together with the saved
				// city and AS ids on a separate thread, so the database write stays off the UI
				// thread. The activity is captured before the thread starts.
				if (userId != null) {
					final Activity activity = getActivity();
					new Thread(new Runnable() {

						@Override
						public void run() {
							CourseHelper.getInstance(activity).insertList(userId,
									PreferenceUtils.getCityId(activity), PreferenceUtils.getAsId(activity),
									courseNodeList);
						}
					}).start();
				}
				
				// An empty or null result reports noCourse and returns before any adapter is set,
				// so the list stays blank.
				if (courseNodeList == null || courseNodeList.size() == 0) {
					onSelectedListener.noCourse();
					return;
				}
				// Only the node matching onLearning is set to checked; the other nodes keep
				// whatever flag they arrived with.
				for (int i = 0; i < courseNodeList.size(); i++) {

					CourseNodeEntity courseNodeEntity = courseNodeList.get(i);
					if (courseNodeEntity.getNodeId().equals(subjectEntity.getOnLearning())) {
						courseNodeEntity.setChecked(true);
					}
				}
				try {
					mAdapter = new SimpleTreeAdapter<CourseNodeEntity>(course_listview, getActivity(), courseNodeList,
							3);
					mAdapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
						@Override
						public void onClick(CourseNodeEntity node, int position) {
							// Only leaves of type "2" react to a click. All nodes are unchecked
							// first so that handleCourse can check just the chosen one; if access
							// is refused, nothing stays checked.
							if (node.isLeaf() && node.getType().equals("2")) {
								for (int i = 0; i < courseNodeList.size(); i++) {

									courseNodeList.get(i).setChecked(false);
								}
								handleCourse(node);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				course_listview.setAdapter(mAdapter);
			}
			
			@Override
			public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {
				
				// Any failure of the tree request is passed to the host as a network error.
				onSelectedListener.onNetError();
			}
		});
	}

	/**
	 * Chooses an action from the subject's availability. For "0" with hasTry "0", or for "3", an
	 * unlock-on-PC dialog is shown. For "0" with hasTry "1", a free node plays; otherwise a
	 * logged-in user sees the unlock dialog and a logged-out user is sent to login. "1" always
	 * plays, and "2" shows the frozen-course dialog. Any other value does nothing.
	 */
	public void handleCourse(CourseNodeEntity node) {
		if (subjectEntity.getAvailable().equals("0")) {// 无权限购买界面
			if (subjectEntity.getHasTry().equals("0")) {// 无权限试学 显示只能电脑解锁
				Utils.showSingleButtonFragment(getActivity(), R.string.use_pc_unlock, R.string.wozhidaole, null);
			} else if (subjectEntity.getHasTry().equals("1")) {// 可试学
				
				// A free trial lesson follows the same steps as a fully available course: check
				// it, refresh, record it as onLearning, then fetch its video.
				if (node.getIsFree().equals("1")) {
					node.setChecked(true);
					mAdapter.notifyDataSetChanged();
					subjectEntity.setOnLearning(node.getNodeId());
					videoFilesRequest(node.getName(), node.getNodeId());
				} else {
					// 判断登录状态 已登录：只能电脑解锁 未登录：登录
					UserEntity loginedUser = UserHelper.getInstance(getActivity()).getLoginedUser();
					if (loginedUser != null) {
						Utils.showSingleButtonFragment(getActivity(), R.string.use_pc_unlock, R.string.wozhidaole, null);
					} else {
						// The current activity is finished after login is launched, so returning
						// does not go back to this screen.
						Utils.goActivity(getActivity(), LoginActivity.class);
						getActivity().overridePendingTransition(R.anim.buttomin, 0);
						getActivity().finish();
					}
				}
			}
		} else if (subjectEntity.getAvailable().equals("1")) {// 可以学习界面
			node.setChecked(true);
			mAdapter.notifyDataSetChanged();
			// Storing the node id keeps the checked mark on this lesson when the view is reused
			// later.
			subjectEntity.setOnLearning(node.getNodeId());
			videoFilesRequest(node.getName(), node.getNodeId());
		} else if (subjectEntity.getAvailable().equals("2")) {// 显示课程已冻结
			Utils.showSingleButtonFragment(getActivity(), R.string.kechengyidongjie, R.string.wozhidaole, null);
		} else if (subjectEntity.getAvailable().equals("3")) {// 显示只能电脑解锁
			Utils.showSingleButtonFragment(getActivity(), R.string.use_pc_unlock, R.string.wozhidaole, null);
		}
	}

	// 获取videoId
	public void videoFilesRequest(final String name, final String nodeId) {

		// On success, only the first VideoEntity is used: its vId and url are passed to the host
		// along with this node's id and name.
		new GetVideoFilesAsyncTask(getActivity(), userId, nodeId, new BaseAsyncTask.AsyncTaskCallBack() {

			@Override
			public void onAsyncTaskSucces(Object object) {
				List<VideoEntity> list = (List<VideoEntity>)object;
				if (list != null) {
					onSelectedListener.onSelected(list.get(0).vId, nodeId, name, list.get(0).url);
				}
			}

			@Override
			public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {
				
				
			}
		});
	}
}
