/*
 * Shows one chapter of scripture text from up to four configured language versions, interleaved
 * verse by verse in a list, and drives an audio playback service through broadcasts. onCreate
 * loads the chapter list, the version, colour and font plists, and the saved settings, then
 * registers the progress receivers. Each onStart reloads the chapter through AsyncTask_Next. That
 * method reads every active version's SQLite table through dbQuery and merges the rows into the
 * parallel arrays TextsOfArray, VERNmOfArray, LanguOfArray and POSofArray. MyCustomAdapter and the
 * long-press actions read those arrays, so they are only valid after a load. Many fields are
 * shared scratch state that each call overwrites, including database, oneArray, VAR_FONT and
 * faceRIGHT.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A ListActivity whose list rows are verses; it also listens to its own seek bar so the user can
 * drag the playback position.
 */
public class b04ShowText  extends ListActivity implements SeekBar.OnSeekBarChangeListener {
	
    /**
     * Private files directory, set in onCreate; dbQuery opens the version databases under
     * MEDIA_PATH/bibledb, while copies are written under store_extsd_path, which onCreate sets to
     * the same path.
     */
    private String 		MEDIA_PATH;
    
	/**
	 * Static, so these widget references are shared by every instance of the activity and replaced
	 * by each onCreate.
	 */
	private static SeekBar seekBar;      //  SeekBar 播放總時間
	private static TextView str_timeStart;
	private static TextView str_timeLeft;	
	/**
	 * Capacity of the dbQuery scratch arrays, so a chapter query returning more rows than this
	 * overflows them; the same value also marks "no colour style" in VAR_FONT.
	 */
	private static final int 	NONEGRP    	= 3000;	               // 暫存陣列的經文數量上限                	 
	/**
	 * Scratch buffers that dbQuery clears and refills for each version before copying them into
	 * exactly sized arrays.
	 */
	private String[] TMPofArray = new String[NONEGRP];
	private String[]  VERofArray = new String[NONEGRP];
	/**
	 * For each interleaved list row, the 1-based position of its verse within its version;
	 * AddREFVersSet compares these values to find the rows of the same verse.
	 */
	private int[]       POSofArray = new int[NONEGRP];	
	
	/**
	 * Last tapped row, saved by PosItionUPD and read back by getConfig.
	 */
	private int b04position=unusePOSITION;
    /**
     * A PlayIndexID of 9999 from the caller means display only: onCreate hides the info bar and
     * the note and mark buttons, then resets the index to 0.
     */
    private static final int unusePOSITION 	= 9999;	               // 純顯示不播放的標記                	 
    
	/**
	 * Shorter side of the screen in pixels, used by every FixIcon call so icon sizes do not change
	 * with orientation.
	 */
	private int           sp_width;

	private DCSTools 				dts;
    private ImageButton btn_Play     = null;  
    private ImageButton btn_mark_pt  = null;
    
	/**
	 * Percent done of the current copy or download, read by sendBufferingBroadcast.
	 */
	private int    		download_status_int=0;		
	/**
	 * Index of the current entry in the download chain; onStart resets it to 0 and each finished
	 * task advances it.
	 */
	private int    		download_AsyncTask_idx=0;
	/**
	 * File name shown in the progress dialog; the background tasks write it and
	 * sendBufferingBroadcast reads it.
	 */
	private String 		download_AsyncTask_run="Download";
	
    private download_AsyncTask    download_Asy   = null;
    private download_AsyncOnline  download_Online=null;
    private ProgressDialog        pdBuff         = null;    	
	/**
	 * One Intent reused for every progress broadcast, so extras from earlier sends stay on it.
	 */
	Intent	 	           bufferIntent;
	
	Intent 		seekBar_intent;
	Intent 		ctrlIntent;
	
	/**
	 * Download entries built in onCreate; each is an NSArray whose first element is a file name,
	 * then a value from the config, with an optional third value.
	 */
	NSArray 			TaskALL=null;
	private String 			 store_extsd_path;
	
	/**
	 * Passed unchanged to B09mark by btn_mark_pt.
	 */
	private String  		 strOutDict=null;	
	// Plist 主選單 
	private NSDictionary rootDict=null;	
	/**
	 * Config array of the version being rendered or copied; element 2 is the right-alignment flag
	 * and element 3 is the typeface number "1" to "8".
	 */
	private NSArray 		 oneArray=null;
	private NSArray 		 GRL_ARY=null;
	private NSArray 		 Ver01_Array=null;
	private NSArray 		 Ver02_Array=null;
	private NSArray 		 Ver03_Array=null;
	private NSArray 		 Ver04_Array=null;
	
	private NSDictionary FontsDict=null;    		// 字型
	private String[]     FontsArray=null;	 	
	private NSDictionary ColorDict=null;    	// 顏色設定
	private String[]     ColorArray=null;	
	private String[]   names1ST=null;
	
	private String faceRIGHT=null;
	
	/**
	 * Holds "book,chapter,..." and is split on commas by AsyncTask_Next; ShowText_next replaces it
	 * only when a chapter is accepted.
	 */
	private String CHAP_NAME=null;          // 目前閱讀的章節名稱
	private String CHAP_VERS=null;          // 01,01,15 (書名索引，章索引，節數)  
	
	// 字型
	private Typeface faceTYPE_1=null;      // 先創建幾種字型
	private Typeface faceTYPE_2=null;      // 否則每 Adapter 內每 notifyDataSetChanged 產生不必要的記憶體資源
	private Typeface faceTYPE_3=null;
	private Typeface faceTYPE_4=null;
	private Typeface faceTYPE_5=null;
	private Typeface faceTYPE_6=null;
	private Typeface faceTYPE_7=null;
	private Typeface faceTYPE_8=null;
	
	/**
	 * Text size for list rows; getConfig overrides this default from the FONT_SIZE row.
	 */
	private int FONT_SIZE=20;
	
	private int VAR_FONT=1;
	
	/**
	 * Indexes into names1ST choosing the versions for the four columns; columns 2 to 4 are only
	 * used when their value is above 0, while column 1 is always loaded.
	 */
	private int VERLANG_1=1;        // 預設值
	private int VERLANG_2=0;
	private int VERLANG_3=0;
	private int VERLANG_4=0;
	
	/**
	 * Per-column indexes into ColorArray; each selects a text and background colour pair in
	 * getView.
	 */
	private int FONTSTYLE_1=0;     // 欄字體
	private int FONTSTYLE_2=0;
	private int FONTSTYLE_3=0;
	private int FONTSTYLE_4=0;
	
	/**
	 * Verse bodies and verse numbers of each version for the current chapter, filled by dbQuery in
	 * query order.
	 */
	private String[]    BODYARY_1=null;  
	private String[]    BODYARY_2=null;
	private String[]    BODYARY_3=null;
	private String[]    BODYARY_4=null;
	
	private String[]    VERSARY_1=null;
	private String[]    VERSARY_2=null;	
	private String[]    VERSARY_3=null;
	private String[]    VERSARY_4=null;	
	
	/**
	 * Verse counts of each version's current chapter; AsyncTask_Next sets them to 0 before
	 * querying, so an inactive column contributes nothing.
	 */
	private int    			NUMofARY_1=0;
    private int    			NUMofARY_2=0;    
	private int    			NUMofARY_3=0;
	private int    			NUMofARY_4=0;	
	
	/**
	 * The merged list contents: row text, verse number, and which column (1 to 4) the row came
	 * from.
	 */
	private String[]    TextsOfArray=null;
	private String[]    VERNmOfArray=null;
	private int[]        LanguOfArray=null;	
	
	private static String AudioServer = "audio-server.example";  
	
	/**
	 * Settings database holding the FIELDS name/value table, used by getConfig and PosItionUPD.
	 */
	private DBOpenHelper		    DBhelper=null;
	private static final String dbDBNAME  =  "b02config.db"; 
	private static final int    dbVERSION =  1;	
	
    /**
     * Notes database under the storage path, created only when that directory is writable;
     * AddVersSet prefers it over the settings database.
     */
    private DBOpenHelper         DBhelper_EXT=null;   
	/**
	 * Static chapter list parsed from the private plist; each entry holds the chapter title with a
	 * four-character prefix at element 0 and a "book,chapter,..." descriptor at element 3.
	 */
	private static NSArray rootArray;
	/**
	 * Shared handle that each database method reassigns and closes itself, so none of them may
	 * rely on another's open connection.
	 */
	private SQLiteDatabase database=null;
	
	/**
	 * Main-thread handler used for the delayed download retry and for the delayed dismissal of the
	 * progress dialog.
	 */
	private final Handler  handler = new Handler();  
	/**
	 * Index into rootArray of the chapter currently shown; prev and next wrap it, and playback
	 * broadcasts replace it.
	 */
	private int	 PlayIndexID=999;    // 要播放的章節索引號碼

	/**
	 * 1 from the settings means text-only mode, which hides the playback controls and stops
	 * prev/next from starting the service.
	 */
	private int var_text_play=0;
	
    /**
     * Row of the last long press, kept in a field because the dialog's click listener reads it
     * later.
     */
    private int edit_position=0;	
    ListView lstChpNode = null;
	
    // ---------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom title feature must be requested before setContentView, and setFeatureInt must
        // come after it, or the title layout is not applied.
        super.onCreate(savedInstanceState);
        
        MEDIA_PATH=getFilesDir().getPath(); 
        store_extsd_path=MEDIA_PATH;
	    
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.b04showtextc);	
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_text);
 
        btn_Play     = (ImageButton)findViewById(R.id.btn_Play); 
        btn_mark_pt  = (ImageButton)findViewById(R.id.btn_mark_pt);         
              
        System.out.println("b04ShowText ---- LongPress ();");
        // Needs the content view to be set first, because it looks up the list by
        // android.R.id.list.
        LongPress();        
        
	    // If parsing fails, rootArray keeps its previous static value, which is null on a first
	    // launch, and the later count() calls then fail.
	    try {      // 讀取主選單         
        	InputStream is = openFileInput(getString(R.string.a01toa02_plist));
        	rootArray = (NSArray)PropertyListParser.parse(is);
        	is.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } catch (Exception e) {
	        e.printStackTrace();
        }	    	        
        
        // The same action is registered below for broadcastBufferReceiver, so this activity
        // receives its own asset-copy progress and shows it through showPD.
        bufferIntent   = new Intent("org.cynevan.share35.AudioBibleKhmer.b04_broadcastbuffer");
        DBhelper = new DBOpenHelper(   b04ShowText.this ,dbDBNAME, null, dbVERSION);           
        
 	   //  得到前頁傳來的 單點經文選單 描述字串        
        Bundle  extras_before = getIntent().getExtras();	    
	    // getExtras() must not be null here; the caller has to supply CHAP_NAME, CHAP_VERS,
	    // OutDict and PlayIndexID.
	    CHAP_NAME = extras_before.getString("CHAP_NAME");          // 目前閱讀的章節名稱
	    CHAP_VERS = extras_before.getString("CHAP_VERS");          // 01,01,15 (書名索引，章索引，節數)  
	    
	    strOutDict = extras_before.getString("OutDict");
	    PlayIndexID = extras_before.getInt("PlayIndexID");
	    
	    if (PlayIndexID == unusePOSITION){
	    	// 隱藏 b04showtextc.xml 內的部分元件 
	    	((LinearLayout)findViewById(R.id.Layout_info)).setVisibility(View.GONE);
	       	((ImageButton)findViewById(R.id.btn_verse_note)).setVisibility(View.GONE);
	       	((ImageButton)findViewById(R.id.btn_mark_pt)).setVisibility(View.GONE);	        
	       	PlayIndexID = 0;
	    }
	    
        seekBar      = (SeekBar)  findViewById(R.id.seekBar);  
        seekBar.setOnSeekBarChangeListener(this);
    	str_timeStart=(TextView) findViewById(R.id.str_timeStart);  
    	str_timeLeft =(TextView) findViewById(R.id.str_timeLeft);    	
        
        // Broadcasts to the playback side: seekBar_intent carries a dragged position and
        // ctrlIntent carries play, pause, prev or next commands.
        seekBar_intent  = new Intent("org.cynevan.share35.AudioBibleKhmer.sendseekbar");
        ctrlIntent   = new Intent("org.cynevan.share35.AudioBibleKhmer.controlevent");	   
      
        //   自動調整ICON大小
      	DisplayMetrics metrics = new  DisplayMetrics(); 	
      	this.getWindowManager().getDefaultDisplay().getMetrics(metrics); 
      	
      	// Uses the smaller dimension; for example a 1080x1920 portrait screen and a 1920x1080
      	// landscape screen both give 1080.
      	if (metrics.widthPixels < metrics.heightPixels ){
	       	sp_width=metrics.widthPixels; 	  
      	}else{
	       	sp_width=metrics.heightPixels; 	  
      	}	             
					
	    // Each button icon is scaled to one eighth of sp_width, so 1080 gives icons 135 pixels
	    // wide.
	    FixIcon(sp_width, 8.0f, R.id.btn_Prev, R.mipmap.btn_prev); 
  	    FixIcon(sp_width, 8.0f, R.id.btn_Play, R.mipmap.btn_play); 
	    FixIcon(sp_width, 8.0f, R.id.btn_Next, R.mipmap.btn_next);        	        	       
       
    	// 設定 title
    	TextView txt = (TextView) findViewById(R.id.title_txt);
    	   
    	txt.setText(CHAP_NAME);	        	    

        //---------------------------------------------------------------------------------------
      	// 讀取 Internal plist assets 主選單
      	try {    		    		    		
    		// If any of the three asset plists fails to parse, its dictionary stays null and the
    		// allKeys() calls after the catch throw.
    		AssetManager assetManager = getAssets();   // 建立AssetManager         
    	  	
        	String cpxcfg = "bibleLang_config";
            	
        	InputStream inputPlist = null;
        	inputPlist = assetManager.open("bibledb/"+cpxcfg+".plist");               
    		rootDict = (NSDictionary)PropertyListParser.parse(inputPlist);
    		inputPlist.close();
              
            // plist style設定檔
            InputStream pStyle = null;
            pStyle = assetManager.open("bibledb/StyleConf.plist");               
            ColorDict = (NSDictionary)PropertyListParser.parse(pStyle);                        
            pStyle.close();            
            // 字型設定檔
    		InputStream pFonts = null;
    		pFonts = assetManager.open("bibledb/bible_Font_config.plist");               
    		FontsDict = (NSDictionary)PropertyListParser.parse(pFonts);    		    		
    		pFonts.close(); 
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
        }        
        
        // VERLANG values are positions in this array, so they depend on the key order that
        // allKeys() returns.
        names1ST   = rootDict.allKeys();
        ColorArray = ColorDict.allKeys();
        FontsArray = FontsDict.allKeys();
        
        // Called here so var_text_play and the other settings are known before the mode checks
        // below.
        getConfig();     // 初始化

        // 若發現外部儲存路徑 則自動建立 使用者註記資料庫
        if ( (!(store_extsd_path.equals("0")))  ){        
        	File dirs = new File(store_extsd_path);            	
        	if ( dirs.canWrite() ) {     	        	        		
            	// 創建目錄            
            	dirs.mkdirs();            
                String DBNOTE = store_extsd_path+"/user_note.db";     	            	                
                DBhelper_EXT =new DBOpenHelper(   b04ShowText.this ,DBNOTE, null, dbVERSION);     	                              		
        	}	
    	}
       	       	       	               
        // var_text_play 為 1 時，縮減部分功能選項           
        if (var_text_play == 1){
	        btn_Play.setVisibility(View.GONE);        	
	        btn_mark_pt.setVisibility(View.GONE);        	        
	        seekBar.setVisibility(View.INVISIBLE);    	    	
	    	str_timeStart.setVisibility(View.INVISIBLE);    	
	    	str_timeLeft.setVisibility(View.INVISIBLE);  	
            if (rootArray.count() < 2){
            	((LinearLayout)findViewById(R.id.Layout_info)).setVisibility(View.GONE);          	
            }
        }          
        
        // 若無前後頁，將之隱藏 以免出錯
        if (rootArray.count() < 2){
            ((ImageButton)findViewById(R.id.btn_Next)).setVisibility(View.GONE);        	
            ((ImageButton)findViewById(R.id.btn_Prev)).setVisibility(View.GONE);        	        	
        }          
               
        // Both receivers stay registered until onDestroy, unlike broadcastReceiver, which onStart
        // and onStop register and unregister.
        registerReceiver(broadcastBufferReceiver    ,new IntentFilter("org.cynevan.share35.AudioBibleKhmer.b04_broadcastbuffer")); 
        registerReceiver(broadcast_Down_Receiver    ,new IntentFilter("org.cynevan.share35.AudioBibleKhmer.broadcastbuffer"));
        
        //---------------------------------------------------------------------------------------
        // 自行設定下載列表，須與內部列表一致
        //---------------------------------------------------------------------------------------
    	
        int taskIndex=0;     

        // Sized on the assumption that one entry is skipped in each source, the "000,None" version
        // key and the "0" font key; for example 6 version keys and 4 font keys give 8 slots.
        TaskALL  = new NSArray(names1ST.length + FontsArray.length-2);           	        
    	    			    		     	    			       	    			     	    			        	    			
    	// Starts at 1 and skips "000,None", so only real versions become download entries named
    	// "<version>.sqlite".
    	for(int idx=1; idx < names1ST.length; idx++){ 
    		if (!(names1ST[idx].equals("000,None"))){    			    
    			
	            NSArray bchpdesc =  (NSArray) rootDict.objectForKey( names1ST[idx] );         //  主選單檔案路徑
	            String chpNames = names1ST[idx].toString().substring(4);                                           //  章節名稱
	            	           
	            // --------建立下載列表項目-----------             
	            NSArray taskStr ;
	            // A config array whose length is not exactly 5 gets a three-element entry whose
	            // third value comes from element 5; a length of 5 gives a two-element entry.
	            if (!(bchpdesc.count()==5)){
	    			taskStr= new NSArray(3); 
	    			taskStr.setValue(2, new NSString( bchpdesc.objectAtIndex(5).toString()  ));    

	    		}else{
	    			taskStr= new NSArray(2);
	    		}	            
	    		taskStr.setValue(0, new NSString(  chpNames+".sqlite" ));    
	    		taskStr.setValue(1, new NSString( bchpdesc.objectAtIndex(4).toString() ));    
	    				    	    				    			                	    			    		
	    		TaskALL.setValue(taskIndex, taskStr); 	
	    		taskIndex++;	    			              			
    		}		    			    	
    	}
      	    	        	    		
    	// Font entries take elements 1 and 2 of each font config, plus element 3 when the config
    	// does not have exactly three elements.
    	for(int idx=0; idx < FontsArray.length; idx++){ 
    		if (!(FontsArray[idx].equals("0"))){    			    
    			
	            NSArray bchpdesc =  (NSArray) FontsDict.objectForKey( FontsArray[idx] );    //  字型設定
	            
	            // --------建立下載列表項目-----------             
	            NSArray taskStr ;
	            if (!(bchpdesc.count()==3)){
	    			taskStr= new NSArray(3); 
	    			taskStr.setValue(2, new NSString( bchpdesc.objectAtIndex(3).toString()  ));    

	    		}else{
	    			taskStr= new NSArray(2);
	    		}	            
	    		taskStr.setValue(0, new NSString( bchpdesc.objectAtIndex(1).toString()  ));    
	    		taskStr.setValue(1, new NSString( bchpdesc.objectAtIndex(2).toString()  ));    
	    				    	    				    			                	    			    		
	    		TaskALL.setValue(taskIndex, taskStr); 	
	    		taskIndex++;	    			              			
    		}		    			    	
    	}              

    	System.out.println("TaskALL.count():"+TaskALL.count());
    	for(int idx=0; idx < TaskALL.count(); idx++){ 

    		System.out.println("TaskALL: "+String.format("%d", idx));	        			    	    			    	
    		NSArray rowsBible = (NSArray) TaskALL.objectAtIndex(idx);
            System.out.println(rowsBible.objectAtIndex(0).toString());   //  檔名
            System.out.println(rowsBible.objectAtIndex(1).toString());
        }
    }
    
	    /**
	     * strOutDict must be non-null, because toString() is called on it before B09mark starts.
	     */
	    public void btn_mark_pt(View view) {		    			
		    Bundle bundle = new Bundle();		    			    
		    bundle.putString("PlayTitleSTR", "");
		    bundle.putString("OutDict", strOutDict.toString() );
	    	
		    Intent intent1 = new Intent();	    			
		    intent1.setClass(    b04ShowText.this, B09mark.class );
		    intent1.putExtras(bundle);	    			
		    startActivity(intent1);				
	    }  	
    
    /**
     * Adds every row near posiNum that has the same verse position, which collects all versions of
     * one verse into the set. The window runs from posiNum-4 to posiNum+4 because interleaving
     * puts at most four rows per verse next to each other. For example, a press on row 10 scans
     * rows 6 to 14, and the pressed row itself is included. Rows whose POSofArray is 0 are
     * skipped.
     */
    public void AddREFVersSet(int posiNum) {
		// 加入相關經文集	 	    	
    	int ExStar=0;   

        if (posiNum > 4){	     
    	   	ExStar = (posiNum-4);
    	}
    	
    	System.out.println("加入經文集 Qx"+String.format("%d" ,ExStar)); 
    	
    	System.out.println("加入經文集 (position+5)"+String.format("%d" ,(posiNum+5) ));     	
    	
    	for (int Ex = ExStar; Ex < (posiNum+5); Ex++)  {	   
	    	
            if (POSofArray[Ex] != 0) { 	            	
            	System.out.println("加入經文集 POSofArray[Ex]"+String.format("%d" ,POSofArray[Ex]));                                             	            	
            	
            	if (POSofArray[posiNum] == POSofArray[Ex]){
            		AddVersSet(Ex);	
            	}            		
            }
    	}
	}
	
    
	/**
	 * Saves one row as a plist dictionary with CHAP, VERS, FACE, SIDE, STYLE and CHAP_VERS in
	 * VERSE_NOTE. It uses the notes database when one exists, and the settings database otherwise.
	 */
	public void AddVersSet(int posiNum) {
		// 將單節經文加入 經文集
		//  建立符相關，將同一章節的不同版本，聚集一起 B09mark
							
	    VAR_FONT = NONEGRP;	    
        if (LanguOfArray[posiNum] == 1) {
		    VAR_FONT = 	FONTSTYLE_1;	    	    
	        oneArray= Ver01_Array;
	     }	            	    

	    if (LanguOfArray[posiNum] == 2) {
		    VAR_FONT = 	FONTSTYLE_2;	    	    	    
	        oneArray= Ver02_Array;
	     }	            	    	    	    	    	    
	    
	    if (LanguOfArray[posiNum] == 3) {
		    VAR_FONT = 	FONTSTYLE_3;	    	    	    
	        oneArray= Ver03_Array;
	     }	            	    	    	    	    
	    
	    if (LanguOfArray[posiNum] == 4) {
		    VAR_FONT = 	FONTSTYLE_4;	    	    	    		    
	        oneArray= Ver04_Array;
	     }	            	    	    	    	    
	    
    	faceRIGHT = oneArray.objectAtIndex(2).toString();
        String faceTYPE = oneArray.objectAtIndex(3).toString();
        
        //--------------------------------------------------       	            
        String VERS= null;
        String CHAP= null;
        String SIDE= faceRIGHT;
        String FACE= faceTYPE;
        String STYLE = String.valueOf(VAR_FONT);
        String CHAP_VERS_TMP = CHAP_VERS;

        // The chapter title comes from the current rootArray entry, not from CHAP_NAME, so it
        // follows prev/next navigation.
        NSArray chpdesc =  (NSArray) rootArray.objectAtIndex( PlayIndexID );   // 目錄清單內的，各章節 plist 路徑描述
    
        VERS = TextsOfArray[posiNum].toString();
        CHAP = chpdesc.objectAtIndex(0).toString().substring(4) +    VERNmOfArray[posiNum].toString()+"節"  ;
        
        // A local dictionary that shadows the rootDict field; the version configuration is not
        // touched.
        NSDictionary rootDict = new NSDictionary();         

        rootDict.put("CHAP", new NSString(CHAP)  );
        rootDict.put("VERS", new NSString(VERS)  );        
        rootDict.put("FACE", new NSString(FACE)  );
        rootDict.put("SIDE", new NSString(SIDE)  );       
        rootDict.put("STYLE", new NSString(STYLE)  );       
        rootDict.put("CHAP_VERS", new NSString(CHAP_VERS_TMP)  );  
        //-----------------------------------------
        if (  DBhelper_EXT !=null )  {                                         
        	database =  DBhelper_EXT.getWritableDatabase();
            System.out.println("------- DBhelper_EXT");        
        } else{
        	database = DBhelper.getWritableDatabase();
            System.out.println("------- DBhelper");        
        }

          // Creates the table on first use, so the insert works against an empty database.
          String mytableSTR = "CREATE TABLE IF NOT EXISTS VERSE_NOTE (VERSE_KEY TEXT PRIMARY KEY, PLIST_INFO TEXT )";

          database.execSQL(mytableSTR);
          System.out.println(mytableSTR);                 
          
    		SimpleDateFormat formatter = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
    		Date curDate = new Date(System.currentTimeMillis());//获取当前时间 		
    		String    strdate=formatter.format(curDate);  	            	            	
    		// Single quotes are doubled because the plist is placed inside a single-quoted SQL
    		// literal.
    		String    strXMLCHPPlist = rootDict.toXMLPropertyList().toString().replace("'","''");
    	    
    			// The key is the current time to the second plus "_" and a three-digit row number,
    			// so row 7 gets "_007". Different rows saved in the same second stay distinct,
    			// while the same row saved twice within one second replaces the first entry.
    			String sql = "INSERT OR REPLACE INTO VERSE_NOTE" + " (VERSE_KEY, PLIST_INFO) "+ "VALUES ("
    			+" '"+ strdate + String.format("_%03d", posiNum) +"' , '" 
    			+ strXMLCHPPlist  + "'"
    			+" )";  
    			
    		database.execSQL(sql);                    
            database.close();   
	}
        
	/**
	 * Builds the whole chapter in the same interleaved order as AsyncTask_Next. A header with the
	 * title and verse number comes from column 1, followed by each active column's body. p1 counts
	 * the bodies emitted, so the loop ends after SUMofChap of them. For example, with 3 verses in
	 * column 1 and 2 in column 2, idx 0 and 1 each add two bodies and idx 2 adds one, for 5 in
	 * total.
	 */
	public void CopyRowChap(int PosiNum){         
        // 複製整章經文內容

    	int SUMofChap=0;                         
    	String chpTitle="";
    	String VARCHP="";                                	         

        SUMofChap = NUMofARY_1 + NUMofARY_2 + NUMofARY_3 + NUMofARY_4;          
           
        NSArray chpdesc =  (NSArray) rootArray.objectAtIndex( PlayIndexID );   // 目錄清單內的，各章節 plist 路徑描述
        chpTitle = chpdesc.objectAtIndex(0).toString().substring(4);

        //  依照 經文數量，組合文字        
        int p1=0;	        
        int idx=0;
        
        while (p1 < SUMofChap){            
        	if (idx  <  NUMofARY_1){	        		
        		VARCHP = VARCHP + "\r\n";
        		VARCHP = VARCHP + chpTitle+VERSARY_1[idx]+"節\r\n";
        		VARCHP = VARCHP + BODYARY_1[idx  ]+"\r\n";
        		p1=p1+1;
        	}	        	        
        	if ((VERLANG_2 > 0) && (idx  <  NUMofARY_2)){	        		
        		VARCHP = VARCHP + BODYARY_2[idx  ]+"\r\n";
        		p1=p1+1;
        	}	        	        
        	if ((VERLANG_3 > 0) && (idx  <  NUMofARY_3)){	        		
        		VARCHP = VARCHP + BODYARY_3[idx  ]+"\r\n";
        		p1=p1+1;
        	}	        	        	        	        	        
        	if ((VERLANG_4 > 0) && (idx  <  NUMofARY_4)){	        		
        		VARCHP = VARCHP + BODYARY_4[idx  ]+"\r\n";
        		p1=p1+1;
        	}	        	        	        

        	idx=idx+1;
        }   		
        
		  ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		  ClipData clipData = ClipData.newPlainText("row", VARCHP);
		  clip.setPrimaryClip(clipData);	                
    }
    
	/**
	 * Copies every active column's text for the pressed row's verse. The verse number string is
	 * parsed and reduced by one to index each version's arrays, so "5" reads index 4. This assumes
	 * each version's verses run from 1 without gaps.
	 */
	public void CopyRowVers(int PosiNum){         
        // 複製整節經文內容        

        String VARCHP="";                                	         
        String chpTitle="";
        String varapos="";

		String Text1="";
		String Text2="";
		String Text3="";
		String Text4="";        
        varapos =  VERNmOfArray[PosiNum].toString();
      	// A verse number that is not numeric throws NumberFormatException here.
      	int s0=Integer.valueOf(varapos)-1;
		
        if (s0  <  NUMofARY_1){	      		            		
        	System.out.println("1"+BODYARY_1[s0  ]);    		        	
        	Text1=BODYARY_1[s0  ]+"\r\n";
        }else{
        	Text1="";
        }
        if ((VERLANG_2 > 0) && (s0  <  NUMofARY_2)){	      		            		
        	System.out.println("2"+BODYARY_2[s0  ]);    		        	
        	Text2=BODYARY_2[s0  ]+"\r\n";
        }else{
        	Text2="";
        }
        if ((VERLANG_3 > 0) && (s0  <  NUMofARY_3)){	      		            		
        	System.out.println("3"+BODYARY_3[s0  ]);    		        	
        	Text3=BODYARY_3[s0  ]+"\r\n";
        }else{
        	Text3="";
        }        
        if ((VERLANG_4 > 0) && (s0  <  NUMofARY_4)){	      		            		
        	System.out.println("4"+BODYARY_4[s0  ]);    		        	
        	Text4=BODYARY_4[s0  ];
        }else{
        	Text4="";
        }

        NSArray chpdesc =  (NSArray) rootArray.objectAtIndex( PlayIndexID );   // 目錄清單內的，各章節 plist 路徑描述
        chpTitle = chpdesc.objectAtIndex(0).toString().substring(4);
        VARCHP=chpTitle+VERNmOfArray[PosiNum].toString()+"節\n"+Text1+Text2+Text3+Text4;
               
		System.out.println(VARCHP);		        
		ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = ClipData.newPlainText("row", VARCHP);
		clip.setPrimaryClip(clipData);	                
    }
    
	/**
	 * Copies only the pressed row's own text, with the chapter title and verse number as its first
	 * line.
	 */
	public void CopyRowText(int PosiNum){ 
    	    	        	
	    VAR_FONT = NONEGRP;	    
        if (LanguOfArray[PosiNum] == 1) {
	        oneArray= Ver01_Array;
	     }	            	    

	    if (LanguOfArray[PosiNum] == 2) {
	        oneArray= Ver02_Array;
	     }	            	    	    	    	    	    
	    
	    if (LanguOfArray[PosiNum] == 3) {
	        oneArray= Ver03_Array;
	     }	            	    	    	    	    
	    
	    if (LanguOfArray[PosiNum] == 4) {
	        oneArray= Ver04_Array;
	     }	            	    	    	    	    
	    	    	    
	    faceRIGHT  = oneArray.objectAtIndex(1).toString();		
	    
        String varapos="";
        String varachp="";
        varapos = TextsOfArray[PosiNum].toString();        
        NSArray chpdesc =  (NSArray) rootArray.objectAtIndex( PlayIndexID );   // 目錄清單內的，各章節 plist 路徑描述
		varachp=chpdesc.objectAtIndex(0).toString().substring(4)+VERNmOfArray[PosiNum].toString()+"節\r\n"+varapos;
		System.out.println(varachp);
		ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = ClipData.newPlainText("row", varachp);
		clip.setPrimaryClip(clipData);	        
    }      
 
	/**
	 * Installs the long-press menu on the verse list. The dialog's item positions map, in order,
	 * to copy row, copy verse, copy chapter, add verse and add related verses, so the
	 * R.array.str_mark_copy entries must keep that order.
	 */
	public void LongPress() {         	      

		lstChpNode = (ListView)findViewById(android.R.id.list);
		
		lstChpNode.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				System.out.println("onItemLongClick position --> "+position);	
				edit_position =  position;
				//頁眉：選單數據
				String[] list1 = getResources().getStringArray(R.array.str_mark_copy);				
				//弹出对话框选择修改的项目
				final Dialog dialog = new Dialog(b04ShowText.this);  // 这个是弹出对话框的类
				//对话框不显示标题列
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.b04showtext_diag);				
				ListView list = (ListView)dialog.findViewById(R.id.listExample);
				dialog.setCancelable(true);				
			  	ArrayAdapter<String> adapter = new ArrayAdapter<String>( b04ShowText.this, android.R.layout.simple_list_item_1 ,  list1 );
			  	//适配器中设置需要加载给ListView的数据
			  	list.setAdapter(adapter);

				//显示出这个对话框
				dialog.show();				
				// 对话框中的选单，设定监听器
				list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> list, View view, int menu_ID, long arg3) {
						System.out.println("list.setOnItemClickListener --->> "+edit_position);
						// 关闭对话框
						dialog.dismiss();
						switch (menu_ID){
	                        case 0:	                        
	                            CopyRowText(edit_position); 
	                            break;	        
	                            
	                        case 1:	                        
	                        	CopyRowVers(edit_position);
	                            break;	        	                            
	                            
	                        case 2:	                        
	                            CopyRowChap(edit_position); 
	                            break;	        
	                            
	                        case 3:	                        
	                        	AddVersSet(edit_position);
	                            break;	        
	                            
	                        case 4:	                        
	                        	AddREFVersSet(edit_position);	                           	                            
	                            break;	        
						}					 
					}				
				});				
				//注册上下文菜单
				registerForContextMenu(list);
				// Returning true consumes the long press, so onListItemClick does not also run and
				// save the position.
				return true;
			}	
		});
		 // 注册上下文菜单
		 registerForContextMenu(lstChpNode);
    } 	 	
	
	/**
	 * Scales an icon so its width becomes Mwidth/divides pixels, and uses the same factor on both
	 * axes to keep the aspect ratio. For example, a 180x120 bitmap with Mwidth 720 and divides 8
	 * gets factor 0.5 and becomes 90x60.
	 */
	public void FixIcon(int   Mwidth, float divides,  int R_btn_view, int imgfile) {
         	    	
        Bitmap bmpIco = BitmapFactory.decodeResource(getResources(), imgfile); 
        int width = bmpIco.getWidth();  
        int height = bmpIco.getHeight();  

   	    float scaleWidth  = (float)(Mwidth/divides) / width; 
   	    float scaleHeight = (float)(Mwidth/divides) / width; 
   	    Matrix matrix = new Matrix(); 
   	        
   	    //  shrink the graphic 
   	    matrix.postScale(scaleWidth, scaleHeight); 

   	    //  create a new bitmap from the original using the matrix to transform the result 
   	    Bitmap resizedBitmap = Bitmap.createBitmap(bmpIco, 0, 0, width, height , matrix, true);        	            	        	        	   	            	        	    
         	    	
        ImageButton btn_copyIcon=(ImageButton)findViewById( R_btn_view );
   	    btn_copyIcon.setImageBitmap(resizedBitmap);            	        	            	    
	}
    
    /**
     * Loads the chapter directly through AsyncTask_Next on the calling thread; idx is only carried
     * through the call.
     */
    private void AsyncTask_Run(int idx) {        
        AsyncTask_Next(); 	    	
	}
    
    /**
     * Cancels any running online download before starting a new one. GRLscript must hold five
     * strings: URL, file name, directory, expected length and last-entry flag.
     */
    private void AsyncTask_DownLoad(NSArray GRLscript) {	    	
    	
        // 特定網址用的，不間斷續傳下載		
	   	if (download_Online != null) {
            download_Online.cancel(true);
            download_Online = null;
        }
        download_Online = new  download_AsyncOnline();     
        
        download_Online.execute(  
        	GRLscript.objectAtIndex(0).toString(), 
        	GRLscript.objectAtIndex(1).toString(), 
        	GRLscript.objectAtIndex(2).toString(), 
        	GRLscript.objectAtIndex(3).toString(), 
        	GRLscript.objectAtIndex(4).toString()       	
        );        	    		        			
	}

    /**
     * Reloads the current chapter from the databases and rebuilds the list. Each typeface is
     * created only when its font file exists; a typeface left null makes getView fall back to the
     * default font.
     */
    private void AsyncTask_Next() {
        // 預先建立已存在的字型
        if (new File(store_extsd_path, "/bibledb/HKSCSM3U.ttf").exists()) {
            faceTYPE_1 = Typeface.createFromFile(store_extsd_path + "/bibledb/HKSCSM3U.ttf");
        }
        if (new File(store_extsd_path, "/bibledb/LucidaGrande.ttc").exists()) {
            faceTYPE_2 = Typeface.createFromFile(store_extsd_path + "/bibledb/LucidaGrande.ttc");
        }
        if (new File(store_extsd_path, "/bibledb/ZawgyiOne.ttf").exists()) {
            faceTYPE_3 = Typeface.createFromFile(store_extsd_path + "/bibledb/ZawgyiOne.ttf");
        }
        if (new File(store_extsd_path, "/bibledb/Defadroid.ttf").exists()) {
            faceTYPE_4 = Typeface.createFromFile(store_extsd_path + "/bibledb/Defadroid.ttf");
        }
        if (new File(store_extsd_path, "/bibledb/mylai.ttf").exists()) {
            faceTYPE_5 = Typeface.createFromFile(store_extsd_path + "/bibledb/mylai.ttf");
        }
        if (new File(store_extsd_path, "/bibledb/InaiMathi.ttf").exists()) {
            faceTYPE_6 = Typeface.createFromFile(store_extsd_path + "/bibledb/InaiMathi.ttf");
        }
        if (new File(store_extsd_path, "/bibledb/Hanuman.ttf").exists()) {
            faceTYPE_7 = Typeface.createFromFile(store_extsd_path + "/bibledb/Hanuman.ttf");
        }
        if (new File(store_extsd_path, "/bibledb/twu.ttf").exists()) {
            faceTYPE_8 = Typeface.createFromFile(store_extsd_path + "/bibledb/twu.ttf");
        }

        // Re-reading the settings on every load lets changes made in C03LangFour show when this
        // activity becomes visible again.
        getConfig();

        NUMofARY_1=0;
        NUMofARY_2=0;
        NUMofARY_3=0;
        NUMofARY_4=0;

        System.out.println("names1ST[VERLANG_1] "+names1ST[VERLANG_1].toString().substring(4));

        // For example, "40,5,48" gives book 40 and chapter 5; any later fields are ignored here.
        String[] separated = CHAP_VERS.split(",");
        int book_no    = Integer.parseInt(separated[0]);
        int chapter_no = Integer.parseInt(separated[1]);

        // 第一次閱讀時，把 APK 內附的版本複製到 bibledb 目錄
        try {
            // A length of 0 means an existing copy of any size is kept, so the APK asset is copied
            // only when the file is missing. A failure, such as a missing asset, is only logged.
            copyZipFile(names1ST[VERLANG_1].toString().substring(4) + ".sqlite", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NUMofARY_1 = dbQuery(1, names1ST[VERLANG_1].toString().substring(4), book_no, chapter_no);
        System.out.println("NUMofARY_1: "+String.valueOf(NUMofARY_1));

        if (VERLANG_2 > 0){
            NUMofARY_2 = dbQuery(2, names1ST[VERLANG_2].toString().substring(4), book_no, chapter_no);
            System.out.println("NUMofARY_2: "+String.valueOf(NUMofARY_2));
        }
        if (VERLANG_3 > 0){
            NUMofARY_3 = dbQuery(3, names1ST[VERLANG_3].toString().substring(4), book_no, chapter_no);
            System.out.println("NUMofARY_3: "+String.valueOf(NUMofARY_3));
        }
        if (VERLANG_4 > 0){
            NUMofARY_4 = dbQuery(4, names1ST[VERLANG_4].toString().substring(4), book_no, chapter_no);
            System.out.println("NUMofARY_4: "+String.valueOf(NUMofARY_4));
        }

        int SUMofARY = NUMofARY_1 + NUMofARY_2 + NUMofARY_3 + NUMofARY_4;
        System.out.println("SUMofARY: "+String.valueOf(SUMofARY));

        // Sized to the total of all active columns, so each verse row of each version gets exactly
        // one slot.
        TextsOfArray = new String[SUMofARY];
        VERNmOfArray = new String[SUMofARY];
        LanguOfArray = new int[SUMofARY];

        //  各版本經文逐節交錯排列
        int p1=0;
        int idx=0;
        while (p1 < SUMofARY){
            if (idx < NUMofARY_1){
                TextsOfArray[p1] = BODYARY_1[idx];
                VERNmOfArray[p1] = VERSARY_1[idx];
                LanguOfArray[p1] = 1;
                POSofArray[p1]   = idx+1;
                p1=p1+1;
            }
            if ((VERLANG_2 > 0) && (idx < NUMofARY_2)){
                TextsOfArray[p1] = BODYARY_2[idx];
                VERNmOfArray[p1] = VERSARY_2[idx];
                LanguOfArray[p1] = 2;
                POSofArray[p1]   = idx+1;
                p1=p1+1;
            }
            if ((VERLANG_3 > 0) && (idx < NUMofARY_3)){
                TextsOfArray[p1] = BODYARY_3[idx];
                VERNmOfArray[p1] = VERSARY_3[idx];
                LanguOfArray[p1] = 3;
                POSofArray[p1]   = idx+1;
                p1=p1+1;
            }
            if ((VERLANG_4 > 0) && (idx < NUMofARY_4)){
                TextsOfArray[p1] = BODYARY_4[idx];
                VERNmOfArray[p1] = VERSARY_4[idx];
                LanguOfArray[p1] = 4;
                POSofArray[p1]   = idx+1;
                p1=p1+1;
            }
            idx=idx+1;
        }

        // An inactive column has VERLANG 0 and maps to names1ST[0], but LanguOfArray only holds
        // active column numbers, so those arrays are not read for rendering.
        Ver01_Array = (NSArray) rootDict.objectForKey(names1ST[VERLANG_1]);
        Ver02_Array = (NSArray) rootDict.objectForKey(names1ST[VERLANG_2]);
        Ver03_Array = (NSArray) rootDict.objectForKey(names1ST[VERLANG_3]);
        Ver04_Array = (NSArray) rootDict.objectForKey(names1ST[VERLANG_4]);

        setListAdapter(new MyCustomAdapter(this, R.layout.row01text, TextsOfArray));

        if (b04position > 0 && b04position != unusePOSITION){
            int length = TextsOfArray.length;
        }
    }
    
    /**
     * Retry step posted after a failed download that left a partial file; it does nothing when
     * DCSTools.haveInternet reports no connection, and otherwise resumes with GRL_ARY.
     */
    private Runnable  DownContinue = new Runnable() {
		@Override
		public void run() {	         
           if (!DCSTools.haveInternet( (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE) )) {		
				return;
		   }
           
		   AsyncTask_DownLoad(GRL_ARY);		   
		}
    };
        
    /**
     * Copies one file from the APK's assets/bibledb into the storage bibledb directory while
     * reporting progress. Its parameters are file name, expected size and last-entry flag.
     */
    class download_AsyncTask extends AsyncTask<String, Boolean, Integer> {
    	
    	String IS_LAST = "0";  //  是否為最後一筆
     	@Override
        protected Integer doInBackground(String... params) { 		   
    		String  microSD = "/bibledb/";      //内部存储的私有档案
    		
            String  fileSTORE  =   params[0];  
            long    fSIZE       =  Long.parseLong(params[1]);               
            IS_LAST  =  params[2];
        	   
    		// 顯示於進度對話框的檔名
    		download_AsyncTask_run = params[0];  
       	  		    	    		    		  
       	    PackageManager pm = getPackageManager();
    		ApplicationInfo ai=null;
    		
    		InputStream is=null;
    		String apkName=null;

    		try {
    			ai = pm.getApplicationInfo( getPackageName(), 0);
    			apkName=ai.sourceDir;
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		}

			Log.v("ola_log","1912-- " +"assets"+microSD+fileSTORE);

                // Reads the asset straight from the APK zip through the sourceDir path.
                try {
                	ZipFile zipFile=new ZipFile(apkName);
                	ZipEntry entry = zipFile.getEntry("assets" +microSD+ fileSTORE);
                	is = zipFile.getInputStream(entry);
                } catch (IOException e) {
                	e.printStackTrace();
                }
       	 
       	  		// 自 APK 內複製檔案               
                File DirsPath = new File(store_extsd_path+microSD );	        	        
        		DirsPath.mkdirs();	                                
        		
                // 另存的目標檔案        		
        		File myfile= new File(store_extsd_path+microSD , fileSTORE);			 				
        	     
        	    // An existing file at least as long as the expected size counts as done; a shorter
        	    // one is deleted and copied again.
        	    if ( myfile.exists() ){ 
        		   if ( myfile.length() >= fSIZE ){
        			return 1;
        		   }else{
					   System.out.println("----- exfile.delete() "+String.format("%d" ,myfile.length()));    
        			   myfile.delete();		       			   
        		   }
                }	        	    

    	        try {
             
    	        	OutputStream myOutput =  new FileOutputStream( myfile.toString() );
    	        	
    	        	byte[] buffer = new byte[1024];
                 
    	        	long total = 0;
    	        	int count=0;                 
    	        	while ((count = is.read(buffer)) != -1)  {
    	        		myOutput.write(buffer, 0, count);                     
    	        		total += count;
    	        		// Percent of the expected size; for example 512000 of 2048000 bytes gives
    	        		// 25.
    	        		download_status_int =  (int) ((total * 100) / fSIZE);                    	        
    	        		sendBufferingBroadcast();                                     	            		
    	        	}                 
              	                                  
    	        	myOutput.flush();
    	        	myOutput.close();                 
    	        	is.close();
    	        	return 1;
            	    
    	        } catch (FileNotFoundException e0) {
    			    e0.printStackTrace();
    			    return 0;
    		    } catch (IOException e2) {
    			    e2.printStackTrace();
    			    return 0;
    		    }       			    
        }                          

        /**
         * A flag of "0" moves the chain to the next index; the last entry sends the completion
         * broadcast, which closes the dialog, and then loads the chapter.
         */
        @Override
		protected void onPostExecute(Integer result) {            		    		
			if (IS_LAST.equals("0")) {
				download_AsyncTask_idx=download_AsyncTask_idx+1;            	    	
				AsyncTask_Run(download_AsyncTask_idx);
			}else{		        	
				sendBufferCompleteBroadcast();    //停止廣播
				AsyncTask_Next();
			}		        	  
    	}                	
    }   
      
    /**
     * Downloads one URL into "<name>.down" with resume support, and renames it to the final name
     * in onPostExecute.
     */
    class download_AsyncOnline extends AsyncTask<String, Boolean, Integer> {
    	
        String download_AsyncTask_str;
    	String IS_LAST = "0";  //  是否為最後一筆
    	String CACHE_NAME="";
    	String STORE_NAME="";
        RandomAccessFile outStream=null;
    	
     	@Override
        protected Integer doInBackground(String... params) {
     		
            String      urlFILE  =   params[0];      //  有完整網址
            String      fileSTORE=   params[1];      //  儲存檔名
            String      sotrePATH=   params[2];      //  儲存目錄
            String      fileLength  =  params[3];      //  網站目錄檔內 長度
            IS_LAST  =  					params[4];
        	Log.v("ola_log","897--" + "urlFILE     " + urlFILE);	                            		 
        	Log.v("ola_log","897--" + "fileSTORE   " + fileSTORE);	                            		 
        	Log.v("ola_log","897--" + "sotrePATH   " + sotrePATH);	                            		 
        	Log.v("ola_log","897--" + "fileLength  " + fileLength);	                            		 
        	Log.v("ola_log","897--" + "IS_LAST     " + IS_LAST);	                            		 

    		// 顯示於進度對話框的檔名
    		download_AsyncTask_run = params[1];  
    		
            download_AsyncTask_str = sotrePATH + fileSTORE;
	        	    		  			    					 	    		
            File DNdirs = new File(sotrePATH);
        	DNdirs.mkdirs();	                                                                                                       
	     
    		// STORE_NAME is set before the early return; CACHE_NAME stays "" in that case, so
    		// onPostExecute finds no cache file to rename.
    		File myfile= new File( sotrePATH, fileSTORE );                        
    		STORE_NAME = myfile.toString();           
    		if ( myfile.exists() ){
              // An existing final file at least as long as the listed length counts as done; a
              // shorter one is deleted.
              if ( myfile.length() >= Integer.valueOf(fileLength).intValue() ){	        			   	                        			   	  	    
            	return 1;
              }else{ 
            		Log.v("ola_log","897--" + "刪除原有檔案  exfile.length()   " + String.valueOf(myfile.length())	);	                            		 
            		myfile.delete();		       			   
              }
            }	        	    

    		// 除存為temp檔，並指定副檔
    		File mycach= new File( sotrePATH, fileSTORE+".down" );		
    		CACHE_NAME = mycach.toString();     
          	// The partial file's current length is the offset where the download resumes.
          	long sotreSTAT =0;
    		if ( mycach.exists() ){   
            	sotreSTAT = 	mycach.length();
            }
    	    
          	try {

          		URL urlStream=new URL( urlFILE );          		
          		// The first connection only reads the total length. When the server reports none,
          		// getContentLength returns -1, the check below passes, and the task reports
          		// success.
          		HttpURLConnection urlC = (HttpURLConnection) urlStream.openConnection();

                long lenghtOfFile = urlC.getContentLength();	    		   
            	urlC.disconnect();
                
            	Log.v("ola_log","897--" + "lenghtOfFile " + lenghtOfFile);	                            		 
            	Log.v("ola_log","897--" + "sotreSTAT    " + sotreSTAT);	                            		 

                // 若已經下載完成，就不要重覆下載
        		if (sotreSTAT >= lenghtOfFile ) {
	                		
        			Log.v("ola_log","897--" + "if ( sotreSTAT >= lenghtOfFile )");	                            		
        			Log.v("ola_log","897--" + "若巳經下載了，就不要重履下載");	                            		 
        			                         
        			return 1;
        		}
                
                int count;

            	// The Range header asks for the rest of the file from the cached offset; for
            	// example 40000 cached bytes send "bytes=40000-".
            	HttpURLConnection connect = (HttpURLConnection) urlStream.openConnection();
            	// enter the user agent of your client.
            	connect.setReadTimeout( 6000 ); //set TimeOut to 6 secound
            	connect.setRequestProperty("User-Agent", "NetFox");
            	// HTTP bytes-specifier
            	connect.setRequestProperty("RANGE",  String.format("bytes=%d-",   sotreSTAT ));
                InputStream inStream = new BufferedInputStream(connect.getInputStream() );
               
                // 自上次中斷的位置續寫
                outStream = new RandomAccessFile(mycach,"rw");
                // Seeking to the end of the existing bytes makes the new data append instead of
                // overwriting.
                outStream.seek( sotreSTAT );

                byte data[] = new byte[1024];
                long total = sotreSTAT;

                while ((count = inStream.read(data)) != -1) {
                    outStream.write(data, 0, count);                     
                    total += count;             
                    // Progress includes the bytes already cached, so 40000 cached plus 10000 new
                    // out of 100000 shows 50.
                    download_status_int =  (int) ((total * 100) / lenghtOfFile);                    	        			                                    
                    sendBufferingBroadcast();                                     	            		                
                }                       	                	  				    		
                inStream.close();
                outStream.close();
                connect.disconnect();
              
          	} catch (IOException e) { 
          		
              // Closes the partial file and keeps it, so a later retry can resume from its length.
              try {
            	  if (outStream != null) outStream.close();
              } catch (IOException e1) {
                  e1.printStackTrace();
              }       
              e.printStackTrace();

    		  return 0;              
     	  	}       

		  return 1;      	             
	    }                          

      /**
       * On success the .down file is renamed to the final name and the chain continues. On failure
       * a retry is scheduled 5 ms later, but only when a partial file exists.
       */
      @Override
      protected void onPostExecute(Integer result) {      		  
    		// "0" = 失敗 "1" = 完成 
			int return_status=result.intValue();		                             	  			
			File miscach= new File(CACHE_NAME);         		
			File mistore=new File(STORE_NAME);
			
			if ( return_status==1  ){     
				
	        	GRL_ARY=null;
	   			System.out.println("DownLoad: "+"OK....");    			

   				if (miscach.exists()){
   					miscach.renameTo(mistore);		       			   
   				}                
				
				if (IS_LAST.equals("0")) {
					download_AsyncTask_idx=download_AsyncTask_idx+1;            	    	
					AsyncTask_Run(download_AsyncTask_idx);
				}else{		        	
					sendBufferCompleteBroadcast();    //停止廣播 

					AsyncTask_Next();           
				}		        	  

			}else{
	   			System.out.println("DownLoad: "+"FAIL..");    			

				if (miscach.exists()){
				
			        handler.postDelayed(DownContinue, 5);

				}
			}                             
		}                	
    } 
	  
    //-----------------------------------------------------
    //  
    // 經文列表的 Adapter
    //
    //-----------------------------------------------------
    public  class MyCustomAdapter extends ArrayAdapter<String> {

        public MyCustomAdapter(Context context, int textViewResourceId, String[] stringArray) {        	
            super(context, textViewResourceId, stringArray);                        
        }

        /**
         * Reuses each recycled row's ViewHolder, then picks colours, typeface and alignment from
         * the config of the row's column.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;                    	            	
            if (convertView == null) {
                    
                convertView = getLayoutInflater().inflate(R.layout.row01text, parent, false);
                
                holder = new ViewHolder();
                
                holder.textView = (TextView)convertView.findViewById(R.id.weekofday);                   
                convertView.setTag(holder);
            } else {
                // 加快 ListView.
                holder = (ViewHolder)convertView.getTag();
            }
                                   
            holder.textView.setTextSize(FONT_SIZE);
        	
		    VAR_FONT = NONEGRP;	    
            if (LanguOfArray[position] == 1) {
			    VAR_FONT = 	FONTSTYLE_1;	    	    
		        oneArray= Ver01_Array;
		     }	            	    
		    
		    if (LanguOfArray[position] == 2) {
			    VAR_FONT = 	FONTSTYLE_2;	    	    	    			        	        
		        oneArray= Ver02_Array;
		     }	            	    	    	    	    	    
		    
		    if (LanguOfArray[position] == 3) {
			    VAR_FONT = 	FONTSTYLE_3;	    	    	    			        	        
		        oneArray= Ver03_Array;
		     }	            	    	    	    	    	    
		    
		    if (LanguOfArray[position] == 4) {
			    VAR_FONT = 	FONTSTYLE_4;	    	    	    				    
		        oneArray= Ver04_Array;
		     }	            	    	    	    	    	    	    	    
		    
		    faceRIGHT  = oneArray.objectAtIndex(2).toString();		
		    
            String faceTYPE  = oneArray.objectAtIndex(3).toString();
            
            // Colours are looked up by the column's style index. Element 0 is the text colour and
            // element 1 the background, and both must be strings that Color.parseColor accepts,
            // such as "#RRGGBB".
            if ( VAR_FONT != NONEGRP  ){

                NSArray ColorSTR=(NSArray) ColorDict.objectForKey(ColorArray[VAR_FONT]);
                String     MYltxtSTR = ColorSTR.objectAtIndex(0).toString();        	       	       	    	
            	String     MYlbakSTR = ColorSTR.objectAtIndex(1).toString();        	                       			

                holder.textView.setBackgroundColor( Color.parseColor(MYlbakSTR) );        	            	    
            	holder.textView.setTextColor(       Color.parseColor(MYltxtSTR) );        	        	                	       
            }

    		// 設定 typeface對象
        	holder.textView.setTypeface(null);
        	if (faceTYPE.equals("1")) holder.textView.setTypeface(faceTYPE_1);
        	if (faceTYPE.equals("2")) holder.textView.setTypeface(faceTYPE_2);
        	if (faceTYPE.equals("3")) holder.textView.setTypeface(faceTYPE_3);
        	if (faceTYPE.equals("4")) holder.textView.setTypeface(faceTYPE_4);
        	if (faceTYPE.equals("5")) holder.textView.setTypeface(faceTYPE_5);
        	if (faceTYPE.equals("6")) holder.textView.setTypeface(faceTYPE_6);
        	if (faceTYPE.equals("7")) holder.textView.setTypeface(faceTYPE_7);
        	if (faceTYPE.equals("8")) holder.textView.setTypeface(faceTYPE_8);

        	// "1" right-aligns the row and puts the verse number after the text; any other value
        	// puts the number first.
        	if (faceRIGHT.equals("1")){
        		holder.textView.setGravity(Gravity.RIGHT);            		        		
        		holder.textView.setText( String.format("%s  %s", TextsOfArray[position].toString()  , VERNmOfArray[position].toString() ));            			        		        		            		        		
        	}else{
        		holder.textView.setGravity(Gravity.LEFT);            		        		
        		holder.textView.setText( String.format("%s  %s", VERNmOfArray[position].toString() , TextsOfArray[position].toString() ));            		        		
        	}         
            return convertView;
        }
 
        @Override
        public boolean isEnabled(int position) {
            // Every row stays clickable, so each tap reaches onListItemClick.
            return true;
        }
        
    }
                	    
    public static class ViewHolder {
        public TextView textView;                 	                        
    }
        
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// This is our one standard application action...
		menu.add(0,   0, 0, getText(R.string.str_setting)).setIcon(android.R.drawable.ic_menu_preferences);
    	return super.onCreateOptionsMenu(menu);
    }    
        	
	@Override
    protected void onListItemClick(ListView list, View view, int position, long id) {		
		PosItionUPD(position);
    }      
  
    /**
     * Saves the tapped row under FIELD_NAME 'b04position' for getConfig to read. INSERT OR REPLACE
     * overwrites an earlier row only when a uniqueness constraint on the table matches.
     */
    public void  PosItionUPD(int InsideInt) {
    	
		String sql = 
		"INSERT OR REPLACE INTO FIELDS" + " (FIELD_NAME, FIELD_DATA) "+ "VALUES ("
		+" 'b04position'"
		+" ,  '"+ String.valueOf(InsideInt) + "'"
		+" )";  

		database = DBhelper.getWritableDatabase();
		database.execSQL(sql);	            	            
		System.out.println("保存頁面點選記錄:"+sql);	            
				
		database.close();		    	
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
    	switch (item.getItemId()) {
    	case 0:			
    		Intent Inscn = new Intent();
		    Inscn.setClass(     b04ShowText.this, C03LangFour.class );
    		
    		startActivity(Inscn);    		
    		break;
    	}	
    	return super.onOptionsItemSelected(item);
    }
	
    @Override
      protected void onDestroy() {
      super.onDestroy(); 
      // Removes any pending retry so it cannot start a download after the activity is gone; the
      // two receivers are the ones registered in onCreate.
      handler.removeCallbacks(DownContinue);
      unregisterReceiver(broadcastBufferReceiver);
      unregisterReceiver(broadcast_Down_Receiver);
       
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 與 onStart 的 registerReceiver 成對
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();     	  
    	
		download_AsyncTask_idx=0;
	    AsyncTask_Run(download_AsyncTask_idx);  
        
        //---- 監聽播放器的操作訊息 -----
        registerReceiver(broadcastReceiver   ,new IntentFilter("org.cynevan.share35.AudioBibleKhmer.seekprogress"));  	    	               
        
        if ( !b03player.boolPlayIsPause ){
	        FixIcon(sp_width, 8.0f, R.id.btn_Play, R.mipmap.btn_pause);            	                	
        }else{ 
	        FixIcon(sp_width, 8.0f, R.id.btn_Play, R.mipmap.btn_play);                        	        
        } 
    }    
    
	/**
	 * Reads one version's verses for a book and chapter, ordered by verse number, into that
	 * column's arrays and returns the count. The table has the same name as the database file.
	 * openOrCreateDatabase creates an empty file when none exists, and a query on it then fails
	 * because the table is missing. A langNum outside 1 to 4 only returns the count.
	 */
	private int dbQuery(int langNum, String DBname , int book_no , int chapter_no ) {		

		String DBPATH =  MEDIA_PATH + "/bibledb/"+DBname+".sqlite"; 
		database = SQLiteDatabase.openOrCreateDatabase( DBPATH ,null);       

		String sqlStr = " select " +
				" c6verse_no" +
				" , c1content" +
		" from " + DBname + 
		" where " +
		"    c4book_no = '" + String.valueOf(book_no) +"'" +  
		" and  c5chapter_no" +
		" = '" + String.valueOf(chapter_no) +"'" +				
		"  order by c6verse_no";

		System.out.println(sqlStr);
    
		// Clears the shared scratch arrays, so earlier versions' rows cannot leak into this one's
		// copy.
		for(int i=0;i<NONEGRP;i++){
			TMPofArray[i]=null; 
			VERofArray[i]=null; 
		}
		int PosItion = 0;        
		
		Cursor cursor = database.rawQuery(sqlStr, null);       

		while (cursor.moveToNext()) {  
			String verseno = cursor.getString(cursor.getColumnIndex("c6verse_no"));
			String content = cursor.getString(cursor.getColumnIndex("c1content"));			

			TMPofArray[PosItion]=content; 
			VERofArray[PosItion]=verseno;     	    		
        	
			PosItion++;
		}
		cursor.close();
    
		database.close();

		if ( langNum == 1 ) {
    	    BODYARY_1   = new String[PosItion];
    	    VERSARY_1   = new String[PosItion];
    	    for(int idx = 0; idx < PosItion; idx++){
    	    	BODYARY_1[idx] = TMPofArray[idx];
    	    	VERSARY_1[idx] = VERofArray[idx];    	    	    
    	    }   	        
        }        
        
		if ( langNum == 2 ) {
    	    BODYARY_2   = new String[PosItion];
    	    VERSARY_2   = new String[PosItion];
    	    for(int idx = 0; idx < PosItion; idx++){
    	    	BODYARY_2[idx] = TMPofArray[idx];
    	    	VERSARY_2[idx] = VERofArray[idx];    	    	    	    	    	    	    	    	    	   
    	    }   	        
        }        

		if ( langNum == 3 ) {
    	    BODYARY_3   = new String[PosItion];
    	    VERSARY_3   = new String[PosItion];
    	    for(int idx = 0; idx < PosItion; idx++){
    	    	BODYARY_3[idx] = TMPofArray[idx];
    	    	VERSARY_3[idx] = VERofArray[idx];    	    	    	    	    	    	    	    	    	   
    	    }   	        
        }        

		if ( langNum == 4 ) {        	   
    	    BODYARY_4   = new String[PosItion];
    	    VERSARY_4   = new String[PosItion];
    	    for(int idx = 0; idx < PosItion; idx++){
    	    	BODYARY_4[idx] = TMPofArray[idx];
    	    	VERSARY_4[idx] = VERofArray[idx];    	    	    	    	    	    	    	    	    	   
    	    }   	        
		}      
		   
		   return PosItion;
	}

	/**
	 * Copies assets/bibledb/<name> from the APK into the storage bibledb directory unless a file
	 * at least fileLength bytes long is already there. A missing asset entry throws, and the
	 * caller in AsyncTask_Next catches it.
	 */
	private void copyZipFile(String fileSTORE, long fileLength) throws IOException {
		// 自 APK 內的 assets 複製檔案至 bibledb 目錄
		new File(store_extsd_path+"/bibledb/").mkdirs();
		File myfile= new File(store_extsd_path+"/bibledb/" , fileSTORE);
		System.out.println("----- copyFile "+myfile.toString());
		System.out.println("----- file_Leng "+String.format("%d" ,fileLength));

		if ( myfile.exists() ){
			if ( myfile.length() >= fileLength ){
				return;
			}
			System.out.println("----- exfile.delete() "+String.format("%d" ,myfile.length()));
			myfile.delete();
		}

		PackageManager pm = getPackageManager();
		String apkName=null;
		try {
			apkName = pm.getApplicationInfo( getPackageName(), 0).sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		ZipFile zipFile=new ZipFile(apkName);
		InputStream is = zipFile.getInputStream(zipFile.getEntry("assets/bibledb/" + fileSTORE));

		OutputStream myOutput =  new FileOutputStream( myfile.toString() );
		byte[] buffer = new byte[1024];
		int count;
		while ((count = is.read(buffer)) != -1)  {
			myOutput.write(buffer, 0, count);
		}
		myOutput.flush();
		myOutput.close();
		is.close();
	}

	/**
	 * Copies a font asset into the files directory unless a file with that name exists; the
	 * available() value is only logged.
	 */
	private void copyFontFile(String fileSTORE) throws IOException {
		// 自 assets 複製字型檔至內部存储
		InputStream is = getResources().getAssets().open("bibledb/" + fileSTORE);
		int size = is.available();
		if (size > 0){
			System.out.println("----- (size > 0) "+String.valueOf(size));
		}else{
			System.out.println("***** (size < 0) ");
		}

		if (new File(getFilesDir().getAbsolutePath() + "/", fileSTORE).exists()){
			return;
		}

		OutputStream myOutput = new FileOutputStream(getFilesDir().getAbsolutePath() + "/" + fileSTORE);
		System.out.println("----- copyFile "+getFilesDir().getAbsolutePath() + "/" + fileSTORE);
		byte[] buffer = new byte[1024];
		int count;
		while ((count = is.read(buffer)) != -1)  {
			myOutput.write(buffer, 0, count);
		}
		myOutput.flush();
		myOutput.close();
		is.close();
	}
	
	 /**
	  * Sends the current percent and file name with buffering "1"; the receiver opens the progress
	  * dialog on the first of these.
	  */
	 private       void sendBufferingBroadcast() {	    	
	    			//以 Intent 傳遞資料
				    bufferIntent.putExtra("buffering", "1");
				    bufferIntent.putExtra("StatusValue",  String.format("%d" ,download_status_int) );
				    bufferIntent.putExtra("Mp3SaveName",  download_AsyncTask_run );
	    		                
				    sendBroadcast(bufferIntent);
	  }
	    
	  /**
	   * Only "buffering" changes to "0", so the earlier StatusValue and Mp3SaveName extras are
	   * still on the reused Intent.
	   */
	  private       void sendBufferCompleteBroadcast() {	    	

 		    //以 Intent 傳遞資料
		    bufferIntent.putExtra("buffering", "0");
		    sendBroadcast(bufferIntent);
	  }
	  
	  /**
	   * Handles this activity's own copy progress. "buffering" must be present because it is
	   * parsed without a null check; 0 closes the dialog and 1 opens it if needed. The progress is
	   * applied before the switch, so the broadcast that creates the dialog does not set its
	   * progress.
	   */
	  private void showPD(Intent dataIntent) {            
		    String iBUFFERING =dataIntent.getStringExtra("buffering");
		    String iStatusVal =dataIntent.getStringExtra("StatusValue");
		    String iMp3SaveName =dataIntent.getStringExtra("Mp3SaveName");		    
		    int svalue=0;
		    int buff_value=Integer.parseInt(iBUFFERING);

		    if ( iStatusVal != null  ){
		    	svalue = Integer.parseInt(iStatusVal);
		    }                     
		    
		    if (pdBuff != null){
			    pdBuff.setProgress(svalue);          // 顯示進度條                    
				pdBuff.setMessage( Html.fromHtml( this.getText(R.string.str_b04filePrep)+"<br>"+iMp3SaveName ) );		    
		    }
		    
		    switch (buff_value) {
	      	 	case 0:
		      	 	if (pdBuff != null){
	        	 	   	pdBuff.dismiss();
	        	 	   	pdBuff = null ;		      	 		
		      	 	}
				    break;					    	
		    	case 1:
			    	   BufferDialogue( iMp3SaveName );
			    	   break;
		    }
		    
	  }

	  /**
	   * Same handling for download broadcasts, plus two codes: 2 resets the play icon, and 3 shows
	   * the failure text and closes the dialog 6 seconds later through Off_pdBuff.
	   */
	  private void showPD_Down(Intent dataIntent) {            
		    String iBUFFERING =dataIntent.getStringExtra("buffering");
		    String iStatusVal =dataIntent.getStringExtra("StatusValue");
		    String iMp3SaveName =dataIntent.getStringExtra("Mp3SaveName");		    
		    int svalue=0;
		    int buff_value=Integer.parseInt(iBUFFERING);

		    if ( iStatusVal != null  ){
		    	svalue = Integer.parseInt(iStatusVal);
		    }                     

		    // 只顯示儲存路徑之後的檔名
		    if ( iMp3SaveName != null && iMp3SaveName.length() > store_extsd_path.length() ){
		    	iMp3SaveName = iMp3SaveName.substring(store_extsd_path.length()+1);
		    }
		    
		    if (pdBuff != null){
			    pdBuff.setProgress(svalue);          // 顯示進度條                    
				pdBuff.setMessage( Html.fromHtml( getString(R.string.str_b02_download)+"<br>"+iMp3SaveName ) );		    
		    }
		    
		    switch (buff_value) {
	      	 	case 0:
		      	 	if (pdBuff != null){
	        	 	   	pdBuff.dismiss();
	        	 	   	pdBuff = null ;		      	 		
		      	 	}
				    break;					    	
		    	case 1:
			    	   BufferDialogue( iMp3SaveName );
			    	   break;
		    	case 2:
			    	   FixIcon(sp_width, 8.0f, R.id.btn_Play, R.mipmap.btn_play);
			    	   break;
		    	case 3:
		    		   if (pdBuff != null){
		    			   pdBuff.setMessage(getString(R.string.str_DownFail));
		    			   handler.postDelayed(Off_pdBuff, 6000);
		    		   }
		    		   break;
		    }
	  }

	  public void btn_back(View view) {
		    finish();
		}  	

	  public void btn_config(View view) {
		  Intent Inscn = new Intent();
		  Inscn.setClass(     b04ShowText.this, C03LangFour.class );
		    		
		  startActivity(Inscn);         
	  }	  	  

      /**
       * Creates at most one dialog, a non-cancelable horizontal bar from 0 to 100; later
       * broadcasts only update it.
       */
      private void BufferDialogue(String osStr) {  
    	    if (pdBuff == null) {
        	    pdBuff = new ProgressDialog(b04ShowText.this);              
        	    pdBuff.setTitle(this.getText(R.string.str_prompt));  
        	    pdBuff.setMessage(this.getText(R.string.str_b04filePrep));  
        	    pdBuff.setIndeterminate(false);  
        	    pdBuff.setMax(100);
        	    pdBuff.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);            
        	    pdBuff.setCancelable(false);
        	    pdBuff.show();              	    	
    	    }     	    
    	}  
      
	 @Override
	 public void onStartTrackingTouch(SeekBar seekBar) {
	    	     
    }
	    
	 @Override
	 public void onStopTrackingTouch(SeekBar seekBar) {
	    	     
 	}
	 
 	/**
 	 * Only user drags are handled: the time labels are updated, the position is broadcast, and the
 	 * shared flag is set to paused.
 	 */
 	@Override
 	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		//	判斷是否是用戶操作的進度
		if(fromUser){						
			//	顯示在名稱欄上當前拖曳到的進度
			int seekPos = seekBar.getProgress();
			str_timeStart.setText(sectoTimeStr(seekPos));	//	現在的播放時間
			str_timeLeft.setText("-"+sectoTimeStr(seekBar.getMax()-seekPos));	//	距離結束時間剩餘多久
			
			//傳遞seekbar progress到service播放
			seekBar_intent.putExtra("seekpos", seekPos);
			sendBroadcast(seekBar_intent);   //準備activ抓到的廣播
			
            //	標記為暫停
            if (!b03player.boolPlayIsPause){
            	b03player.boolPlayIsPause=true;	            	
			}			
		}		
 	}
 	
  	/**
  	 * Converts milliseconds to mm:ss; 125000 gives "02:05". For -5000, integer division gives 0
  	 * minutes and -5 seconds, which is clamped to "00:00".
  	 */
  	public	String sectoTimeStr(int msec1000){		
		int min = (msec1000/1000)/60; //	分
		int sec = (msec1000/1000)%60; //	秒
		if(sec<0) sec=0;
		return String.format("%02d:%02d",min,sec);
	}      
	    
    private BroadcastReceiver  broadcastBufferReceiver= new BroadcastReceiver() {
		//接收server傳來的資料-
        @Override
		  public void onReceive(Context arg0, Intent dataIntent) {
		     showPD(dataIntent);
		  } 
    };    	
    
    private BroadcastReceiver  broadcast_Down_Receiver= new BroadcastReceiver() {
		//接收server傳來的資料-
        @Override
		  public void onReceive(Context arg0, Intent dataIntent) {
		     showPD_Down(dataIntent);
		  } 
    };      
    
    //移除對話框視窗
    private Runnable  Off_pdBuff = new Runnable() {
    	@Override
    	public void run() {
		    if (pdBuff != null){
	        	pdBuff.dismiss();
	        	pdBuff = null ;
		    }
		}
    };
    
    private BroadcastReceiver  broadcastReceiver= new BroadcastReceiver() {
	    //接收播放服務傳來的資料
        @Override
        public void onReceive(Context arg0, Intent intent) {		    	
		  updateUI(intent);
	   }  	    		
    };
    
    /**
     * Applies the playback position and length (in milliseconds) from the playback broadcast. When
     * the broadcast's chapter index differs from this screen's, the screen moves to that chapter
     * and reloads.
     */
    private       void updateUI(Intent intent) {
	    int max = Integer.parseInt(intent.getStringExtra("mediamax"));
	    seekBar.setMax(max);
	    int counter  = Integer.parseInt(intent.getStringExtra("counter"));

	    seekBar.setProgress(counter);
    	str_timeStart.setText(sectoTimeStr(counter));
    	str_timeLeft.setText("-"+sectoTimeStr(seekBar.getMax()-counter));

	    //自動往下一個播放跳
	    int PlayIndexID_tmp  = Integer.parseInt(intent.getStringExtra("PlayIndexID"));

	    if (PlayIndexID_tmp != PlayIndexID){
	        PlayIndexID=PlayIndexID_tmp;

	        ShowText_next();
	        AsyncTask_Next();         
	    }
    }
        
    /**
     * Toggles the shared pause flag. On play it starts the service first if it is not running,
     * passing the chapter index as a string, and then broadcasts the play or pause command.
     */
    public void act_play(View view) {

        if (b03player.boolPlayIsPause){
        	b03player.boolPlayIsPause = false;	            	        		            		            	
			
  			if ( !isMyServiceRunning() ){
  			    Intent svc = new Intent(this, b05PlayService.class);
  			    
  			    System.out.println("StartService");	    
  			  
  			    svc.putExtra("PlayIndexID", String.valueOf( PlayIndexID ) );
  			    
			    this.startService(svc);         
  			}

		    ctrlIntent.putExtra("userCTRL", "play");	    	            
            FixIcon(sp_width, 8.0f, R.id.btn_Play, R.mipmap.btn_pause);        			               
        }else{     
        	b03player.boolPlayIsPause = true;	        
        	ctrlIntent.putExtra("userCTRL", "pause");
            FixIcon(sp_width, 8.0f, R.id.btn_Play, R.mipmap.btn_play);                    
        }         
        sendBroadcast(ctrlIntent); 
	}
    
    /**
     * Matches running services by fully qualified class name.
     */
    boolean isMyServiceRunning()    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("org.cynevan.share35.AudioBibleKhmer.b05PlayService".equals(service.service.getClassName())) { 
                return true;
            }
        }
        return false;
    } 	
    /**
     * Clears the saved row and sends "prev", then wraps the index from 0 to the last chapter. The
     * index changes even when ShowText_next then refuses the chapter, and in that case the shown
     * text is not reloaded.
     */
    public void act_prev(View view) {
		PosItionUPD(0);
	    
	    ctrlIntent.putExtra("userCTRL", "prev");
	    sendBroadcast(ctrlIntent); 	    

        b03player.boolPlayIsPause = false;
        FixIcon(sp_width, 8.0f, R.id.btn_Play, R.mipmap.btn_pause);        			               
	    
	    if ( PlayIndexID > 0 ){                    
	    	PlayIndexID=PlayIndexID-1;
	    }else{ 
	    	PlayIndexID=rootArray.count() -1;
	    } 
	    
	    // Start lets start service
  		if ( !isMyServiceRunning() && (!( var_text_play == 1) )  ){
  		    Intent svc = new Intent(this, b05PlayService.class);
  		    System.out.println("StartService");	    
  		  
  		    svc.putExtra("PlayIndexID", String.valueOf( PlayIndexID ) );
  		    
		    startService(svc);         
  		}	    
	    
	      if ( !ShowText_next() ) return;

        AsyncTask_Next();         
	}
    
    /**
     * Mirror of act_prev; from the last chapter the index wraps to 0.
     */
    public void act_next(View view) {
		PosItionUPD(0);
	    	    	    	    
        ctrlIntent.putExtra("userCTRL", "next");	    	            
        sendBroadcast(ctrlIntent); 	    	        

        b03player.boolPlayIsPause = false;
        FixIcon(sp_width, 8.0f, R.id.btn_Play, R.mipmap.btn_pause);        			               
	    
		if ( PlayIndexID < (rootArray.count()-1) ){                    
	    	PlayIndexID=PlayIndexID+1;
	    }else{ 
	    	PlayIndexID= 0;
	    } 	   
	    
	    // Start lets start service
  		if ( !isMyServiceRunning() && (!( var_text_play == 1) )  ){
  		    Intent svc = new Intent(this, b05PlayService.class);
  			    
  		    System.out.println("StartService");	    
  		  
  		    svc.putExtra("PlayIndexID", String.valueOf( PlayIndexID ) );
  		    
		    startService(svc);         
  		}	      
	    
		if ( !ShowText_next() ) return;  		
        AsyncTask_Next();         
	}

  /**
   * Accepts the chapter at PlayIndexID only when its entry has a non-empty descriptor at element
   * 3. Unless the MD5 of ANDROID_ID plus SKU_PREMIUM equals b03player.isBuyTEXT, it also accepts
   * only books 1 and 40. CHAP_VERS and the title change only on acceptance.
   */
  public boolean ShowText_next() {
    	    
      NSArray chpdesc =  (NSArray) rootArray.objectAtIndex( PlayIndexID );   // 目錄清單內的，各章節 plist 路徑描述
      
      if (chpdesc.count() == 3){
      	Toast.makeText( b04ShowText.this , getString(R.string.str_b03_no_text) , Toast.LENGTH_SHORT).show();
      	return false;        	
      }
      
      if (chpdesc.objectAtIndex(3).toString().length() < 1){
      	Toast.makeText( b04ShowText.this , getString(R.string.str_b03_no_text) , Toast.LENGTH_SHORT).show();
      	return false;        	          	
      }

      // 體驗帳號只開放書卷 1 及 40，供使用者試用
      String ANDROID_ID = getLocalMacAddress();
		String SKU_PREMIUM = DCSTools.SKU_PREMIUM;  

		String CHKSTR = ANDROID_ID + SKU_PREMIUM;		
		String MD5 = DCSTools.getMD5(   CHKSTR.getBytes() );	

		// Called before the comparison below, which reads b03player.isBuyTEXT.
		b03player.purchase_info( getFilesDir().getPath() );        

        String CHAP = chpdesc.objectAtIndex(0).toString().substring(4);        
         
        String CHAP_VERS_TMP = chpdesc.objectAtIndex(3).toString().substring(0);
        String[] separated = CHAP_VERS_TMP.split(",");
        int book_no = Integer.parseInt(separated[0]);    
        	                                                                              
    	System.out.println("CHAP_VERB  --- "+ CHAP_VERS_TMP);

        if (!b03player.isBuyTEXT.equals(MD5) ){            	   
        	
        	Toast.makeText( b04ShowText.this , getString(R.string.str_b03_demo), Toast.LENGTH_LONG).show();

        	if ((book_no == 1)||(book_no == 40)){}else{
	        	return false;            		
        	}
        }                             
        
      CHAP_VERS = CHAP_VERS_TMP;	        
      TextView txt = (TextView) findViewById(R.id.title_txt);                
      txt.setText(CHAP);	                              
      
      return true;
    }      
  
    public void btn_verse_note(View view) {
		Intent Inscn = new Intent();
		Inscn.setClass(     b04ShowText.this, B10note.class );
		    		
		startActivity(Inscn);    		
    }     
    
	/**
	 * Reads the named rows from FIELDS into the matching fields. A name without a row keeps its
	 * current value, which on the first call is the field initializer. store_extsd_path is only
	 * logged. Each stored value must parse as an integer.
	 */
	public void getConfig() {        	
        //---------------------------------------------------------------------------------------    
        //  繼承原有設定                    
        String sqlStrb = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS" +          			
  		  " WHERE FIELD_NAME IN "+         		          		  
  		    "( 'FONT_SIZE'" +	            		                
  		    " , 'VERLANG_1'" +         		          		  	
  		    " , 'VERLANG_2'" +         		          		  
  		    " , 'VERLANG_3'" +         		          		  
  		    " , 'VERLANG_4'" +         		          		  
  		    " ,  'FONTSTYLE_1'" +         		          		  
  		    " , 'FONTSTYLE_2'" +         		          		         		          		  
  		    " , 'FONTSTYLE_3'" +         		          		  
  		    " , 'FONTSTYLE_4'" +         		          		  
  		    " , 'store_extsd_path'" +                           		
  		    " , 'var_text_play'" +                           		
    			" , 'b04position'" +
  			" )" ;	            		    	
		database = DBhelper.getWritableDatabase();	            	            
        System.out.println(sqlStrb);	            	
        	
    	Cursor cursor = database.rawQuery(sqlStrb, null);       
    	while (cursor.moveToNext()) {                	    		      			            	    		
            
        	int p0 =	cursor.getColumnIndex("FIELD_NAME");
        	int p1 =	cursor.getColumnIndex("FIELD_DATA");            		            		
    		String N0_FN = cursor.getString(p0);
    		String N1_FD = cursor.getString(p1);            		            		
        	
    		if ( N0_FN.equals("FONT_SIZE") ){
		        	FONT_SIZE =  Integer.parseInt(N1_FD);                                        	    		
        	System.out.println("getConfig FONT_SIZE "+N1_FD);                	    						        		
    		}	        

    		if ( N0_FN.equals("VERLANG_1") ){
		        	VERLANG_1 =  Integer.parseInt(N1_FD);             
        	System.out.println("getConfig VERLANG_1 "+N1_FD);                	    		
    		}	        

    		if ( N0_FN.equals("VERLANG_2") ){
		        	VERLANG_2 =  Integer.parseInt(N1_FD);                                        	    		
        	System.out.println("getConfig VERLANG_2 "+N1_FD);                	    						        		
    		}	        
	        
    		if ( N0_FN.equals("VERLANG_3") ){
		        	VERLANG_3 =  Integer.parseInt( N1_FD  );                                        	    		
        	System.out.println("getConfig VERLANG_3 "+N1_FD);                	    						        		
    		}	        

    		if ( N0_FN.equals("VERLANG_4") ){
		        	VERLANG_4  = Integer.parseInt( N1_FD  );                                        	    		
        	System.out.println("getConfig VERLANG_4 "+N1_FD);                	    						        		
    		}	        

    		if ( N0_FN.equals("FONTSTYLE_1") ){
		        	FONTSTYLE_1 =  Integer.parseInt(N1_FD);            	    		
	        	System.out.println("getConfig FONTSTYLE_1 "+N1_FD);                	    			        	
    		}	        	

    		if ( N0_FN.equals("FONTSTYLE_2") ){
		        	FONTSTYLE_2 =  Integer.parseInt(N1_FD);             	    		
        	System.out.println("getConfig FONTSTYLE_2 "+N1_FD);                	    			        	
    		}	        	

    		if ( N0_FN.equals("FONTSTYLE_3") ){
	        	FONTSTYLE_3 =  Integer.parseInt(N1_FD);            	    		
        	System.out.println("getConfig FONTSTYLE_3 "+N1_FD);                	    			        	
    		}	        	
	        
    		if ( N0_FN.equals("FONTSTYLE_4") ){
	        	FONTSTYLE_4 =  Integer.parseInt(N1_FD);             	    		
        	System.out.println("getConfig FONTSTYLE_4 "+N1_FD);                	    			        	
    		}	        	

    		if ( N0_FN.equals("b04position") ){
    			b04position = Integer.parseInt(N1_FD);             	    		
	        	System.out.println("getConfig b04position "+N1_FD);                	    			        	
    		}	                
    		            		
	        if ( N0_FN.equals("store_extsd_path") ){
            	System.out.println("getConfig (b04) store_extsd_path: "+N1_FD);                	                	
	        }
	        
	        if ( N0_FN.equals("var_text_play") ){
	            var_text_play = Integer.parseInt(N1_FD);                	                	            	            
	        }	        
    	}

    	cursor.close();
    	database.close();                       
	}  	
		    
	  /**
	   * Returns the Settings.Secure.ANDROID_ID string, which ShowText_next combines with
	   * SKU_PREMIUM for its MD5 check.
	   */
	  protected String getLocalMacAddress() {
		  String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(),
                  Settings.Secure.ANDROID_ID); 		
		  return android_id;		            
	  }	    	  		
}
