/*
 * Shows one chapter-menu list built from a property list that an earlier screen saved to private
 * app storage, and lets the user play an item, view its text or delete its downloaded audio.
 * onCreate parses that file into rootArray and takes the list title from it. Each onStart reloads
 * settings from the FIELDS table of b02config.db, rebuilds the adapter and scrolls back to the
 * saved position. Clicks and deletions save the chosen position as 'a02position' in the same
 * table, so the next onStart restores it.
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
import android.text.Html;
import android.view.LayoutInflater;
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

public class c11menu extends ListActivity {
	/**
	 * Parsed plist root. Index 0 is the screen title and index 1 the list label. Entries fetched
	 * by list position are used as rows: element 0 is a name with a four-character prefix, 1 an
	 * audio source, 2 a comma-separated file path and 3 the value sent as CHAP_VERS.
	 */
	private NSArray rootArray = null;
	private String[] TitleOfArray = null;
	
	/**
	 * unusePOSITION (9999) marks "no saved position"; onStart restores a selection only for values
	 * below it.
	 */
	private int a01position = unusePOSITION; //
	private int a02position = unusePOSITION; //
	private static String TitleSTR;
	
	private int var_FONT_SIZE = 15;		// 字型大小
	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1;
	private DBOpenHelper DBhelper= null;
	private SQLiteDatabase db = null;
	private ImageButton btn_text_play = null;
	
	private static final int unusePOSITION = 9999;
	/**
	 * Kept as the raw "0"/"1" strings from the settings table; IsDownloaded looks for local files
	 * only when this is "1".
	 */
	private static String saveToSDCard="0";		// 是否存到sd?
	/**
	 * Base directory for downloaded audio. The value "0" makes purchase_check hide the text/play
	 * switch.
	 */
	private static String store_extsd_path="0";	// 是否使用 mnt/extsd
	private static String AudioServer = "audio.example";
	/**
	 * 1 sends a list click to the text screen b04ShowText, 0 to the player b03player. The switch
	 * button toggles it and saves it.
	 */
	private int var_text_play = 0;		// 聽聖經/讀經
	/**
	 * Row picked by the last long press. Both the delete dialog and DeleteRowFile act on it.
	 */
	private int edit_position=0;
	
	ListView lstChpNode = null;
	
	public static class ViewHolder{	
        public TextView  labTXT;
        public ImageView labImage;
    }
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("c11menu.java");
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.a02menu);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.my_title_chap);
		
        TextView sub_title = (TextView) findViewById(R.id.title_txt);
        btn_text_play = (ImageButton)findViewById(R.id.btn_text_play);		// 聽聖經
        btn_text_play.setVisibility(View.GONE);

        // 開啟DB -- 寫入
		DBhelper = new DBOpenHelper(c11menu.this, dbDBNAME, null, dbVERSION);
        
		// If parsing fails, rootArray stays null, and the lines below read from it.
		try{ //將XML 資料導入
			rootArray = (NSArray) PropertyListParser.parse(openFileInput(getString(R.string.a01toa03_plist)));
		} catch (Exception e) { 
			e.printStackTrace(); 
		} 
        
    	// The list has only one row, its label taken from rootArray index 1.
    	TitleOfArray = new String[1];
   		for(int i=0;i<1;i++){
   			TitleOfArray[i] = rootArray.objectAtIndex(i+1).toString();
   		}
   		
   		TitleSTR = rootArray.objectAtIndex(0).toString();
   		sub_title.setText(TitleSTR);
    }
    
    public void LongPress(){
    	// 長按項目顯示內容
		lstChpNode = (ListView) findViewById(android.R.id.list);
		lstChpNode.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {  
           
            @Override  
            public boolean onItemLongClick(AdapterView<?> parent, View v,  
                    int position, long id) {  
            
            // CheckDownLoad returns the string "null" (not a null reference) when no usable local
            // file exists. The long press is then consumed and no dialog opens.
            if ( CheckDownLoad(position).equals("null"))	{
            		return true;
            	}
                
                System.out.println( "onItemLongClick position --> "+ position);
                // Saved in a field because the dialog's button handler runs later and needs this
                // position.
                edit_position = position;
                
                // 跳出選項
                if(edit_position == position)	{
                	// 刪除檔案 AlertMSGBOX
                	MSGBOX_DeleteFile();
                	return true;
            }	else	{
            		
              String arr[] =getResources().getStringArray(R.array.str_row_delete);
              final Dialog dialog = new Dialog(c11menu.this);
              dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
              dialog.setContentView(R.layout.b04showtext_diag);
        
              final ListView list = (ListView)dialog.findViewById(R.id.listExample);
              dialog.setCancelable(true);
        
              ArrayAdapter<String> adapter = new ArrayAdapter<String>(c11menu.this,
                   android.R.layout.simple_list_item_1, arr);
                         list.setAdapter(adapter);
                         dialog.show();
                         
      			// 選單項目顯示
      			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      				public void onItemClick(AdapterView<?> a, View v, int i, long id) {
      					System.out.println( "list.setOnItemClickListener --->> "+ edit_position );
      					
      					dialog.dismiss();
      					switch (i) {
      						case 0 : DeleteRowFile(edit_position); break;     
      					}
      				}
      			});
      			
                registerForContextMenu(list);
            }
                return true;  
            }  
        });
		registerForContextMenu(lstChpNode);
           
    }
    
    
    private void MSGBOX_DeleteFile () // 刪除檔案
	{
		// Confirmation dialog for deleting the long-pressed item's audio. It cannot be dismissed
		// by tapping outside because setCancelable is false.
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.str_prompt))
		.setMessage(getString(R.string.msg_DeleteFile))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.str_DeleteFile), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            	String var_SQL;
	    		// 存目前的頁面點選事件
           	 	var_SQL="INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'a02position' ,  '"+String.valueOf(edit_position)+"' )";
	    		// The position is saved before the delete, so the onStart calls that follow scroll
	    		// back to this row.
	    		db = DBhelper.getWritableDatabase();			// DB連接 -- 修改
	    		db.execSQL(var_SQL);	
	    		System.out.println("保存頁面點選記錄:"+var_SQL);
	    		
	    		DeleteRowFile(edit_position);
	    		// Calls onStart directly to re-read settings and rebuild the list after the file
	    		// is gone.
	    		onStart();
            }
        })
        .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) {
                	dialog.cancel();
            }
        })
        .create()
        .show();
	}
    
    
    /**
     * Builds the path from the row's element 2 with commas turned into slashes. For example, base
     * "/sd" and "abc,def.mp3" give "/sd/abc/def.mp3". The file is deleted only if it exists, and
     * then the list is refreshed at row i.
     */
    public void DeleteRowFile(int i){
    	 // 移除目前的檔案
    	 File deleteFile = new File(store_extsd_path +"/"
    			 +((NSArray) rootArray.objectAtIndex(i)).objectAtIndex(2).toString().replace(",", "/"));
    	 // delete() returns false on failure, and that result is ignored here.
    	 if (deleteFile.exists()) deleteFile.delete();
    	
    	//	存目前的頁面點選事件
    	 String	var_SQL="INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'a02position' ,  '"+String.valueOf(i)+"' )";
   		 db = DBhelper.getWritableDatabase();			// DB連接 -- 修改
   		 db.execSQL(var_SQL);	
   		 onStart();
    }
    
    
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * The two item IDs, Menu.NONE (0) and Menu.NONE + 1, are the keys onOptionsItemSelected
	 * switches on to open the about or settings screen.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, getText(R.string.str_about)
				).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, Menu.NONE + 1, Menu.NONE + 1, getText(R.string.str_setting)
				).setIcon(android.R.drawable.ic_menu_preferences);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch(item.getItemId()){
			case Menu.NONE:
            	intent.setClass(c11menu.this, b01about.class);
            	startActivity(intent);   
				break;
			case Menu.NONE + 1:
            	intent.setClass(c11menu.this, b02config.class);
            	startActivity(intent);   
				break;
		}
		return super.onOptionsItemSelected(item);
	}
    
	/**
	 * Row adapter. getView reads the outer activity's TitleOfArray and var_FONT_SIZE, so a changed
	 * font setting takes effect when onStart creates a new adapter.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String> 
    {   	
        public MyCustomAdapter(Context context, int iRowTextViewId, String[] TitleOfArray) {   
            super(context, iRowTextViewId, TitleOfArray);
        }
           
        
        @Override
        public boolean isEnabled(int position) {
        	return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            ViewHolder viewHolder = null;

            // Inflates the row and caches its TextView in a ViewHolder tag only for new views.
            // Recycled views reuse the cached holder.
            if (convertView == null)  {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.row01text, parent, false);       
                
                viewHolder = new ViewHolder(); 
                viewHolder.labTXT = (TextView) convertView.findViewById(R.id.weekofday);        
                
                convertView.setTag(viewHolder);
                
            }   else   {
                viewHolder = (ViewHolder) convertView.getTag();
            }
  
            viewHolder.labTXT.setBackgroundColor(Color.parseColor("#000000"));  
            viewHolder.labTXT.setTextColor(Color.parseColor("#FFFFFF"));
            // The title is parsed as HTML, so markup in the plist string is rendered, not shown as
            // text.
            viewHolder.labTXT.setText(Html.fromHtml( TitleOfArray[position]) );    
             float fontSize = var_FONT_SIZE; 
             viewHolder.labTXT.setTextSize(fontSize);
             
            return convertView;

        }//getView
    }//MyCustomAdapter

    /**
     * Settings are read first because the adapter's font size and the restore position both come
     * from getConfig.
     */
    protected void onStart() {   	
    	super.onStart();
    	    	
    	getConfig();	
    	
    	setListAdapter(new MyCustomAdapter(this, R.layout.row01b, TitleOfArray));
    	
        // 上次點選的位置
        int position = a02position;
        // Steps back one row so the restored item is not pinned to the top. A stored 5 selects row
        // 4, a stored 0 stays at 0, and 9999 selects nothing.
        if(position < unusePOSITION)	{
      	 	if(position > 0 )	position--;
      	 setSelection(position);
        }
    }
    
	/**
	 * Decides whether the text/play switch is visible. It is hidden, and var_text_play forced to
	 * 0, when store_extsd_path is "0" or the purchase check fails.
	 */
	public void purchase_check()	{
        if(store_extsd_path.equals("0"))	{			
			btn_text_play.setVisibility(View.INVISIBLE);		// 不顯示
			var_text_play = 0;		// 是否看經文(否)
			return;
		}
        
        String isBuy="null";
		String path = getFilesDir().getPath();	
		b03player.purchase_info(path);
		// The expected purchase token is the MD5 of this device's Secure.ANDROID_ID plus
		// DCSTools.SKU_PREMIUM. It is compared with b03player.isBuyTEXT, which purchase_info loads
		// from the files directory.
		String keyString = Settings.Secure.getString(getBaseContext().getContentResolver(), "android_id");
		keyString += DCSTools.SKU_PREMIUM;
		isBuy = DCSTools.getMD5(keyString.getBytes());
        if (b03player.isBuyTEXT.equals(isBuy)
        		|| a01position == 1 // 聖經記號
        		|| a01position == 40 // 聖經記號
        	){
        	// 是否顯示聽聖經
        	btn_text_play.setVisibility(View.VISIBLE);		// 顯示
        }	else	{
			btn_text_play.setVisibility(View.INVISIBLE);		// 不顯示
			var_text_play = 0;		// 是否看經文(否)
        }
		
	}
	
	// 取設定值
    public void getConfig(){
        // Reads only the listed keys and copies each one it finds into its field. Missing keys
        // leave the current values unchanged.
        String var_SQL="SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " +
        "( 'a02position' , 'saveToSDCard_bat' , 'MediaServer' ,  'store_extsd_path' , 'saveToSDCard'  ," +
        " 'var_FONT_SIZE' , 'var_text_play' )";

		db = DBhelper.getWritableDatabase();	// DB連接 -- 讀取	
		//判斷是否開啟
		if (db.isOpen()) {
			Cursor cur = db.rawQuery(var_SQL, null); 
			while(cur.moveToNext()){
	            int var_FIELD_NAME = cur.getColumnIndex("FIELD_NAME");
	            int var_FIELD_DATA = cur.getColumnIndex("FIELD_DATA");
	            String str_NAME= cur.getString ( var_FIELD_NAME );
	            String str_DATA= cur.getString ( var_FIELD_DATA );
	            
	            if(str_NAME.equals("a02position")){
	            	 a02position = Integer.parseInt(str_DATA);
	            	 System.out.println("getConfig (c02) a02position: "+str_DATA);
	            }
	            
	            if(str_NAME.equals("saveToSDCard")){
	            	saveToSDCard = str_DATA;
	            	System.out.println("getConfig (c02) saveToSDCard: "+str_DATA);
	            }
	            
	            if(str_NAME.equals("MediaServer")){
	            	AudioServer = str_DATA;
	            }
	            
	            if(str_NAME.equals("store_extsd_path")) {
	            	store_extsd_path = str_DATA;
	            	System.out.println("getConfig (c02) store_extsd_path: "+str_DATA);
	            }
	            
	            // Integer.parseInt throws NumberFormatException if a stored number is not numeric,
	            // which aborts the read and leaves the cursor and database open.
	            if(str_NAME.equals("var_FONT_SIZE"))   var_FONT_SIZE = Integer.parseInt(str_DATA);
	            if(str_NAME.equals("var_text_play"))   var_text_play = Integer.parseInt(str_DATA);
			}
			cur.close();
			// Closes the shared db field, so every writer calls getWritableDatabase again before
			// executing SQL.
			db.close();
		}	else	{
			System.out.println("讀取失敗，getConfig");
		}
    }
    
    
    // 檢查所選項目是否已下載
	public String CheckDownLoad(int position){
		// The URL is built but IsDownloaded decides the result only from the local file.
		String Audiosrc, AudioFile;

		Audiosrc = ((NSArray) rootArray.objectAtIndex(position)).objectAtIndex(1).toString();
		AudioFile = ((NSArray) rootArray.objectAtIndex(position)).objectAtIndex(2).toString();
		
		Audiosrc = (String) Audiosrc.subSequence(4, Audiosrc.length());	 // 去除前四碼
		Audiosrc = Audiosrc.replace("SERVERIP2",  AudioServer); // 換成伺服器位址
		
		return IsDownloaded(Audiosrc, AudioFile);
	}
    
	
	// 檢查是否下載
	public String IsDownloaded(String Audiosrc, String AudioFile)
	{
		// With location 2, the directory is characters 0 to 2 of AudioFile and the file name
		// starts at index 4, skipping the separator at index 3. For example, "abc,def.mp3" gives
		// "<base>/abc/def.mp3". AudioFile needs at least four characters.
		int location = 2;

		if(saveToSDCard.equals("1")){
			File m_file_path = new File(store_extsd_path + "/"+AudioFile.substring(location-2, location+1));
	        File audioPath = new File(m_file_path, AudioFile.substring(location+2, AudioFile.length()));
	        
			if(audioPath.exists()) {			// 存在
				// A file under 10 bytes is treated as a failed download: it is deleted and
				// reported as "null".
				if(audioPath.length()<10){
					try {
						audioPath.delete();
					}	catch (Exception e)	{
						Toast.makeText(c11menu.this, "Delete File Fail "+audioPath.toString(), Toast.LENGTH_SHORT).show();  
					}
					return "null";
				} 
				return audioPath.toString();
			}	else	{
				return "null";				// 沒有下載
			}
		}	else	{
			System.out.println("saveToSDCard.equals(0)");
			return "null";						// 未使用
		}
	}
    
    
    
    /**
     * Positions below 900 are ignored.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
      	 if(position < 900){
      		return;
      	 }	else	{			// 執行檔案播放
      		 // 輸出所選的XML待parser
      		 try {
      		    	// Writes the current plist back to the same private file, so the next screen
      		    	// reads the same data.
      		    	String filePath = getString(R.string.a01toa03_plist);
      		    	OutputStream out;
      		    	if (android.os.Build.VERSION.SDK_INT>22)	{
      		    		out = this.openFileOutput(filePath, MODE_PRIVATE);
      		    	}	else	{
      		    		out = this.openFileOutput(filePath, MODE_PRIVATE);
      		    	}
      		    	out.write(rootArray.toXMLPropertyList().getBytes());
      		    	out.close();
      		    }	catch (Exception e) {
      		    	e.printStackTrace();
      		    }
      		 
        	String var_SQL;
        	
      		// 執行播放記錄
      		db = DBhelper.getWritableDatabase();			// DB連接 -- 修改
      		// 執行記錄檔名稱
     		var_SQL="INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'PlayTitleSTR' ,  ? )";
      		// Saves the play title, the index and the restore position as key/value rows, then
      		// closes the connection.
      		db.execSQL(var_SQL, new Object[] { TitleSTR });
      		System.out.println(var_SQL);
      		// 執行記錄 line
      		var_SQL="INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'PlayIndexID' ,  '" + String.valueOf(position).toString() + "' )";	
      		db.execSQL(var_SQL);
      		
      		System.out.println(var_SQL);
	    		
	    		   // 存目前的頁面點選事件
	           	 	var_SQL="INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'a02position' ,  '"+String.valueOf(position)+"' )";
	    		  	db.execSQL(var_SQL);	
	    	   		System.out.println("保存頁面點選記錄:"+var_SQL);
      		
      		db.close();
      		
            // 執行所選項
      		stopService(new Intent(c11menu.this, b05PlayService.class));
      		
      		// Any running playback service is stopped before this branch opens either the text
      		// screen or the player.
      		if(var_text_play == 1)		{	// 是否顯示 -- 看經文
                intent.setClass(c11menu.this, b04ShowText.class);   
            	
            	// 取出所選的XML
            	NSArray  array =(NSArray)rootArray.objectAtIndex(position);
           	NSDictionary dic = new NSDictionary();
           	dic.put("PlayIndexID", array);
           	String var_CHAP_NAME = array.objectAtIndex(0).toString();		// config
           	// Removes the same four-character prefix that CheckDownLoad strips from the audio
           	// source.
           	var_CHAP_NAME = var_CHAP_NAME.substring(4);		// config
      
           	String var_CHAP_VERS = ((NSArray)array).objectAtIndex(3).toString();
           	         	 
            	Bundle bundle = new Bundle();
             	bundle.putString("CHAP_NAME", var_CHAP_NAME); // 目前的chapter
             	bundle.putString("CHAP_VERS", var_CHAP_VERS);
      	bundle.putInt("PlayIndexID", position);  // a02
      	// Sends the selected row as a plist XML dictionary under the key "PlayIndexID", so the
      	// text screen gets the row itself and not just its index.
      	bundle.putString("OutDict", dic.toXMLPropertyList().toString());  // a02
            	intent.putExtras(bundle);
                
            	startActivity(intent);   
             	return;
                
	    	}   else  {
	    		// 播放
            	intent.setClass(c11menu.this, b03player.class);
            	startActivity(intent);   
             	return;
	    	}
        }	
    }	// onListItemClick   
    
    
    /**
     * Reads the stream to its end in 1 KB chunks and decodes the bytes with the platform default
     * charset. It closes the caller's stream.
     */
    public String read(InputStream stream) throws IOException {
   	 ByteArrayOutputStream bos = new ByteArrayOutputStream();
   	 byte[] buffer = new byte[1024];
   	 int length;
   	 while ((length = stream.read(buffer)) != -1) {
   	bos.write(buffer, 0, length);
   	 }
   	 byte[] bytes = bos.toByteArray();

   	 bos.close();
   	 stream.close();
   	 return new String(bytes);
    }
    
    
    public void btn_back(View v){
    	this.finish();//關閉自己
    }
    
    // 開啟設定
    public void btn_config(View v){
    	// Opens the settings screen. onStart runs again on return, so changed settings reach the
    	// list.
    	Intent intent = new Intent();
    	intent.setClass(c11menu.this, b02config.class);
    	startActivity(intent);   
		return;
    }
    
    
    
    // 聽經/堂文
    public void btn_text_play(View v){
    	//  設定功能
    	
    	if(var_text_play == 0)		// 聽經
		{	
			// Switching to text mode also stops the playback service. In both directions the new
			// mode is saved as 'var_text_play', which getConfig reads back.
			btn_text_play.setImageResource(R.mipmap.icon_sw_text);
			var_text_play = 1;		// 看經文
			stopService(new Intent(c11menu.this, b05PlayService.class));
		}
		else							// 經文
		{
			btn_text_play.setImageResource(R.mipmap.icon_sw_play);
			var_text_play = 0;			// 是否看經(否)
		}
		
		db = DBhelper.getWritableDatabase();			// DB連接 -- 修改
	    		
		String var_SQL="INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'var_text_play' ,  '"+String.valueOf(var_text_play)+"' )";
		db.execSQL(var_SQL);
		System.out.println(var_SQL);
	    		
    	if(db!=null)	{
    		db.close();
    	}
    	
     }
    
}
