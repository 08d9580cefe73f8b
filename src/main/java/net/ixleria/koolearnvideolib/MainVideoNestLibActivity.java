/*
 * Plays one video at a time in a player that sits at the top of a portrait layout, with optional
 * content below it, and fills the screen in landscape. onCreate reads the VideoInfo and title
 * flags from the Intent, measures the screen, builds the centre play button, title bar, percent
 * overlay and a PopupWindow of controls, and starts playback when the video is set to autoplay.
 * Playback events from IxleriaVideoView and the media player feed one Handler: UPDATE_PROGRESS
 * polls until the duration is known, then a once-a-second PROGRESS_CHANGED loop moves the seek bar
 * and shows a loading view when the position stops advancing, while TESTNETWORK refreshes a kbps
 * label. Screen sizes, control and title heights and the density are static fields, so all
 * instances share them. In landscape, drags change volume, window brightness or a seek target
 * depending on where they start, and the seek is applied in endGesture.
 */
package net.ixleria.koolearnvideolib;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.MessageQueue;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import net.ixleria.koolearnvideolib.utils.IxleriaVideoLibUtils;
import net.ixleria.koolearnvideolib.utils.IxleriaVideoTrafficUtils;
import net.ixleria.koolearnvideolib.view.VerticalSeekBar;
import net.ixleria.koolearnvideolib.webserver.IxleriaVideoServerLib;

/**
 * The activity is its own listener for the video view, the media player, the seek bar and every
 * click. Subclasses call setChildContentView to place their content below the video, and may
 * override addInHistory.
 */
public class MainVideoNestLibActivity extends FragmentActivity implements MessageQueue.IdleHandler, MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener, IxleriaVideoView.MySizeChangeLinstener, IxleriaVideoView.MyControlChangeLinstener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener, MediaPlayer.OnBufferingUpdateListener {

    private static String TAG = "MainVideoNestLibActivity";

    /**
     * What codes for myHandler. HIDE_VOLSUN removes the percent overlay, and PLAYVIDEO_OFFLINE
     * sets the path once the local server is up.
     */
    private static final int PROGRESS_CHANGED = 0;
    private static final int HIDE_CONTROLER = 1;
    private static final int UPDATE_PROGRESS = 2;
    private static final int HIDE_VOLSUN = 3;
    private static final int CHECKVIDEO = 4;
    private static final int PLAYVIDEO_OFFLINE = 5;
    private static final int KNOWLEDGE_KEEP = 6;
    private static final int TESTNETWORK = 7;

    /**
     * Delay in milliseconds before a HIDE_CONTROLER message hides the controls, so the controls
     * stay 8 s after each hideControllerDelay call.
     */
    private static final int TIMEDISPLSY = 8000;
    /**
     * Control bar heights in dp, portrait and landscape. dip2px turns them into pixels, so 50 dp
     * at density 2.0 gives 100 px.
     */
    private static final int CONTROLHEIGHTPOR = 50;
    private static final int CONTROLHEIGHTLAN = 76;

    /**
     * Chooses the branch of setVideoScale: the whole screen, or the aspect-fitted portrait box.
     */
    private enum VideoModel {
        SCREEN_FULL, SCREEN_DEFAULT;
    }
    /**
     * Read from the Intent in onCreate or replaced by startPlay. initProgress, playButtonListener,
     * onPrepared and several handler cases read it without a null check, so it must be set before
     * they run.
     */
    public VideoInfo mVideoInfo = null;
    protected FrameLayout mTitleFrameLayout = null;
    /**
     * Set only in onConfigurationChanged. It enables the drag gestures and decides where the popup
     * and centre button go.
     */
    private boolean isHorizontalScreen = false;

    /**
     * Popup holding the seek bar and buttons. It is shown in onPrepared, moved and resized with
     * update() on rotation and hide, and dismissed in onDestroy.
     */
    public PopupWindow mControler = null;
    private View mControlView = null;

    /**
     * Non-null exactly while the vertical volume bar is attached. While it is shown, volume keys
     * and right-edge drags leave the volume alone.
     */
    private View mVolumeSeekbarView = null;


    private SeekBar mSeekBar = null;
    private ImageView mPlayButton = null;
    private ImageView mFullButton = null;
    private ImageView mVolumeButton = null;
    private TextView mDurationTextView = null;
    private TextView mPlayedTextView = null;

    /**
     * Content from setChildContentView. It is visible in portrait and invisible in landscape.
     */
    protected View mChildView = null;//嵌套
    private AudioManager mAudioManager;
    private int mMaxVolume;
    /**
     * -1 means "not read yet". setVolumeCurrentStatic and addVolumeView then load it from
     * AudioManager, and endGesture puts it back to -1. The value serves as the starting volume for
     * one gesture or key sequence.
     */
    private int mVolume = -1;
    /**
     * Window brightness at the start of a drag, -1 until the first onBrightnessSlide. endGesture
     * resets it, so each drag re-reads the window value.
     */
    private float mBrightness = -1f;

    /**
     * Centre play button. A tag of 999 marks a video that has not started, or has completed, so
     * the next tap calls playVideo. Any other tag makes the tap pause instead.
     */
    public ImageView mImageViewTip = null;
    private View mLoadingProgressBar = null;
    /**
     * Square overlay that shows feedback for volume, brightness and seek. HIDE_VOLSUN removes it.
     */
    private FrameLayout mFrameLayoutViewPercentTip = null;
    private TextView mTextviewPercentTip = null;

    public FrameLayout mFrameLayout = null;
    private View mTitleView = null;

    private ImageView mTitleBarBackBtn = null;//返回按钮
    public TextView mTitleBarTitleTv = null;//标题

    /**
     * Flipped by showController and hideController, and read by the single-tap handler to decide
     * which of the two to run.
     */
    protected boolean isControllerShow = true;
    private GestureDetector mGestureDetector = null;

    public IxleriaVideoView mVideoView;
    /**
     * Seek target in seconds, built by onSeekShow and applied by endGesture. 0 means no seek is
     * pending.
     */
    private int mCurrentSeekto = 0;
    /**
     * Playback position in ms, taken on ACTION_DOWN. onSeekShow offsets the preview from it.
     */
    private int mCurrentTime = 0;
    /**
     * Position seen by the previous PROGRESS_CHANGED tick, in ms, or -1 before the first tick. An
     * unchanged value marks playback as stalled.
     */
    private int _currentProgress = -1;
    /**
     * Layout height of the video view, copied in setChildContentView and 0 until then. It places
     * the popup, the centre button and the child content.
     */
    protected int mVideoViewLayParmHeight = 0;

    /**
     * Target in ms from a user drag of the seek bar during playback. onStopTrackingTouch seeks to
     * it and resets it to 0.
     */
    private int _changeProgress = 0;

    /**
     * Display density, 0 until getScreenSize runs. pix2Dip and dip2px both scale by it.
     */
    private static float scale = 0.0f;
    /**
     * Address passed to setVideoPath when the VideoInfo is null or has an empty path.
     */
    private static String urlString = "http://media.example/videoloading/videoloading.mp4";
    /**
     * Static, so every instance and subclass shares these values. getScreenSize sets the sizes
     * once in onCreate, and onConfigurationChanged switches controlHeight between the two
     * CONTROLHEIGHT values.
     */
    protected static int screenWidth = 0;
    protected static int screenHeight = 0;
    protected static int controlHeight = 0;
    protected static int titlebarHeight = 0;
    protected static boolean isShowTitle = false;//判断是否显示TitleBar

    /**
     * Created the first time an offline m3u8 video is played. It gets myHandler so it can post
     * PLAYVIDEO_OFFLINE, and onDestroy closes it.
     */
    private IxleriaVideoServerLib mIxleriaVideoServerLib = null;

    /**
     * Replaced on each initProgress call. Its refresh() gives the text shown in mKbpsTextView.
     */
    private IxleriaVideoTrafficUtils mKVTU;
    private TextView mKbpsTextView;

    public IxleriaVideoLibUtils mIxleriaVideoLibUtils = new IxleriaVideoLibUtils();

    private View mErrorView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.mVideoInfo = getIntent().getParcelableExtra("VIDEOLIB_VideoInfo");
        // Starts as the Intent extra and grows by lib_title_height in pixels when the title layout
        // is used. With an extra of 0 and a 48 px dimen, the result is 48.
        this.titlebarHeight = this.getIntent().getIntExtra("VIDEOLIB_VideoTitleBar", 0);
        this.isShowTitle = this.getIntent().getBooleanExtra("VIDEOLIB_SHOWTITLE_FLAG", false);
        if (this.isShowTitle) {
            this.titlebarHeight += getResources().getDimension(R.dimen.lib_title_height);
            setContentView(R.layout.activity_main_video_nest_title_lib);
        } else {
            setContentView(R.layout.activity_main_video_nest_lib);
        }
        mIxleriaVideoLibUtils.checkOnLine(mVideoInfo);
        //获取屏幕的宽高
        getScreenSize();
        initView();
        initAudio();
        if (mVideoInfo != null && mVideoInfo.isAutoPlay) {
            playVideo();
        }
        // Created last, and onTouchEvent returns false while the detector is still null.
        setGestureDetector();
    }

    /**
     * Switches to another video without restarting the activity. It removes the current overlays,
     * runs initProgress again for a fresh loading view and traffic counter, then plays. Clearing
     * the tag afterwards means that when initProgress added the centre button for a non-autoplay
     * video, tapping it takes the pause branch of playButtonListener.
     */
    public void startPlay(VideoInfo videoinfo) {
        this.mVideoInfo = videoinfo;
        mIxleriaVideoLibUtils.checkOnLine(videoinfo);
        mTitleBarTitleTv.setText(videoinfo == null ? "--" : videoinfo.displayName);
        if (-1 != mFrameLayout.indexOfChild(mImageViewTip)) {
            mFrameLayout.removeView(mImageViewTip);
        }
        if (-1 != mFrameLayout.indexOfChild(mErrorView)) {
            mFrameLayout.removeView(mErrorView);
        }
        if (-1 != mFrameLayout.indexOfChild(mLoadingProgressBar)) {
            mFrameLayout.removeView(mLoadingProgressBar);
        }
        initProgress();
        playVideo();
        mImageViewTip.setTag(null);
    }

    private void initAudio() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Upper bound of the music stream that every percent conversion uses. With a maximum of
        // 15, volume 6 shows as 40%.
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }


    private void initView() {
        mFrameLayout = (FrameLayout) findViewById(R.id.main_video_nest_root_framelayout);
        mVideoView = (IxleriaVideoView) findViewById(R.id.lib_video_nest_customervideo);
        mVideoView.setMySizeChangeLinstener(this);
        mVideoView.setMyControlChangeLinstener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnBufferingUpdateListener(this);

        if (this.isShowTitle) {
            mTitleFrameLayout = (FrameLayout) findViewById(R.id.lib_video_nest_title);
        }

        //mImageViewTip 视屏准备就绪以后的播放按钮（暂停以后显示的同样也是这个）
        mImageViewTip = new ImageView(this);
        mImageViewTip.setScaleX(0.6f);
        mImageViewTip.setScaleY(0.6f);
        mImageViewTip.setImageResource(R.drawable.control_centre_play_style);
        mImageViewTip.setId(R.id.main_video_control_centre_play_btn);
        mImageViewTip.setOnClickListener(this);

        //mFrameLayoutViewPercentTip 音量,进度拖动布局
        mFrameLayoutViewPercentTip = new FrameLayout(this);
        // The overlay is a square one third of the screen width, so a width of 1080 gives 360 px.
        FrameLayout.LayoutParams flvol = new FrameLayout.LayoutParams(screenWidth / 3, screenWidth / 3);
        flvol.gravity = Gravity.CENTER;
        mFrameLayoutViewPercentTip.setLayoutParams(flvol);
        mTextviewPercentTip = new TextView(this);
        mTextviewPercentTip.setTextColor(Color.WHITE);
        FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // pix2Dip(50) at density 3.0 gives 17, used here as a pixel margin below the overlay text.
        mParams.bottomMargin = pix2Dip(50);
        mTextviewPercentTip.setLayoutParams(mParams);
        mFrameLayoutViewPercentTip.addView(mTextviewPercentTip);

        //mTitleView 主控制全屏以上的头部布局
        mTitleView = View.inflate(this, R.layout.main_video_titlebar_lib, null);
        // The title bar is as tall as the control bar, and onConfigurationChanged gives it new
        // parameters on each rotation.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, controlHeight);
        flp.gravity = Gravity.TOP;
        mTitleView.setLayoutParams(flp);
        mTitleBarBackBtn = (ImageView) mTitleView.findViewById(R.id.main_video_lib_back_btn);//返回按钮
        mTitleBarBackBtn.setOnClickListener(this);
        mTitleBarTitleTv = (TextView) mTitleView.findViewById(R.id.main_video_lib_title_tv);//标题
        mTitleBarTitleTv.setText(this.mVideoInfo == null ? "--" : this.mVideoInfo.displayName);


        mControlView = getLayoutInflater().inflate(
                R.layout.controler_video_lib, null);
        // Created without a size. Its width and height come only from the update() calls made in
        // onPrepared, showController, hideController and onConfigurationChanged.
        mControler = new PopupWindow(
                mControlView);
        mSeekBar = (SeekBar) mControlView.findViewById(R.id.seekbar);
        mSeekBar.setOnSeekBarChangeListener(this);
        mDurationTextView = (TextView) mControlView.findViewById(R.id.duration);
        mPlayedTextView = (TextView) mControlView.findViewById(R.id.has_played);
        mFullButton = (ImageView) mControlView.findViewById(R.id.control_fullscreen_btn);
        mFullButton.setOnClickListener(this);

        mVolumeButton = (ImageView) mControlView.findViewById(R.id.control_volume_btn);
        mVolumeButton.setOnClickListener(this);


        mPlayButton = (ImageView) mControlView.findViewById(R.id.control_play_btn);
        mPlayButton.setOnClickListener(this);
        // Applies the compact portrait styling at start. Text sizes are scaled from their current
        // size, so calls must alternate between true and false: 20 px becomes 15 with true and
        // returns to 20 with false.
        this.setScrolControlView(true);
    }

    /**
     * Needs mVideoViewLayParmHeight, which is why setChildContentView calls it. An autoplay video
     * gets the loading view on top (index -1 appends it last) and, when online, the kbps loop.
     * Otherwise the centre button is placed on the video and tagged 999 so a tap starts playback.
     */
    public void initProgress() {
        mKVTU = new IxleriaVideoTrafficUtils();
        mLoadingProgressBar =  View.inflate(this, R.layout.progressdialog_video_lib, null);
        mKbpsTextView = (TextView)mLoadingProgressBar.findViewById(R.id.koolearnviedolib_progress_kbps_tv);
        if(!mVideoInfo.isOnline()){
            mKbpsTextView.setVisibility(View.GONE);
        }
        FrameLayout.LayoutParams flpp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flpp.gravity = Gravity.CENTER;
        mLoadingProgressBar.setLayoutParams(flpp);
        if (mVideoInfo.isAutoPlay == true) {
            mFrameLayout.addView(mLoadingProgressBar, -1);
            if(mVideoInfo.isOnline()){
                myHandler.sendEmptyMessage(TESTNETWORK);
            }
        } else {
            if (-1 == mFrameLayout.indexOfChild(mImageViewTip)) {
                FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, this.mVideoViewLayParmHeight / 2);
                fl.gravity = Gravity.TOP | Gravity.LEFT;
                // The button's top edge sits two control bars above the bottom of the video. With
                // a video 600 px tall and controls 150 px tall, the top margin is 300 and the
                // height is 300.
                fl.topMargin = this.mVideoViewLayParmHeight - this.controlHeight * 2;
                mImageViewTip.setLayoutParams(fl);
                mFrameLayout.addView(mImageViewTip);
                mImageViewTip.setTag(999);
            }
            mPlayButton.setImageResource(R.drawable.control_play_style);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * true is the portrait look: play button at 0.8, volume button hidden, text at three quarters
     * and child content visible. false undoes each step. The played-time text takes its size from
     * the duration text, so both end up the same.
     */
    public void setScrolControlView(boolean isModel) {
        if (isModel) {
            mPlayButton.setScaleX(0.8f);
            mPlayButton.setScaleY(0.8f);
            this.mVolumeButton.setVisibility(View.GONE);
            mPlayedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDurationTextView.getTextSize() * 0.75f);
            mDurationTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDurationTextView.getTextSize() * 0.75f);
            mTitleBarTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleBarTitleTv.getTextSize() * 0.75f);
            if (this.mChildView != null) {
                this.mChildView.setVisibility(View.VISIBLE);
            }
        } else {
            mPlayButton.setScaleX(1f);
            mPlayButton.setScaleY(1f);
            this.mVolumeButton.setVisibility(View.VISIBLE);
            mPlayedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDurationTextView.getTextSize() / 0.75f);
            mDurationTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDurationTextView.getTextSize() / 0.75f);
            mTitleBarTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleBarTitleTv.getTextSize() / 0.75f);
            if (this.mChildView != null) {
                this.mChildView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.control_play_btn || id == R.id.main_video_control_centre_play_btn) {
            playButtonListener();
        } else if (id == R.id.main_video_lib_back_btn) {
            this.finish();
        } else if (id == R.id.control_fullscreen_btn) {
            // The tag is 1 in landscape and null in portrait, as set by onConfigurationChanged.
            // That method makes the layout changes, not this one.
            if (null == mFullButton.getTag()) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else if (id == R.id.control_volume_btn) {
            if (mVolumeSeekbarView == null) {
                this.addVolumeView();
            } else {
                this.hideVolumeSeekbarView();
            }
        }
    }

    /**
     * With tag 999, playback starts only if the path is not empty. The centre button is then moved
     * to the middle at 0.7 scale, so setChangeView can reuse it as the pause indicator in
     * landscape. Any other tag pauses the video.
     */
    public void playButtonListener() {
        mIxleriaVideoLibUtils.checkOnLine(mVideoInfo);
        // The null check comes first because unboxing a null tag in the cast would throw.
        if (null != mImageViewTip.getTag() && 999 == (Integer) mImageViewTip.getTag()) {
            if (!TextUtils.isEmpty(mVideoInfo.getPath())) {
                playVideo();
                mImageViewTip.setTag(null);
                if (-1 != mFrameLayout.indexOfChild(mImageViewTip)) {
                    mFrameLayout.removeView(mImageViewTip);
                }
                mPlayButton.setImageResource(R.drawable.control_pause_style);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                if (mFrameLayout.indexOfChild(mLoadingProgressBar) ==  -1) {
                    mFrameLayout.addView(mLoadingProgressBar);
                }
                if(mVideoInfo.isOnline()){
                    myHandler.sendEmptyMessage(TESTNETWORK);
                }
                FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                fl.gravity = Gravity.CENTER;
                mImageViewTip.setScaleX(0.7f);
                mImageViewTip.setScaleY(0.7f);
                mImageViewTip.setLayoutParams(fl);
            }
        } else {
            mVideoView.pause();
        }
    }

    public void playVideo() {
        // A null VideoInfo or an empty path falls through to the fallback address.
        if (mVideoInfo != null && !"".equals(mVideoInfo.path)) {
            // An offline m3u8 goes through the local IxleriaVideoServerLib. When the server is
            // not running yet, only start() is called here. The path is then set in the
            // PLAYVIDEO_OFFLINE case of myHandler, the handler passed to the server.
            if (!mVideoInfo.isOnline() && mVideoInfo.getPath().contains("m3u8")) {//是m3u8格式，需要走远程服务，并且是离线视频
                if (null == mIxleriaVideoServerLib) {
                    mIxleriaVideoServerLib = new IxleriaVideoServerLib(this, myHandler);
                }
                if (!mIxleriaVideoServerLib.isRunState()) {
                    mIxleriaVideoServerLib.start();
                } else {
                    mVideoView.setVideoPath(mVideoInfo.getPath());
                }
            } else {
                mVideoView.setVideoPath(mVideoInfo.getPath());
            }

        } else {  //没有URL，播放提示视屏
            mVideoView.setVideoPath(this.urlString);
        }
        // Runs after every playVideo call, fallback included. It is an empty hook here.
        this.addInHistory();
    }

    protected void addInHistory() {

    }


    /**
     * In landscape the popup is moved to the bottom edge. The sizes come from getScreenSize in
     * onCreate, so when that ran in portrait, screenHeight is the long side and serves as the
     * width here. In portrait the popup is not moved.
     */
    private void showController() {
        if (this.mFrameLayout.indexOfChild(this.mTitleView) == -1) {
            this.mFrameLayout.addView(this.mTitleView);
        }
        if (this.isHorizontalScreen) {
            this.mControler.update(0, this.screenHeight - controlHeight, this.screenHeight, this.controlHeight);
        }
        this.isControllerShow = true;
    }

    /**
     * Does nothing unless the popup is showing. In landscape the popup is pushed below the screen
     * with height 0 rather than dismissed. In portrait it stays, and only the title bar and volume
     * bar are removed.
     */
    private void hideController() {
        if (this.mControler.isShowing()) {
            if (this.isHorizontalScreen) {
                this.mControler.update(0, this.screenHeight + controlHeight, this.screenHeight, 0);
            }
            this.mFrameLayout.removeView(mTitleView);
            this.hideVolumeSeekbarView();
            this.mFrameLayout.removeView(mVolumeSeekbarView);
            this.mVolumeSeekbarView = null;
            this.isControllerShow = false;
        }
    }

    private void hideVolumeSeekbarView() {
        if (this.mVolumeSeekbarView != null) {
            this.mFrameLayout.removeView(mVolumeSeekbarView);
            this.mVolumeSeekbarView = null;
        }
    }
    /**
     * Pending HIDE_CONTROLER messages are not removed here, so an earlier timer can hide the
     * controls first. cancelDelayHide removes all of them.
     */
    private void hideControllerDelay() {
        myHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIMEDISPLSY);
    }

    private void getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        // Measured once, in whatever orientation onCreate runs in. Later code swaps width and
        // height where landscape needs it.
        this.screenHeight = display.getHeight();
        this.screenWidth = display.getWidth();
        this.scale = getResources().getDisplayMetrics().density;
        // At density 3.0, 50 dp becomes 150.5 and is truncated to 150 px.
        this.controlHeight = this.dip2px(CONTROLHEIGHTPOR);
    }

    /*
     * 将px值转换为dip或dp值，保证尺寸大小不变
     */
    public static int pix2Dip(float pixfloat) {
        // Adding 0.5 before truncating rounds positive values, so 50 px at density 2.0 gives 25.5
        // and then 25. Before getScreenSize sets scale, the float division by 0 gives infinity,
        // which the cast turns into Integer.MAX_VALUE.
        return (int) (pixfloat / scale + 0.5f);
    }

    /*
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(float dipValue) {
        // At density 2.75, 76 dp gives 209.5 and then 209. Before getScreenSize runs, scale is 0,
        // so the result is 0.
        return (int) (dipValue * scale + 0.5f);
    }

    private void cancelDelayHide() {
        myHandler.removeMessages(HIDE_CONTROLER);
    }

    private void setGestureDetector() {
        mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            private static final int SWIPE_MIN_DISTANCE = 120;
            private static final int SWIPE_MAX_OFF_PATH = 250;
            private static final int SWIPE_THRESHOLD_VELOCITY = 200;

            // Returning true from onDown keeps the detector tracking the gesture, so scroll and
            // tap callbacks can fire. It also makes the detector report ACTION_DOWN as consumed.
            public boolean onDown(MotionEvent e) {
                return true;
            }

            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }

            // A confirmed single tap toggles the controls. Showing them also starts the 8 s hide
            // timer, and hiding them first cancels any pending timer.
            public boolean onSingleTapConfirmed(MotionEvent e) {

                if (isControllerShow == false) {
                    showController();
                    hideControllerDelay();
                } else {
                    cancelDelayHide();
                    hideController();
                }
                return true;
            }

            public void onLongPress(MotionEvent e) {
            }

            // 拖动条
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                // In portrait, drags fall back to the default, which returns false, so
                // onTouchEvent passes them to the activity.
                if (isHorizontalScreen == false) {
                    return super.onScroll(e1, e2, distanceX, distanceY);
                } else {
                    // e1 is the first event of the drag, so each call computes the whole offset
                    // from where the finger went down, not the step since the previous call. A
                    // start at y 800 and a current y of 500 on a 1920 px screen give 300 / 1920 =
                    // 0.156.
                    float mOldX = e1.getX();
                    float mOldY = e1.getY();

                    int y = (int) e2.getRawY();
                    int x = (int) e2.getRawX();
                    // Regions are tested in order: right edge (only when the volume bar is
                    // hidden), then left edge, then the lower part. A drag that fits none of them
                    // is consumed without effect.
                    if (checkTouchScreenRightDirect(mOldX)) {
                        if (mVolumeSeekbarView == null) {
                            onVolumeSlide((mOldY - y) / screenHeight);
                        }
                    } else if (checkTouchScreenLeftDirect(mOldX)) {
                        onBrightnessSlide((mOldY - y) / screenHeight);
                    } else if (checkTouchScreenCenter(mOldY)) {
                        onSeekShow((x - mOldX) / screenHeight);
                    }

                    return true;
                }
            }

        });
    }

    /**
     * True beyond 1.2 times the stored width, so with a width of 1080, x must exceed 1296.
     */
    private boolean checkTouchScreenRightDirect(float x) {
        return x > screenWidth * 6.0 / 5;
    }

    private boolean checkTouchScreenLeftDirect(float x) {
        // With a width of 1080, the left region is x below 216.
        return x < screenWidth / 5;
    }

    private boolean checkTouchScreenCenter(float y) {
        // Compared against half the stored width, so with a width of 1080, a start below y 540
        // counts.
        return y > screenWidth / 2;
    }

    /**
     * Each full unit of percent moves the preview 100 s from mCurrentTime. With a position of
     * 65000 ms and a percent of 0.2, the target is 85000 ms, or 85 s, shown as 00:01:25. A
     * negative total shows each field as 0, but mCurrentSeekto keeps the negative value.
     */
    private void onSeekShow(float percent) {
        if (this.mFrameLayout.indexOfChild(this.mFrameLayoutViewPercentTip) == -1) {
            this.mFrameLayoutViewPercentTip.setBackgroundResource(R.drawable.main_video_lib_brightness);
            this.mFrameLayout.addView(this.mFrameLayoutViewPercentTip);
        }
        if (percent < 0.0f) {
            this.mFrameLayoutViewPercentTip.setBackgroundResource(R.drawable.main_video_lib_toleft);
        } else {
            this.mFrameLayoutViewPercentTip.setBackgroundResource(R.drawable.main_video_lib_toright);
        }
        this.mCurrentSeekto = (int) (percent * 100000);
        this.mCurrentSeekto = this.mCurrentSeekto + this.mCurrentTime;
        this.mCurrentSeekto = this.mCurrentSeekto / 1000;
        int minute = mCurrentSeekto / 60;
        int hour = minute / 60;
        int second = mCurrentSeekto % 60;
        minute %= 60;
        if(minute<0) minute = 0;
        if(hour<0) hour = 0;
        if(second<0) second = 0;

        this.mTextviewPercentTip.setText(String.format("%02d:%02d:%02d", hour, minute, second));

    }

    /**
     * Pending HIDE_VOLSUN messages are removed so the overlay stays while a key repeats, and
     * onKeyUp schedules its removal. Volume keys return true, so the default volume handling does
     * not run, and nothing changes while the volume bar is shown.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean defaultFlag = true;
        this.myHandler.removeMessages(HIDE_VOLSUN);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (this.mVolumeSeekbarView == null) {
                setVolumeCurrentStatic();
                android.util.Log.v(TAG, "current:" + mVolume);
                // The text shows the volume before the change: 7 of 15 shows 46%, and then 6 is
                // set. Pressing down at 0 leaves mVolume at -1, which the next call treats as
                // unread.
                this.mTextviewPercentTip.setText((int) ((float) mVolume / mMaxVolume * 100) + "%");
                this.mVolume -= 1;
                this.mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.mVolume, 0);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (this.mVolumeSeekbarView == null) {
                setVolumeCurrentStatic();
                this.mTextviewPercentTip.setText((int) ((float) mVolume / mMaxVolume * 100) + "%");
                this.mVolume += 1;
                this.mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.mVolume, 0);
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In landscape, Back returns to portrait and consumes the key. Otherwise the default
            // handling runs.
            if (mFullButton.getTag() != null) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                defaultFlag = super.onKeyDown(keyCode, event);
            }

        } else {
            defaultFlag = super.onKeyDown(keyCode, event);
        }
        return defaultFlag;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean defaultFlag = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            this.myHandler.sendEmptyMessageDelayed(HIDE_VOLSUN, 3000);
        } else {
            defaultFlag = super.onKeyUp(keyCode, event);
        }
        return defaultFlag;
    }


    /**
     * Shows the overlay with the volume background. It loads mVolume when it is -1, and when
     * mVolume is above the maximum it re-reads the stream and then clamps to the maximum.
     */
    private void setVolumeCurrentStatic() {
        if (this.mFrameLayout.indexOfChild(this.mFrameLayoutViewPercentTip) == -1) {
            this.mFrameLayoutViewPercentTip.setBackgroundResource(R.drawable.main_video_lib_volumn);
            this.mFrameLayout.addView(this.mFrameLayoutViewPercentTip);
        }
        if (this.mVolume == -1) {
            this.mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (this.mVolume < 0) this.mVolume = 0;
        }
        if (mVolume > mMaxVolume) {
            mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (mVolume > mMaxVolume) {
                mVolume = mMaxVolume;
            }
        }
    }

    /**
     * The bar runs 0 to 100, and each change maps straight to the stream. Progress 50 with a
     * maximum of 15 gives 7.5, truncated to 7. The starting position is the current volume in
     * percent: 7 of 15 gives 46.
     */
    private void addVolumeView() {
        this.mVolumeSeekbarView = View.inflate(this, R.layout.main_video_extview_lib, null);
        VerticalSeekBar mVolumeBar = (VerticalSeekBar) this.mVolumeSeekbarView
                .findViewById(R.id.seek);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                this.pix2Dip(3 * controlHeight));
        flp.leftMargin = mVolumeButton.getLeft();
        flp.topMargin = screenWidth - controlHeight - this.pix2Dip(3 * controlHeight + 20);
        this.mVolumeSeekbarView.setLayoutParams(flp);

        this.mFrameLayout.addView(this.mVolumeSeekbarView);

        mVolumeBar.setMax(100);
        if (this.mVolume == -1) {
            this.mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (this.mVolume < 0) this.mVolume = 0;
        }

        mVolumeBar.setThumbOffset(0);
        mVolumeBar.setProgress((int) ((float) mVolume / mMaxVolume * 100));

        mVolumeBar
                .setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
                    // Releasing the bar schedules the overlay removal after 3 s and restarts the
                    // control hide timer. Grabbing it cancels that timer so the controls stay up.
                    public void onStopTrackingTouch(VerticalSeekBar seekBar) {
                        myHandler.sendEmptyMessageDelayed(HIDE_VOLSUN, 3000);
                        hideControllerDelay();
                    }

                    public void onStartTrackingTouch(VerticalSeekBar seekBar) {
                        if (mFrameLayout.indexOfChild(mFrameLayoutViewPercentTip) == -1) {
                            mFrameLayoutViewPercentTip.setBackgroundResource(R.drawable.main_video_lib_volumn);
                            mFrameLayout.addView(mFrameLayoutViewPercentTip);
                        }
                        cancelDelayHide();
                    }

                    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                        android.util.Log.v(TAG, "current: " + ((float) progress / 100.0 * mMaxVolume));
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) ((float) progress / 100.0 * mMaxVolume), 0);
                        mTextviewPercentTip.setText(progress + "%");
                    }
                });

    }

    /**
     * mVolume is the base taken at the start of the drag and is not updated here, so the offset
     * always applies to that base. A base of 5, a maximum of 15 and a percent of 0.3 give 4 + 5 =
     * 9, shown as 60%.
     */
    private void onVolumeSlide(float percent) {
        setVolumeCurrentStatic();
        int index = (int) (mMaxVolume * percent) + mVolume;
        if (index > mMaxVolume)
            index = mMaxVolume;
        else if (index < 0) {
            index = 0;
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        mTextviewPercentTip.setText((index * 100 / mMaxVolume) + "%");
    }


    private void onBrightnessSlide(float percent) {
        if (this.mFrameLayout.indexOfChild(this.mFrameLayoutViewPercentTip) == -1) {
            this.mFrameLayoutViewPercentTip.setBackgroundResource(R.drawable.main_video_lib_brightness);
            this.mFrameLayout.addView(this.mFrameLayoutViewPercentTip);
        }
        // A window brightness of -1 means no override, so the base becomes 0.5. Values between 0
        // and 0.01 are raised to 0.01.
        if (this.mBrightness < 0) {
            this.mBrightness = this.getWindow().getAttributes().screenBrightness;
            if (this.mBrightness <= 0.00f)
                this.mBrightness = 0.50f;
            if (this.mBrightness < 0.01f)
                this.mBrightness = 0.01f;
        }
        WindowManager.LayoutParams lpa = this.getWindow().getAttributes();
        // Only this window's brightness changes. A base of 0.5 and a percent of 0.25 give 0.75,
        // shown as 75%. The result is held between 0.01 and 1.0.
        lpa.screenBrightness = this.mBrightness + percent;
        if (lpa.screenBrightness > 1.0f)
            lpa.screenBrightness = 1.0f;
        else if (lpa.screenBrightness < 0.01f)
            lpa.screenBrightness = 0.01f;
        this.getWindow().setAttributes(lpa);

        this.mTextviewPercentTip.setText((int) (lpa.screenBrightness * 100) + "%");
    }

    /**
     * Full screen passes screenHeight as the width, matching the swapped landscape sides. The
     * default passes the fitted width from fixVideoView and the layout height of the video view.
     */
    private void setVideoScale(VideoModel model) {
        android.util.Log.v(TAG, "setVideoScale");
        switch (model) {
            case SCREEN_FULL:
                mVideoView.setVideoScale(screenHeight, screenWidth);
                break;
            case SCREEN_DEFAULT:
                int[] ints = fixVideoView();
                mVideoView.setVideoScale(ints[0], this.mVideoViewLayParmHeight);
                android.util.Log.v(TAG, "screen_default:" + ints[1]);
                break;
        }
    }

    /**
     * The landscape branch updates controlHeight before the title bar and popup use it, then shows
     * the controls with a hide timer. A paused video keeps its centre button visible in landscape
     * and hidden in portrait.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mFrameLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            mFullButton.setBackgroundResource(R.drawable.control_fullscreen_in_btn_style);
            mFullButton.setTag(1);

            this.isHorizontalScreen = true;
            this.controlHeight = this.dip2px(CONTROLHEIGHTLAN);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, controlHeight);
            flp.gravity = Gravity.TOP;
            this.mTitleView.setLayoutParams(flp);
            this.setVideoScale(VideoModel.SCREEN_FULL);
            this.setScrolControlView(false);
            this.mControler.update(0, screenHeight - controlHeight, screenHeight, controlHeight);
            if (this.isShowTitle == true) {
                if (null != this.mTitleFrameLayout) {
                    this.mTitleFrameLayout.setVisibility(View.GONE);
                }
            }
            this.mTitleBarBackBtn.setVisibility(View.INVISIBLE);
            showController();
            hideControllerDelay();
            if (!this.mVideoView.isPlaying() && -1 != mFrameLayout.indexOfChild(mImageViewTip)) {
                mImageViewTip.setVisibility(View.VISIBLE);
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mFrameLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            mFullButton.setBackgroundResource(R.drawable.control_fullscreen_out_btn_style);
            mFullButton.setTag(null);

            this.isHorizontalScreen = false;
            this.controlHeight = this.dip2px(CONTROLHEIGHTPOR);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, controlHeight);
            flp.gravity = Gravity.TOP;
            this.mTitleView.setLayoutParams(flp);
            this.setVideoScale(VideoModel.SCREEN_DEFAULT);
            this.setScrolControlView(true);
            // The popup sits on the bottom edge of the video. With a video 600 px tall, no title
            // and controls 150 px tall, y is 450.
            this.mControler.update(0, this.mVideoViewLayParmHeight + this.titlebarHeight - controlHeight, screenWidth, controlHeight);
            if (this.isShowTitle == true) {
                if (null != this.mTitleFrameLayout) {
                    this.mTitleFrameLayout.setVisibility(View.VISIBLE);
                }
            }
            this.mTitleBarBackBtn.setVisibility(View.VISIBLE);
            if (!this.mVideoView.isPlaying() && -1 != mFrameLayout.indexOfChild(mImageViewTip)) {
                mImageViewTip.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Fits the video into screenWidth by screenHeight minus 25, comparing the aspect ratios by
     * cross-multiplying integers. A 1280x720 video in a 1080x1895 box is wider, so the height
     * becomes 1080 * 720 / 1280 = 607. An unknown size (0) returns the whole box.
     */
    public int[] fixVideoView() {
        int videoWidth = mVideoView.getVideoWidth();
        int videoHeight = mVideoView.getVideoHeight();
        int mWidth = this.screenWidth;
        int mHeight = this.screenHeight - 25;

        int[] ints = new int[2];

        if (videoWidth > 0 && videoHeight > 0) {
            if (videoWidth * mHeight > mWidth * videoHeight) {
                mHeight = mWidth * videoHeight / videoWidth;
            } else if (videoWidth * mHeight < mWidth * videoHeight) {
                mWidth = mHeight * videoWidth / videoHeight;
            }
        }

        ints[0] = mWidth;
        ints[1] = mHeight;
        return ints;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (this.mGestureDetector == null)
            return false;

        // The detector consumes ACTION_DOWN because onDown returns true, so the position base for
        // onSeekShow is taken in the else branch below.
        boolean result = this.mGestureDetector.onTouchEvent(event);

        if (!result) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (this.checkTouchScreenLeftDirect(event.getAction()) || this.checkTouchScreenRightDirect(event.getX())) {
                    endGesture();
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.mCurrentTime = mVideoView.getCurrentPosition();
                Log.v("123", ":" + mCurrentTime);
                checkTouchScreenRightDirect(event.getX());

            }
            result = super.onTouchEvent(event);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.mCurrentTime = mVideoView.getCurrentPosition();
        }

        return result;
    }

    /**
     * Resets the volume and brightness bases so the next gesture re-reads them, and removes the
     * overlay after 1 s. A pending seek target in seconds is converted to ms, so 85 becomes 85000.
     */
    private void endGesture() {
        this.mVolume = -1;
        this.mBrightness = -1f;

        myHandler.sendEmptyMessageDelayed(HIDE_VOLSUN, 1000);
        if (this.mCurrentSeekto != 0) {
            this.mVideoView.forwardAndbackSeekTo(this.mCurrentSeekto * 1000);
        }
        this.mCurrentSeekto = 0;
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that builds the
     * activity. Every delayed UI step goes through it.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_CONTROLER:
                    hideController();
                    break;
                case UPDATE_PROGRESS:
                    // Polls every second until the duration is above 0. The seek bar then runs in
                    // ms, and 3725000 ms formats as 01:02:05.
                    int duration = mVideoView.getDuration();
                    if (duration > 0) {
                        mSeekBar.setMax(duration);
                        duration = duration / 1000;
                        int minute = duration / 60;
                        int hour = minute / 60;
                        int second = duration % 60;
                        minute %= 60;
                        mDurationTextView.setText(String.format("%02d:%02d:%02d", hour, minute, second));
                        // Removing before sending keeps a single progress loop. This case also
                        // ends the loading view and the kbps loop.
                        myHandler.removeMessages(PROGRESS_CHANGED);
                        myHandler.sendEmptyMessage(PROGRESS_CHANGED);
                        mVideoInfo.setVideoDuration(mVideoView.getDuration());
                        hideControllerDelay();

                        if (mFrameLayout.indexOfChild(mLoadingProgressBar) != -1) {
                            mFrameLayout.removeView(mLoadingProgressBar);
                            myHandler.removeMessages(TESTNETWORK);
                        }
                    } else {
                        myHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS, 1000);
                    }
                    break;
                case PROGRESS_CHANGED:
                    int position = mVideoView.getCurrentPosition();
                    // Skips the first tick. After that, a position equal to the previous tick
                    // counts as a stall: the play button is disabled, the loading view is shown
                    // and the kbps text is refreshed, and the next advancing tick undoes this.
                    if (-1 != _currentProgress && position == _currentProgress) {
                        mPlayButton.setEnabled(false);
                        if (-1 == mFrameLayout.indexOfChild(mLoadingProgressBar)) {
                            mFrameLayout.addView(mLoadingProgressBar, -1);
                        }
                        if(null != mKVTU && mVideoInfo.isOnline()){
                            mKbpsTextView.setText(mKVTU.refresh());
                        }
                    } else {
                        if (-1 != mFrameLayout.indexOfChild(mLoadingProgressBar)) {
                            mPlayButton.setEnabled(true);
                            mFrameLayout.removeView(mLoadingProgressBar);
                        }
                    }
                    mSeekBar.setProgress(position);
                    mPlayedTextView.setText(formatTime(position));
                    // Reschedules itself every second. setChangeView(false), onCompletion,
                    // systemPause and onDestroy stop the loop.
                    sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
                    _currentProgress = position;
                    break;
                case HIDE_VOLSUN:
                    if (mFrameLayout.indexOfChild(mFrameLayoutViewPercentTip) != -1) {
                        mFrameLayout.removeView(mFrameLayoutViewPercentTip);
                    }
                    break;
                case CHECKVIDEO:
                    // Sent 30 s after onPrepared. A position and duration both still at 0 are
                    // passed to onError with a null player and code 998.
                    int playing = mVideoView.getCurrentPosition();
                    int duration1 = mVideoView.getDuration();
                    if (playing == 0 && duration1 == 0) {
                        onError(null, 998, 0);
                    }
                    break;
                case PLAYVIDEO_OFFLINE:
                    mVideoView.setVideoPath(mVideoInfo.getPath());
                    break;
                // Refreshes the kbps label every 2 s until TESTNETWORK is removed, which happens
                // in UPDATE_PROGRESS, in onError and in onDestroy.
                case TESTNETWORK:
                    mKbpsTextView.setText(mKVTU.refresh());
                    myHandler.sendEmptyMessageDelayed(TESTNETWORK, 2000);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onDestroy() {
        // Dismissing the popup before the window goes away avoids a leaked-window error.
        android.util.Log.v(TAG,"onDestroy");
        if (mControler != null && mControler.isShowing()) {
            mControler.dismiss();
        }

        myHandler.removeMessages(PROGRESS_CHANGED);
        myHandler.removeMessages(HIDE_CONTROLER);
        myHandler.removeMessages(CHECKVIDEO);
        myHandler.removeMessages(UPDATE_PROGRESS);
        myHandler.removeMessages(TESTNETWORK);
        if (null != mVideoView && mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
        }
        if (mIxleriaVideoServerLib != null) {
            mIxleriaVideoServerLib.closeVideoServer();
            mIxleriaVideoServerLib = null;
        }
        super.onDestroy();

    }

    @Override
    public boolean queueIdle() {
        // Returning false means the idle handler is removed after its first run.
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only user drags during playback are recorded. Drags while paused leave the target at 0.
        if (fromUser) {
            if (mVideoView.isPlaying()) {
                _changeProgress = progress;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.cancelDelayHide();
    }

    /**
     * Restarts the hide timer and seeks only while playing, then clears the target for the next
     * drag.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.hideControllerDelay();
        if (mVideoView.isPlaying()) {
            mVideoView.seekTo(_changeProgress);
        }
        this._changeProgress = 0;
    }

    @Override
    public void doMyThings() {

    }

    /**
     * 3725000 ms gives 3725 s, 62 min and 1 h, printed as 01:02:05. Hours are not wrapped, so 100
     * h prints as 100:00:00.
     */
    public static String formatTime(int millis) {
        int second = millis / 1000;
        int minute = second / 60;
        int hour = minute / 60;
        second = second % 60;
        minute %= 60;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }


    /**
     * Called by IxleriaVideoView with the new play state. In portrait a pause does not add the
     * centre button.
     */
    @Override
    public void setChangeView(boolean isPlay) {
        // Playing restarts the progress loop, removes the centre button and keeps the screen on.
        // Pausing stops the loop, lets the screen sleep and, in landscape, adds or re-shows the
        // centre button at 0.7 scale.
        if (isPlay) {
            myHandler.sendEmptyMessage(PROGRESS_CHANGED);
            if (-1 != mFrameLayout.indexOfChild(mImageViewTip)) {
                mFrameLayout.removeView(mImageViewTip);
            }
            mPlayButton.setImageResource(R.drawable.control_pause_style);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            myHandler.removeMessages(PROGRESS_CHANGED);
            if (-1 == mFrameLayout.indexOfChild(mImageViewTip) && this.isHorizontalScreen) {
                FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                fl.gravity = Gravity.CENTER;
                mImageViewTip.setScaleX(0.7f);
                mImageViewTip.setScaleY(0.7f);
                mImageViewTip.setLayoutParams(fl);
                mImageViewTip.setVisibility(View.VISIBLE);
                mFrameLayout.addView(mImageViewTip);
            } else if (-1 != mFrameLayout.indexOfChild(mImageViewTip) && this.isHorizontalScreen) {
                mImageViewTip.setVisibility(View.VISIBLE);
            }

            mPlayButton.setImageResource(R.drawable.control_play_style);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Tag 999 makes the next tap on the centre button call playVideo again, not pause. The button
     * is added only in landscape, and the progress loop and loading view are cleared.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        if (null != mp) {
            mp.stop();
        }
        mSeekBar.setProgress(0);

        if (-1 == mFrameLayout.indexOfChild(mImageViewTip) && this.isHorizontalScreen) {
            mFrameLayout.addView(mImageViewTip);
        }

        mImageViewTip.setTag(999);
        mPlayButton.setImageResource(R.drawable.control_play_style);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (null != myHandler) {
            myHandler.removeMessages(PROGRESS_CHANGED);
        }
        if (-1 != mFrameLayout.indexOfChild(mLoadingProgressBar)) {
            mFrameLayout.removeView(mLoadingProgressBar);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        myHandler.removeMessages(TESTNETWORK);
        if (-1 != mFrameLayout.indexOfChild(mLoadingProgressBar)) {
            mFrameLayout.removeView(mLoadingProgressBar);
        }

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {//视屏播放开始准备
        // A saved position at or past the end restarts from 0: 600000 of 600000 ms seeks to 0, and
        // 0 means no resume.
        if (mVideoInfo != null && mVideoInfo.getTimeHistory() != 0) {
            if (mVideoInfo.getTimeHistory() >= mVideoView.getDuration()) {
                mVideoView.seekTo(0);
            } else {
                mVideoView.seekTo(mVideoInfo.getTimeHistory());
            }
        }
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);//更根据手机重力感应开
        // Polling for the duration begins 3 s after preparation for autoplay and 5 s otherwise.
        if (!mVideoInfo.isAutoPlay) {
            myHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS, 5000);
        } else {
            myHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS, 3000);
        }

        myHandler.sendEmptyMessageDelayed(CHECKVIDEO, 30000);
        mPlayButton.setImageResource(R.drawable.control_pause_style);
        // The popup is shown only while the video view is on screen, then sized by update to full
        // width on the bottom edge of the video, below any title.
        if (mControler != null && mVideoView.isShown()) {
            mControler.showAtLocation(this.mFrameLayout,
                    Gravity.TOP, 0,
                    this.mVideoViewLayParmHeight - controlHeight);
            mControler.update(0, this.mVideoViewLayParmHeight + this.titlebarHeight - controlHeight, screenWidth, controlHeight);
            if (this.mFrameLayout.indexOfChild(this.mTitleView) == -1) {
                this.mFrameLayout.addView(this.mTitleView);
            }
        }
    }

    /**
     * Call after onCreate, since it needs mVideoView. It copies the video view's layout height,
     * which is -1 or -2 if the layout uses MATCH_PARENT or WRAP_CONTENT, and sets the child below
     * the video by that margin. initProgress runs last because its placement depends on that
     * height.
     */
    protected void setChildContentView(View mview) {
        this.mChildView = mview;
        FrameLayout.LayoutParams flLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        flLayoutParams.gravity = Gravity.TOP;
        mVideoViewLayParmHeight = this.mVideoView.getLayoutParams().height;
        flLayoutParams.topMargin = mVideoViewLayParmHeight;
        this.mChildView.setLayoutParams(flLayoutParams);
        this.mFrameLayout.addView(this.mChildView);
        this.initProgress();
    }


    protected void setChildContentView(View mview, View titleView) {
        this.setChildContentView(mview);
        // mTitleFrameLayout is set only when the title flag was true in onCreate, so this overload
        // needs that flag.
        this.mTitleFrameLayout.addView(titleView);

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Scales the buffered percent to the seek bar's range. After UPDATE_PROGRESS that range is
        // in ms, so 40% of 600000 gives 240000. Before that, the seek bar's own maximum is used.
        this.mSeekBar.setSecondaryProgress(this.mSeekBar.getMax() * percent / 100);
    }

    /**
     * 保存当前播放位置，并暂停播放
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        android.util.Log.v(TAG, "onSaveInstanceState");
        if (null != mVideoView) {
            // onRestoreInstanceState copies this position into the VideoInfo, and onPrepared seeks
            // to it. A missing key reads as 0, which means no resume.
            outState.putInt("timeHistory", this.mVideoView.getCurrentPosition());
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    /**
     * 取得保存的播放位置
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        android.util.Log.v(TAG, "onRestoreInstanceState");
        if (mVideoInfo != null) {
            mVideoInfo.setTimeHistory(savedInstanceState.getInt("timeHistory"));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        android.util.Log.v(TAG, "onPause");
        // onPause and onStop both call systemPause, so two delayed pauses can be queued.
        this.systemPause();
        super.onPause();
    }

    /**
     * Runs 1 s later on a new Handler: it pauses the video, stops the progress loop, adds the
     * centre button in landscape, and removes the loading view with the play button re-enabled.
     */
    public void systemPause() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (null != mVideoView) {
                    mVideoView.pause();
                }
                if (null != myHandler) {
                    myHandler.removeMessages(PROGRESS_CHANGED);
                }
                if (-1 == mFrameLayout.indexOfChild(mImageViewTip) && isHorizontalScreen) {
                    mFrameLayout.addView(mImageViewTip);
                }
                if (-1 != mFrameLayout.indexOfChild(mLoadingProgressBar)) {
                    mPlayButton.setEnabled(true);
                    mFrameLayout.removeView(mLoadingProgressBar);
                }
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        android.util.Log.v(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        android.util.Log.v(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        android.util.Log.v(TAG, "onStop");
        this.systemPause();
        super.onStop();
    }

}
