/*
 * Robolectric tests that a font size typed into the settings screen reaches the screens that draw
 * text. saveFontSize walks from the launcher's options menu to b02config and saves, and each test
 * then builds a fresh activity and measures a row it draws. An entry that is not a number must
 * leave the default of 15 in place and show the not-a-number toast.
 */
package org.cynevan.share35.AudioBibleKhmer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /** From the launcher's options menu, types a font size into b02config and presses Save. */
    private void saveFontSize(String size) {
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        // Menu item id 1 is the one that must start b02config, as the class-name check below
        // confirms.
        menu.onOptionsItemSelected(new RoboMenuItem(1));
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(b02config.class.getName(), open.getComponent().getClassName());

        b02config config = Robolectric.buildActivity(b02config.class, open).setup().get();
        LinearLayout fields = config.findViewById(R.id.config_list);
        // The second child of the settings list is the font-size field. Its starting text of 15 is
        // the default that the rejected-input test expects to survive.
        EditText fontSize = (EditText) fields.getChildAt(1);
        assertEquals("15", fontSize.getText().toString());
        fontSize.setText(size);
        config.findViewById(R.id.btn_save).performClick();
    }

    private float launcherRowSize() {
        d00menu again = Robolectric.buildActivity(d00menu.class).setup().get();
        // The row is drawn straight from the adapter for position 0 with no layout pass, so its
        // size comes only from what the adapter set.
        TextView row = again.getListView().getAdapter().getView(0, null, again.getListView()).findViewById(R.id.textChina);
        return row.getTextSize();
    }

    @Test
    public void fontSizeChosenInSettingsSizesTheLauncherRows() {
        saveFontSize("22");
        assertEquals(22f, launcherRowSize(), 0.01f);
    }

    @Test
    public void fontSizeThatIsNotANumberIsNotSaved() {
        saveFontSize("big");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_not_number), ShadowToast.getTextOfLatestToast());
        assertEquals(15f, launcherRowSize(), 0.01f);
    }

    @Test
    public void fontSizeChosenInSettingsSizesTheSearchHits() {
        saveFontSize("22");
        s00search search = Robolectric.buildActivity(s00search.class).setup().get();
        ((EditText) search.findViewById(R.id.search_key)).setText("beginning");
        search.findViewById(R.id.btn_search).performClick();
        ListView hits = search.findViewById(R.id.list);
        TextView row = hits.getAdapter().getView(0, null, hits).findViewById(R.id.weekofday);
        assertEquals(22f, row.getTextSize(), 0.01f);
    }
}
