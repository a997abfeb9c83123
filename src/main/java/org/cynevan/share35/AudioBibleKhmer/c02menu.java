/*
 * Shows a list of chapters read from a property-list asset named in the launching intent, marking
 * which chapters have a stored media file and highlighting the last chosen one. Settings and
 * position records live as key/value rows in a FIELDS table. getConfig reads them on every
 * onStart, and they are written back with INSERT OR REPLACE whenever a row is tapped, a file is
 * deleted or the text/play toggle changes. A tap saves the whole array to a private file, records
 * the title and index, stops the playback service and opens either the text screen or the player.
 * A long press on a row with a stored file offers to delete it and then rebuilds the list by
 * calling onStart directly.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class c02menu extends ListActivity {

	private DBOpenHelper DBhelper = null;
	private SQLiteDatabase db = null;
	private String MEDIA_PATH;

	private DCSTools dts;

	private static String FileOfNamePL;
	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1;

	/**
	 * Sentinel meaning no row position has been loaded yet; onStart only scrolls when a02position
	 * is below it.
	 */
	private static final int unusePOSITION = 9999;

	private static String TitleSTR;
	private NSArray rootArray = null;
	private String[] TitleOfArray = null;

	/**
	 * Parsed from the intent's "a01position" string; purchase_check shows the text toggle without
	 * a purchase when it is 1 or 40.
	 */
	private int a01position = unusePOSITION;
	private int a02position = unusePOSITION;
	/**
	 * Default text size, replaced by the 'var_FONT_SIZE' record and applied to every row in
	 * getView.
	 */
	private int var_FONT_SIZE = 15;
	private ImageButton btn_text_play = null;
	/**
	 * 1 sends a tapped row to b04ShowText, 0 to b03player; persisted under 'var_text_play'.
	 */
	private int var_text_play =0;

	/**
	 * Static, so a 'MediaServer' value loaded by getConfig stays in effect for later instances.
	 * CheckDownLoad substitutes it for SERVERIP2 in row URLs.
	 */
	private static String AudioServer="audio-server.example";
	/**
	 * Only the value "1" makes IsDownloaded look for files; any other value reports every row as
	 * not stored.
	 */
	private static String saveToSDCard="0";
	/**
	 * Always the internal files directory; getConfig only prints the 'store_extsd_path' record, so
	 * this never changes.
	 */
	private String store_extsd_path;

	/**
	 * Carries the long-pressed row into the dialog listeners, which run later and read this field.
	 */
	private int edit_position = 0;
	ListView lstChpNode = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MEDIA_PATH=getFilesDir().getPath();
		store_extsd_path =MEDIA_PATH;
        System.out.println("c02menu.java");

        // The extras must hold "a01position" as a decimal string, or parseInt throws, plus
        // "TitleSTR" and "plistName".
        Bundle extras = getIntent().getExtras();
        a01position = Integer.parseInt( extras.getString("a01position") ) ;
        TitleSTR = extras.getString("TitleSTR") ;
        FileOfNamePL = extras.getString("plistName") ;

        // A custom title feature has to be requested before setContentView, and setFeatureInt can
        // only follow it.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.a02menu);  //.xml
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_chap);
		TextView title_chap_id = (TextView) findViewById(R.id.title_txt);
		// The first four characters of the title are dropped here, and the same is done for each
		// row title in getView.
		title_chap_id.setText(TitleSTR.substring(4));
		btn_text_play = (ImageButton) findViewById(R.id.btn_text_play);
		DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);

		// If the asset cannot be parsed, the exception is only printed and rootArray stays null,
		// so the length lookup below throws.
		try {
			  rootArray  = (NSArray) PropertyListParser.parse(getAssets().open(FileOfNamePL));
	    	} catch (Exception e) {e.printStackTrace();}
	    	
		int a0 = rootArray.getArray().length;
		TitleOfArray = new String[a0];
		// Each entry is itself an array. Index 0 is the title, 1 the URL, 2 the media path and 3
		// the verse string; only the titles are copied for the adapter.
		for(int j = 0; j < a0; j++){
		    NSArray objArray = (NSArray) rootArray.objectAtIndex(j);
		    TitleOfArray[j] = objArray.objectAtIndex(0).toString() ;
		  }
		System.out.println("b04ShowText ---- LongPress ();");
		LongPress();
	}
	public void LongPress(){
        lstChpNode = (ListView) this.findViewById(android.R.id.list);
        lstChpNode.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        		/*
         		* 重點在於onItemLongClice(), 傳回上下文, position, row_id
        		*/
		    @Override
		    public boolean onItemLongClick(AdapterView<?> adapterView, View view,
		                                   int position, long rowId) {

				// A row without a stored file consumes the long press and does nothing.
				String filePath = CheckDownLoad(position);
				if (filePath.equals("null")){
					return true;
				}else{

	                System.out.println("onItemLongClick position --> "+position);

	                // The row is stored in the field because the confirmation dialog's button
	                // handler runs after this method returns.
	                edit_position= position;
	                if ( edit_position == position){
	                	MSGBOX_DeleteFile();
	                }else{
				    	//list.onItemLongClick()及時返回true的話，onItemClick就不會被繼續執行了
			            String[] items = getResources().getStringArray(R.array.str_row_delete); //Load button_press strings

			            
			            final Dialog dialog = new Dialog(c02menu.this);
			            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			            dialog.setContentView(R.layout.b04showtext_diag);
			            ListView list = (ListView) dialog.findViewById(R.id.listExample);
		            	dialog.setCancelable(true);
			            list.setAdapter(new ArrayAdapter<String>(c02menu.this, android.R.layout.simple_list_item_1, items));
			            dialog.show();
			            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			                @Override
			                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			               	 	System.out.println("list.setOnItemClickListener --->> "+edit_position); 
			                    dialog.dismiss();
             	                if (position==0){
		            	 		     DeleteRowFile(edit_position);
			            	 	} 
			                }
			            });
			            c02menu.this.registerForContextMenu(list);
	                }
				}
				return true;
		    }
        });
        // Registering the list is separate from the long-click listener, which is attached above.
        registerForContextMenu(lstChpNode);
	}

	private void MSGBOX_DeleteFile(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.str_prompt)); //提示
		builder.setMessage(getString(R.string.msg_DeleteFile))
		       .setCancelable(false)
		       .setPositiveButton(getString(R.string.str_DeleteFile),
		    		   new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		
		         		// The deleted row is recorded as a02position, so the rebuilt list
		         		// highlights and scrolls to it.
		         		String sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES " +
		         				"( 'a02position' ,  '"+(String.valueOf(edit_position))+"' )";
		 	            db =DBhelper.getWritableDatabase();
		 				db.execSQL(sql);
		 				
		           		System.out.println("保存頁面點選記錄:" + sql);

		           		// DeleteRowFile writes the same record and calls onStart itself, so the
		           		// list is rebuilt again by the next line.
		           		DeleteRowFile(edit_position);
		           		onStart();
		           }
		       })
		       .setNegativeButton(getString(R.string.str_cancel),
		    		   new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });

        AlertDialog alert = builder.create();
        alert.show();
	}	
	public void DeleteRowFile(int postion){
			// Throws if postion is outside rootArray, so callers pass adapter positions only.
			NSArray objArray = (NSArray) rootArray.objectAtIndex(postion);
			String Media = objArray.objectAtIndex(2).toString();
			// Commas in the media field become path separators. For example, "abc,x.mp3" maps to
			// files dir + "/abc/x.mp3", the same file IsDownloaded checks.
			Media = Media.replace(",", "/");
    		File file = new File(store_extsd_path+"/"+ Media );
    		if(file.exists()){
 				file.delete();
    		}
        	db = DBhelper.getWritableDatabase();
 			String sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES " +
			"( 'a02position' ,  '"+String.valueOf(postion)+"' )";
			db.execSQL(sql);
			// Calling onStart directly reloads settings and sets a fresh adapter, so the row's
			// icon switches back to not stored.
			onStart();
	}
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, getText(R.string.str_about))
		.setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, 1, 1, getText(R.string.str_setting))
		.setIcon(android.R.drawable.ic_menu_preferences);   
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		// Ids 0 and 1 match the items added in onCreateOptionsMenu; other ids fall through to the
		// superclass.
		switch (item.getItemId()) {
			case 0:
				intent.setClass(c02menu.this, b01about.class);
				startActivity(intent);
				break;
			case 1:
				intent.setClass(c02menu.this, b02config.class);
				startActivity(intent);
				break;
		}
	return super.onOptionsItemSelected(item);    
	}
	protected void onStart() {
		super.onStart();
	   	// Must run before the adapter is built, since getView reads a02position and var_FONT_SIZE.
	   	getConfig();

        setListAdapter(new MyCustomAdapter(this,R.layout.row01b,TitleOfArray));
      	// A stored position above 0 scrolls to the row before it, keeping one row visible above
      	// the highlight. For example, a02position 5 gives setSelection(4), and 0 stays 0.
      	if (a02position < unusePOSITION){
      		if (a02position > 0){
      			setSelection(a02position-1);
      		}else{
      			setSelection(a02position);
      		}
      	}
		if (var_text_play ==1){
			btn_text_play.setImageResource(R.mipmap.icon_sw_text); //設定顯示的圖示
		}else{
			btn_text_play.setImageResource(R.mipmap.icon_sw_play); //設定顯示的圖示
	    }
		// Runs after the icon is chosen. When it hides the button it also forces var_text_play to
		// 0, so taps go to the player.
		purchase_check();
	}
	public void purchase_check(){
		// Fills b03player.isBuyTEXT from a file under the files directory before the comparison
		// below.
		b03player.purchase_info(getFilesDir().getPath()); // 讀取檔案取得資料庫b03player.isBuyTEXT
		// The expected value is DCSTools.getMD5 of this device's ANDROID_ID followed by
		// SKU_PREMIUM. The toggle shows only when the stored value matches or a01position is 1 or
		// 40.
		String str_SKU_PREMIUM = Settings.Secure.getString(getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID)+DCSTools.SKU_PREMIUM;
		str_SKU_PREMIUM = DCSTools.getMD5(str_SKU_PREMIUM.getBytes());
		if (b03player.isBuyTEXT.equals(str_SKU_PREMIUM) ||
		   (a01position == 1) ||
		   (a01position == 40)
				) {
			btn_text_play.setVisibility(View.VISIBLE); // 設定顯示切換按鈕
		}else {
			btn_text_play.setVisibility(View.INVISIBLE); // 設定不顯示切換按鈕
			var_text_play =0;                            //設定播放
		}
	}

	public void getConfig(){
        String query = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS " +
		"WHERE FIELD_NAME IN " +
        "( 'a02position' , 'saveToSDCard_bat' , 'MediaServer' ,  'store_extsd_path' , 'saveToSDCard'  , 'var_FONT_SIZE' , 'var_text_play' )";
		
        // Only the listed keys are fetched. A key with no row leaves its field at its default or
        // its previous value.
        db =DBhelper.getWritableDatabase();
		if ( !db.isOpen() ){
	       	System.out.println("讀取失敗，getConfig");
		}else{
	        Cursor result= db.rawQuery(query, null);
			while(result.moveToNext()){
				int columnIndex_FIELD_NAME=result.getColumnIndex("FIELD_NAME");	
				int columnIndex_FIELD_DATA=result.getColumnIndex("FIELD_DATA");	
				String FIELD_NAME=result.getString(columnIndex_FIELD_NAME);
				String FIELD_DATA=result.getString(columnIndex_FIELD_DATA);
				if( FIELD_NAME.equals("a02position") ){
					// parseInt throws if the stored text is not a whole number; the same holds for
					// the font size and the toggle.
					a02position = Integer.parseInt( FIELD_DATA );
	            	System.out.println("getConfig (c02) a02position: " + FIELD_DATA);
				}
				if( FIELD_NAME.equals("saveToSDCard") ){
					saveToSDCard = FIELD_DATA;
	            	System.out.println("getConfig (c02) saveToSDCard: " + FIELD_DATA);
				}
				if( FIELD_NAME.equals("MediaServer") ){
					AudioServer = FIELD_DATA;
				}
				if( FIELD_NAME.equals("store_extsd_path") ){
	            	System.out.println("getConfig (c02) store_extsd_path: " + FIELD_DATA);
				}
				if( FIELD_NAME.equals("var_FONT_SIZE") ){
					var_FONT_SIZE = Integer.parseInt(FIELD_DATA);
	            }
        		if( FIELD_NAME.equals("var_text_play")){
		    		var_text_play = Integer.parseInt(FIELD_DATA);
        		}				
			}
			result.close();
			// The database is closed after each read; every writer calls getWritableDatabase again
			// before use.
			db.close();
		}
	}
	public String CheckDownLoad(int indexID){
		NSArray objArray = (NSArray) rootArray.objectAtIndex(indexID);
		String url = objArray.objectAtIndex(1).toString();
		String Media = objArray.objectAtIndex(2).toString();
		// The first four characters of the URL are dropped before the SERVERIP2 placeholder is
		// replaced with AudioServer.
		url = (String) url.subSequence(4, url.length());
		url = url.replace("SERVERIP2", AudioServer);	
		String strIsDownloadFile = IsDownloaded(url,Media);
		return strIsDownloadFile;
	}
	public String IsDownloaded(String strPlayURL,String strFileName){
		// Returns the file's path when a stored file exists, otherwise the literal string "null",
		// which callers compare against.
		if (saveToSDCard.equals("1") ){
			//讀取記錄是否有存放在SD卡上
            File path = new File( store_extsd_path + "/" + strFileName.substring(0, 3) );
            File file = new File(path, strFileName.substring(4, strFileName.length()));
			if(file.exists()){
				// A file under 10 bytes counts as not stored and is removed, so the row shows as
				// not stored again.
				if (file.length() <10 ){
					try {
						file.delete();
					} catch(Exception e) {
						Toast.makeText(this,"Delete File Fail "+file.toString(), Toast.LENGTH_SHORT).show();
					}
					return "null";
				}else{
					return file.toString();
				}
			}else{
				return "null";
			}
		}else{
			System.out.println("saveToSDCard.equals(0)");
			return "null";
		}
	}
	// ************************** onListItemClick *********************** onListItemClick *********************** onListItemClick *************************
	protected void onListItemClick(ListView l, View v, int position, long id) {    	
		String plistName =getString(R.string.a01toa02_plist);
	    try {
            // 將變數新的資料寫入檔案
            OutputStream outStream = Build.VERSION.SDK_INT > 22 ?
            		openFileOutput(plistName, MODE_PRIVATE) :openFileOutput(plistName, MODE_PRIVATE);	
            // The whole array, not just the tapped row, is written as an XML property list to the
            // private file named by a01toa02_plist.
            String dictPlist = rootArray.toXMLPropertyList();
            outStream.write(dictPlist.getBytes());
			outStream.close();			
		} catch (Exception e) {e.printStackTrace();}	
		


	    // 記錄播放的名稱
        db =DBhelper.getWritableDatabase();
		String sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES " +
        		"( 'PlayTitleSTR' ,  ? )";
        // The title is bound as a parameter; the index records below are built from integers.
        db.execSQL(sql, new Object[]{TitleSTR});
		System.out.println(sql);
				
        // 記錄播放的indexID2
        sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES " +
        		"( 'PlayIndexID' ,  '" +String.valueOf(position).toString()+"' )";
        db.execSQL(sql); 
		System.out.println(sql);
    	
     // 記錄頁面按選記錄
		sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES " +
				"( 'a02position' ,  '"+(String.valueOf(position))+"' )";
        // Saving the tapped row as a02position makes it the highlighted, scrolled-to row when this
        // screen starts again.
        db.execSQL(sql);
		System.out.println("保存頁面點選記錄:" + sql);
	    db.close();
	    // Any running playback service is stopped before the next screen opens.
	    stopService(new Intent(this, b05PlayService.class));

    	if (var_text_play ==1) {
    		//圖文顯示
            Intent intent = new Intent();
            intent.setClass(c02menu.this, b04ShowText.class);
    		NSArray objArray = (NSArray) rootArray.objectAtIndex(position);
    		NSDictionary OutDict = new NSDictionary();
    		// The tapped row's array is wrapped under "PlayIndexID" and passed as an XML string in
    		// the bundle.
    		OutDict.put("PlayIndexID", objArray);    	
 	        
        	// --------- 課程名稱 ---------
        	String CHAP_NAME = objArray.objectAtIndex(0).toString();
        	// The same four-character prefix is dropped as in the list titles.
        	CHAP_NAME = CHAP_NAME.substring(4);
        	// --------- 章節名稱 ---------
        	String CHAP_VERS = objArray.objectAtIndex(3).toString();
        	
        	Bundle bundle = new Bundle();                
        	bundle.putString("CHAP_NAME", CHAP_NAME );
        	bundle.putString("CHAP_VERS", CHAP_VERS );
        	bundle.putInt("PlayIndexID", position );
            bundle.putString("OutDict", OutDict.toXMLPropertyList().toString() );
            intent.putExtras(bundle);
            startActivity(intent);
    	} else{
    		//聲音播放 
        	Intent intent = new Intent();
    		 intent.setClass(c02menu.this, b03player.class);
             startActivity(intent);
         }
	}
	// ------------------------------------ read ---------------------------------------------
	public String read(InputStream fis) throws IOException {
		// Reads the stream to its end in 1024-byte chunks, closes both streams and decodes the
		// bytes with the platform default charset.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len=0;
		while( (len = fis.read(buf)) != -1 ){
			 bos.write(buf, 0, len);
		}
		byte[] data = bos.toByteArray();
		bos.close();
		fis.close();
		return new String(data);
	}

	public void btn_back(View v) {
		finish();
	}
	public void btn_config(View v) {
		Intent intent = new Intent();
		intent.setClass(c02menu.this, b02config.class) ;
		startActivity(intent);
	}
	public void btn_text_play(View view) {
		// Switching to text mode also stops the playback service; the icon choice mirrors the one
		// in onStart.
		if (var_text_play == 0){
			btn_text_play.setImageResource(R.mipmap.icon_sw_text); //设置显示的图示
			var_text_play =1;
			stopService(new Intent(this, b05PlayService.class));

		}else{
			btn_text_play.setImageResource(R.mipmap.icon_sw_play); //设置显示的图示
			var_text_play =0;
		}
		db =DBhelper.getWritableDatabase();
		// The new mode is persisted so getConfig restores it on the next onStart.
		String sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES " +
        		"( 'var_text_play' ,  '" +String.valueOf(var_text_play)+"' )";
        db.execSQL(sql); 
		System.out.println(sql);
        db.close();
		
	}
	 
    public class MyCustomAdapter extends ArrayAdapter<String> {

        public MyCustomAdapter(Context context, int textViewResourceId,  String[] strings) {
            super(context, textViewResourceId, strings);
        }
        
        /**
         * Recycled rows reuse the views cached in ViewHolder instead of looking them up again.
         */
        public View getView(final int position, View convertView, ViewGroup parent) { 
			ViewHolder holder ;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row01b, parent, false);
                holder = new ViewHolder() ;
                holder.labTXT = (TextView) convertView.findViewById(R.id.weekofday);
                holder.labImage = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

        	// The row matching the last recorded position gets a sky-blue background with black
        	// text; every other row is black with white text.
        	if (position == a02position){
				holder.labTXT.setBackgroundColor(Color.parseColor("#87ceeb"));
        		holder.labTXT.setTextColor(Color.parseColor("#000000"));
        	}else{
				holder.labTXT.setBackgroundColor(Color.parseColor("#000000"));
        		holder.labTXT.setTextColor(Color.parseColor("#FFFFFF"));
        	}

        	// Each bind runs a file-system check through CheckDownLoad, so the icon reflects
        	// deletions once the adapter is rebuilt.
        	String filepath = CheckDownLoad(position);
			if (filepath.equals("null")){
				holder.labImage.setImageResource(R.mipmap.icon_right);
			}else{
				holder.labImage.setImageResource(R.mipmap.icon_save);
			}
        	if (position == a02position){
        		holder.labImage.setBackgroundColor(Color.parseColor("#87ceeb"));
        	}else{
        		holder.labImage.setBackgroundColor(Color.parseColor("#000000"));
        	}

            // Rows are numbered from 1 with the four-character prefix removed. For example,
            // position 0 with title "abcdName" shows "1.Name".
            holder.labTXT.setText(String.format("%d.",(position + 1))+TitleOfArray[position].substring(4));
            holder.labTXT.setTextSize(var_FONT_SIZE); //全局字型大小  
            return convertView;
        }
		/**
		 * Every row stays clickable, including rows without a stored file.
		 */
		public boolean isEnabled(int position){
			return true;
        }
    }
    /**
     * Static holder for a row's icon and label, stored as the row view's tag.
     */
    public static class ViewHolder {
        public ImageView labImage;
        public TextView labTXT;
    }
}
