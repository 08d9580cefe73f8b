/*
 * Round-trips a VideoInfo through an Intent extra and a Parcel and checks that the autoplay,
 * online, name, path and history values survive.
 */
package net.ixleria.koolearnvideolib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoInfoTest {

    @Test
    public void everyValueGoesThroughAParcel() {
        VideoInfo info = new VideoInfo();
        info.setAutoPlay(true);
        info.setDisplayName("第二课");
        info.setPath("http://localhost:7766/sdcard/2.m3u8");
        info.setOnline(true);
        info.setTimeHistory(45000);
        info.setVideoDuration(90000);
        Parcel parcel = Parcel.obtain();
        // Writing the whole Intent and rebuilding it with Intent.CREATOR runs VideoInfo's own
        // Parcelable code, as passing it between activities does.
        new Intent().putExtra("VIDEOLIB_VideoInfo", info).writeToParcel(parcel, 0);
        // Rewinds to the start; otherwise reading would begin after the data just written.
        parcel.setDataPosition(0);
        VideoInfo copy = Intent.CREATOR.createFromParcel(parcel).getParcelableExtra("VIDEOLIB_VideoInfo");
        parcel.recycle();

        assertTrue(copy.isAutoPlay && copy.isOnline());
        assertEquals("第二课", copy.displayName);
        assertEquals("http://localhost:7766/sdcard/2.m3u8", copy.getPath());
        assertEquals(45000, copy.getTimeHistory());
        // 时长没有读取方法：比较两者写出的字节
        Parcel again = Parcel.obtain();
        copy.writeToParcel(again, 0);
        parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Equal bytes show that every field, duration included, was written, read back and written
        // again identically.
        assertArrayEquals(parcel.marshall(), again.marshall());
    }
}
