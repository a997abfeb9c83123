package org.cynevan.share35.AudioBibleKhmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    private c02menu openBook(int row) {
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        shadowOf(menu.getListView()).performItemClick(0);
        c01menu books = Robolectric.buildActivity(c01menu.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        shadowOf(books.getListView()).performItemClick(row);
        return Robolectric.buildActivity(c02menu.class, shadowOf(books).getNextStartedActivity()).setup().get();
    }

    @Test
    public void chapterOpensInTheTextScreenWithItsVerses() {
        c02menu chapters = openBook(1);                 // Genesis, free to read
        chapters.btn_text_play(null);
        shadowOf(chapters.getListView()).performItemClick(0);
        Intent read = shadowOf(chapters).getNextStartedActivity();
        assertEquals(b04ShowText.class.getName(), read.getComponent().getClassName());
        b04ShowText text = Robolectric.buildActivity(b04ShowText.class, read).setup().get();
        assertEquals(3, text.getListView().getAdapter().getCount());
        assertTrue(text.getListView().getAdapter().getItem(0).toString().contains("In the beginning God created"));
    }

    @Test
    public void unpaidBookStaysWithThePlayer() {
        c02menu chapters = openBook(2);                 // Exodus, not a free sample
        chapters.btn_text_play(null);
        c02menu again = Robolectric.buildActivity(c02menu.class, chapters.getIntent()).setup().get();
        shadowOf(again.getListView()).performItemClick(0);
        assertEquals(b03player.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
