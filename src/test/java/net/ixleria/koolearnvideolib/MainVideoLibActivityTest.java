/*
 * Drives MainVideoLibActivity under Robolectric with a VideoInfo built by start, and reads its
 * result through assertResult. The first test writes a playlist, a segment and a key into a temp
 * folder. It plays them to the end through the local server, checks each file's bytes and content
 * type, and checks that destroying the activity stops the server. The second test checks that
 * leaving before playback returns the given history and that leaving after playback returns the
 * player's position.
 */
package net.ixleria.koolearnvideolib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.ixleria.gaokao.AppTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainVideoLibActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    @Config(qualifiers = "land")
    public void playsACachedLessonThroughTheLocalServer() throws Exception {
        File dir = tmp.newFolder("ixleriaGaokao", "7", "1", "2", "3", "4", "55");
        byte[] playlist = ("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key_.bin\"\n#EXTINF:10,\n55_0.ts\n#EXT-X-ENDLIST\n").getBytes("UTF-8");
        byte[] segment = new byte[188 * 500];
        for (int i = 0; i < segment.length; i++) {
            segment[i] = (byte) (i * 31);
        }
        byte[] key = "0123456789abcdef".getBytes("UTF-8");
        Files.write(new File(dir, "55.m3u8").toPath(), playlist);
        Files.write(new File(dir, "55_0.ts").toPath(), segment);
        Files.write(new File(dir, "key_.bin").toPath(), key);
        // The server resolves the URL path as a file system path, so the absolute temp path after
        // the host is where it reads the files.
        String url = "http://localhost:7766" + dir.getAbsolutePath() + "/55.m3u8";
        // Gives this URL a 4000 ms duration and a 100 ms preparation delay in ShadowMediaPlayer,
        // so the video can finish within the test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 100));

        ActivityController<MainVideoLibActivity> controller = start(url, 0);
        MainVideoLibActivity activity = controller.get();
        // 横屏创建即全屏
        ViewGroup.LayoutParams lp = activity.mVideoView.getLayoutParams();
        // Created in landscape through the land qualifier, the video fills the screen: it is wider
        // than tall and as tall as the root view.
        assertTrue(lp.width > lp.height);
        assertEquals(activity.mFrameLayout.getRootView().getHeight(), lp.height);

        activity.findViewById(R.id.main_video_control_centre_play_btn).performClick();
        // Advances the clock in 20 ms steps until playback starts after the click.
        AppTestSupport.idleUntil("playing", () -> {
            AppTestSupport.idleFor(20);
            return activity.mVideoView.isPlaying();
        });

        String base = "http://localhost:7766" + dir.getAbsolutePath() + "/";
        assertArrayEquals(playlist, AppTestSupport.get(url, 200, "application/vnd.apple.mpegurl"));
        assertArrayEquals(segment, AppTestSupport.get(base + "55_0.ts", 200, "video/mp2t"));
        assertArrayEquals(key, AppTestSupport.get(base + "key_.bin", 200, "application/octet-stream"));
        // A playlist that is not in the folder gets 404.
        AppTestSupport.get(base + "56.m3u8", 404, null);

        // 播完后退出：进度为时长，已播完
        AppTestSupport.idleFor(4100);
        // 4100 ms outlasts the 4000 ms media, so a back press reports progress 4000 with the
        // finished flag set.
        assertFalse(activity.mVideoView.isPlaying());
        activity.onBackPressed();
        assertEquals(4000, assertResult(activity, true));

        // Destroying the activity has to close the server, so a further request must fail with
        // IOException.
        controller.pause().stop().destroy();
        try {
            AppTestSupport.get(url, 200, null);
            fail("server still listening");
        } catch (IOException expected) {
        }
    }

    @Test
    public void leavingReportsThePositionOrTheSavedProgress() {
        String url = "http://localhost:7766/sdcard/ixleriaGaokao/7/1/2/3/4/56/56.m3u8";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));

        // 没播就退出：返回传入的历史进度
        MainVideoLibActivity notPlayed = start(url, 12000).get();
        // Finishing before any playback returns the history passed in, 12000, with the finished
        // flag false.
        notPlayed.finish();
        assertEquals(12000, assertResult(notPlayed, false));
        // 播到一半退出：返回当前位置
        MainVideoLibActivity played = start(url, 12000).get();
        // Once the path is loaded and 2000 ms have passed, the returned progress exceeds 12000, so
        // it comes from the player rather than the saved history.
        played.mVideoView.setVideoPath(url);
        AppTestSupport.idleFor(2000);
        played.finish();
        assertTrue(assertResult(played, false) > 12000);
    }

    /**
     * Builds an offline VideoInfo without autoplay, puts it under the VIDEOLIB_VideoInfo extra and
     * runs the activity from create to visible.
     */
    private static ActivityController<MainVideoLibActivity> start(String url, int timeHistory) {
        VideoInfo info = new VideoInfo();
        info.setOnline(false);
        info.setAutoPlay(false);
        info.setTimeHistory(timeHistory);
        info.setDisplayName("第五十五课");
        info.setPath(url);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainVideoLibActivity.class)
                .putExtra("VIDEOLIB_VideoInfo", info);
        return Robolectric.buildActivity(MainVideoLibActivity.class, intent).setup();
    }

    /** 检查结果码和播完标志，返回进度 */
    private static int assertResult(Activity activity, boolean done) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        // The default is the opposite of the expected flag, so a missing VIDEOLIB_PLAYSTATE extra
        // fails the check instead of passing it.
        assertEquals(done, data.getBooleanExtra("VIDEOLIB_PLAYSTATE", !done));
        // -1 is the default, so a missing progress extra shows up as -1 in the caller's
        // comparison.
        return data.getIntExtra("VIDEOLIB_PROGRESS", -1);
    }
}
