package org.cynevan.share35.AudioBibleKhmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.Callable;

/** Downloads from the stub server, started with the README's command (port 80; stubs/hosts maps the hosts). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private Process server;

    private void startServer() throws Exception {
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        server = new ProcessBuilder(java, "stubs/StubServer.java", "80").inheritIO().start();
        for (int i = 0; i < 200; i++) {
            try (Socket probe = new Socket("127.0.0.1", 80)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    /** Lets background downloads run while the main looper delivers their results. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void moreAppsListsTheServersAppsAndOpensOne() throws Exception {
        startServer();
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        shadowOf(menu.getListView()).performItemClick(6);
        Intent open = shadowOf(menu).getNextStartedActivity();
        D04moreapps apps = Robolectric.buildActivity(D04moreapps.class, open).setup().get();
        ListView list = apps.getListView();
        waitFor(() -> list.getAdapter().getCount() == 3);
        String cache = "Cache_" + DCSTools.getMD5("http://apps-host.example/xmlapps/android_apps.plist".getBytes()) + ".plist";
        assertTrue(new File(apps.getFilesDir(), cache).length() > 0);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
        assertEquals("http://apps-site.example/android/daily.html", shadowOf(apps).getNextStartedActivity().getDataString());
        apps.onOptionsItemSelected(new RoboMenuItem(0));
        assertEquals(b01about.class.getName(), shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreAppsFallsBackToTheBundledListWithoutTheServer() throws Exception {
        D04moreapps apps = Robolectric.buildActivity(D04moreapps.class).setup().get();
        waitFor(() -> "伺服器異常，檔案存取失敗！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, apps.getListView().getAdapter().getCount());
    }
}
