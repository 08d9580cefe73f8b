/*
 * Wraps a MediaPlayer drawn on this SurfaceView. setVideoPath builds a new player and prepares it
 * asynchronously; onPrepared marks it ready, records the video size and starts playback. The
 * surface and the player can arrive in either order, and whichever comes second attaches the
 * display. isPrepared gates every query and seek, and release, errors and completion clear it, so
 * a new setVideoPath is needed before playing again.
 */
package net.ixleria.koolearnvideolib;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * 系统解码器的视频控件：SurfaceView 上的 MediaPlayer。准备好后自动开始播放，
 * 播放状态的变化通过 MyControlChangeLinstener 告诉宿主。
 */
public class IxleriaVideoView extends SurfaceView implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = "IxleriaVideoView";

    public interface MySizeChangeLinstener {
        void doMyThings();
    }

    public interface MyControlChangeLinstener {
        void setChangeView(boolean isPlay);
    }

    private MediaPlayer mMediaPlayer = null;
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * False until onPrepared; while false, getters return 0, seeks are ignored and isPlaying is
     * false without touching the player.
     */
    private boolean isPrepared = false;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    private MySizeChangeLinstener mMySizeChangeLinstener;
    private MyControlChangeLinstener mMyControlChangeLinstener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;

    public IxleriaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setMySizeChangeLinstener(MySizeChangeLinstener l) {
        mMySizeChangeLinstener = l;
    }

    public void setMyControlChangeLinstener(MyControlChangeLinstener l) {
        mMyControlChangeLinstener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
        if (mMediaPlayer != null) {
            // Also applied to a player that already exists, since setVideoPath only reads the
            // field when it builds a new one.
            mMediaPlayer.setOnBufferingUpdateListener(l);
        }
    }

    /**
     * 立即打开播放器；Surface 已存在时直接挂上画面，否则等 surfaceCreated。
     */
    public void setVideoPath(String path) {
        // The old player is released first, which also clears isPrepared, and the sizes reset so
        // the previous video's dimensions are not reported before the new size arrives.
        release();
        mVideoWidth = 0;
        mVideoHeight = 0;
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(path);
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            // Returns at once; playback begins in onPrepared.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "Unable to open " + path, e);
            // Any setup failure goes through the same onError path as player errors, reaching the
            // host's error listener as MEDIA_ERROR_UNKNOWN.
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void stopPlayback() {
        release();
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        isPrepared = false;
    }

    /**
     * 播放中则暂停；已暂停时只有控件仍在屏幕上才继续播放，
     * 这样宿主在 onPause 和 onStop 各发一次的延时 pause() 不会在后台把视频又放起来。
     */
    public void pause() {
        if (isPlaying()) {
            mMediaPlayer.pause();
            if (mMyControlChangeLinstener != null) {
                mMyControlChangeLinstener.setChangeView(false);
            }
        } else if (isPrepared && isShown()) {
            start();
        }
    }

    private void start() {
        // Only reached with a prepared player: from onPrepared, or from pause when isPrepared is
        // true.
        mMediaPlayer.start();
        if (mMyControlChangeLinstener != null) {
            mMyControlChangeLinstener.setChangeView(true);
        }
    }

    public boolean isPlaying() {
        // The flag is tested first, so after release the null player is never touched.
        return isPrepared && mMediaPlayer.isPlaying();
    }

    public int getDuration() {
        return isPrepared ? mMediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return isPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(int msec) {
        if (isPrepared) {
            mMediaPlayer.seekTo(msec);
        }
    }

    /** 手势拖动的目标，限制在 0 到时长之间。 */
    public void forwardAndbackSeekTo(int msec) {
        // With duration 60000, 75000 becomes 60000 and -500 becomes 0. Unprepared, duration is 0
        // and seekTo ignores the call anyway.
        seekTo(Math.max(0, Math.min(msec, getDuration())));
    }

    public void setVideoScale(int width, int height) {
        // Needs layout params already set, as they are once the view is in a parent; only the view
        // box changes, and the host is told afterwards.
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = width;
        lp.height = height;
        setLayoutParams(lp);
        if (mMySizeChangeLinstener != null) {
            mMySizeChangeLinstener.doMyThings();
        }
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPrepared = true;
        mVideoWidth = mp.getVideoWidth();
        mVideoHeight = mp.getVideoHeight();
        // Playback starts before the host's prepared listener runs, so that listener sees a
        // playing video.
        start();
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(mp);
        }
        // 播完后宿主会 stop()，要重新 setVideoPath 才能再播
        isPrepared = false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "Error: " + what + "," + extra);
        // Cleared so later getters return 0 and pause does nothing until a new setVideoPath.
        isPrepared = false;
        // Returning false when no host listener handles the error makes MediaPlayer call its
        // completion listener, which here forwards to the host's onCompletion.
        return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Sizes can arrive after prepare or change mid-stream; each change is passed on to the
        // host.
        mVideoWidth = width;
        mVideoHeight = height;
        if (mMySizeChangeLinstener != null) {
            mMySizeChangeLinstener.doMyThings();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) {
            // A player created before the surface gets its display here.
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        if (mMediaPlayer != null) {
            // The player is kept and only loses its display, so it can be reattached when a new
            // surface is created.
            mMediaPlayer.setDisplay(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the window frees the player, so a view added back needs setVideoPath again.
        release();
        super.onDetachedFromWindow();
    }
}
