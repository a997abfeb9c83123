/*
 * Robolectric tests of the text screen b04ShowText and the screens that reach or change it:
 * opening a chapter in text mode, the paid check for other books, the colour style, verse notes
 * and text size. openBook and readGenesisOne are navigation helpers that other test classes also
 * call. choose drives the long-press menus that the screens show in a dialog.
 */
package org.cynevan.share35.AudioBibleKhmer;

import static org.cynevan.share35.AudioBibleKhmer.OtherMenusTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    static c02menu openBook(int row) {
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        // Launcher row 0 opens the book list, and the row argument picks the book: 1 is Genesis
        // and 2 is Exodus.
        shadowOf(menu.getListView()).performItemClick(0);
        c01menu books = Robolectric.buildActivity(c01menu.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        shadowOf(books.getListView()).performItemClick(row);
        return Robolectric.buildActivity(c02menu.class, shadowOf(books).getNextStartedActivity()).setup().get();
    }

    static b04ShowText readGenesisOne() {
        c02menu chapters = openBook(1);                 // Genesis, free to read
        // Switches the chapter list to text mode, so row 0 opens b04ShowText instead of the
        // player.
        chapters.btn_text_play(null);
        shadowOf(chapters.getListView()).performItemClick(0);
        Intent read = shadowOf(chapters).getNextStartedActivity();
        assertEquals(b04ShowText.class.getName(), read.getComponent().getClassName());
        return Robolectric.buildActivity(b04ShowText.class, read).setup().get();
    }

    @Test
    public void chapterOpensInTheTextScreenWithItsVerses() {
        b04ShowText text = readGenesisOne();
        // The bundled Genesis 1 shows three verses.
        assertEquals(3, text.getListView().getAdapter().getCount());
        assertTrue(text.getListView().getAdapter().getItem(0).toString().contains("In the beginning God created"));
    }

    @Test
    public void unpaidBookStaysWithThePlayer() {
        c02menu chapters = openBook(2);                 // Exodus, not a free sample
        chapters.btn_text_play(null);
        // Rebuilt from the same intent to check that text mode is not kept for an unpaid book, so
        // row 0 still opens the player.
        c02menu again = Robolectric.buildActivity(c02menu.class, chapters.getIntent()).setup().get();
        shadowOf(again.getListView()).performItemClick(0);
        assertEquals(b03player.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void styleChosenInC05StyleConfColoursTheVerses() {
        // The extra selects the style setting to change. With "1", the Genesis text screen opened
        // below picks up the chosen colours.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), C05StyleConf.class).putExtra("VERLANG_CONF", "1");
        C05StyleConf styles = Robolectric.buildActivity(C05StyleConf.class, open).setup().get();
        ListView list = styles.getListView();
        click(list, 1);   // "002 Day": black on white

        ListView verses = readGenesisOne().getListView();
        // Drawn from the adapter, so the colours are those set when the row view is bound.
        TextView verse = verses.getAdapter().getView(0, null, verses).findViewById(R.id.weekofday);
        assertEquals(Color.BLACK, verse.getCurrentTextColor());
        assertEquals(Color.WHITE, ((ColorDrawable) verse.getBackground()).getColor());
    }

    /** Picks an entry of the long-press menu that the screens show in a dialog. */
    static void choose(ListView list, int row, int entry) {
        // The listener is called directly with no row view. The screen then shows its menu in a
        // dialog holding listExample, whose entry is clicked.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listExample)).performItemClick(null, entry, 0);
    }

    @Test
    public void verseAddedToTheNotesIsListedOpensItsChapterAndIsRemoved() {
        choose(readGenesisOne().getListView(), 0, 3);           // "Add to verse set"
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        // Launcher row 5 opens the notes list B10note.
        shadowOf(menu.getListView()).performItemClick(5);
        B10note notes = Robolectric.buildActivity(B10note.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView list = notes.getListView();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.weekofday)).getText().toString().startsWith("In the beginning God created"));
        assertTrue(((TextView) row.findViewById(R.id.textChina)).getText().toString().startsWith("Genesis 1"));

        choose(list, 0, 2);                                      // "Open chapter"
        Intent open = shadowOf(notes).getNextStartedActivity();
        assertEquals(b04ShowText.class.getName(), open.getComponent().getClassName());
        // The note's chapter is passed to the text screen in the CHAP_VERS extra.
        assertEquals("1,1,3", open.getStringExtra("CHAP_VERS"));
        choose(list, 0, 3);                                      // "Remove this note"
        assertEquals(0, notes.getListView().getAdapter().getCount());
    }

    @Test
    public void sizeButtonsSetTheVerseTextSize() {
        b04ShowText text = readGenesisOne();
        text.btn_config(null);
        C03LangFour four = Robolectric.buildActivity(C03LangFour.class, shadowOf(text).getNextStartedActivity()).setup().get();
        four.Press_sizeMID(null);                                // 30
        four.Press_sizeADD(null);                                // 35
        ListView verses = Robolectric.buildActivity(b04ShowText.class, text.getIntent()).setup().get().getListView();
        TextView verse = verses.getAdapter().getView(0, null, verses).findViewById(R.id.weekofday);
        // getTextSize returns pixels, so dividing by scaledDensity gives back the size in sp that
        // the buttons set.
        assertEquals(35f, verse.getTextSize() / verse.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }
}
