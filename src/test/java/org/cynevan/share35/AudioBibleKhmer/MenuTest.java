/*
 * Robolectric tests of the launcher list d00menu: its rows, opening the Bible books, and today's
 * reading. Today's reading must write the day's entry from the month's bundled calendar plist to
 * the file named by a01toa02_plist before starting b03player.
 */
package org.cynevan.share35.AudioBibleKhmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void launcherListsMenuRowsAndOpensBooks() {
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        ListView list = menu.getListView();
        // The launcher has eight rows, the first titled Bible, and row 0 opens c01menu.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Bible", ((d00menu.rowdata) list.getAdapter().getItem(0)).getTitle());
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(c01menu.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void todaysReadingPlaysTheChapterOfTheDay() throws Exception {
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        shadowOf(menu.getListView()).performItemClick(2);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(b03player.class.getName(), next.getComponent().getClassName());
        // The month and day come from the current date, so the expected entry is found the same
        // way. On the 5th, for example, the current month's tra_daily file is parsed and the value
        // under key index 4 is taken.
        String month = new java.text.SimpleDateFormat("MM").format(new java.util.Date());
        int day = Integer.parseInt(new java.text.SimpleDateFormat("dd").format(new java.util.Date()));
        com.dd.plist.NSDictionary daily = (com.dd.plist.NSDictionary) com.dd.plist.PropertyListParser.parse(
                menu.getAssets().open("tra_daily_" + month + ".plist"));
        Object today = daily.objectForKey(daily.allKeys()[day - 1]);
        // The app stores the entry as XML text, so both sides are compared in that form.
        assertEquals(((com.dd.plist.NSObject) today).toXMLPropertyList(),
                DCSTools.read_file(menu, menu.getString(R.string.a01toa02_plist)));
    }
}
