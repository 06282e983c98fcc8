/*
 * Runs DownloaderService, as Robolectric creates it, against the CourseServer on a network
 * reported as connected Wi-Fi, then checks the provider's rows and the files on disk. Each test
 * starts a download with toggleDownload or startDownload. awaitStatus then polls the row while
 * idling the main looper: 0 is the finished state, 2 the paused state and 3 the failed state.
 * HookedProvider takes the provider's place to run one action on the download's own thread at its
 * first progress report, either pausing it partway or turning Wi-Fi off. Static state set by a
 * test (atPercent, ignoreRange) and all rows are cleared in tearDown.
 */
package com.yixia.vdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sina.eduvideo.standin.CourseServer;
import com.yixia.vdownloader.provider.DownloaderProvider;
import com.yixia.vdownloader.service.DownloaderService;
import com.yixia.vdownloader.utils.Crypto;
import com.yixia.vopen.db.DaoDownload;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceTest {

    private static final String VIDEO = "http://video.example/113/1.mp4";
    /**
     * The playlist's segments are requested under the same path with ".m3u8" replaced by "/seg",
     * which is how downloadsAnHlsLesson finds them among the server's requests.
     */
    private static final String HLS = "http://video.example/110/2.m3u8";

    private ServiceController<DownloaderService> controller;
    private DownloaderService service;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        CourseServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // The service sees connected Wi-Fi from the start; wifiLostPausesTheDownload later takes
        // it away with a broadcast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Only created, never given a start command: the tests call the service's methods directly
        // on the instance.
        controller = Robolectric.buildService(DownloaderService.class).create();
        service = controller.get();
        resolver = app.getContentResolver();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Both statics outlive the test, so a leftover hook or range setting would change the next
        // test's download.
        HookedProvider.atPercent = null;
        CourseServer.ignoreRange = false;
        resolver.delete(DownloaderProvider.CONTENT_URI, null, null);
    }

    /** As FragmentCourseDownload calls it. */
    private File download(String url) {
        // The file returned is dir plus the name given to toggleDownload, which is where the test
        // expects the download to be written.
        String dir = DownloaderProvider.DOWLADER_ROOT + "course/";
        service.toggleDownload("第1节", url, "http://img.example/1.png", "第1节.mp4", dir, false, 1, 1);
        return new File(dir, "第1节.mp4");
    }

    private int awaitStatus(String url, int status) throws InterruptedException {
        // 600 polls with a 50 ms sleep each give about 30 s, plus idling time, before the
        // assertion fails.
        for (int i = 0; i < 600; i++) {
            Cursor c = resolver.query(DownloaderProvider.CONTENT_URI, new String[] { "status", "percent" }, "url=?", new String[] { url }, null);
            c.moveToFirst();
            int got = c.getInt(0), percent = c.getInt(1);
            c.close();
            // The loop also waits for isRunning() to turn false, so file contents are compared
            // only once the service reports no work.
            if (got == status && !service.isRunning())
                return percent;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        throw new AssertionError(url + ": status never " + status);
    }

    /**
     * Fetches the same URL directly; these bytes are what every downloaded file is compared
     * against.
     */
    private static byte[] served(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new URL(url).openStream();
        in.transferTo(out);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void downloadsALesson() throws Exception {
        File file = download(VIDEO);
        // awaitStatus returns the row's percent, which must be 100 once status 0 is reached.
        assertEquals(100, awaitStatus(VIDEO, 0));
        assertArrayEquals(served(VIDEO), Files.readAllBytes(file.toPath()));
        assertTrue(DaoDownload.queryDownloaded().stream().anyMatch(d -> VIDEO.equals(d.url) && file.getPath().equals(d._data)));
    }

    /** Runs an action once at a progress report of a download, on its thread, and keeps the highest percent. */
    public static class HookedProvider extends DownloaderProvider {
        /**
         * Read and cleared before it runs, so the action runs only at the first update that
         * carries a percent; maxPercent keeps growing over all the updates.
         */
        public static Runnable atPercent;
        static int maxPercent;

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // The real update runs first, so the row already holds this percent when the action
            // runs.
            int rows = super.update(uri, values, selection, args);
            Integer percent = values.getAsInteger("percent");
            if (percent != null) {
                maxPercent = Math.max(maxPercent, percent);
                Runnable action = atPercent;
                atPercent = null;
                if (action != null)
                    action.run();
            }
            return rows;
        }
    }

    private void hook(Runnable atPercent) {
        // Builds HookedProvider under the downloader's authority so the service's updates reach
        // it.
        Robolectric.buildContentProvider(HookedProvider.class).create(VDownloaderConfigHelper.AUTHORITY);
        HookedProvider.atPercent = atPercent;
        // Static, so it is reset here or it would keep the highest percent of an earlier test.
        HookedProvider.maxPercent = 0;
    }

    /** a tap on the row while it downloads pauses it */
    private File downloadPausedMidFile() throws Exception {
        hook(() -> {
            // the tap comes from the main thread, not from the download's own thread
            Thread tap = new Thread(() -> service.toggleDownload(VIDEO, false));
            tap.start();
            try {
                // join keeps the download's thread inside this update until the toggle call has
                // returned.
                tap.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        File file = download(VIDEO);
        awaitStatus(VIDEO, 2);
        // The file holds part of the video: more than nothing and less than the whole.
        assertTrue(file.length() > 0 && file.length() < served(VIDEO).length);
        return file;
    }

    @Test
    public void pausedDownloadResumesWithoutPassing100() throws Exception {
        File file = downloadPausedMidFile();
        byte[] whole = served(VIDEO);
        // A second toggle on the paused URL resumes it from the partial file.
        service.toggleDownload(VIDEO, false);
        awaitStatus(VIDEO, 0);
        assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
        // A maximum of exactly 100 shows that no progress report went above 100 across the paused
        // part and the resumed part.
        assertEquals(100, HookedProvider.maxPercent);
    }

    @Test
    public void downloadsAnHlsLesson() throws Exception {
        File file = download(HLS);
        awaitStatus(HLS, 0);
        ByteArrayOutputStream segments = new ByteArrayOutputStream();
        // Each entry looks like "GET <url>", so substring(4) drops "GET " and each segment is
        // fetched again in request order.
        for (String request : CourseServer.requests.toArray(new String[0]))
            if (request.startsWith("GET " + HLS.replace(".m3u8", "/seg")))
                segments.write(served(request.substring(4)));
        assertTrue(segments.size() > 0);
        assertArrayEquals(segments.toByteArray(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void wifiLostPausesTheDownload() throws Exception {
        hook(() -> {
            // The broadcast is sent from inside the first progress update, so Wi-Fi goes away
            // while the file is only partly written.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
            try {
                Thread.sleep(10000); // until the receiver stops the downloads
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        File file = download(VIDEO);
        awaitStatus(VIDEO, 2);
        assertTrue(file.length() < served(VIDEO).length);
    }

    @Test
    public void unreachableVideoFails() throws Exception {
        download("http://video.example/999/1.mp4");
        awaitStatus("http://video.example/999/1.mp4", 3);
    }

    @Test
    public void resumeFromAServerThatIgnoresTheRangeStartsOver() throws Exception {
        File file = downloadPausedMidFile();
        // With ignoreRange set, the resume must still end with a file equal to the whole video,
        // not the earlier part with the whole appended.
        CourseServer.ignoreRange = true;
        service.toggleDownload(VIDEO, false);
        awaitStatus(VIDEO, 0);
        assertArrayEquals(served(VIDEO), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void startDownloadByUrlAloneSavesUnderTheDownloadRoot() throws Exception {
        // No directory or file name is given, so the file is expected under DOWLADER_ROOT, named
        // by the MD5 of the URL plus ".mv".
        service.startDownload("第1节", VIDEO, "http://img.example/1.png", false, 1, 1);
        awaitStatus(VIDEO, 0);
        File file = new File(DownloaderProvider.DOWLADER_ROOT, Crypto.md5(VIDEO) + ".mv");
        assertArrayEquals(served(VIDEO), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void unreachableServerFailsAfterItsTries() throws Exception {
        download("http://127.0.0.1:1/1.mp4"); // nothing listens there: each try is refused at once
        awaitStatus("http://127.0.0.1:1/1.mp4", 3);
    }

    @Test
    public void unknownStreamFails() throws Exception {
        // An rtsp URL must also end in status 3.
        download("rtsp://video.example/113/1.mp4");
        awaitStatus("rtsp://video.example/113/1.mp4", 3);
    }
}
