/*
 * Shows a grouped book menu built from a plist asset, with group header rows that cannot be tapped
 * and book rows that can. onCreate flattens the two-level dictionary into parallel arrays indexed
 * by list row, and a null entry in sectionOfposition marks a header row. onStart reads the last
 * tapped row and the font size from the FIELDS table of a local SQLite database, then binds the
 * adapter and scrolls near that row. Tapping a book row saves its row position to the same table
 * and opens c02menu with that row's title, leading number and plist file name. The options menu
 * and the button handlers open b01about or b02config, or close the screen.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

public class c01menu extends ListActivity {

	private NSDictionary rootDict = null;

	private String[] names1ST = null;

	private String[] names2nd = null;

	/**
	 * Row labels for the adapter: the group key on header rows and the book key on book rows,
	 * trimmed to the number of rows actually built.
	 */
	private String[] TitleOfArray = null;

	/**
	 * Local-language book name per row, taken from element 0 of the book's array; null on header
	 * rows.
	 */
	private String[] TitleOfLocal = null;

	/**
	 * Plist file name per row, taken from element 1 of the book's array and passed on to c02menu.
	 */
	private String[] FileOfNamePL = null;

	/**
	 * Fixed capacity of the flattened list, counting headers and books together; a plist with more
	 * rows would overflow the arrays sized by it.
	 */
	private static final int NONEGRP = 3000;

	/**
	 * Non-null only for book rows, holding the group index followed by "###"; the adapter and
	 * isEnabled test it for null to tell headers from books.
	 */
	private String[] sectionOfposition = new String[NONEGRP];

	private Typeface faceTYPE_this = null;

	/**
	 * List row last tapped, read back from the database; the starting value equals unusePOSITION,
	 * which means no row is scrolled to or highlighted.
	 */
	private int a01position = unusePOSITION;

	/**
	 * Text size in sp for both labels of every row; replaced by the stored value in getConfig.
	 */
	private int var_FONT_SIZE = 15;

	private DBOpenHelper helper = null;

	private SQLiteDatabase db = null;

	private static final int unusePOSITION = 9999;

	private static final String dbDBNAME = "b02config.db";

	private static final int dbVERSION = 1;

	private LinkedList listdata = new LinkedList();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.out.println("c01menu.java");

		// The custom title feature is requested before setContentView and the title layout is
		// applied after it, as the existing comments require.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // 必須在 setContentView
															// 之前

		setContentView(R.layout.c01menu);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.my_title); // 必須在 setContentView 之後

		ImageButton btn_b02 = (ImageButton) findViewById(R.id.btn_config);
		btn_b02.setVisibility(View.GONE);

		helper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);

		// A custom typeface is loaded only when DCSTools names an asset; otherwise faceTYPE_this
		// stays null and the default font is kept.
		if (!DCSTools.faceTYPE_this.equals("")) {
			faceTYPE_this = Typeface.createFromAsset(getAssets(),
					DCSTools.faceTYPE_this);
		}

		String LAN = "zh";

		try {
			AssetManager am = getAssets();
			if (Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)){
				LAN = "zh";
			}
			String strLAN = "tra_books_66_" + LAN + ".plist";
			rootDict = (NSDictionary) PropertyListParser.parse(am
					.open(strLAN + ""));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗",
					Toast.LENGTH_LONG).show();
		}

		names1ST = rootDict.allKeys();

		String[] getStr = new String[NONEGRP];
		TitleOfLocal = new String[NONEGRP];
		FileOfNamePL = new String[NONEGRP];

		// k counts flattened rows; for each group one header row is written first, then one row
		// per book in that group. For example, groups of 2 and 3 books give rows 0 (header), 1–2,
		// 3 (header), 4–6, so k ends at 7.
		int k = 0;
		for (int i = 0; i < names1ST.length; i++) {
			NSDictionary firstDict = (NSDictionary) rootDict
					.objectForKey(names1ST[i]);

			// The header row keeps null here so that getView draws it as a header and isEnabled
			// rejects taps on it.
			sectionOfposition[k] = null;
			TitleOfLocal[k] = null;
			getStr[k] = names1ST[i].toString();
			k++;

			names2nd = firstDict.allKeys();
			for (int j = 0; j < names2nd.length; j++) {
				sectionOfposition[k] = String.valueOf(i) + "###"; // 紀錄分組ID
				NSArray arrayDict = (NSArray) firstDict.objectForKey(names2nd[j]);

				TitleOfLocal[k] = arrayDict.objectAtIndex(0).toString(); // 在地語言書名
				FileOfNamePL[k] = arrayDict.objectAtIndex(1).toString(); // 檔名

				getStr[k] = names2nd[j].toString();

				HashMap item = new HashMap();
				item.put("first", arrayDict.objectAtIndex(0).toString());
				item.put("second", names2nd[j].toString());
				listdata.add(item);

				k++;
			}

		}

		// Only the first k labels are copied, so the adapter's count equals the number of real
		// rows rather than NONEGRP.
		TitleOfArray = new String[k];
		for (int i = 0; i < k; i++) {
			TitleOfArray[i] = getStr[i];
		}

	}

	// ====== 選單和選單項目都只有在```onCreateOptionsMenu```中新增一次即可。====
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// 新增選單
		menu.add(0, 0, 0, getText(R.string.str_about)).setIcon(
				android.R.drawable.ic_menu_info_details); // 關於

		menu.add(0, 1, 1, getText(R.string.str_setting)).setIcon(
				android.R.drawable.ic_menu_preferences); // 設置

		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();

		// The ids 0 and 1 match the item ids given in onCreateOptionsMenu.
		switch (item.getItemId()) {
		case 0:

			intent.setClass(c01menu.this, b01about.class);
			startActivity(intent);
			break;

		case 1:

			intent.setClass(c01menu.this, b02config.class);
			startActivity(intent);
			break;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {

		super.onStart();
		
		// getConfig runs before the adapter is set so that the font size and highlighted row are
		// known when rows are drawn. onStart also runs when returning from c02menu, so the
		// position just saved is read again.
		getConfig();

		System.out.println("c01menu.java  onStart()");

		setListAdapter(new MyCustomAdapter(this, R.layout.row_c01b,
				TitleOfArray));// 第二個參數--就是你所定義的Layout檔案.

		// After a stored row r, the list scrolls to r−1 so that one row is visible above it; for r
		// = 5 the selection is 4, and for r = 0 it stays 0.
		int targetPosition = a01position;
		if (targetPosition < unusePOSITION) { 
			// 捲動到上次點選項目的前一列
			if (targetPosition > 0) {
				targetPosition = targetPosition - 1;
				setSelection(targetPosition);  
			} else {
				setSelection(targetPosition); 
			}
		}

	}

	// ======= 取得位置紀錄 =======
	public void getConfig() {

		// Only two keys are read; a key missing from the table leaves its field at its current
		// value.
		String sSQL = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN "
				+ "( 'a01position' , 'var_FONT_SIZE' )";

		db = helper.getWritableDatabase();
		if (!db.isOpen()) {
			System.out.println("讀取失敗，getConfig");
			return;
		}

		Cursor cursor = db.rawQuery(sSQL, null);

		while (cursor.moveToNext()) {
			int col_FIELD_NAME = cursor.getColumnIndex("FIELD_NAME");
			int col_FIELD_DATA = cursor.getColumnIndex("FIELD_DATA");

			String FIELD_NAME = cursor.getString(col_FIELD_NAME);
			String FIELD_DATA = cursor.getString(col_FIELD_DATA);

			// Both values are stored as text and parsed with Integer.parseInt, so a non-numeric
			// stored value throws here.
			if (FIELD_NAME.equals("a01position")) {
				a01position = Integer.parseInt(FIELD_DATA);
			}

			if (FIELD_NAME.equals("var_FONT_SIZE")) {
				var_FONT_SIZE = Integer.parseInt(FIELD_DATA);
			}
		}

		cursor.close();
		db.close();

	}

	// 按下 plist 目錄選取項目
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String sSQL = "";
		// The list row position, not the book number, is what gets stored; onStart uses it to
		// scroll and getView uses it to highlight.
		sSQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) "
				+ "VALUES ( 'a01position' ,  '" + String.valueOf(position)
				+ "' )";

		db = helper.getWritableDatabase();

		db.execSQL(sSQL);
		System.out.println("保存頁面點選記錄:" + sSQL);

		db.close();

		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		bundle.putString("TitleSTR", TitleOfArray[position].toString());
		// Book labels are expected to begin with a three-digit number and a separator; for a label
		// "012 X" this puts "12" in the bundle, which can differ from the list position stored
		// above.
		bundle.putString("a01position", String
				.valueOf(Integer
						.parseInt((String) TitleOfArray[position].subSequence(0,
								3))));

		bundle.putString("plistName", FileOfNamePL[position].toString());
		System.out.println("plistName:" + FileOfNamePL[position].toString());

		intent.setClass(c01menu.this, c02menu.class);

		intent.putExtras(bundle);

		startActivity(intent);

	}

	/**
	 * Closes this screen.
	 */
	public void btn_back(View v) {
		finish();
	}

	/**
	 * Opens the settings screen, the same target as menu item 1.
	 */
	public void btn_config(View v) {
		Intent intent = new Intent();
		intent.setClass(c01menu.this, b02config.class);
		startActivity(intent);
	}

	// 分組標題列不可點選的 ListView Adapter
	public class MyCustomAdapter extends ArrayAdapter<String> {
		public MyCustomAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// 僅繪製目前版面會顯示部份
			if (convertView == null) {
				// A new row view is inflated only when no recycled view is given; the holder
				// caches its three children in the view's tag so that reuse skips findViewById.
				convertView = getLayoutInflater().inflate(R.layout.row_c01b,
						parent, false);

				holder = new ViewHolder();
				holder.labTXT = (TextView) convertView
						.findViewById(R.id.weekofday);
				holder.labCHT = (TextView) convertView
						.findViewById(R.id.textChina);
				holder.labImage = (ImageView) convertView
						.findViewById(R.id.icon);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 分組判斷
			if (sectionOfposition[position] == null) {
				// Header labels are expected as four leading characters followed by two names
				// joined by " ### "; the part after the separator goes to labTXT and the part
				// before it to labCHT. A label with no separator leaves spl with one element and
				// spl[1] throws.
				String[] spl = TitleOfArray[position].substring(4).split(" ### ");
				holder.labTXT.setText(spl[1]);
				holder.labCHT.setText(spl[0]);

				holder.labTXT.setBackgroundColor(Color.parseColor("#c0c0c0"));
				holder.labCHT.setBackgroundColor(Color.parseColor("#c0c0c0"));
 
				holder.labTXT.setTextColor(Color.parseColor("#4169e1"));
				holder.labCHT.setTextColor(Color.parseColor("#4169e1")); 

				holder.labImage.setVisibility(View.GONE); // 不顯示
			} else {
				holder.labTXT.setText(TitleOfLocal[position]); // 在地語言
				
				// The three-digit prefix is parsed to drop leading zeros: a label "007 X" is shown
				// as "7.X", with the fourth character skipped.
				int i_idx = Integer.parseInt((String) TitleOfArray[position].subSequence(0, 3));				
				holder.labCHT.setText(String.format("%d.", i_idx ) + TitleOfArray[position].substring(4)); // 中文

				holder.labCHT.setBackgroundColor(Color.parseColor("#000000"));
				holder.labTXT.setBackgroundColor(Color.parseColor("#000000"));

				holder.labTXT.setTextColor(Color.parseColor("#FFFF00"));

				holder.labImage.setVisibility(View.VISIBLE); // 顯示
			}

			// The colouring below applies only to book rows; the row equal to a01position gets a
			// light blue background and a red local name, and every other book row gets the plain
			// black scheme.
			if (sectionOfposition[position] != null) {
				if (position == a01position) {
					holder.labCHT.setBackgroundColor(Color.parseColor("#87ceeb"));
					holder.labTXT.setBackgroundColor(Color.parseColor("#87ceeb"));
					holder.labImage
							.setBackgroundColor(Color.parseColor("#87ceeb"));
					// ----- 字體顏色 -----
					holder.labCHT.setTextColor(Color.parseColor("#000000"));
					holder.labTXT.setTextColor(Color.parseColor("#FF0000"));

					holder.labImage.setImageResource(R.mipmap.icon_right);
				} else {
					holder.labCHT.setBackgroundColor(Color.parseColor("#000000"));
					holder.labTXT.setBackgroundColor(Color.parseColor("#000000"));
					holder.labImage
							.setBackgroundColor(Color.parseColor("#000000"));
					// ----- 字體顏色 -----
					holder.labCHT.setTextColor(Color.parseColor("#FFFFFF"));
					holder.labTXT.setTextColor(Color.parseColor("#FFFF00"));

					holder.labImage.setImageResource(R.mipmap.icon_right);
				}
			}

			if (faceTYPE_this != null) {
				holder.labTXT.setTypeface(faceTYPE_this);
			}

			// Both labels are resized on every call because a recycled view may carry any earlier
			// size.
			holder.labCHT.setTextSize(1.0f * var_FONT_SIZE);
			holder.labTXT.setTextSize(1.0f * var_FONT_SIZE);

			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			// Returning false for header rows makes the ListView ignore taps on them, so
			// onListItemClick only ever sees book rows.
			if (sectionOfposition[position] == null) {
				return false;
			} else {
				return true;
			}
		}

	}

	/**
	 * Holds the three child views of a row so that a recycled row can be refilled without looking
	 * them up again.
	 */
	public static class ViewHolder {
		public TextView labCHT;
		public TextView labTXT;
		public ImageView labImage;
	}

}
