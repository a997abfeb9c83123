/*
 * Has no assertions, so it passes whenever d00menu sets up and every adapter item casts to
 * d00menu.rowdata. It prints one line per row with the index, title and info text.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The README's start command: launches d00menu under Robolectric and prints what the screen shows.
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        // When the layout has no title_txt view, the activity title is printed instead.
        TextView title = (TextView) menu.getWindow().getDecorView().findViewById(R.id.title_txt);
        System.out.println("== " + (title == null ? menu.getTitle() : title.getText()) + " ==");
        ListAdapter rows = menu.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            d00menu.rowdata row = (d00menu.rowdata) rows.getItem(i);
            System.out.println(i + ". " + row.getTitle() + "  |  " + row.getInfotext());
        }
    }
}
