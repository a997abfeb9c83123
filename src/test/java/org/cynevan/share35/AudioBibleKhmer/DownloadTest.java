/*
 * Robolectric tests of the network features against a local server on port 80. They cover the
 * more-apps list, the download of a Bible version with its font, and the storing of a song video.
 * Each runs against the stub server, a plain server that sends no length or ranges, or no server
 * at all. Each test starts at most one server, and stopServer shuts it down afterwards. Background
 * work is driven by waitFor, which alternates real sleeps with advancing the main looper so that
 * results posted to the UI thread get delivered. Partial .down files are written first, so
 * resuming a download is exercised.
 */
package org.cynevan.share35.AudioBibleKhmer;

import static org.junit.Assert.assertArrayEquals;
import static org.cynevan.share35.AudioBibleKhmer.OtherMenusTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Downloads from the stub server, started with the README's command (port 80; stubs/hosts maps the hosts). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The stub server runs as a separate JVM process, kept here so stopServer can end it after
     * each test.
     */
    private Process server;
    /**
     * The in-process server used by the no-length tests. It is null when a test uses the stub
     * server or none.
     */
    private HttpServer plainServer;

    private void startServer() throws Exception {
        // Uses the same java binary that runs the tests, in single-file source mode, so the stub
        // needs no build step.
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        server = new ProcessBuilder(java, "stubs/StubServer.java", "80").inheritIO().start();
        // Polls the port up to 200 times, 50 ms apart, for about 10 seconds. If the server never
        // answers, the method still returns, and the test fails later in waitFor.
        for (int i = 0; i < 200; i++) {
            try (Socket probe = new Socket("127.0.0.1", 80)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
    }

    /** A server on port 80 that sends each file whole, with no length (chunked) and no ranges. */
    private void startPlainServer() throws Exception {
        plainServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        plainServer.createContext("/", exchange -> {
            // Request paths map directly under stubs/www, for example /bibledb/WEB.sqlite to
            // stubs/www/bibledb/WEB.sqlite. No request header is read, so a Range request still
            // gets the whole file.
            byte[] body = Files.readAllBytes(Paths.get("stubs/www" + exchange.getRequestURI().getPath()));
            // A response length of 0 makes the JDK server use chunked encoding, so the client sees
            // no Content-Length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plainServer.start();
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waiting for the process to exit frees port 80 before the next test binds it.
            server.waitFor();
        }
        if (plainServer != null) plainServer.stop(0);
    }

    /** Lets background downloads run while the main looper delivers their results. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Runs up to 300 rounds. Each round sleeps 20 ms of real time for the download threads,
        // then moves the main looper's clock on by 100 ms to run posted callbacks and timers. That
        // is about 6 seconds of real time before the final check.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checked again after the loop, so a timeout fails here instead of passing silently.
        assertTrue(done.call());
    }

    @Test
    public void moreAppsListsTheServersAppsAndOpensOne() throws Exception {
        startServer();
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        // Launcher row 6 starts the more-apps screen.
        shadowOf(menu.getListView()).performItemClick(6);
        Intent open = shadowOf(menu).getNextStartedActivity();
        D04moreapps apps = Robolectric.buildActivity(D04moreapps.class, open).setup().get();
        ListView list = apps.getListView();
        waitFor(() -> list.getAdapter().getCount() == 3);
        // The fetched list is cached under a name built from the MD5 of its URL, so a non-empty
        // cache file shows that the download was written to the files directory.
        String cache = "Cache_" + DCSTools.getMD5("http://apps-host.example/xmlapps/android_apps.plist".getBytes()) + ".plist";
        assertTrue(new File(apps.getFilesDir(), cache).length() > 0);
        // Row 2 opens that app's page through a view intent, and options item 0 opens the about
        // screen.
        click(list, 2);
        assertEquals("http://apps-site.example/android/daily.html", shadowOf(apps).getNextStartedActivity().getDataString());
        apps.onOptionsItemSelected(new RoboMenuItem(0));
        assertEquals(b01about.class.getName(), shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreAppsFallsBackToTheBundledListWithoutTheServer() throws Exception {
        D04moreapps apps = Robolectric.buildActivity(D04moreapps.class).setup().get();
        // With no server running, the screen must show this failure toast and fall back to its two
        // bundled entries.
        waitFor(() -> "伺服器異常，檔案存取失敗！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, apps.getListView().getAdapter().getCount());
    }

    /** Opens the version list for the first column from the text screen, with download_File bound. */
    private C04LanguageConf chooseFirstVersion(b04ShowText text) {
        // The service is created directly and its binder registered for the text screen's
        // component, so a bindService call made during the download flow connects to this
        // instance.
        download_File service = Robolectric.buildService(download_File.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(text, download_File.class), service.onBind(null));
        text.btn_config(null);
        C03LangFour four = Robolectric.buildActivity(C03LangFour.class, shadowOf(text).getNextStartedActivity()).setup().get();
        // Position 1 of C03LangFour's list opens C04LanguageConf.
        four.getListView().performItemClick(null, 1, 0);
        return Robolectric.buildActivity(C04LanguageConf.class, shadowOf(four).getNextStartedActivity()).setup().get();
    }

    /** Resumes an interrupted download of WEB chosen in C04LanguageConf, then its font. */
    private b04ShowText downloadWebVersion() throws Exception {
        b04ShowText text = ReadingTest.readGenesisOne();
        byte[] served = Files.readAllBytes(Paths.get("stubs/www/bibledb/WEB.sqlite"));
        File bibledb = new File(text.getFilesDir(), "bibledb");
        bibledb.mkdirs();
        // The finished file must equal the served file byte for byte. Against the plain server,
        // which ignores ranges and sends the whole body, these 1000 bytes must therefore not be
        // kept in front of the new data.
        Files.write(new File(bibledb, "WEB.sqlite.down").toPath(), Arrays.copyOf(served, 1000));   // an interrupted download
        ListView versions = chooseFirstVersion(text).getListView();
        click(versions, 1);   // WEB
        versions.getAdapter().getView(0, null, versions);        // the list redraws while it runs
        // Both the database and the twu.ttf font must appear, and then the progress dialog must
        // close, before the bytes are compared.
        waitFor(() -> new File(bibledb, "WEB.sqlite").exists() && new File(bibledb, "twu.ttf").exists());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(served, Files.readAllBytes(new File(bibledb, "WEB.sqlite").toPath()));
        return text;
    }

    @Test
    public void versionDownloadWorksWithoutALengthOrRangesFromTheServer() throws Exception {
        startPlainServer();
        downloadWebVersion();
    }

    @Test
    public void versionChosenInC04IsDownloadedAndShownByTheTextScreen() throws Exception {
        startServer();
        b04ShowText text = downloadWebVersion();

        // A fresh text screen built from the same intent must read the downloaded WEB database,
        // whose first verse is worded differently from the bundled one.
        ListView verses = Robolectric.buildActivity(b04ShowText.class, text.getIntent()).setup().get().getListView();
        assertTrue(verses.getAdapter().getItem(0).toString().contains("In the beginning, God created the heavens"));
    }

    @Test
    public void versionDownloadWithoutTheServerSaysItFailed() throws Exception {
        b04ShowText text = ReadingTest.readGenesisOne();
        ListView versions = chooseFirstVersion(text).getListView();
        click(versions, 1);
        // Without a server, the failure shows up in the progress dialog's message, and no finished
        // database may be left behind.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("Download Fail"));
        assertTrue(!new File(text.getFilesDir(), "bibledb/WEB.sqlite").exists());
    }

    /** The third video of the song list in the app's own player, with part of it already stored. */
    private ActivityController<VideoSample> openVideo() throws Exception {
        E03menu videos = SongsTest.openSongList(1);
        videos.btn_menu(null);                                   // the app's own video player
        // Row 2 is the third video, which is stored as c04/003.mp4.
        click(videos.getListView(), 2);
        ActivityController<VideoSample> open = Robolectric.buildActivity(VideoSample.class, shadowOf(videos).getNextStartedActivity()).setup();
        File partial = new File(open.get().getFilesDir(), "c04/003.mp4.down");
        partial.getParentFile().mkdirs();
        // The first 40 bytes of the real file are written as the partial download to be resumed.
        Files.write(partial.toPath(), Arrays.copyOf(Files.readAllBytes(Paths.get("stubs/www/taiwansong/mp4/003.mp4")), 40));
        return open;
    }

    /** Shows the video as the window does when its surface is created, and waits for the stored file. */
    private File storeVideo(VideoSample video) throws Exception {
        File stored = new File(video.getFilesDir(), "c04/003.mp4");
        // Registers the final file with the shadow media player, 600000 ms long with no
        // preparation delay, so the player can prepare that path once it exists.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stored.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The download starts from this surface callback.
        video.surfaceCreated(((SurfaceView) video.findViewById(R.id.surfaceViewFrame)).getHolder());
        waitFor(stored::exists);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/taiwansong/mp4/003.mp4")), Files.readAllBytes(stored.toPath()));
        return stored;
    }

    @Test
    public void videoChosenInTheSongListIsStoredInTheFilesDirectory() throws Exception {
        startServer();
        VideoSample video = openVideo().get();
        storeVideo(video);
        // The player is read by reflection through its field name, player.
        MediaPlayer first = ReflectionHelpers.getField(video, "player");
        waitFor(() -> shadowOf(first).getState() == ShadowMediaPlayer.State.STARTED);
        video.surfaceCreated(((SurfaceView) video.findViewById(R.id.surfaceViewFrame)).getHolder());   // back on screen
        // Showing the surface again must release the first player, which the shadow reports as
        // END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void videoIsStoredFromAServerWithoutALengthOrRanges() throws Exception {
        startPlainServer();
        storeVideo(openVideo().get());
    }

    @Test
    public void failedVideoDownloadStopsWithTheScreen() throws Exception {
        ActivityController<VideoSample> open = openVideo();
        VideoSample video = open.get();
        // Counted before the download starts, so that exactly one failure toast can be checked.
        int shown = ShadowToast.shownToastCount();
        video.surfaceCreated(((SurfaceView) video.findViewById(R.id.surfaceViewFrame)).getHolder());
        video.onStopTrackingTouch(video.findViewById(R.id.seekBarProgress));   // a drag while it downloads
        waitFor(() -> ShadowToast.shownToastCount() == shown + 1);   // no server: the download fails
        // After teardown, the loop below gives any late callbacks about 2 seconds of looper time,
        // and the toast count must not grow.
        open.pause().stop().destroy();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(shown + 1, ShadowToast.shownToastCount());
    }
}
