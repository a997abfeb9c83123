/*
 * Shows a list of readings parsed from a plist asset chosen by the "d01position" extra. Tapping a
 * row does four things: it writes that entry's array to a private plist file, records the choice
 * in the FIELDS table of the config database, stops b05PlayService, and opens either b04ShowText
 * or b03player depending on var_text_play. onCreate parses the asset into rootDict and copies its
 * keys into TitleOfArray. onStart reloads settings through getConfig, rebuilds the adapter,
 * scrolls to the saved row and sets up the text/play button through purchase_check. A list
 * position indexes names1ST, TitleOfArray and the keys of rootDict alike, since all three share
 * the key order from allKeys.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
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

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class d02menu extends ListActivity {
//============================================
	private static final int	dbVERSION		= 1;
	/**
	 * Key/value settings store shared with other screens: FIELDS rows are keyed by FIELD_NAME,
	 * read in getConfig and written with INSERT OR REPLACE, so rewriting a name overwrites its
	 * previous value.
	 */
	private static final String	dbDBNAME		= "b02config.db";
	private SQLiteDatabase	db	= null;
	private DBOpenHelper	helper	= null;
//============================================


	private NSDictionary rootDict = null;
	/**
	 * Keys of rootDict in the order allKeys returned them; list positions index straight into this
	 * array.
	 */
	private String names1ST[] = null;
	/**
	 * Adapter data, holding the same strings in the same order as names1ST; getView drops the
	 * first four characters of each before display.
	 */
	private String[] TitleOfArray = null;
	/**
	 * Row saved on the last tap. 9999 means nothing saved yet. onStart scrolls only when the value
	 * is below 9999, and getView highlights the row equal to it.
	 */
	private int d02position = 9999;
	private final static int	unusePOSITION	= 9999;
	/**
	 * Font size from config; rows are drawn at 60 percent of it, e.g. 15 gives (int)(15*0.6) = 9.
	 */
	private int var_FONT_SIZE = 15;

//============================================
	private ImageButton btn_text_play = null;
	/**
	 * 1 opens the text screen on a tap, 0 opens the player; persisted as the var_text_play row.
	 */
	private int var_text_play = 0;
	/**
	 * "0" means no external storage path is stored, which makes purchase_check hide the text
	 * button; static, so the last value read is shared by every instance of this activity.
	 */
	private static String store_extsd_path = "0";

    /**
     * Order matters here: the file and FIELDS rows are written before the next activity starts, so
     * they are in place when that screen opens.
     */
    @SuppressWarnings("deprecation")
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	String lPlistName = "";
    	OutputStream out = null;
    	// The value under the tapped key must be an NSArray, or the cast throws; its XML form
    	// replaces the whole content of the private plist file.
    	NSArray lRootArray = (NSArray) rootDict.objectForKey(names1ST[position]);
		lPlistName = getString(R.string.a01toa02_plist);
		try {
        	// Both branches make the same openFileOutput call with the private mode constant
        	// inherited from Context, so earlier content of the file is replaced.
        	if (Build.VERSION.SDK_INT > 22) {
        		out = openFileOutput(lPlistName, Context.MODE_PRIVATE);			// Android v6.0
        	} else {
        		out = openFileOutput(lPlistName, MODE_PRIVATE);			// Android v5.x
        	}
        	// A write failure is only printed; the database writes and navigation below still run.
        	out.write(lRootArray.toXMLPropertyList().getBytes());
        	out.close();
        } catch (Exception e) {
        	e.printStackTrace();
        }

//============================================

		db = helper.getWritableDatabase();
		// The title is bound as a parameter, so quotes in it cannot break the statement.
		String Field_value12 = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'PlayTitleSTR' ,  ? )";
		db.execSQL(Field_value12, new Object[] { TitleOfArray[position] }); System.out.println(Field_value12);

		// Resets the stored PlayIndexID to "0" for the newly chosen entry.
		Field_value12 = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"+ "PlayIndexID" +"' ,  '"+ "0" +"' )";
		db.execSQL(Field_value12); System.out.println(Field_value12);

		// Saved so that, on return, onStart scrolls to this row and getView highlights it.
		Field_value12 = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'd02position' ,  '"+ String.valueOf(position) +"' )";
		db.execSQL(Field_value12);
		System.out.println("保存頁面點選記錄:"+Field_value12);
		// Each method opens its own handle from helper and closes it when done, matching getConfig
		// and btn_text_play.
		db.close();
//============================================

        stopService(new Intent(d02menu.this, b05PlayService.class)); 	// 播放服務
		// Playback is stopped above before either branch, so a new selection never starts while
		// the old service keeps running.
		if (var_text_play==1) {
			Intent a04ShowText = new Intent();
			a04ShowText.setClass(d02menu.this, b04ShowText.class); // 所要呼叫的程式碼名稱

			// 圣经章节目录镐 PlaySTR 不相同时
			NSArray otPlaySTR = (NSArray) rootDict.objectForKey(names1ST[position]);
			// The entry's first element is itself an array: index 0 holds the chapter name behind
			// a four-character prefix and index 3 the verse value.
			NSArray playSTR = (NSArray) otPlaySTR.objectAtIndex(0);
			// Wraps the whole entry under "PlayIndexID"; its XML text is sent as the "OutDict"
			// extra.
			NSDictionary dbOtPlaySTR = new NSDictionary();		// PlayOT STR 当 圣经章节目录镐 PlaySTR 网页档要用
			// put into dictionary
			dbOtPlaySTR.put( "PlayIndexID", otPlaySTR);

			// substring(4) strips the prefix, e.g. "ABCDGenesis 1" becomes "Genesis 1"; a string
			// shorter than four characters throws.
			String CHAP_NAME = playSTR.objectAtIndex(0).toString().substring(4);
			String CHAP_VERS = playSTR.objectAtIndex(3).toString();
			// 傳送資料
			Bundle DBank = new Bundle();
			DBank.putString("CHAP_NAME", CHAP_NAME);
			DBank.putString("CHAP_VERS", CHAP_VERS);

			// The text screen is always started at index 0 of the entry.
			int CHAP_ID = 0;
			DBank.putInt("PlayIndexID", CHAP_ID);
			DBank.putString("OutDict", dbOtPlaySTR.toXMLPropertyList().toString());
	
			a04ShowText.putExtras(DBank); 				// 把DBank放到Intent
			startActivity(a04ShowText);
		} else {
			// This intent carries no extras; the choice is recorded only in the plist file and the
			// FIELDS rows written above.
			Intent a03player = new Intent();
			a03player.setClass(d02menu.this, b03player.class); // 所要呼叫的程式碼名稱
			startActivity(a03player);
		}
    }


//============================================

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		System.out.println("d02menu.java");
		
//===============================================================
   	    
        //- 在画面右上角秀出APP的图示
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
        // the custom title layout to be installed.
        setContentView(R.layout.d02menu);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_chap);
        btn_text_play 			= (ImageButton) findViewById(R.id.btn_text_play);
        
		String upPage = null;
		// Created before getConfig runs in onStart; every database method in this class opens its
		// handle through it.
		helper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
		Bundle lbund = this.getIntent().getExtras();
		// Extras must be present and "d01position" must be a numeric string: "10" gives
		// tra_daily_10.plist, "3" gives tra_daily_03.plist through the %02d pattern below.
		upPage = lbund.getString("d01position");
		String lTitleSTR = lbund.getString("TitleSTR");

		System.out.println("169,d01position "+upPage);
		// The title gets the current month and day appended, e.g. " (04-09)".
		String dateStr = (String) DateFormat.format("MM-dd", Calendar.getInstance().getTime());
		((TextView) findViewById(R.id.title_txt)).setText(lTitleSTR + " ("+ dateStr + ")");	//- 在画面中间秀出预设抬头

//===============================================================
		// 打开檔案
		//                tra_daily_10.plist
		String fileName = "tra_daily_" + String.format("%02d",Integer.parseInt(upPage)) +".plist";
    	System.out.println(fileName);
		try {
			// On a read or parse failure the only sign is a toast.
			InputStream is = getAssets().open(fileName);
			rootDict = (NSDictionary) PropertyListParser.parse(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(),"讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
		}
		// The order returned here fixes list order and every position used by the tap handler and
		// getView.
		names1ST = rootDict.allKeys(); // 列出表格开头种类

		TitleOfArray = new String[names1ST.length];
		for (int i=0; i<names1ST.length; i++) {
			TitleOfArray[i] = names1ST[i];
		}
//=========================================== 
	} //onCreat
//=========================================== 
	
	
//=========================================== 
	// 选单第一次被建立时
    public boolean onCreateOptionsMenu(Menu menu) {
    	// 2点东西：　建立菜单按键内容、菜单按键被按了之后要进行的动作
    	menu.add(0, 0, 0, getText(R.string.str_about));		// 建立'关于!'菜单按键
    	// Item IDs 0 and 1 are the values matched in onOptionsItemSelected.
    	menu.add(0, 1, 1, getText(R.string.str_setting));	// 建立'设定'菜单按键
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent = new Intent();
    	// Any other item ID falls through to the superclass unchanged.
    	switch (item.getItemId()) {
    	case 0:
    		intent.setClass(d02menu.this, b01about.class);	// 秀出关于!
    		startActivity(intent);
    	break;
    	case 1:
    		intent.setClass(d02menu.this, b02config.class);	// 秀出设定
    		startActivity(intent);
	    break;

    	}

    	return super.onOptionsItemSelected(item);
    }
//=============================================     	
   	@Override 		// 網頁資料	
   	protected void onStart() { 	// 從另一app切換回來是會觸發onStart
		super.onStart();
		/**
		 * Setup the Array adapter which makes the Headings in the Array available to the ListActivity.
		 */
		getConfig();
		// Rebuilt on every onStart after getConfig, so font size, saved row and mode changed while
		// this screen was away are applied.
		setListAdapter(new MyCustomAdapter(d02menu.this, R.layout.row01b, TitleOfArray));
//============================================
		// APP 剛開始時，定要位主列表秀位對应选单位置

		if (d02position < 9999) {
			// Scrolls so the saved row sits one below the top, e.g. saved 5 selects 4; row 0 has
			// nothing above it and is selected directly.
			if (d02position > 0) setSelection(d02position-1);	// 从d02position的前一个开始显示
			else setSelection(d02position);
		}

//============================================

		if (var_text_play==1) {
			// The image is set from the stored mode first; purchase_check below may then hide the
			// button and force play mode.
			btn_text_play.setImageResource(R.mipmap.icon_sw_text);	// 按钮=檔字
		} else {
			btn_text_play.setImageResource(R.mipmap.icon_sw_play);	// 按钮=播放
		}

//=====================================================
		purchase_check();

   	} //start
//============================================	
	
	public void purchase_check() {
		// With no stored external path the button is hidden and play mode forced. Otherwise the
		// MD5 of ANDROID_ID plus DCSTools.SKU_PREMIUM must equal b03player.isBuyTEXT to keep the
		// button visible. A forced 0 changes only the field, not the stored row.
		if (store_extsd_path.equals("0")) {
			// 沒有外部記憶體
			btn_text_play.setVisibility(View.INVISIBLE);
			var_text_play = 0;	// 播放模式
		} else {
			// Called first because the comparison below reads b03player.isBuyTEXT.
			b03player.purchase_info(getFilesDir().getPath());	// 读取申请付款记录档
			String GET_ANDROID_ID = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
			String SKU_PREMIUM = DCSTools.getMD5((GET_ANDROID_ID+DCSTools.SKU_PREMIUM).getBytes());
			if (!b03player.isBuyTEXT.equals(SKU_PREMIUM)){
				btn_text_play.setVisibility(View.INVISIBLE);
				var_text_play = 0;	// 播放模式
			} else {
				btn_text_play.setVisibility(View.VISIBLE);
			}
		}
	}

//=======================================================================
    public void getConfig() {
		// Only these four names are read; a missing row leaves that field at its current value,
		// e.g. var_FONT_SIZE stays 15 on a fresh database.
		String lSQL = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN "+
	  	  "( 'd02position' , 'var_FONT_SIZE' , 'store_extsd_path' , 'var_text_play' )";
		db = helper.getWritableDatabase();
		if (!db.isOpen()) {
			System.out.println("讀取失敗，getConfig");
		} else {
			Cursor lCursor = db.rawQuery(lSQL, null);
			// Each row sets at most one field. A non-numeric FIELD_DATA for a numeric field makes
			// parseInt throw.
			while (lCursor.moveToNext()) {
		  		int f_NAME_idx = lCursor.getColumnIndex("FIELD_NAME");
		  		int f_DATA_idx = lCursor.getColumnIndex("FIELD_DATA");
		  		String f_NAME = lCursor.getString(f_NAME_idx);
		  		String f_DATA = lCursor.getString(f_DATA_idx);

		  		if (f_NAME.equals("d02position")) {
		  			d02position = Integer.parseInt(f_DATA);
					System.out.println("getConfig (a02) d02position: "+f_DATA);
		  		}

		  		if (f_NAME.equals("var_FONT_SIZE")) {
		  			var_FONT_SIZE = Integer.parseInt(f_DATA);
		  		}

		  		if (f_NAME.equals("store_extsd_path")) {
		  			store_extsd_path = f_DATA;
					System.out.println("getConfig (c02) store_extsd_path: "+f_DATA);
		  		}

		  		if (f_NAME.equals("var_text_play")) {
		  			var_text_play = Integer.parseInt(f_DATA);
		  		}

		  	}
			lCursor.close();
			db.close();
		}
	};

//===================================================================
    /**
     *Holds child views for one row. 
     */
    						  
    public static class ViewHolder {
        /**
         * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
         */
        TextView textView;
    	ImageView icon;
    }
     
    
    /**
     * Binds each title plus a day string from rootDict into a row01b layout and paints the saved
     * row in a highlight color.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {
    
    	public MyCustomAdapter(Context context, int textViewResourceId,	String[] objects) {
    		super(context, textViewResourceId, objects);
    	}
    	  
    	@Override
    	public boolean isEnabled(int position) {
    		// Every row is clickable; there are no separator rows.
    		return true;
    	}
    	    
    	/**
    	 * Recycles convertView when given one; otherwise inflates a new row and stores a
    	 * ViewHolder as its tag.
    	 */
    	public View getView(int position, View convertView, ViewGroup parent) {
    		ViewHolder holder = null;
    		if (convertView == null) {
    			LayoutInflater inflater = getLayoutInflater();
    			convertView = inflater.inflate(R.layout.row01b, parent, false);
    			holder = new ViewHolder();
    			holder.textView = (TextView) convertView.findViewById(R.id.weekofday);
    			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
    			convertView.setTag(holder);
    		} else {
	    		holder = (ViewHolder) convertView.getTag();
    		}
    	    
      	    // Index 4 of the entry's first inner array holds the day text, behind the same
      	    // four-character prefix as the title.
      	    NSArray otPlaySTR = (NSArray) rootDict.objectForKey(names1ST[position]);
    	    NSArray playSTR = (NSArray) otPlaySTR.objectAtIndex(0);
    	    String daybySTR = playSTR.objectAtIndex(4).toString();
    	    daybySTR = daybySTR.substring(4); 	// 前4个字只是用来作为plist 档名用而以，拿掉!!!
    	    //- 直接显示 Title	
    	    holder.textView.setText(TitleOfArray[position].substring(4)+" "+daybySTR); 	// 前4个字只是用来作为plist 档名用而以，拿掉!!!
    	    // Rows draw text at 60 percent of the configured size, e.g. 20 gives 12.
    	    holder.textView.setTextSize((int)(var_FONT_SIZE*0.6));
    	    // Both branches set every color, so a recycled view never keeps the highlight from an
    	    // earlier row.
    	    if (position==d02position) {
				holder.textView.setBackgroundColor(Color.parseColor("#0282EF"));
				holder.textView.setTextColor(Color.parseColor("#FFFFFF")); 				// 1=白色字
				holder.icon.setBackgroundColor(Color.parseColor("#0282EF"));
				convertView.setBackgroundColor(Color.parseColor("#0282EF"));
    	    } else {
				holder.textView.setBackgroundColor(Color.parseColor("#000000")); 		// 0=黑色底
				holder.textView.setTextColor(Color.parseColor("#FFFFFF")); 				// 1=白色字
				holder.icon.setBackgroundColor(Color.parseColor("#000000")); 				// 0=黑色底
				convertView.setBackgroundColor(Color.parseColor("#000000")); 					// 0=黑色底
    	    }

    		return convertView;
    	}
     }	
//============================================     


//===============================================================
   	// 返回上一頁
	public void btn_back(View view) {
		// Closes this screen and returns to the one below it on the stack.
		this.finish();
	}

//===============================================================
	// 選項
	public void btn_config(View view) {
		// Same destination as menu item 1.
		Intent intent = new Intent();
   		intent.setClass(d02menu.this, b02config.class);	// 秀出设定
   		startActivity(intent);
	}	// btn_config
//===================================================================
	public void btn_text_play(View view) {
		// Flips between text and play mode. Entering text mode also stops b05PlayService. The new
		// value is stored as var_text_play so onStart and later launches use it.
		if (var_text_play==0) {
			btn_text_play.setImageResource(R.mipmap.icon_sw_text);	// 按钮=檔字
			var_text_play = 1;
	        stopService(new Intent(d02menu.this, b05PlayService.class)); 	// 播放服務
		} else {
			btn_text_play.setImageResource(R.mipmap.icon_sw_play);	// 按钮=播放
			var_text_play = 0;
		}

		// 存檔
		db = helper.getWritableDatabase();

		String Field_value7 = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'var_text_play' ,  '"+ String.valueOf(var_text_play) +"' )";
		// INSERT OR REPLACE overwrites any earlier var_text_play row instead of adding a
		// duplicate.
		db.execSQL(Field_value7);
		System.out.println(Field_value7);
		db.close();
	}	// btn_text_play

}
