/*
 * Robolectric tests of the audio player b03player and its service b05PlayService. Play, next and
 * previous send the chapter index to the service, which turns it into the chapter's audio URL.
 * Marks saved in B09mark are listed, and clicking one hands its range to the service. The current
 * index and the mark range live in static fields, so tests read and set them directly.
 */
package org.cynevan.share35.AudioBibleKhmer;

import static org.cynevan.share35.AudioBibleKhmer.OtherMenusTest.click;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    // d00menu -> c01menu -> Genesis -> c02menu -> chapter 1 -> b03player (var_text_play stays 0 when unpaid)
    static b03player openGenesisPlayer() {
        // Book row 1 of c01menu is Genesis, and row 0 of its chapter list is chapter 1.
        c02menu menu = ReadingTest.openBook(1);
        shadowOf(menu.getListView()).performItemClick(0);
        Intent play = shadowOf(menu).getNextStartedActivity();
        assertEquals(b03player.class.getName(), play.getComponent().getClassName());
        return Robolectric.buildActivity(b03player.class, play).setup().get();
    }

    @Test
    public void playStartsTheServiceOnTheChapterAndNextMovesOn() {
        b03player player = openGenesisPlayer();
        player.act_play(null);
        Intent svc = shadowOf(player).getNextStartedService();
        assertEquals("0", svc.getStringExtra("PlayIndexID"));
        // The service is run by hand with the intent the player started. The second command later
        // reuses the same instance with a new start id.
        ServiceController<b05PlayService> service = Robolectric.buildService(b05PlayService.class, svc).create().startCommand(0, 1);
        // Index 0 maps to b01/001.mp3 and index 1 to b01/002.mp3.
        assertEquals("http://audio-server.example/bible/b01/001.mp3", service.get().getDataSource());
        assertEquals(false, b03player.boolPlayIsPause);

        player.act_next(null);
        svc = shadowOf(player).getNextStartedService();
        service.withIntent(svc).startCommand(0, 2);
        assertEquals(1, b03player.PlayIndexID);
        assertEquals("http://audio-server.example/bible/b01/002.mp3", service.get().getDataSource());
    }

    @Test
    public void previousFromTheFirstChapterWrapsToTheLast() {
        b03player player = openGenesisPlayer();
        // Sets the static index directly so previous starts from the first chapter.
        b03player.PlayIndexID = 0;
        player.act_prev(null);
        // Going back from index 0 wraps to index 1, which is the last chapter here.
        assertEquals(1, b03player.PlayIndexID);
        assertEquals("1", shadowOf(player).getNextStartedService().getStringExtra("PlayIndexID"));
    }

    @Test
    public void markSavedInB09markIsListedReachesTheServiceAndIsRemoved() {
        b03player player = openGenesisPlayer();
        player.btn_mark_pt(null);
        Intent open = shadowOf(player).getNextStartedActivity();
        B09mark marks = Robolectric.buildActivity(B09mark.class, open).setup().get();
        SeekBar seek = marks.findViewById(R.id.seekBar);
        // A 60000 ms range with the start mark at 5000 ms and the end mark at 9000 ms.
        seek.setMax(60000);
        seek.setProgress(5000);
        marks.btn_mark_sta(null);
        seek.setProgress(9000);
        marks.btn_mark_end(null);
        marks.btn_mark_add(marks.findViewById(R.id.btn_mark_add));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();   // back key
        // The second add keeps its popup open, so a subject can be typed before saving.
        marks.btn_mark_add(marks.findViewById(R.id.btn_mark_add));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.AVI_SUBJECT)).setText("Creation");
        marks.btn_mark_run(null);
        assertEquals(1, marks.getListView().getAdapter().getCount());

        // Zeroing the service fields proves that the row click is what sets them to the saved
        // start and end.
        b05PlayService.conf_mark_stat = 0;
        b05PlayService.conf_mark_endx = 0;
        ListView list = marks.getListView();
        click(list, 0);
        assertEquals(5000, b05PlayService.conf_mark_stat);
        assertEquals(9000, b05PlayService.conf_mark_endx);

        ReadingTest.choose(list, 0, 1);                         // "Remove mark"
        assertEquals(0, marks.getListView().getAdapter().getCount());
    }
}
