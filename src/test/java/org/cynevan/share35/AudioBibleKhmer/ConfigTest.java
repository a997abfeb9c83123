package org.cynevan.share35.AudioBibleKhmer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void fontSizeChosenInSettingsSizesTheLauncherRows() {
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        menu.onOptionsItemSelected(new RoboMenuItem(1));
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(b02config.class.getName(), open.getComponent().getClassName());

        b02config config = Robolectric.buildActivity(b02config.class, open).setup().get();
        LinearLayout fields = config.findViewById(R.id.config_list);
        EditText fontSize = (EditText) fields.getChildAt(1);
        assertEquals("15", fontSize.getText().toString());
        fontSize.setText("22");
        config.findViewById(R.id.btn_save).performClick();

        d00menu again = Robolectric.buildActivity(d00menu.class).setup().get();
        TextView row = again.getListView().getAdapter().getView(0, null, again.getListView()).findViewById(R.id.textChina);
        assertEquals(22f, row.getTextSize(), 0.01f);
    }
}
