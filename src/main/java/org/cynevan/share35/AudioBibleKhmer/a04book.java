/*
 * Lists saved bookmarks from the BOOKMARK table of the local SQLite config database and lets the
 * user open, delete or play them. Each onStart first reads settings from the FIELDS table with
 * getConfig. Then bookDict rebuilds the bookmark list and writes it as a property-list file in app
 * storage, and bookDict_read parses that file back into rootDict. The adapter, click handlers and
 * CheckDownLoad all index rootDict by list position. Most text slots of each entry start with a
 * three-digit number and a comma, which readers cut off with substring(4).
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class a04book extends ListActivity {

	private static final String A04BOOK = "A04BOOK";
	/**
	 * Parsed bookmark entries, one NSArray per list row; reloaded from the plist file on every
	 * onStart just before the adapter is built, so its order matches the rows.
	 */
	private NSArray rootDict = null;
	/**
	 * One string per rootDict entry; only its length matters to the adapter, since getView reads
	 * its text from rootDict.
	 */
	private String[] TitleOfArray = null;
	/**
	 * Sentinel for no saved row: onStart skips setSelection, and getView highlights no row, while
	 * a04position holds this value.
	 */
	private static final int unusePOSITION = 9999;
	private static final int NONEGRP = 3000;
	private String[] sectionOfposition = new String[NONEGRP];
	/**
	 * Last chosen row, loaded from the FIELDS key a04position; written by onListItemClick and
	 * DeleteRowFile.
	 */
	private  int a04position = unusePOSITION;
	/**
	 * Base directory for downloaded files; replaced by the store_extsd_path setting when that row
	 * exists.
	 */
	private static String store_extsd_path  = "0";
	/**
	 * Title text size in scaled pixels; the info line uses 0.8 of it.
	 */
	private int var_FONT_SIZE = 15 ; // 默認字型大小

	private DBOpenHelper DBhelper = null;
	private SQLiteDatabase db = null;

	private final static String dbDBNAME = "b02config.db";
	private final static int dbVERSION = 1;
	private static String AudioServer = "audio-server.example";

	/**
	 * When 1, the list keeps only entries with a non-empty slot 3 and taps open b04ShowText; any
	 * other value sends taps to b03player.
	 */
	private int var_text_play = 0;
	/**
	 * Row of the last long press, kept in a field because the dialog's click listener runs later
	 * with its own position argument.
	 */
	private int edit_position = 0;

	ListView lstChpNode  = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.out.println("a04book.java");

		// 自訂標題列
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.a04book);

        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.my_title);
        TextView title_txt = (TextView) this.findViewById(R.id.title_txt);
        title_txt.setText(this.getText(R.string.booknote));

	    // Each method opens its own database handle through this helper when it needs one.
	    DBhelper = new DBOpenHelper( this ,  dbDBNAME , null, dbVERSION );

	    System.out.println("b04ShowText ---- LongPress ();");
	    LongPress();

	}

	//長壓item就會觸發事件
	public void LongPress(){

		lstChpNode = (ListView) findViewById(android.R.id.list );

		//長壓事件
		lstChpNode.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent,  View view , int position, long id) {

				 System.out.println("onItemLongClick position --> " + position  );

						edit_position = position ;

					  // The dialog lists the str_mark_remove entries; only the first one has an
					  // action, deleting the long-pressed bookmark.
					  String items[] = getResources().getStringArray(R.array.str_mark_remove);

					  final Dialog dialog = new Dialog(a04book.this);
					  dialog.requestWindowFeature(dialog.getWindow().FEATURE_NO_TITLE);
					  dialog.setContentView(R.layout.b04showtext_diag);
					  dialog.setCancelable(true);

					  ListView list = (ListView)dialog.findViewById(R.id.listExample);
					  ArrayAdapter adapter= new ArrayAdapter (a04book.this,android.R.layout.simple_list_item_1, items);
					  list.setAdapter(adapter);
					  dialog.show();

					  list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					   public void onItemClick(AdapterView<?> parent, View view,
					     int position, long id) {

							 System.out.println("list.setOnItemClickListener --->> " + edit_position );
							 dialog.dismiss();

							 if ( position ==  0 ){  // 刪除書籤

								 DeleteRowFile( edit_position );

							 }

					   }

					  });

					  registerForContextMenu( list );


				// Returning true consumes the long press, so the touch is not also handled as a
				// row tap.
				return true;
			}

		});

		registerForContextMenu(lstChpNode);
	}
	
	public void DeleteRowFile(int position){
		String updateSql = null;

	    updateSql = "delete from BOOKMARK where  " +
	    		" WEB_ADDR = ? ";

	    db = DBhelper.getWritableDatabase();
	    // Slot 1 holds "NNN," plus the WEB_ADDR, so substring(4) recovers the key the row was
	    // stored under; it is passed as a bind argument.
	    db.execSQL( updateSql, new Object[] { ((NSArray) rootDict.objectAtIndex( position )).objectAtIndex( 1 ).toString().substring( 4 ) } );
	    db.close();

		// Moves the remembered row up by one so the list lands next to the deleted entry: deleting
		// row 5 stores 4, and deleting row 0 stores 0.
		position = position > 0 ? (position - 1) : ( position ) ;

	    updateSql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'a04position' ,  '" +
	        		String.valueOf( position ) + "' )";

	    db = DBhelper.getWritableDatabase();
	    // The new a04position is saved before the refresh below, which reloads the list and the
	    // selection from the database without leaving the screen.
	    db.execSQL( updateSql );

	    //刷新
        onStart();

	}


	/**
	 * Slot 1 minus its "NNN," prefix is the address, with the SERVERIP2 token swapped for
	 * AudioServer, and slot 2 names the file. The result is IsDownloaded's path string or the
	 * literal "null".
	 */
	public String  CheckDownLoad(int position){
		System.out.println("CheckDownLoad: " + String.valueOf(position));

		NSArray b02book = null;

		String CHAP_NO="null";
		String CHAP_NAME = "null";

		b02book = (NSArray) rootDict.objectAtIndex(position);

		CHAP_NO   =    b02book.objectAtIndex(1).toString();
		CHAP_NAME =    b02book.objectAtIndex(2).toString();

		String returnStr = IsDownloaded(CHAP_NO.substring(4).replace("SERVERIP2", AudioServer)  ,  CHAP_NAME  );
		return returnStr;
	}

	/**
	 * Returns the file's path when it exists and holds at least 10 bytes, otherwise the text
	 * "null", which getView compares against. The first three characters of file_temp name the
	 * subfolder, index 3 is skipped, and the rest is the file name, so "ABC/name" maps to
	 * store_extsd_path/ABC/name. Files under 10 bytes are deleted, so the next check also reports
	 * them as missing.
	 */
	public String  IsDownloaded(String  url_temp , String file_temp) {

		//檢查檔案是否存在，過小的檔案會被刪除。

		String return_str = "null";

		File path_withoutfile = new File(store_extsd_path+"/"+ file_temp.substring(0,3));
		File file = new File(path_withoutfile, file_temp.substring(4, file_temp.length()));

		if (file.exists()) {

			if ( file.length() < 10 ){
				try {
					file.delete();
				} catch (Exception e) {
				      Toast.makeText(this, "Delete File Fail " + file.toString() ,Toast.LENGTH_SHORT).show();
				}
		    } else {
		    	return_str = file.toString();
		    }

		}

		return return_str;

	}

	/**
	 * Parses the plist file that bookDict has just written, so it must run after bookDict. If
	 * parsing fails, a toast is shown and rootDict keeps whatever it held before.
	 */
	public void bookDict_read() {

		int i = 0;

		try {
			rootDict = (NSArray) PropertyListParser.parse(openFileInput(getString(R.string.a01toa02_plist)));
		} catch (Exception e) {
		      e.printStackTrace();
		      Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗",Toast.LENGTH_LONG).show();
		}

		// The adapter's row count comes from this array's length.
		TitleOfArray = new String[rootDict.count()];

		for (i = 0; i < rootDict.count(); i++) {
			TitleOfArray[i]       = rootDict.objectAtIndex(i).toString();
		}

	}

	/**
	 * Rebuilds the bookmark plist file from the BOOKMARK table in three passes: rows go into a
	 * dictionary keyed by WEB_ADDR, then into a numbered array of five-slot entries, then, when
	 * var_text_play is 1, into a filtered copy. It reads var_text_play, so getConfig must run
	 * first.
	 */
	public void bookDict() {
		String[] colKeys = new String[] { "WEB_ADDR", "FIELD_DATA1", "FIELD_DATA2", "FIELD_DATA3", "FIELD_DATA4" };
		Cursor cur = null;

		NSDictionary BookMarkDict =  new NSDictionary();

		// 從sqlite中讀取字串變數
		String selSQL = " select  "
				+ colKeys[0] + " , "
				+ colKeys[1] + ", "
				+ colKeys[2] + ", "
				+ colKeys[3] + ", "
				+ colKeys[4] + " "
				+" from BOOKMARK "
				+ " ORDER BY "+  colKeys[4] + " "
				;

		db = DBhelper.getWritableDatabase();
		cur = db.rawQuery(selSQL, null);
		while (cur.moveToNext()) {
			NSArray b02book = new NSArray(5);

			String WEB_ADDR = cur.getString(cur.getColumnIndex("WEB_ADDR"));
			String FIELD_DATA1 = cur.getString(cur.getColumnIndex("FIELD_DATA1"));
			String FIELD_DATA2 = cur.getString(cur.getColumnIndex("FIELD_DATA2"));
			String FIELD_DATA3 = cur.getString(cur.getColumnIndex("FIELD_DATA3"));
			String FIELD_DATA4 = cur.getString(cur.getColumnIndex("FIELD_DATA4"));
			try {
				b02book.setValue(0, new NSString( WEB_ADDR ));
				// FIELD_DATA1 and FIELD_DATA4 are stored URL-encoded and are decoded here before
				// being stored in the entry.
				FIELD_DATA1 = URLDecoder.decode( FIELD_DATA1 , "UTF-8");
				b02book.setValue(1, new NSString( FIELD_DATA1 ));
				b02book.setValue(2, new NSString( FIELD_DATA2 ));
				b02book.setValue(3, new NSString( FIELD_DATA3 ));
				FIELD_DATA4 = URLDecoder.decode( FIELD_DATA4 , "UTF-8");
				b02book.setValue(4, new NSString( FIELD_DATA4));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Keyed by WEB_ADDR, so a repeated address keeps only its last row.
			BookMarkDict.put( WEB_ADDR, b02book);

		}
		System.out.println( BookMarkDict.toXMLPropertyList().toString());

		//  將 BookMarkDict 轉成 plistDict
		int i = 0 ;
		NSArray mainArray = new NSArray( BookMarkDict.count());
		String[]  keysStrings = BookMarkDict.allKeys();

		{
			// Slots 0, 1 and 4 get a three-digit 1-based number and a comma, e.g. "007," for the
			// seventh entry; later readers cut it off with substring(4).
			for (i = 0; i < BookMarkDict.count(); i++) {
				NSArray b02book    = new NSArray(5);
				NSArray DataArray;
				DataArray = (NSArray) BookMarkDict.objectForKey(keysStrings[i]);

				// Slot 1 holds the title already decoded when the row was read.
				String TEMPSTR =  String.format("%03d,%s",  (i + 1 ), DataArray.objectAtIndex(1).toString());
				b02book.setValue(0, new NSString( TEMPSTR ));

				TEMPSTR =  String.format("%03d,%s",  (i + 1  ), DataArray.objectAtIndex(0).toString());
				b02book.setValue(1, new NSString( TEMPSTR ));

				NSArray  NSArrayTEMP = null;
		    	try {
					// FIELD_DATA2 holds a serialized property list. Slot 2 of its array becomes
					// the entry's slot 2, and its optional slot 3 becomes the entry's slot 3.
					NSArrayTEMP  = (NSArray) PropertyListParser.parse( DataArray.objectAtIndex(2).toString().getBytes());
				} catch (Exception e) {
					e.printStackTrace();
				}

				TEMPSTR = NSArrayTEMP.objectAtIndex(2).toString();
				b02book.setValue(2, new NSString( TEMPSTR ));

				if ( NSArrayTEMP.count() > 3 ) {
					TEMPSTR = NSArrayTEMP.objectAtIndex(3).toString();
					b02book.setValue(3, new NSString( TEMPSTR ));
				} else {
					// An empty slot 3 marks the entry for removal by the var_text_play filter
					// below.
					b02book.setValue(3, new NSString(""));
					// 主要用於 var_text_play == 1
				}

				TEMPSTR =  String.format("%03d,%s",  (i + 1 ), DataArray.objectAtIndex(4).toString());
				b02book.setValue(4, new NSString( TEMPSTR ));

				mainArray.setValue( i, b02book);
			}
		}

		cur.close();
		db.close();

		System.out.println( mainArray.toXMLPropertyList().toString());
		int newsize ;
		newsize = mainArray.count();
		NSArray newmainArray = new NSArray(newsize);

		// 僅存入可以播放的文章內容
		if ( var_text_play == 1 ) {
			// Kept entries are packed from index 0, and j counts them.
			int j = 0 ;

			for (i = 0; i < mainArray.count(); i++) {

				NSArray b02book =  (NSArray) mainArray.objectAtIndex(i);
				String CHAP_VERS = b02book.objectAtIndex(3).toString();
				System.out.println( " CHAP_VERS.length() " +  CHAP_VERS.length() );
				System.out.println( " CHAP_VERS " +  CHAP_VERS );

				if ( CHAP_VERS.length() > 0 ) {
					NSArray newItemArray = new NSArray(5);

					String TEMPSTR =  b02book.objectAtIndex(0).toString();
					newItemArray.setValue(0, new NSString( TEMPSTR ));

					TEMPSTR =  b02book.objectAtIndex(1).toString();
					newItemArray.setValue(1, new NSString( TEMPSTR ));

					TEMPSTR =  b02book.objectAtIndex(2).toString();
					newItemArray.setValue(2, new NSString( TEMPSTR ));

					TEMPSTR =  b02book.objectAtIndex(3).toString();
					newItemArray.setValue(3, new NSString( TEMPSTR ));

					TEMPSTR =  b02book.objectAtIndex(4).toString();
					newItemArray.setValue(4, new NSString( TEMPSTR ));

					newmainArray.setValue( j, newItemArray);
					j++;
				}
			}

			// A filtered list is written only when it is non-empty; if every entry is filtered
			// out, the code falls through and writes the full list instead.
			if( j > 0 ){
				newsize = j ;
				// Trimmed copy sized to j, so no trailing empty slots reach the file.
				NSArray outArray  = new NSArray( newsize );

				for (i = 0; i < outArray.count(); i++) {
					outArray.setValue( i, newmainArray.objectAtIndex(i));
				}

				// write file
				String filename = getString(R.string.a01toa02_plist);

				/*  openFileOutput
					Context.MODE_PRIVATE 建立一個私有檔案，僅供應用程式本身取用，其他程式無法取用這個檔案
				 */

				try {
					OutputStream fos;

					if (Build.VERSION.SDK_INT > 22) {
						fos = openFileOutput(filename,Context.MODE_PRIVATE);
					} else {
						fos = openFileOutput( filename , Context.MODE_PRIVATE );
					}

					// MODE_PRIVATE overwrites the file, so each onStart replaces the previous
					// list.
					fos.write(outArray.toXMLPropertyList().getBytes());
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}

		}

		// write file
		String filename = getString(R.string.a01toa02_plist);

		/*  openFileOutput
			Context.MODE_PRIVATE 建立一個私有檔案，僅供應用程式本身取用，其他程式無法取用這個檔案
		 */

		try {
			OutputStream fos;

			if (Build.VERSION.SDK_INT > 22) {
				fos = openFileOutput( filename , Context.MODE_PRIVATE );
			} else {
				fos = openFileOutput( filename,  Context.MODE_PRIVATE );
			}

			// Same file name as the filtered branch, so bookDict_read loads whichever list was
			// written last.
			fos.write( mainArray.toXMLPropertyList().getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	//選單設定中自訂的項目
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//add()方法的四個參數，依次是：
		//1、組別，
		//2、Id，這樣就能根據Id來響應事件
		//3、順序，哪個選單項在前面由這個決定
		//4、文字說明
		menu.add(Menu.NONE, 0, 0, getText(R.string.str_about) ).setIcon( android.R.drawable.ic_menu_info_details );
		// Item ids 0 and 1 are the cases handled in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, 1, getText(R.string.str_setting) ).setIcon( android.R.drawable.ic_menu_preferences );

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent = new Intent();

		switch (item.getItemId()) {
		case 0:
			intent.setClass( this ,  b01about.class);
			startActivity(intent);
			break;
		case 1:
			intent.setClass( this ,  b02config.class);
			startActivity(intent);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs on every return to the screen and after DeleteRowFile. The order matters: getConfig
	 * sets var_text_play and the display settings, bookDict writes the plist, bookDict_read loads
	 * it into rootDict and TitleOfArray, and only then can the adapter be built.
	 */
	protected void onStart() {
	    super.onStart();

	    getConfig();
		bookDict();
		bookDict_read();

		MyCustomAdapter adapter = new MyCustomAdapter(this, R.layout.row01book, TitleOfArray);

		setListAdapter( adapter );

		int selPosition = a04position;
		// The list scrolls so one row sits above the saved one, e.g. a04position 5 selects 4; row
		// 0 has nothing above it.
		if ( selPosition < unusePOSITION ) {

			if ( selPosition > 0 ) {
				selPosition = selPosition - 1;
				setSelection( selPosition );
			} else {
				setSelection( selPosition );
			}

		}

	}


	/**
	 * Copies up to five FIELDS rows into the matching fields; a key with no row keeps its current
	 * value. Numeric values go through Integer.parseInt, which throws NumberFormatException on
	 * non-numeric data.
	 */
	public void getConfig() {
	    Cursor cur = null;
	    String selSQL = null;

	    // 從sqlite中讀取字串變數
	    selSQL = "SELECT " + "FIELD_NAME" + " , " + "FIELD_DATA" + " FROM " +
	        "FIELDS" + " WHERE " + "FIELD_NAME" + " IN " +
	        "( 'saveToSDCard' , 'a04position' , 'store_extsd_path' , 'var_FONT_SIZE' , 'var_text_play' )";

	    db = DBhelper.getWritableDatabase();

	    // On a closed handle it returns with all settings unchanged.
	    if (db.isOpen() == false) {
	      System.out.println( "讀取失敗，getConfig");
	      return;
	    }

	    cur = db.rawQuery(selSQL, null);

	    String field_name = null;
	    String field_data = null;

	    while (cur.moveToNext()) {
	      int idx_name = cur.getColumnIndex("FIELD_NAME");
	      int idx_data = cur.getColumnIndex("FIELD_DATA");

	      field_name = cur.getString(idx_name);
	      field_data = cur.getString(idx_data);

	      if (field_name.equals( "a04position" )) {
	        a04position = Integer.parseInt(field_data);
	      }

	      if (field_name.equals( "store_extsd_path" )) {
	    	  store_extsd_path = field_data ;

			}

	      if (field_name.equals( "var_FONT_SIZE" )) {
	    	  var_FONT_SIZE = Integer.parseInt(field_data);
			}

	      if (field_name.equals( "var_text_play" )) {
	    	  var_text_play = Integer.parseInt(  field_data );
				System.out.println( "getConfig (b03) var_text_play: " + var_text_play);
			}

	    }

	    cur.close();
	    db.close();
	  }

	/**
	 * Fills rows from rootDict by position; the string array passed in only sets the row count.
	 */
	public class MyCustomAdapter  extends ArrayAdapter<String> {

		public MyCustomAdapter(Context context, int textViewResouceID, String[] strings ) {
			super(context, textViewResouceID, strings);
		}

		@Override
		public boolean isEnabled(int position) {
			// 可用來透過表頭過濾內容
			String Title   = sectionOfposition[position];

			return true;
		}

		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			// Recycled rows reuse the view lookups stored in their tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.row01book, parent, false);

				viewHolder = new ViewHolder();

				viewHolder.textView     = (TextView)  convertView.findViewById(R.id.weekofday);

				viewHolder.textInfo  = (TextView)convertView.findViewById(R.id.row_info);
				viewHolder.textBook     = (TextView)  convertView.findViewById(R.id.row_book);
				viewHolder.icon           = (ImageView) convertView.findViewById(R.id.icon);

				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 自訂大小的程式碼。var_FONT_SIZE
	      	float FONT_SIZE = var_FONT_SIZE ;

	      	viewHolder.textView.setTextSize( FONT_SIZE );

			String html;
	
			NSArray   playitemArray = ( NSArray ) rootDict.objectAtIndex(position);

			double doubleSize = FONT_SIZE;
			// Info text is 80% of the title size, e.g. 15 becomes 12.
			viewHolder.textInfo.setTextSize((float) (doubleSize * 0.8d ));

			// Each shown slot loses its first four characters; for slots 0 and 4 that is the
			// "NNN," numbering added in bookDict.
			html = playitemArray.objectAtIndex(0).toString().substring(4);
			viewHolder.textView.setText( Html.fromHtml( html ));

			html = playitemArray.objectAtIndex(2).toString().substring(4);
			viewHolder.textBook.setText( Html.fromHtml( html ));

			html = playitemArray.objectAtIndex(4).toString().substring(4);
			viewHolder.textInfo.setText( Html.fromHtml( html ));

			//文字顏色和背景顏色要分別改變
			if (position == a04position ){
				// The remembered row gets its own colours. Both branches set every colour because
				// recycled views keep whatever was last applied.
				String textColor="#FF0000";
				viewHolder.textInfo.setTextColor(Color.parseColor(textColor));
				viewHolder.textBook.setTextColor(Color.parseColor(textColor));
				viewHolder.textView.setBackgroundColor(Color.parseColor("#87ceeb"));
				viewHolder.textView.setTextColor(Color.parseColor("#000000"));
				viewHolder.icon.setBackgroundColor(Color.parseColor("#87ceeb"));
				convertView.setBackgroundColor(Color.parseColor("#87ceeb"));
			} else {
				String textColor="#00FF00";
				viewHolder.textInfo.setTextColor(Color.parseColor(textColor));
				textColor = "#FFFF00" ;
				viewHolder.textBook.setTextColor(Color.parseColor(textColor));
				viewHolder.textView.setBackgroundColor(Color.parseColor("#000000"));
				viewHolder.textView.setTextColor(Color.parseColor("#FFFFFF"));
				viewHolder.icon.setBackgroundColor(Color.parseColor("#000000"));
				convertView.setBackgroundColor(Color.parseColor("#000000"));
			}

	    	viewHolder.textBook.setVisibility(View.GONE);  //書籍名字不顯示
	      	// Runs a file-system check for each row as it is drawn; a returned path shows the save
	      	// icon.
	      	if ( !a04book.this.CheckDownLoad(position).equals("null")){
	      		viewHolder.icon.setImageResource(R.mipmap.icon_save);

			} else {
		 		viewHolder.icon.setImageResource(R.mipmap.icon_right);
			}

			return convertView;
		}

	}

	/**
	 * Holds the four row views that are looked up once per inflated row.
	 */
	public static class ViewHolder {
		TextView textView;
		TextView textInfo;
		TextView textBook;
		ImageView icon;
	}

	/**
	 * Saves the tapped row and the play context into FIELDS and stops any running b05PlayService.
	 * It then opens b04ShowText when var_text_play is 1 and some entry has a non-empty slot 3,
	 * otherwise b03player. The plistXML row names the file that bookDict wrote, so the next screen
	 * works on the same list.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){

		NSArray itemArray = (NSArray) rootDict.objectAtIndex(position);
		Log.v(A04BOOK, String.format( "%s" , itemArray.objectAtIndex(0).toString() ));

		String updateSql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'a04position' ,  '" +
		          String.valueOf(  position ) + "' )";

		db = DBhelper.getWritableDatabase();
		db.execSQL( updateSql );

		//
		// 更新SQLite 的 FIELDS 表格中， 的紀錄
		//

		updateSql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'plistXML' ,  '" +
		        		String.valueOf( getString(R.string.a01toa02_plist) ) + "' )";
		db.execSQL( updateSql );

		updateSql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'PlayTitleSTR' ,  '" +
		        		String.valueOf(  "000," + getString(R.string.booknote)  ) + "' )";
					db.execSQL( updateSql );

	    updateSql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '" + "e04TitleSTR" + "' ,  '" +
	          "null" + "' )";
		db.execSQL( updateSql );
	
		// PlayIndexID stores the same position as a04position; both index the list file.
		updateSql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'PlayIndexID' ,  '" +
		        		String.valueOf( position ).toString() + "' )";
		db.execSQL( updateSql );
		System.out.println(updateSql);

		// 如果正在播放中，先停止
		Intent serviceStop = new Intent( this , b05PlayService.class);
		// Any playback already running is stopped before the next screen starts.
		stopService( serviceStop );
		int count = 0 ;
		
		NSArray tempArray = new NSArray( rootDict.count() );
		int i = 0 ;

		// Text mode copies the entries with a non-empty slot 3 into tempArray, packed from 0, with
		// count as the next free index.
		if ( var_text_play == 1 ) {

			for (i = 0; i < rootDict.count(); i++) {
				NSArray miditemArray =  (NSArray) rootDict.objectAtIndex(i);
				String CHAP_VERS = miditemArray.objectAtIndex(3).toString();
				System.out.println( " CHAP_VERS.length() " +  CHAP_VERS.length() );
				System.out.println( " CHAP_VERS " +  CHAP_VERS );

				if ( CHAP_VERS.length() > 0 ) {
					// Text-mode entries keep four slots, so the info line in slot 4 is dropped
					// from the file written below.
					NSArray b02book = new NSArray(4);

					b02book.setValue(0, new NSString(miditemArray.objectAtIndex(0).toString()));
					b02book.setValue(1, new NSString(miditemArray.objectAtIndex(1).toString()));
					b02book.setValue(2, new NSString(miditemArray.objectAtIndex(2).toString()));
					b02book.setValue(3, new NSString(miditemArray.objectAtIndex(3).toString()));

					tempArray.setValue(count, b02book);
					count++;
				}
			}

			// With no such entry, control falls through to the b03player launch below.
			if ( count > 0 ) {

				NSArray OutArray = new NSArray(count);

				for ( i = 0 ; i < count ; i++ ){
					OutArray.setValue( i, tempArray.objectAtIndex(i));
				}

				// write file
				String filename = getString(R.string.a01toa02_plist);

				/*  openFileOutput
					Context.MODE_PRIVATE  建立一個私有檔案，僅供應用程式本身取用，其他程式無法取用這個檔案
				 */

				try {
					OutputStream fos;

					if (Build.VERSION.SDK_INT > 22) {
						fos = openFileOutput( filename , Context.MODE_PRIVATE );
					} else {
						fos = openFileOutput( filename , Context.MODE_PRIVATE );
					}

					// Overwrites the bookmark plist with this four-slot list; the next onStart
					// rebuilds the five-slot one.
					fos.write( OutArray.toXMLPropertyList().getBytes() );
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				Intent intent = new Intent();
				intent.setClass(this, b04ShowText.class);

				// position indexes the filtered list and still matches the tapped row, because
				// bookDict already applied the same filter to rootDict.
				NSArray dictArray =  (NSArray) OutArray.objectAtIndex(position);

				NSDictionary playindex = new NSDictionary();

		        playindex.put( "PlayIndexID" , OutArray);
				String  CHAP_NAME = dictArray.objectAtIndex(0).toString().substring(4);
				String  CHAP_VERS = dictArray.objectAtIndex(3).toString();

				Bundle b = new Bundle();
				b.putString("CHAP_NAME", CHAP_NAME);
				b.putString("CHAP_VERS", CHAP_VERS);
				b.putInt("PlayIndexID", position);
				// The whole list also travels as XML in the OutDict extra, next to the title, slot
				// 3 and the index.
				b.putString("OutDict", OutArray.toXMLPropertyList().toString());

		        intent.putExtras(b);

				startActivity(intent);
				
				return ;
			}
		}

		Intent intent = new Intent();

		Bundle b  = new Bundle();
		b.putInt("PlayIndexID", position);
		
		b.putString("TitleSTR" ,  TitleOfArray[position].toString() );
		// Slot 3 of the tapped entry is handed to b03player as PlayBookSTR.
		b.putString("PlayBookSTR" ,  itemArray.objectAtIndex(3).toString() );
		
		intent.setClass( this ,  b03player.class);

		intent.putExtras(b);
		
		startActivity(intent);

	}

	public void btn_back(View view){
		finish();

	}

	/**
	 * Opens the settings screen, the same target as menu item 1.
	 */
	public void btn_config(View view){
		Intent intent = new Intent();
		intent.setClass( this ,  b02config.class);
		startActivity(intent);
	}

}
