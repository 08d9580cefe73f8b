/*
 * Plays cached lessons full screen on top of MainVideoNestLibActivity. onCreate gives the parent
 * an empty child view and, when started in landscape, swaps the stored screen sizes before laying
 * out full screen. onCompletion records that playback ended, and finish turns that state into the
 * result Intent.
 */
package net.ixleria.koolearnvideolib;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;

/**
 * 已缓存课程的全屏播放器，建立在 MainVideoNestLibActivity 上；离线的 m3u8 经本地服务播放。
 * 退出时返回 VIDEOLIB_PROGRESS（毫秒）和 VIDEOLIB_PLAYSTATE（是否播完）。
 */
public class MainVideoLibActivity extends MainVideoNestLibActivity {

    /**
     * Set only in onCompletion; finish uses it to choose between the end duration and the history
     * progress, and returns it as VIDEOLIB_PLAYSTATE.
     */
    private boolean isPlayEnd = false;
    private int mEndProgress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 视频下面没有内容：空 View 只为定下视频高度并放好中间的播放按钮
        setChildContentView(new View(this));
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 父类按竖屏记屏幕宽高（screenWidth 为短边），横屏创建时先换过来再按横屏全屏排布
            int longSide = Math.max(screenWidth, screenHeight);
            screenWidth = Math.min(screenWidth, screenHeight);
            screenHeight = longSide;
            onConfigurationChanged(config);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        super.onPrepared(mp);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 全屏时控制条贴底、占满宽度
            mControler.update(0, screenHeight - controlHeight, screenHeight, controlHeight);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        isPlayEnd = true;
        // The duration is kept because finish treats a position of 0 as no position; a 600000 ms
        // lesson played to the end then reports 600000.
        mEndProgress = mVideoView.getDuration();
        super.onCompletion(mp);
    }

    /**
     * 没有播放位置时（未播或已播完停止）返回播完时的时长或传入的历史进度。
     */
    @Override
    public void finish() {
        int progress = mVideoView.getCurrentPosition();
        // Example: position 0, not played to the end and a history of 120000 ms gives
        // VIDEOLIB_PROGRESS 120000 and VIDEOLIB_PLAYSTATE false.
        if (progress == 0) {
            progress = isPlayEnd ? mEndProgress : mVideoInfo.getTimeHistory();
        }
        Intent data = new Intent();
        data.putExtra("VIDEOLIB_PROGRESS", progress);
        data.putExtra("VIDEOLIB_PLAYSTATE", isPlayEnd);
        setResult(RESULT_OK, data);
        super.finish();
    }
}
