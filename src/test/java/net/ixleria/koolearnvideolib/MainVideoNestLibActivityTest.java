/*
 * Exercises MainVideoNestLibActivity with ShadowMediaPlayer supplying fake durations and
 * preparation delays. The first test goes through autoplay from a saved position, the delayed
 * duration label, play and pause, seeking with the seek bar, full-screen rotation and the volume
 * bar. The other tests cover volume keys, the end of polling after destroy, and formatTime. Each
 * orientation request is followed by rotate, which delivers the configuration change by hand.
 */
package net.ixleria.koolearnvideolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixleria.gaokao.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainVideoNestLibActivityTest {

    private static final String URL = "http://media.example/lesson/1.mp4";

    @Test
    public void playsPausesSeeksAndTurnsFullScreen() {
        // A 600000 ms duration with a 200 ms preparation delay means the video is prepared and
        // playing by the 300 ms check below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(600000, 200));
        VideoInfo info = new VideoInfo();
        info.setAutoPlay(true);
        info.setPath(URL);
        info.setDisplayName("第一课");
        // Autoplay starts from this saved position, hence the position is at least 30000 once
        // playing.
        info.setTimeHistory(30000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainVideoNestLibActivity.class)
                .putExtra("VIDEOLIB_VideoInfo", info);
        MainVideoNestLibActivity activity = Robolectric.buildActivity(MainVideoNestLibActivity.class, intent).setup().get();
        // isOnline is true here even though setOnline was never called on this info.
        assertTrue(activity.mVideoInfo.isOnline());
        assertEquals("第一课", activity.mTitleBarTitleTv.getText().toString());

        AppTestSupport.idleFor(300);
        IxleriaVideoView video = activity.mVideoView;
        assertTrue(video.isPlaying());
        assertTrue(video.getCurrentPosition() >= 30000);

        // 时长在准备好 3 秒后显示，进度每秒刷新
        AppTestSupport.idleFor(3100);
        // By now the video has played about 4.2 s from 30000 ms. With the 1 s refresh, the bar
        // shows at least 33000 after the next second, and its maximum equals the duration.
        View control = activity.mControler.getContentView();
        SeekBar seekBar = (SeekBar) control.findViewById(R.id.seekbar);
        assertEquals(600000, seekBar.getMax());
        assertEquals("00:10:00", ((TextView) control.findViewById(R.id.duration)).getText().toString());
        AppTestSupport.idleFor(1000);
        assertTrue(seekBar.getProgress() >= 33000);
        // The elapsed label comes from formatTime applied to the same progress value.
        assertEquals(MainVideoNestLibActivity.formatTime(seekBar.getProgress()),
                ((TextView) control.findViewById(R.id.has_played)).getText().toString());

        // 播放键暂停、再按继续
        ImageView play = (ImageView) control.findViewById(R.id.control_play_btn);
        // Icons are compared by the resource id their drawable was built from: the play icon while
        // paused and the pause icon while playing.
        play.performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.control_play_style, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.control_pause_style, shadowOf(play.getDrawable()).getCreatedFromResId());

        // 拖动进度条，松手时跳转
        SeekBar.OnSeekBarChangeListener l = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Dragging moves only the bar. The position stays below 300000 until the touch ends, and
        // then the seek lands at 300000 or later.
        l.onStartTrackingTouch(seekBar);
        l.onProgressChanged(seekBar, 300000, true);
        assertTrue(video.getCurrentPosition() < 300000);
        l.onStopTrackingTouch(seekBar);
        AppTestSupport.idleFor(10);
        assertTrue(video.getCurrentPosition() >= 300000);

        // 全屏键转横屏，横屏时返回键回到竖屏
        View full = control.findViewById(R.id.control_fullscreen_btn);
        // The button only requests landscape; the layout changes when onConfigurationChanged runs
        // through rotate.
        full.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        rotate(activity, Configuration.ORIENTATION_LANDSCAPE);
        ViewGroup.LayoutParams lp = video.getLayoutParams();
        // In landscape the two stored screen sizes are swapped: screenHeight becomes the width and
        // screenWidth the height.
        assertEquals(MainVideoNestLibActivity.screenHeight, lp.width);
        assertEquals(MainVideoNestLibActivity.screenWidth, lp.height);
        assertEquals(R.drawable.control_fullscreen_in_btn_style, shadowOf(full.getBackground()).getCreatedFromResId());
        View volume = control.findViewById(R.id.control_volume_btn);
        assertEquals(View.VISIBLE, volume.getVisibility());
        // 音量条开在音量键上方
        AppTestSupport.idleFor(100);
        // The 100 ms wait lets layout give the volume button a real left edge. The bar, added last
        // to mFrameLayout, copies that edge as its left margin.
        volume.performClick();
        View volumeBar = activity.mFrameLayout.getChildAt(activity.mFrameLayout.getChildCount() - 1);
        assertTrue(volume.getLeft() > 0);
        assertEquals(volume.getLeft(), ((ViewGroup.MarginLayoutParams) volumeBar.getLayoutParams()).leftMargin);
        // In landscape, back asks for portrait instead of finishing the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
        rotate(activity, Configuration.ORIENTATION_PORTRAIT);
        // Back in portrait the button shows the enter icon again, and clicking it requests
        // landscape once more.
        assertEquals(R.drawable.control_fullscreen_out_btn_style, shadowOf(full.getBackground()).getCreatedFromResId());
        full.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void volumeKeysChangeTheStreamAndShowThePercentage() {
        VideoInfo info = new VideoInfo();
        info.setPath(URL);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainVideoNestLibActivity.class)
                .putExtra("VIDEOLIB_VideoInfo", info);
        MainVideoNestLibActivity activity = Robolectric.buildActivity(MainVideoNestLibActivity.class, intent).setup().get();
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting at half the maximum leaves room to step both up and down.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);

        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(max / 2 + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The text shows the percentage of the volume before the key. For example, with a maximum
        // of 10 the stream goes from 5 to 6, yet the text must contain 50%.
        assertTrue(AppTestSupport.text(activity.mFrameLayout).contains((max / 2 * 100 / max) + "%"));
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Two presses down from max/2 + 1 end at max/2 - 1.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(max / 2 - 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // 松开 3 秒后提示消失
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        // The percentage is removed 3 s after the key is released, and 3100 ms covers that delay.
        AppTestSupport.idleFor(3100);
        assertFalse(AppTestSupport.text(activity.mFrameLayout).contains("%"));
    }

    @Test
    public void closingWhileLoadingStopsThePolling() {
        String slow = "http://media.example/lesson/slow.mp4";
        // The preparation delay equals the 600000 ms duration, so the video stays loading for the
        // whole test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(slow), new ShadowMediaPlayer.MediaInfo(600000, 600000));
        VideoInfo info = new VideoInfo();
        info.setAutoPlay(true);
        info.setPath(slow);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainVideoNestLibActivity.class)
                .putExtra("VIDEOLIB_VideoInfo", info);
        ActivityController<MainVideoNestLibActivity> controller = Robolectric.buildActivity(MainVideoNestLibActivity.class, intent).setup();
        // Starts loading the slow URL directly, so polling is running during the 5000 ms before
        // destroy.
        controller.get().startPlay(info);
        AppTestSupport.idleFor(5000);
        controller.pause().stop().destroy();
        AppTestSupport.idleFor(5000);
        // 只剩替身播放器十分钟后的准备完成，测网速的轮询不再每 2 秒排一次
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        // The next main-looper task must be either absent (0) or more than 60 s away, which only
        // the pending ten-minute preparation satisfies; a 2 s poll still scheduled would fail
        // this.
        assertTrue(next == 0 || next - SystemClock.uptimeMillis() > 60000);
    }

    @Test
    public void formatTimeShowsHoursMinutesSeconds() {
        // 999 ms truncates to 0 s, and 3725000 ms is 1 h 2 min 5 s. 360000000 ms is 100 h, so the
        // hour field grows past two digits.
        assertEquals("00:00:00", MainVideoNestLibActivity.formatTime(999));
        assertEquals("01:02:05", MainVideoNestLibActivity.formatTime(3725000));
        assertEquals("100:00:00", MainVideoNestLibActivity.formatTime(360000000));
    }

    /**
     * Copies the current configuration, changes only the orientation and hands it to the activity
     * in place of a real rotation.
     */
    private static void rotate(MainVideoNestLibActivity activity, int orientation) {
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = orientation;
        activity.onConfigurationChanged(config);
    }
}
