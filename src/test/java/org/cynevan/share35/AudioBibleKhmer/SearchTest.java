/*
 * Drives the Bible search screen under Robolectric. openSearch reaches s00search from the fourth
 * row of d00menu, and search types a key, presses the search button and returns the result list's
 * adapter. The tests check hit counts and text, opening a hit's chapter, refusing a blank key,
 * narrowing hits by a range picked in s01range by book or by group, and keeping searches in
 * s02MarkSearch. Several tests build a fresh s00search with no intent and still expect the earlier
 * range or kept key, so these must outlive the activity.
 */
package org.cynevan.share35.AudioBibleKhmer;

import static org.cynevan.share35.AudioBibleKhmer.OtherMenusTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Robolectric records started activities instead of launching them. The intent is taken from
     * the menu's shadow, checked to target s00search, and passed on so the search screen gets the
     * menu's extras.
     */
    private s00search openSearch() {
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        shadowOf(menu.getListView()).performItemClick(3);
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(s00search.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(s00search.class, open).setup().get();
    }

    /**
     * Returns whatever adapter the list holds after the click, which is null when no search ran;
     * the blank-key test relies on that.
     */
    private ListAdapter search(s00search search, String key) {
        ((EditText) search.findViewById(R.id.search_key)).setText(key);
        search.findViewById(R.id.btn_search).performClick();
        return ((ListView) search.findViewById(R.id.list)).getAdapter();
    }

    @Test
    public void keywordFindsVersesAndAHitOpensItsChapter() {
        s00search search = openSearch();
        ListAdapter hits = search(search, "beginning");
        // In the test data "beginning" matches three verses, and each row's text starts with the
        // book name, chapter:verse and the verse words.
        assertEquals(3, hits.getCount());
        assertTrue(hits.getItem(0).toString().startsWith("創世記 1:1 In the beginning"));

        ListView list = search.findViewById(R.id.list);
        // Clicks the third hit with no row view. Its intent carries CHAP_VERS as book,chapter,
        // here book 43 chapter 1, and the reader opened with that intent lists three rows.
        list.performItemClick(null, 2, 0);
        Intent read = shadowOf(search).getNextStartedActivity();
        assertEquals("43,1", read.getStringExtra("CHAP_VERS"));
        b04ShowText text = Robolectric.buildActivity(b04ShowText.class, read).setup().get();
        assertEquals(3, text.getListView().getAdapter().getCount());
    }

    @Test
    public void emptyKeywordIsRefusedWithAMessage() {
        s00search search = openSearch();
        // A key of only spaces counts as empty, so no adapter is set and the str_no_keyword toast
        // appears.
        assertEquals(null, search(search, "  "));
        assertEquals(search.getString(R.string.str_no_keyword), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rangeChosenInS01rangeNarrowsTheHits() {
        s00search search = openSearch();
        search.findViewById(R.id.btn_range).performClick();
        s01range range = Robolectric.buildActivity(s01range.class, shadowOf(search).getNextStartedActivity()).setup().get();
        ListView books = range.findViewById(R.id.list);
        click(books, 4);   // 043 John
        range.finish();

        // This s00search gets no intent, so the drop from three hits to two, starting at John 1:1,
        // shows the range was kept outside both activities.
        s00search again = Robolectric.buildActivity(s00search.class).setup().get();
        ListAdapter hits = search(again, "beginning");
        assertEquals(2, hits.getCount());
        assertTrue(hits.getItem(0).toString().startsWith("約翰福音 1:1"));
    }

    @Test
    public void groupModeRangeKeepsTheGroupsBooks() throws Exception {
        s00search search = openSearch();
        search.findViewById(R.id.btn_range).performClick();
        s01range range = Robolectric.buildActivity(s01range.class, shadowOf(search).getNextStartedActivity()).setup().get();
        range.modeSwitchClick(null);                             // books -> groups
        ListView groups = range.findViewById(R.id.list);
        assertEquals(3, groups.getAdapter().getCount());
        click(groups, 0);   // Law, books 1-5
        range.finish();

        ListAdapter hits = search(Robolectric.buildActivity(s00search.class).setup().get(), "beginning");
        // The Law group keeps only books 1 to 5, so of the three hits only the first book's verse
        // is left.
        assertEquals(1, hits.getCount());
        assertTrue(hits.getItem(0).toString().startsWith("創世記 1:1"));
    }

    /** Searches for the key and keeps the search with btn_mark_add. */
    private void keep(s00search search, String key) {
        search(search, key);
        search.findViewById(R.id.btn_mark_add).performClick();
    }

    /** The kept searches, opened from s00search's btn_mark_search. */
    private s02MarkSearch openMarks(s00search search) {
        search.findViewById(R.id.btn_mark_search).performClick();
        return Robolectric.buildActivity(s02MarkSearch.class, shadowOf(search).getNextStartedActivity()).setup().get();
    }

    @Test
    public void keptSearchComesBackFromS02MarkSearch() {
        s00search search = openSearch();
        keep(search, "shepherd");
        // Searching "light" without keeping it changes the key field. The fresh screen showing
        // "shepherd" therefore proves the click on the first kept row restored that key, not the
        // last one typed.
        search(search, "light");
        ListView list = openMarks(search).findViewById(R.id.list);
        click(list, 0);

        s00search again = Robolectric.buildActivity(s00search.class).setup().get();
        assertEquals("shepherd", ((EditText) again.findViewById(R.id.search_key)).getText().toString());
    }

    @Test
    public void removalMarkStaysWithItsRowWhenARowViewIsReused() {
        s00search search = openSearch();
        keep(search, "shepherd");
        keep(search, "light");
        s02MarkSearch marks = openMarks(search);
        marks.btn_bookmark_add(null);                            // remove mode
        ListView list = marks.findViewById(R.id.list);
        // A row built from scratch is clicked so the adapter records the mark for position 0.
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);                        // mark the first row
        // Handing row 0's view back as convertView for position 1 checks that the icon is reset to
        // icon_right instead of carrying the remove mark over. A fresh view for row 0 must still
        // show icon_remove_press, so the mark is kept per position, not in the view.
        ImageView reused = list.getAdapter().getView(1, row, list).findViewById(R.id.icon);
        assertEquals(R.mipmap.icon_right, shadowOf(reused.getDrawable()).getCreatedFromResId());
        ImageView marked = list.getAdapter().getView(0, null, list).findViewById(R.id.icon);
        assertEquals(R.mipmap.icon_remove_press, shadowOf(marked.getDrawable()).getCreatedFromResId());
    }
}
