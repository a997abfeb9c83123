/*
 * Lets the user edit the FIELDS settings that other screens read. onCreate builds one label and
 * one text box per key, fills each box with its default, and then getConfig overwrites the boxes
 * with any stored values. Saving first checks every numeric box, then writes all rows and closes
 * the screen. FIELD_KEYS, FIELD_DEFS, FIELD_EDIT and the b02config_labels array are matched by
 * index.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

// 設定畫面: 顯示並修改其他畫面讀取的 FIELDS 設定值
public class b02config extends Activity {

	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1;
	// FIELDS 的設定名稱與未設定時的預設值 (與讀取畫面的預設值相同)
	private static final String[] FIELD_KEYS = { "var_FONT_SIZE", "var_text_play", "var_text_hymns",
			"MediaServer", "saveToSDCard", "playMode", "spinner_SLEEP_var" };
	/**
	 * Index-aligned with FIELD_KEYS and with the b02config_labels string array, so adding a
	 * setting needs an entry in all three.
	 */
	private static final String[] FIELD_DEFS = { "15", "0", "0", "audio-server.example", "1", "0", "0" };

	private DBOpenHelper DBhelper = null;
	private EditText[] FIELD_EDIT = new EditText[FIELD_KEYS.length];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.b02config);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_back);
		((TextView) findViewById(R.id.title_txt)).setText(R.string.str_config);

		DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
		String[] labels = getResources().getStringArray(R.array.b02config_labels);
		LinearLayout list = (LinearLayout) findViewById(R.id.config_list);
		for (int i = 0; i < FIELD_KEYS.length; i++) {
			TextView label = new TextView(this);
			label.setText(labels[i]);
			list.addView(label);
			FIELD_EDIT[i] = new EditText(this);
			FIELD_EDIT[i].setSingleLine(true);
			FIELD_EDIT[i].setText(FIELD_DEFS[i]);
			// Every setting except MediaServer gets a digits-only keyboard.
			if (!FIELD_KEYS[i].equals("MediaServer")) FIELD_EDIT[i].setInputType(InputType.TYPE_CLASS_NUMBER);
			list.addView(FIELD_EDIT[i]);
		}
		getConfig();
	}

	// 讀出資料庫中的設定值
	public void getConfig() {
		// Each key is queried separately. A key with no stored row keeps the default set in
		// onCreate.
		SQLiteDatabase db = DBhelper.getWritableDatabase();
		for (int i = 0; i < FIELD_KEYS.length; i++) {
			Cursor c = db.rawQuery("SELECT FIELD_DATA FROM FIELDS WHERE FIELD_NAME = ?", new String[] { FIELD_KEYS[i] });
			if (c.moveToNext()) FIELD_EDIT[i].setText(c.getString(0));
			c.close();
		}
		db.close();
	}

	// 寫入資料庫; 讀取畫面以 Integer.parseInt 讀數字欄, 非數字時不寫入
	public void btn_save(View v) {
		for (int i = 0; i < FIELD_KEYS.length; i++) {
			// All numeric boxes are checked before any row is written, so one bad value saves
			// nothing. \d{1,9} caps the length at nine digits, which keeps the value in int range:
			// 999999999 passes, 1234567890 is refused.
			if (!FIELD_KEYS[i].equals("MediaServer") && !FIELD_EDIT[i].getText().toString().trim().matches("\\d{1,9}")) {
				Toast.makeText(this, R.string.str_not_number, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		SQLiteDatabase db = DBhelper.getWritableDatabase();
		for (int i = 0; i < FIELD_KEYS.length; i++) {
			// Values are saved trimmed, the same way they were checked. MediaServer is written
			// without any check.
			DCSTools.update_database(db, FIELD_KEYS[i], FIELD_EDIT[i].getText().toString().trim());
		}
		db.close();
		Toast.makeText(this, R.string.str_saved, Toast.LENGTH_SHORT).show();
		finish();
	}

	public void btn_back(View v) {
		finish();
	}
}
