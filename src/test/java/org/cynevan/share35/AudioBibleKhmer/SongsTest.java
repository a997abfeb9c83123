/*
 * Walks the songs, videos and hymns menus under Robolectric, following each started intent with
 * OtherMenusTest.next. As used here, next takes the next started intent and checks its target
 * class. openSongList goes from d00menu through E01menu and E02menu to E03menu and is shared by
 * the song and video tests. The other tests check the playlist a song row writes, how a video row
 * opens per menu option and network state, long-press deletion of a downloaded song, and hymns
 * shown as a picture or as lyrics.
 */
package org.cynevan.share35.AudioBibleKhmer;

import static org.cynevan.share35.AudioBibleKhmer.OtherMenusTest.click;
import static org.cynevan.share35.AudioBibleKhmer.OtherMenusTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SongsTest {

    /** d00menu's songs entry, then the category and list rows that E01menu and E02menu show. */
    static E03menu openSongList(int category) {
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        menu.onListItemClick(menu.getListView(), null, 20001, 0);
        E01menu songs = Robolectric.buildActivity(E01menu.class, next(menu, E01menu.class)).setup().get();
        // E01menu has two categories; the tests use index 0 for songs and 1 for videos.
        assertEquals(2, songs.getListView().getAdapter().getCount());
        click(songs.getListView(), category);
        E02menu lists = Robolectric.buildActivity(E02menu.class, next(songs, E02menu.class)).setup().get();
        // The About intent is taken off the queue here; left there, the E03menu check below would
        // read it first.
        shadowOf(lists).clickMenuItem(0);                        // "About"
        next(lists, b01about.class);
        click(lists.getListView(), 0);
        return Robolectric.buildActivity(E03menu.class, next(lists, E03menu.class)).setup().get();
    }

    @Test
    public void songRowPlaysItsListInThePlayer() throws Exception {
        E03menu songs = openSongList(0);
        assertEquals(3, songs.getListView().getAdapter().getCount());
        // Row 1 of the song list starts the player and writes the playlist file named by
        // a01toa02_plist. Rows map to numbered files, so row 1 gives c03,002.mp3, while the delete
        // test ties row 0 to c03/001.mp3.
        click(songs.getListView(), 1);
        next(songs, b03player.class);
        String playlist = DCSTools.read_file(songs, songs.getString(R.string.a01toa02_plist));
        assertTrue(playlist.contains("c03,002.mp3"));
    }

    @Test
    public void videoRowOpensItsLinkOrVideoSamplePerMenuOption() {
        E03menu videos = openSongList(1);
        click(videos.getListView(), 0);                          // menu option 0: the video's web link
        assertEquals("http://video.example/watch/001", shadowOf(videos).getNextStartedActivity().getDataString());
        // With no active network the same row shows the app's own message and starts nothing. The
        // queue was emptied by the link check, so null means no new intent.
        shadowOf(videos.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(videos.getListView(), 0);                          // offline: the code's own message
        assertEquals("開啟 YouTube，需要連上網路", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(videos).getNextStartedActivity());
        // Row 2 sends its index as the position extra, so VideoSample receives 2.
        videos.btn_menu(null);                                   // option 1: the app's own video player
        click(videos.getListView(), 2);
        assertEquals(2, next(videos, VideoSample.class).getIntExtra("position", -1));
    }

    @Test
    public void longPressDeletesADownloadedSong() throws Exception {
        E03menu first = openSongList(0);
        // Writing c03/001.mp3 under the files directory makes row 0 count as downloaded. A second
        // E03menu is built with the same intent because the first one built its rows before the
        // file existed.
        File song = new File(first.getFilesDir(), "c03/001.mp3");
        song.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(new byte[64]);
        }
        E03menu songs = Robolectric.buildActivity(E03menu.class, first.getIntent()).setup().get();
        ListView list = songs.getListView();
        ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.icon);
        assertEquals(R.mipmap.icon_save, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The long-press listener is called directly with a null view, and then the confirm
        // dialog's positive button is pressed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks queued on the main looper, so any work the button posted finishes before
        // the file is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(song.exists());
    }

    @Test
    public void hymnOpensAsLyricsOrAsItsPicture() {
        // Built with no intent, c12menu has no hymn chosen and shows no image.
        ImageView none = Robolectric.buildActivity(c12menu.class).setup().get().findViewById(R.id.hymns_png);
        assertNull(none.getDrawable());                            // no hymn chosen yet
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        menu.onListItemClick(menu.getListView(), null, 70, 0);
        Intent open = next(menu, c10menu.class);
        c10menu hymns = Robolectric.buildActivity(c10menu.class, open).setup().get();
        assertEquals(3, hymns.getListView().getAdapter().getCount());
        // Picture mode is the default, so row 1 opens c12menu, which must decode a bitmap for that
        // hymn.
        click(hymns.getListView(), 1);                            // pictures by default
        c12menu picture = Robolectric.buildActivity(c12menu.class, next(hymns, c12menu.class)).setup().get();
        assertNotNull(((BitmapDrawable) ((ImageView) picture.findViewById(R.id.hymns_png)).getDrawable()).getBitmap());

        // btn_text_play switches to lyrics. The same row then opens c11menu with the hymn's title,
        // and the hymn's first line appears in the weekofday view of the first row.
        hymns.btn_text_play(null);                                // switch to lyrics
        click(hymns.getListView(), 1);
        c11menu lyrics = Robolectric.buildActivity(c11menu.class, next(hymns, c11menu.class)).setup().get();
        assertEquals("Joy to the World", ((TextView) lyrics.findViewById(R.id.title_txt)).getText().toString());
        ListView lines = lyrics.getListView();
        TextView verse = lines.getAdapter().getView(0, null, lines).findViewById(R.id.weekofday);
        assertTrue(verse.getText().toString().startsWith("Joy to the world, the Lord is come!"));
    }
}
