/*
 * Tests how IxleriaVideoServerLib maps URLs to files and how its listener is shared. getFile
 * decodes the percent-encoded path and drops the query. It answers the playlist, the segment and
 * key_.bin, but not other.bin, note.txt, a folder named like a segment, or a missing file. Two
 * instances on the same port each report MSG_SERVER_READY once, and the port stays open until both
 * have closed.
 */
package net.ixleria.koolearnvideolib.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.ixleria.gaokao.AppTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IxleriaVideoServerLibTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void servesOnlyPlaylistsSegmentsAndTheKeyByDecodedPath() throws IOException {
        File dir = tmp.newFolder("缓存 7");
        File playlist = new File(dir, "课.m3u8");
        for (String name : new String[] {"课.m3u8", "1.ts", "key_.bin", "other.bin", "note.txt"}) {
            new File(dir, name).createNewFile();
        }
        new File(dir, "folder.ts").mkdir();
        // The space and the non-ASCII folder name are percent-encoded here, and the file name is
        // encoded inline below, so getFile must decode both.
        String base = dir.getAbsolutePath().replace(" ", "%20").replace("缓存", "%E7%BC%93%E5%AD%98") + "/";

        // The ?t=1 query is ignored, and the encoded name must decode to the real playlist file.
        assertEquals(playlist, IxleriaVideoServerLib.getFile(base + "%E8%AF%BE.m3u8?t=1"));
        assertEquals(new File(dir, "1.ts"), IxleriaVideoServerLib.getFile(base + "1.ts"));
        assertEquals(new File(dir, "key_.bin"), IxleriaVideoServerLib.getFile(base + "key_.bin"));
        assertNull(IxleriaVideoServerLib.getFile(base + "other.bin"));
        assertNull(IxleriaVideoServerLib.getFile(base + "note.txt"));
        assertNull(IxleriaVideoServerLib.getFile(base + "folder.ts"));
        assertNull(IxleriaVideoServerLib.getFile(base + "2.ts"));
    }

    @Test
    public void twoPlayersShareThePortAndTheLastCloseStopsIt() throws Exception {
        File file = tmp.newFile("1.m3u8");
        String url = "http://localhost:7766" + file.getAbsolutePath();
        final List<Integer> ready = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                ready.add(msg.what);
            }
        };
        IxleriaVideoServerLib first = new IxleriaVideoServerLib(RuntimeEnvironment.getApplication(), handler);
        IxleriaVideoServerLib second = new IxleriaVideoServerLib(RuntimeEnvironment.getApplication(), handler);
        first.start();
        second.start();
        // A repeated start on the same instance sends no third ready message.
        first.start();
        // Ready messages are posted to a main-looper handler, so the looper must be idled before
        // they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(IxleriaVideoServerLib.MSG_SERVER_READY, IxleriaVideoServerLib.MSG_SERVER_READY), ready);

        // 一个连接还没发请求时，另一个照样得到应答
        try (Socket idle = new Socket("127.0.0.1", 7766)) {
            AppTestSupport.get(url, 200, null);
            first.closeVideoServer();
            // After first closes, second still holds the port, so the request still succeeds.
            AppTestSupport.get(url, 200, null);
        }
        // The last close stops listening, so connecting fails with IOException.
        second.closeVideoServer();
        try {
            AppTestSupport.get(url, 200, null);
            fail("server still listening");
        } catch (IOException expected) {
        }
    }
}
