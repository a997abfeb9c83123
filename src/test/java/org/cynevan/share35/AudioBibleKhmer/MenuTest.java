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
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Bible", ((d00menu.rowdata) list.getAdapter().getItem(0)).getTitle());
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(c01menu.class.getName(), next.getComponent().getClassName());
    }
}
