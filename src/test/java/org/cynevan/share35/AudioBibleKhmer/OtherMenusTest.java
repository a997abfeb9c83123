/*
 * Robolectric tests that walk the remaining menus: calendar months and days, the paid text toggle,
 * bookmarks, the audio and group menus, the bundled web page and the about screen. Most steps read
 * the next started intent through next, which also checks its target class, and then build that
 * activity from the intent. The click helper is also imported by the other test classes.
 */
package org.cynevan.share35.AudioBibleKhmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OtherMenusTest {

    /**
     * Fails unless the activity started the expected class. It returns the intent so the next
     * screen can be built from it.
     */
    static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps a row of a list that was never laid out. */
    static void click(ListView list, int row) {
        // The list has no child views without a layout pass, so the row is drawn from the adapter
        // and passed in as the clicked view.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
    }

    /** d00menu's calendar row, then March in d01menu: the intent that opens d02menu. */
    static Intent openMarch() {
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        // Launcher row 1 is the calendar. It has 12 month rows, and row 2, March, opens d02menu.
        shadowOf(menu.getListView()).performItemClick(1);
        d01menu months = Robolectric.buildActivity(d01menu.class, next(menu, d01menu.class)).setup().get();
        assertEquals(12, months.getListView().getAdapter().getCount());
        click(months.getListView(), 2);
        return next(months, d02menu.class);
    }

    @Test
    public void calendarMonthListsItsDaysAndPlaysTheChosenOne() throws Exception {
        d02menu days = Robolectric.buildActivity(d02menu.class, openMarch()).setup().get();
        // March has 31 day rows. Row 4 is the 5th, so its entry is the value under key index 4 of
        // the March plist, written to the shared plist file.
        assertEquals(31, days.getListView().getAdapter().getCount());
        click(days.getListView(), 4);
        next(days, b03player.class);
        NSDictionary march = (NSDictionary) PropertyListParser.parse(days.getAssets().open("tra_daily_03.plist"));
        assertEquals(march.objectForKey(march.allKeys()[4]).toXMLPropertyList(),
                DCSTools.read_file(days, days.getString(R.string.a01toa02_plist)));
    }

    @Test
    public void calendarTextToggleShowsOnlyForAPaidReaderAndOpensTheText() throws Exception {
        Intent open = openMarch();
        d02menu unpaid = Robolectric.buildActivity(d02menu.class, open).setup().get();
        // Without a purchase record, the text toggle stays invisible.
        assertEquals(View.INVISIBLE, unpaid.findViewById(R.id.btn_text_play).getVisibility());

        String id = Settings.Secure.getString(unpaid.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The purchase file holds the MD5 of the device's ANDROID_ID followed by the premium SKU,
        // which is what marks the reader as paid.
        try (FileOutputStream out = unpaid.openFileOutput(b03player.PURCHASE_FILE, 0)) {
            out.write(DCSTools.getMD5((id + DCSTools.SKU_PREMIUM).getBytes()).getBytes());
        }
        // Built again from the same intent, so the new instance rereads the purchase file when it
        // is created.
        d02menu paid = Robolectric.buildActivity(d02menu.class, open).setup().get();
        assertEquals(View.VISIBLE, paid.findViewById(R.id.btn_text_play).getVisibility());
        // The toggle makes a day row open b04ShowText instead of the player.
        paid.btn_text_play(null);
        click(paid.getListView(), 4);
        next(paid, b04ShowText.class);
    }

    @Test
    public void bookmarkedChaptersAreListedMarkedWhenDownloadedPlayedAndRemoved() throws Exception {
        b03player player = PlayerTest.openGenesisPlayer();
        File files = player.getFilesDir();
        new File(files, "b01").mkdirs();
        // A 64-byte b01/001.mp3 makes Genesis 1 count as downloaded, so its bookmark row shows the
        // save icon while Genesis 2 shows the arrow.
        try (FileOutputStream out = new FileOutputStream(new File(files, "b01/001.mp3"))) {
            out.write(new byte[64]);
        }
        assertTrue(player.findViewById(R.id.btn_bookmark).isShown());
        player.findViewById(R.id.btn_bookmark).performClick();   // Genesis 1
        player.act_next(null);
        // A second bookmark of the same chapter still yields one row, as the count of 2 below
        // shows.
        player.findViewById(R.id.btn_bookmark).performClick();   // Genesis 2, twice
        player.findViewById(R.id.btn_bookmark).performClick();
        assertEquals(player.getString(R.string.str_bookmark_added), ShadowToast.getTextOfLatestToast());

        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        // Launcher row 4 opens the bookmark list a04book.
        shadowOf(menu.getListView()).performItemClick(4);
        a04book books = Robolectric.buildActivity(a04book.class, next(menu, a04book.class)).setup().get();
        ListView list = books.getListView();
        assertEquals(2, list.getAdapter().getCount());
        ImageView downloaded = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.icon);
        ImageView missing = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.icon);
        assertEquals(R.mipmap.icon_save, shadowOf(downloaded.getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.icon_right, shadowOf(missing.getDrawable()).getCreatedFromResId());
        click(list, 1);
        // Row 1 is Genesis 2, and the player receives the chapters to play through the PlayBookSTR
        // extra.
        assertEquals("1,2,3", next(books, b03player.class).getStringExtra("PlayBookSTR"));

        ReadingTest.choose(list, 0, 0);                          // remove the bookmark
        assertEquals(1, books.getListView().getAdapter().getCount());
    }

    @Test
    public void audioMenuEntryOpensItsChaptersAndPlaysOne() throws Exception {
        a01menu menu = Robolectric.buildActivity(a01menu.class).setup().get();
        ListView list = menu.getListView();
        assertEquals(6, list.getAdapter().getCount());   // two headers, four books
        // Row 0 is a header and cannot be clicked, so row 1 is the first book.
        assertTrue(!list.getAdapter().isEnabled(0));
        click(list, 1);
        Intent open = next(menu, a02menu.class);
        a02menu chapters = Robolectric.buildActivity(a02menu.class, open).setup().get();
        assertEquals(2, chapters.getListView().getAdapter().getCount());
        click(chapters.getListView(), 1);
        next(chapters, b03player.class);
        // The book's plist, passed as plistXML, must be written to the shared plist file before
        // the player opens.
        assertEquals(open.getStringExtra("plistXML"), DCSTools.read_file(chapters, chapters.getString(R.string.a01toa02_plist)));
    }

    @Test
    public void groupMenuCountsEntriesAndToastsTheRow() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).get();
        Intent open = new Intent(app, a03menu.class).putExtra("plistXML", "menu");
        // Before the shared plist file exists, the group list is empty.
        assertEquals(0, Robolectric.buildActivity(a03menu.class, open).setup().get().getListView().getAdapter().getCount());   // no file yet
        NSDictionary menu = (NSDictionary) PropertyListParser.parse(app.getAssets().open("audiomenu_tra.plist"));
        // Writes the bundled audio menu as the shared plist file, which gives the group screen two
        // rows. Tapping row 1 toasts that row's values.
        try (FileOutputStream out = app.openFileOutput(app.getString(R.string.a01toa02_plist), 0)) {
            out.write(menu.toXMLPropertyList().getBytes("UTF-8"));
        }
        a03menu groups = Robolectric.buildActivity(a03menu.class, open).setup().get();
        ListView list = groups.getListView();
        assertEquals(2, list.getAdapter().getCount());
        click(list, 1);
        assertEquals("21,1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webPageShowsTheBundledPage() {
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        // Position 100 lies beyond the eight launcher rows and is passed straight to
        // onListItemClick, which opens d03webpage.
        menu.onListItemClick(menu.getListView(), null, 100, 0);
        d03webpage page = Robolectric.buildActivity(d03webpage.class, next(menu, d03webpage.class)).setup().get();
        android.webkit.WebView web = page.findViewById(R.id.WebView01);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("John 3:16"));
    }

    @Test
    public void aboutScreenButtonsOpenTheirPages() {
        b01about about = Robolectric.buildActivity(b01about.class).setup().get();
        // Each button starts a view intent for its own page.
        about.about_shar35(null);
        assertEquals("http://apps-site.example/android/", shadowOf(about).getNextStartedActivity().getDataString());
        about.help_submit(null);
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().endsWith("bible_chn3.html"));
    }
}
