/*
 * Checks DownloadNativeSoHelp.startCheck in two rounds. With no saved CPU type, it shows a
 * DownloadDialogLib and binds DownloadNativeSoService. It then saves UNKNOWN, closes the dialog,
 * unbinds and starts MainVideoLibActivity with the same path. Once the type is saved, it binds
 * nothing, shows no dialog and starts the player for result with the given request code.
 */
package net.ixleria.koolearnvideolib.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.ixleria.gaokao.AppTestSupport;

import net.ixleria.koolearnvideolib.MainVideoLibActivity;
import net.ixleria.koolearnvideolib.VideoInfo;
import net.ixleria.koolearnvideolib.preference.VideoLibSharedPreferences;
import net.ixleria.koolearnvideolib.view.DownloadDialogLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadNativeSoHelpTest {

    @Test
    public void firstCheckAsksTheServiceThenPlaysWithTheSystemDecoder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadNativeSoService service = Robolectric.buildService(DownloadNativeSoService.class).create().get();
        // Robolectric only delivers a binder it has been given for a component, so this supplies
        // the created service's binder for DownloadNativeSoService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadNativeSoService.class), service.onBind(new Intent()));
        Activity activity = Robolectric.setupActivity(Activity.class);
        ShadowActivity shadow = shadowOf(activity);
        VideoInfo info = new VideoInfo();
        info.setDisplayName("第一课");
        info.setPath("http://media.example/lesson/1.mp4");

        new DownloadNativeSoHelp(activity, info, 3).startCheck();
        DownloadDialogLib dialog = (DownloadDialogLib) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The player starts only after the check completes asynchronously, so the test idles until
        // an activity has been started.
        AppTestSupport.idleUntil("player", () -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainVideoLibActivity.class.getName(), next.getComponent().getClassName());
        VideoInfo sent = next.getParcelableExtra("VIDEOLIB_VideoInfo");
        assertEquals("http://media.example/lesson/1.mp4", sent.getPath());
        // UNKNOWN is the only type the VersionManager stub ever reports.
        assertEquals("UNKNOWN", VideoLibSharedPreferences.getCpuType(activity));
        assertFalse(dialog.isShowing());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // 已存 CPU 类型：不再绑定服务，直接进播放器
        new DownloadNativeSoHelp(activity, info, 3).startCheck();
        ShadowActivity.IntentForResult again = shadow.getNextStartedActivityForResult();
        assertEquals(MainVideoLibActivity.class.getName(), again.intent.getComponent().getClassName());
        assertEquals(3, again.requestCode);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // There is still one dialog in total, because the second check shows none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
