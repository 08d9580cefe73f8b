/*
 * Plays the videos of one subject passed in the intent, under a row of stage tabs with a sliding
 * cursor and a course list below. onCreate reads the logged-in user, asks for the first video
 * through handleCourse, and asks for the stage list. When the stages arrive, one CourseFragment is
 * built per stage and a radio button is added for each, and checking a button swaps that stage's
 * fragment into the content area. A course picked in a fragment comes back through onSelected and
 * starts playing. While the screen is resumed, a timer checks the network every second and can
 * post to myHandler, which pauses playback and asks whether to go on over mobile data.
 */
package com.ixleria.gaokao.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixleria.downloader.utils.Constants;
import com.ixleria.downloader.utils.LogUtil;
import com.ixleria.downloader.utils.NetUtil;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.databases.SettingHelper;
import com.ixleria.gaokao.databases.StageHelper;
import com.ixleria.gaokao.databases.UserHelper;
import com.ixleria.gaokao.dialog.CoursePromptSingleButtonFragment;
import com.ixleria.gaokao.dialog.NotWifiDialogFragment;
import com.ixleria.gaokao.home.entity.StageEntity;
import com.ixleria.gaokao.home.entity.SubjectEntity;
import com.ixleria.gaokao.home.entity.SubjectInfoEntity;
import com.ixleria.gaokao.home.entity.VideoEntity;
import com.ixleria.gaokao.home.fragment.CourseFragment;
import com.ixleria.gaokao.home.fragment.CourseLoadFailureFragment;
import com.ixleria.gaokao.home.fragment.StageNoCourseFragment;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.gaokao.home.task.Get4StagesAsyncTask;
import com.ixleria.gaokao.home.task.GetProgressAsyncTask;
import com.ixleria.gaokao.home.task.GetVideoFilesAsyncTask;
import com.ixleria.gaokao.home.task.SaveProgressAsyncTask;
import com.ixleria.gaokao.user.LoginActivity;
import com.ixleria.gaokao.user.entity.UserEntity;
import com.ixleria.gaokao.utils.CommonUtils;
import com.ixleria.gaokao.utils.PreferenceUtils;
import com.ixleria.gaokao.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.ixleria.koolearnvideolib.MainVideoNestLibActivity;

/**
 * 播放页面
 * 
 */
public class PlayActivity extends MainVideoNestLibActivity implements
		RadioGroup.OnCheckedChangeListener, CourseFragment.OnCourseSelectedListener {

	private RadioGroup rg_stage;
	private ImageView iv_cursor;
	/**
	 * Keyed by stage id, filled once in stagesRequest and read in onCheckedChanged; a repeated
	 * stage id keeps only the last fragment.
	 */
	private HashMap<String, CourseFragment> fragments;
	private CourseFragment courseFragment;
	/**
	 * X offset the cursor animation starts from; 0 until the first check, then the left of the
	 * last checked tab.
	 */
	float mCurrentCheckedRadioLeft;
	private List<StageEntity> stagesList;
	private Button btn_cache;
	private Timer mTimer;
	private TextView tv_kecheng_name;
	private TextView tv_kecheng_count;

	private String subjectId;
	private UserEntity userEntity;
	private String user_id;

	/**
	 * Starts as the subject's onLearning node and is replaced in onSelected; saveProgress does
	 * nothing while it is empty.
	 */
	private String nodeId;

	private SubjectEntity subjectEntity;

	/**
	 * Null until a tab is checked, so the cache button and onReTry depend on a stage having been
	 * selected.
	 */
	private StageEntity current_stage;

	private String vId;

	/**
	 * Set on the timer thread when a prompt is posted and cleared on the main thread, so the
	 * one-second ticks don't queue a second prompt while one is pending.
	 */
	private boolean isShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View contentView = LayoutInflater.from(PlayActivity.this).inflate(
				R.layout.activity_play, null);
		setChildContentView(contentView);

		// With no logged-in user, user_id stays null and is passed as null to every request below.
		userEntity = UserHelper.getInstance(this).getLoginedUser();
		if (userEntity == null) {
			user_id = null;
		} else {
			user_id = userEntity.getUser_id();
		}
		fragments = new HashMap<String, CourseFragment>();

		// The intent must carry a SubjectEntity, since its id is read at once.
		subjectEntity = (SubjectEntity) getIntent().getSerializableExtra(
				"subjectEntity");
		subjectId = subjectEntity.getSubjectId();
		nodeId = subjectEntity.getOnLearning();

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("subjectID", subjectId);
		MobclickAgent.onEvent(PlayActivity.this, "gaokao_Push_PL", map);
		// Views are looked up before the stage request, because its callback writes to
		// tv_kecheng_count and rg_stage.
		initUI();
		handleCourse();
		stagesRequest();
	}

	private void initUI() {
		tv_kecheng_name = (TextView) findViewById(R.id.tv_kecheng_name);
		tv_kecheng_count = (TextView) findViewById(R.id.tv_kecheng_count);
		tv_kecheng_name.setText(subjectEntity.getName());
		rg_stage = (RadioGroup) findViewById(R.id.rg_stage);
		rg_stage.setOnCheckedChangeListener(this);
		iv_cursor = (ImageView) findViewById(R.id.iv_cursor);
		btn_cache = (Button) findViewById(R.id.btn_cache);
		btn_cache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A guest is sent to login and this screen closes instead of opening the cache
				// list.
				if (userEntity == null) {
					Utils.goActivity(PlayActivity.this, LoginActivity.class);
					overridePendingTransition(R.anim.buttomin, 0);
					finish();
				} else {
					// Only availability "1" may cache; any other value shows the unlock message.
					if (subjectEntity.getAvailable().equals("1")) {
						if (current_stage != null) {
							Intent intent = new Intent();
							intent.setClass(PlayActivity.this,
									CacheSelectActivity.class);
							intent.putExtra("subjectId", subjectId);
							intent.putExtra("nodeId", current_stage.getStageId());
							intent.putExtra("titleName", subjectEntity.getName()
									+ "-" + current_stage.getName());
							startActivity(intent);
						}
					} else {
						Utils.showSingleButtonFragment(PlayActivity.this,
								R.string.use_pc_unlock, R.string.wozhidaole,
								null);
					}
				}
			}

		});
	}

	/**
	 * Picks what to do from the availability code: "1", or "0" with hasTry "1", loads the
	 * onLearning node's video with no display name; "0" with hasTry "0" and "3" show the unlock
	 * message; "2" shows a different message; any other value does nothing.
	 */
	public void handleCourse() {
		if (subjectEntity.getAvailable().equals("0")) {
			if (subjectEntity.getHasTry().equals("0")) {
				Utils.showSingleButtonFragment(PlayActivity.this,
						R.string.use_pc_unlock, R.string.wozhidaole, null);
			} else if (subjectEntity.getHasTry().equals("1")) {
				videoFilesRequest(null, subjectEntity.getOnLearning());
			}
		} else if (subjectEntity.getAvailable().equals("1")) { // 可以看
			videoFilesRequest(null, subjectEntity.getOnLearning());
		} else if (subjectEntity.getAvailable().equals("2")) {
			Utils.showSingleButtonFragment(PlayActivity.this,
					R.string.kechengyidongjie, R.string.wozhidaole, null);
		} else if (subjectEntity.getAvailable().equals("3")) {
			Utils.showSingleButtonFragment(PlayActivity.this,
					R.string.use_pc_unlock, R.string.wozhidaole, null);
		}
	}

	/**
	 * A null result shows the no-course prompt and finishes the activity when it is confirmed; a
	 * failed request does nothing.
	 */
	public void stagesRequest() {
		new Get4StagesAsyncTask(PlayActivity.this, user_id, subjectId,
				new BaseAsyncTask.AsyncTaskCallBack() {
					@Override
					public void onAsyncTaskSucces(Object object) {
						final SubjectInfoEntity subjectInfoEntity = (SubjectInfoEntity) object;
						if (null != subjectInfoEntity) {
							if (userEntity != null) {
								// Only for a logged-in user, the stage list is written to the
								// local database on a separate thread, stored with the user id and
								// the saved city and as ids.
								new Thread(new Runnable() {
									@Override
									public void run() {
										StageHelper
												.getInstance(PlayActivity.this)
												.insertList(
														user_id,
														PreferenceUtils
																.getCityId(PlayActivity.this),
														PreferenceUtils
																.getAsId(PlayActivity.this),
														subjectInfoEntity
																.getStageList());
									}
								}).start();
							}
							// Builds a summary such as "3单元  12章节  40课时" from the three counts.
							tv_kecheng_count.setText(subjectInfoEntity
									.getUnitCount()
									+ "单元  "
									+ subjectInfoEntity.getChapterCount()
									+ "章节  "
									+ subjectInfoEntity.getClassCount() + "课时");
							stagesList = subjectInfoEntity.getStageList();
							// Each fragment gets the stage id as nodeId, along with subject id,
							// user id and the subject, so it can load its own courses.
							for (int i = 0; i < stagesList.size(); i++) {
								StageEntity stageEntity = stagesList.get(i);
								CourseFragment courseFragment = new CourseFragment();
								Bundle bundle = new Bundle();
								bundle.putString("nodeId", stagesList.get(i)
										.getStageId());
								bundle.putString("subjectId", subjectId);
								bundle.putString("userId", user_id);
								bundle.putSerializable("subjectEntity",
										subjectEntity);
								courseFragment.setArguments(bundle);
								fragments.put(stageEntity.getStageId(),
										courseFragment);
							}
							// Adding the buttons checks the first one, which runs onCheckedChanged
							// and shows the first stage.
							addRadioButton();
						} else {
							Utils.showSingleButtonFragment(PlayActivity.this,
									R.string.nocourse, R.string.wozhidaole,
									new CoursePromptSingleButtonFragment.CourseDialogListener() {

										@Override
										public void doPositive() {
											PlayActivity.this.finish();
										}
									});
						}
					}

					@Override
					public void onAsyncTaskFailure(Throwable t, int errorNo,
							String strMsg) {
					}
				});
	}

	/**
	 * Runs on the Timer's thread. A prompt is posted only on a valid non-WiFi connection, only if
	 * no earlier choice was saved (getUserPlaySelectd returns 0), and, for a logged-in user, only
	 * when the onlyWifiPlay setting is 1.
	 */
	public class NetStateTask extends TimerTask {

		@Override
		public void run() {
			LogUtil.e("startTimer");
			int netWorkType = NetUtil.getNetWorkType(PlayActivity.this);
			// 做判断 手机网络问题
			if (netWorkType != Constants.NetType.INVALID && Constants.NetType.WIFI != netWorkType) {
				if (userEntity == null) {
					int userPlaySelectd = PreferenceUtils
							.getUserPlaySelectd(PlayActivity.this);
					if (userPlaySelectd == 0 && !isShow) {
						// The flag is set before posting, so the next tick a second later skips.
						isShow = true;
						myHandler.sendEmptyMessage(0);
					}
				} else {
					int onlyWifiPlay = SettingHelper.getInstance(
							PlayActivity.this).getOnlyWifiPlay(
							userEntity.getUser_id());
					if (onlyWifiPlay == 1) {
						int userPlaySelectd = PreferenceUtils
								.getUserPlaySelectd(PlayActivity.this);
						if (userPlaySelectd == 0 && !isShow) {
							isShow = true;
							myHandler.sendEmptyMessage(0);
						}
					}
				}
			}
		}
	}

	/**
	 * Built as the activity is constructed, so handleMessage runs on the main thread where the
	 * player and dialog may be used.
	 */
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// With nothing playing, no dialog is shown and the flag is cleared so a later tick can
			// try again.
			if (mVideoView.isPlaying()) {
				systemPause();
				Utils.showNotWifiFragment(PlayActivity.this,
						R.string.play_notwifi_msg,
						R.string.play_notwifi_positive,
						R.string.play_notwifi_negative,
						new NotWifiDialogFragment.NotWifiDialogListener() {

							@Override
							public void go(boolean isSelected) {
								isShow = false;
								playButtonListener();
								if (isSelected) {
									PreferenceUtils.saveUserPlaySelected(
											PlayActivity.this, 1);
								}
								stopTimer();
							}

							@Override
							public void cancel() {
								isShow = false;
								stopTimer();
							}
						});
			} else {
				isShow = false;
			}
		}
	};

	/**
	 * Cancels any running Timer so that only one polls; the first check runs after 2000 ms and
	 * then every 1000 ms.
	 */
	public void startTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		} else {
			mTimer.cancel();
			mTimer = null;
			mTimer = new Timer();
		}
		mTimer.schedule(new NetStateTask(), 2000, 1000);
	}

	public void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startTimer();
	}

	@Override
	protected void onPause() {
		// Progress is saved before super.onPause, while the video view still reports the current
		// position.
		saveProgress();
		super.onPause();
		stopTimer();
	}

	/**
	 * Button ids are index times 11, so onCheckedChanged gets the index back by dividing: the
	 * third button has id 22, and 22 / 11 = 2. The first id is 0. Equal weights share the row.
	 */
	public void addRadioButton() {
		for (int i = 0; i < stagesList.size(); i++) {
			RadioButton inflate = (RadioButton) LayoutInflater.from(this)
					.inflate(R.layout.radionbutton, null);
			inflate.setId(i * 11);// 设置标记
			inflate.setText(stagesList.get(i).getName());
			RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1;
			rg_stage.addView(inflate, layoutParams);
			// The button is already in the group when checked, so the group's listener fires for
			// it.
			if (i == 0) {// 默认选中第一个
				inflate.setChecked(true);
			}

		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Relies on the id scheme of addRadioButton.
		int pos = checkedId / 11;

		current_stage = stagesList.get(pos);

		RadioButton rb = (RadioButton) group.findViewById(checkedId);

		ViewGroup.LayoutParams layoutParams = iv_cursor.getLayoutParams();
		// The cursor is made as wide as the tab's text as measured by that button's paint.
		int length = (int) getTextLength(rb, stagesList.get(pos).getName());
		layoutParams.width = length;
		iv_cursor.setLayoutParams(layoutParams);

		TranslateAnimation animation;
		animation = new TranslateAnimation(mCurrentCheckedRadioLeft,
				getCurrentCheckedRadioLeft(), 0f, 0f);// 顺序：从当前位置mCurrentCheckedRadioLeft滑动到目的位置getCurrentCheckedRadioLeft()

		// setFillAfter keeps the cursor at the end position after the 200 ms slide; the new left
		// is then stored as the start of the next slide.
		animation.setFillAfter(true);
		animation.setDuration(200);
		iv_cursor.startAnimation(animation);

		mCurrentCheckedRadioLeft = getCurrentCheckedRadioLeft();
		courseFragment = fragments.get(stagesList.get(pos)
				.getStageId());
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.layout_content, courseFragment);
		// commitAllowingStateLoss lets the swap run even after the activity's state has been
		// saved.
		transaction.commitAllowingStateLoss();
	}

	// 得到字符串的长度，显示时光标的长度和字符串长度一样
	public static float getTextLength(RadioButton rb, String text) {
		TextPaint paint = rb.getPaint();
		return paint.measureText(text);
	}

	/***
	 * 获取指示器在当前选中项下的左侧坐标
	 */
	private float getCurrentCheckedRadioLeft() {
		// Sums the widths of the tabs before the checked one, then adds half the gap between an
		// equal share of the screen and the text width. With a 1080 px screen and 4 stages the
		// share is 270; for text 90 px wide and a checked second tab 270 px wide, the result is
		// 270 + (270 - 90) / 2 = 360. On the first check the first tab is the checked one, so no
		// width is read before layout.
		float currentCheckedRadioLeft = 0;
		// 获取当前RadioButton的左侧所在位置
		for (int i = 0; i < rg_stage.getChildCount(); i++) {
			RadioButton rb = (RadioButton) rg_stage.getChildAt(i);
			if (rb.isChecked()) {
				int screenWidth = CommonUtils.getScreenWidthPx(this);
				int avageWidth = screenWidth / stagesList.size();

				currentCheckedRadioLeft += ((avageWidth - getTextLength(
						(RadioButton) rg_stage.getChildAt(i),
						stagesList.get(i).getName())) / 2);
				break;
			} else {
				currentCheckedRadioLeft += rg_stage.getChildAt(i)
						.getWidth();
			}
		}
		return currentCheckedRadioLeft;
	}

	@Override
	public void onSelected(String vId, String nodeId, String name,
			String playPath) {
		this.nodeId = nodeId;
		this.vId = vId;
		// History is set to 0, so a picked course always starts from the beginning, and the
		// network timer is restarted.
		mVideoInfo.setAutoPlay(true);
		mVideoInfo.setPath(playPath);
		mVideoInfo.setDisplayName(name);
		mVideoInfo.setTimeHistory(0);
		startPlay(mVideoInfo);
		startTimer();
	}

	@Override
	public void onNetError() {
		// Replaces the course list with a failure view; onReTry puts a fresh list back.
		CourseLoadFailureFragment courseLoadFailureFragment = new CourseLoadFailureFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.layout_content, courseLoadFailureFragment);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onReTry() {
		// This needs a stage to have been checked, since current_stage is read here. The fragment
		// gets the same arguments as the first one, and it is not put into fragments.
		courseFragment = new CourseFragment();
		Bundle bundle = new Bundle();
		bundle.putString("nodeId", current_stage.getStageId());
		bundle.putString("subjectId", subjectId);
		bundle.putString("userId", user_id);
		bundle.putSerializable("subjectEntity", subjectEntity);
		courseFragment.setArguments(bundle);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.layout_content, courseFragment);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void noCourse() {
		// Shows an empty-stage view in place of the list.
		StageNoCourseFragment stageNoCourseFragment = new StageNoCourseFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.layout_content, stageNoCourseFragment);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * 获取视频文件
	 */
	public void videoFilesRequest(final String name, final String nodeId) {
		// Plays the first returned file, so a non-null list needs at least one entry; a null list
		// or a failed request does nothing.
		new GetVideoFilesAsyncTask(this, user_id, nodeId,
				new BaseAsyncTask.AsyncTaskCallBack() {

					@Override
					public void onAsyncTaskSucces(Object object) {
						final List<VideoEntity> list = (List<VideoEntity>) object;
						if (null != list) {
							if (userEntity != null) {
								// A logged-in user on a trial subject ("0") starts from zero, with
								// no progress lookup.
								if (subjectEntity.getAvailable().equals("0")) {
									mVideoInfo.setTimeHistory(0);
									mVideoInfo.setAutoPlay(true);
									mVideoInfo.setPath(list.get(0).url);
									mVideoInfo.setDisplayName(name);
									startPlay(mVideoInfo);
								} else {
									new GetProgressAsyncTask(PlayActivity.this,user_id,nodeId,subjectEntity.getCourseId(),new BaseAsyncTask.AsyncTaskCallBack() {
										
										@Override
										public void onAsyncTaskSucces(Object object) {
											String timeRecord = (String) object;
											// The saved progress is in seconds as text and is
											// turned into milliseconds: "12.5" becomes 12500.
											int timeHistory = (int) (Double.valueOf(timeRecord) * 1000);
											mVideoInfo.setTimeHistory(timeHistory);
											mVideoInfo.setAutoPlay(true);
											mVideoInfo.setPath(list.get(0).url);
											mVideoInfo.setDisplayName(name);
											startPlay(mVideoInfo);
										}
										
										@Override
										public void onAsyncTaskFailure(Throwable t,
												int errorNo, String strMsg) {
										}
									});
								}
							} else {
								// A guest goes through onSelected, which also stores nodeId and
								// vId and restarts the network timer.
								onSelected(list.get(0).vId, nodeId, name,
										list.get(0).url);
							}

						}
					}

					@Override
					public void onAsyncTaskFailure(Throwable t, int errorNo,
							String strMsg) {

					}
				});
	}
	
	/***
	 * 保存进度
	 */
	public void saveProgress() {
		// Only a logged-in user with a known node on a subject of availability "1" has progress
		// saved.
		if (userEntity != null && !TextUtils.isEmpty(nodeId)) {
			if(subjectEntity.getAvailable().equals("1")){
				int currentPosition = mVideoView.getCurrentPosition();
				// The player's position in milliseconds is sent as seconds with two decimals:
				// 83500 becomes "83.50".
				String cPositionSeconds = String.format("%.2f",
						(currentPosition * 1.0) / 1000);
				new SaveProgressAsyncTask(PlayActivity.this, userEntity.getSid(), nodeId, subjectEntity.getCourseId(), cPositionSeconds);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The Timer has already been stopped in onPause, which runs before destruction, so nothing
		// else is released here.
		super.onDestroy();
	}

}
