/*
 * Lets the user pick a text style from a list read out of the bundled StyleConf.plist, where each
 * key maps to an array of a text colour and a background colour. onCreate parses the plist and
 * copies its keys into TitleOfArray. onStart then reads the stored choice and font size from the
 * FIELDS table through getConfig and builds the adapter, so onCreate must have run first. Each row
 * previews the demo string in its colours, and a tap saves the row index for the current
 * VERLANG_CONF and closes the screen.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.ListActivity;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;

public class C05StyleConf extends ListActivity {
	/**
	 * Serves both as the size of the key buffer and as the "no stored choice" value of
	 * c05position, since row indexes stay below it.
	 */
	private static final int NONEGRP = 3000;
	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1;
	private DBOpenHelper DBhelper = null;
	private SQLiteDatabase db = null;
	private NSDictionary rootDict = null;
	private NSArray oneArray = null;
	private String[] names1ST = null, TitleOfArray = null, sectionOfposition = new String[NONEGRP];
	private int c05position = NONEGRP;
	private int var_FONT_SIZE = 15; 
	/**
	 * Replaced in onCreate by the intent extra, it becomes the suffix of the FONTSTYLE_ key, so
	 * each value keeps its own choice.
	 */
	private String VERLANG_CONF = "1";

	public static class ViewHolder {
		public TextView textView;
		public ImageView labImage;
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		String sqlcmd = "";
		String strID = "FONTSTYLE_"+VERLANG_CONF;

		// INSERT OR REPLACE overwrites the existing row because FIELD_NAME is the primary key of
		// FIELDS; the position is bound as text, e.g. the third row stores "2" under FONTSTYLE_1.
		sqlcmd = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( ? ,  ? )";
		System.out.println(sqlcmd);
		db = DBhelper.getWritableDatabase();
		db.execSQL(sqlcmd, new Object[] { strID, String.valueOf(position) });

		// A second copy goes under the fixed key c05position; getConfig in this class reads the
		// choice back only from the FONTSTYLE_ key.
		sqlcmd = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'c05position' ,  '" + String.valueOf(position) + "' )";
		System.out.println(sqlcmd);
		db.execSQL(sqlcmd);
		db.close();

		C05StyleConf.this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("C05StyleConf.java");

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.c05styleconf);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.my_title_back);
		DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);

		Bundle bundle = this.getIntent().getExtras();
		// Expects the launching intent to carry extras holding VERLANG_CONF.
		VERLANG_CONF = bundle.getString("VERLANG_CONF");

		try {
			AssetManager assetManager = getAssets();
			InputStream inputStream = assetManager.open("bibledb/"+"StyleConf.plist");
			rootDict = (NSDictionary)PropertyListParser.parse(inputStream);
			inputStream.close();
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
		}

		names1ST = rootDict.allKeys();
		int i=0, j=0;
		String[] Buff = new String[NONEGRP];
		// j advances together with i, so every key is copied in allKeys order into Buff, which has
		// room for NONEGRP keys; TitleOfArray then receives exactly the j filled entries.
		for(i=0;i<names1ST.length;i++) {
			sectionOfposition[j] = null;  // group position

			Buff[j] = names1ST[i];

			j++;
		}

		TitleOfArray = new String[j];
		for(i=0;i<TitleOfArray.length;i++) TitleOfArray[i] = Buff[i];
	}

	@Override
    protected void onStart() {
        super.onStart();
		
		getConfig();
		
		MyCustomAdapter adapter = null;

		adapter = new MyCustomAdapter(C05StyleConf.this, R.layout.row01a, TitleOfArray);
		setListAdapter(adapter);


		// Only a stored choice moves the list, since NONEGRP means none was found. An index above
		// 0 is scrolled to one row earlier so the chosen row appears second, e.g. 5 gives
		// setSelection(4); index 0 selects itself.
		if (c05position<NONEGRP) if (c05position>0) setSelection(c05position-1); else setSelection(c05position);
    }
	
	public void getConfig() {
		String strID = "FONTSTYLE_"+VERLANG_CONF;
		// The IN list fetches the per-version style key, bound to the placeholder, and the shared
		// font size in one query; missing rows leave the current values untouched (defaults 15 and
		// NONEGRP).
		String field_select = "( ? , 'var_FONT_SIZE' )";
		
		String sql = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " + field_select;

		db = DBhelper.getWritableDatabase();
		boolean selflag = db.isOpen();

		if (!selflag) {
			System.out.println("讀取失敗，getConfig");
			return;
		}

		Cursor cursor = db.rawQuery(sql, new String[] { strID });
		
		while (cursor.moveToNext()) {
            int col_first = cursor.getColumnIndex("FIELD_NAME");
            int col_last  = cursor.getColumnIndex("FIELD_DATA");
 
            String fea_name = cursor.getString(col_first);
            String fea_data = cursor.getString(col_last);
 
            // Values are stored as decimal text; Integer.parseInt throws on anything else.
            if (fea_name.equals(strID)) {c05position = Integer.parseInt(fea_data); }

            if (fea_name.equals("var_FONT_SIZE")) {var_FONT_SIZE = Integer.parseInt(fea_data); }
        }
        
        cursor.close();
		db.close();

		return;
	}
	
	public void btn_back(View v) {
		this.finish();
	}

	public class MyCustomAdapter extends ArrayAdapter<String> {
		public MyCustomAdapter(final Context context, final int layout, final String[] objects) {
			super(context, layout, objects);
		}
		
		@Override
		public boolean isEnabled(final int position) {
			return true;
		}
		
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final ViewHolder viewHolder;
			View view = convertView;
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.row01b, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.textView = (TextView) view.findViewById(R.id.weekofday);
				viewHolder.labImage = (ImageView)view.findViewById(R.id.icon);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			oneArray = (NSArray)rootDict.objectForKey(TitleOfArray[position]);
			viewHolder.textView.setSingleLine(true);
			
			// Index 0 is the text colour and index 1 the background, both in a form
			// Color.parseColor accepts such as "#RRGGBB"; the icon gets the same background.
			String value0 = oneArray.objectAtIndex(0).toString();
			String value1 = oneArray.objectAtIndex(1).toString();
			viewHolder.textView.setTextSize(var_FONT_SIZE);
			viewHolder.textView.setBackgroundColor(Color.parseColor(value1));
			viewHolder.textView.setTextColor(Color.parseColor(value0));
			viewHolder.labImage.setBackgroundColor(Color.parseColor(value1));

			// Both branches reset image and visibility so a recycled view never keeps another
			// row's marker.
			if (c05position==position) {
				viewHolder.labImage.setImageResource(R.mipmap.btn_bookmark_add);
				viewHolder.labImage.setVisibility(View.VISIBLE);
			} else {
				viewHolder.labImage.setImageResource(R.mipmap.btn_none);
				viewHolder.labImage.setVisibility(View.INVISIBLE);
			}
			
			// Numbering is one-based with two digits: row 0 reads "01." followed by the demo
			// string.
			viewHolder.textView.setText( String.format("%02d.",position+1) + getString(R.string.str_font_demo) );
			
			return view;
		}
	}

}
