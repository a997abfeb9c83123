/*
 * Lets the user choose which books, or which book groups, form a selection, shown as a
 * multi-choice list in which each row toggles a check icon. onStart reads the mode and font size
 * from the FIELDS table in SQLite. initSearchMode then loads row titles from a bundled plist asset
 * (books in mode 0, groups in mode 1) and restores the saved selection from the matching internal
 * file. Each tap adds or removes the row's title in the shared BookSelectDict, refreshes the
 * summary text and saves the whole dictionary as an XML plist. The adapter reads the shared arrays
 * TitleOfArray, TitleOfLocal and sectionOfposition by position, so they must be rebuilt before a
 * new adapter is set.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class s01range extends Activity {
	
	public ListView mainListView;
	/**
	 * Raw text of the modeSwitch config row; it is static, so the value outlives this instance,
	 * while modeSwitchInt is what the code branches on.
	 */
	private static String modeSwitch = "0";
	private static String SearchRange = "0";
	private static final String dbDBNAME="b02config.db";
	private static final int dbVERSION=1;
	
	private ListAdapter listAdapter;
	private TextView str_SeleVars;
	
	/**
	 * Capacity of the temporary arrays in get_BookArray; the total number of book entries across
	 * all sections must not exceed it, or indexing past the end throws.
	 */
	private final int NONEGRP = 300 ;	
	/**
	 * Plist keys of the rows in list order; the same strings are the keys of BookSelectDict.
	 */
	private String[] TitleOfArray = null;
	/**
	 * Element 0 of each entry's plist array, shown as the row's main text.
	 */
	private String[] TitleOfLocal = null;
	/**
	 * A non-null entry marks a selectable row; a null entry makes getView draw a grey header and
	 * isEnabled disable it.
	 */
	private String[] sectionOfposition = new String[NONEGRP];
	
	/**
	 * Selected titles mapped to a value: the 1-based row number in book mode, or element 1 of the
	 * group's array in group mode.
	 */
	private NSDictionary BookSelectDict = null;
    /**
     * Last parsed asset; in group mode the click handler looks up group arrays here.
     */
    private NSDictionary rootDict=null;
    private String[] names1ST = null;
    private String[] names2nd = null;
    
    /**
     * Default used when the config has no var_FONT_SIZE row.
     */
    private int var_FONT_SIZE = 15;
    /**
     * 0 means book mode and 1 means group mode; it picks the asset, the save file and the switch
     * icon.
     */
    private int modeSwitchInt = 0;
    private ImageButton btn_modeSwitch;
    
    private DBOpenHelper DBhelper = null; // 資料庫輔助物件
    private SQLiteDatabase database = null; // 資料庫物件	

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        System.out.println("s01range.java");
        // The custom title feature must be requested before setContentView, and the title layout
        // can only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.s01range );
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title);
		
		// getConfig and modeSwitchClick open the database through this helper.
		DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
        
        mainListView = (ListView) findViewById(R.id.list);
        btn_modeSwitch = (ImageButton) findViewById(R.id.modeSwitch) ;
       
        str_SeleVars = (TextView) findViewById(R.id.str_SeleVars) ;
        str_SeleVars.setText("");
        
        // Starts empty so that getView has a dictionary to check before any selection is loaded.
        BookSelectDict = new NSDictionary();
        
        
}
    // 寫入資料庫
	public void writetoDB(SQLiteDatabase db, String field_name,String field_data) {
		// The table is created on every write, so a first write also works on a fresh database.
		String sqlCreate = "CREATE TABLE IF NOT EXISTS FIELDS (FIELD_NAME TEXT PRIMARY KEY, FIELD_DATA TEXT);";
		db.execSQL(sqlCreate);
		// FIELD_NAME is the primary key, so INSERT OR REPLACE keeps one row per name; writing
		// modeSwitch as 1 overwrites an earlier 0.
		String sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( ? , ? );";
		db.execSQL(sql, new Object[] { field_name, field_data });
	}	

@Override
protected void onStart() {
    super.onStart();
    
    // Read modeSwitch, SearchRange and var_FONT_SIZE from SQLite
	getConfig();

    ///// BOF: set items of listview
    get_BookArray() ;
    // Read BooksInfo or GroupInfo, init 聖經群組內容 BookSelectDict
    initSearchMode();
    
    // initSearchMode has already set an adapter over the same TitleOfArray; this replaces it with
    // a fresh one.
    listAdapter = new MyCustomAdapter(s01range.this,R.layout.row_c01b,TitleOfArray);
    
    mainListView.setAdapter( listAdapter );
    // Allow multiple items of the ListView to be selected.
    mainListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    ///// EOF: set items of listview

    ///// BOF: response to click of listview
    mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view,int position, long id) {
          // The icon's visibility is the toggle state, and getView sets it from BookSelectDict, so
          // the two stay in agreement.
          ImageView ImageView_ITEM = (ImageView) view.findViewById(R.id.icon); //icon
          if( ImageView_ITEM.getVisibility() == View.VISIBLE )
          {
        	  ImageView_ITEM.setVisibility(android.view.View.INVISIBLE);
        	  BookSelectDict.remove(TitleOfArray[position].toString()) ;
          }
          else
          {
              ImageView_ITEM.setVisibility(android.view.View.VISIBLE);
              
              if( modeSwitchInt == 1 )
              {
				    // rootDict holds the group asset at this point, and the stored value is
				    // element 1 of this group's array.
				    NSArray arr1 = (NSArray) rootDict.objectForKey(TitleOfArray[position]);
				    BookSelectDict.put( TitleOfArray[position].toString() , arr1.objectAtIndex(1).toString());
              }
              else
              {
            	  // Book mode stores the 1-based position, so the third row is saved as "3".
            	  BookSelectDict.put( TitleOfArray[position].toString() ,  String.valueOf( position+1 ) );
              }
          }
          // show text on textview and save the selection
          
          System.out.println("BookSelectDict: "+ BookSelectDict.toXMLPropertyList().toString());
          String filename = "" ;
          if( modeSwitchInt == 1 )
          {
        	  ShowRangeText01();
        	  filename = "GroupInfo.plist" ;
          }
          else
          {
        	  ShowRangeText00();
        	  filename = "BooksInfo.plist" ;
          }
          // The whole dictionary is rewritten on every tap and replaces the file's previous
          // contents.
          write_file(filename,BookSelectDict.toXMLPropertyList().toString());
        }
    });
    ///// EOF: response to click of listview
    
}

   public void write_file(String filename, String outcontent)
    {
        File myFile = new File(getFilesDir(), filename);
        System.out.println(myFile.toString());
        // Encodes with the platform default charset.
        byte[] e = outcontent.getBytes();
        try 
        {
            FileOutputStream fout = new FileOutputStream(myFile); 
            if (!myFile.exists()) 
            {
                myFile.createNewFile();
            }    

            fout.write(e);
            fout.flush();
            fout.close();
        } catch (IOException ex) {
                ex.printStackTrace();
        }
    	
    }
    
    public String read_file(String filename)
    {
        File myFile = new File(getFilesDir(), filename);
        System.out.println(myFile.toString());
    	   String data = "";
           
       	try {
    		       FileInputStream fin = new FileInputStream(myFile);
                   // The buffer is sized from available(), which for a local file is its remaining
                   // length.
                   byte[] buffer = new byte[fin.available()];
                   fin.read(buffer);
                   fin.close();
                   data = new String(buffer);
       	} 
       	catch (IOException e) {
       		
         }   
       	// A missing or unreadable file yields an empty string, which initSearchMode then fails to
       	// parse, leaving the selection empty.
       	return data;
    }    
    
    /**
     * Each top-level key of the group asset becomes one row, in allKeys order, with element 0 of
     * its array as the local title. sectionOfposition is not rebuilt here, so getView and
     * isEnabled use whatever get_BookArray last left in it.
     */
    public void get_GropuArray()
    {
        System.out.println("get_GropuArray");
	    rootDict = null;
	    names1ST = null;
	    names2nd = null;	    
	    try {
				rootDict = (NSDictionary) PropertyListParser.parse(getAssets().open("tra_books_grp.plist"));
			} catch (Exception e) {
				e.printStackTrace();
                Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
			}  	    
	    
	    names1ST = rootDict.allKeys() ;
	    TitleOfArray = new String[names1ST.length] ;
	    TitleOfLocal = new String[names1ST.length] ;
	    for( int i1 = 0 ; i1 < names1ST.length ; i1++ )
	    {
	    	    NSArray arr1 = (NSArray) rootDict.objectForKey(names1ST[i1]);
	    	    TitleOfLocal[i1] = arr1.objectAtIndex(0).toString() ; 	    	    
	    	    TitleOfArray[i1] = names1ST[i1];
	    }     
    }

    /**
     * The book asset has two levels: top-level keys are sections and each second-level key is a
     * book. All books are flattened into one list in iteration order, and index3 counts them.
     */
    public void get_BookArray()
    {
        System.out.println("get_BookArray");
	    rootDict = null;
	    names1ST = null;
	    names2nd = null;	    
	    try {
				rootDict = (NSDictionary) PropertyListParser.parse(getAssets().open("tra_books_66_zh.plist"));
			} catch (Exception e) {
				e.printStackTrace();
                Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
			}  
		    names1ST = rootDict.allKeys() ;
		    NSDictionary subDict01 ;	    
		    String[] TitleOfArray_Temp = new String[NONEGRP];
		    TitleOfLocal = new String[NONEGRP];
		    int index3 = 0 ;
		    // A fresh array, so every slot past the last book stays null.
		    sectionOfposition = new String[NONEGRP]; // Init 
		    for( int i1 = 0 ; i1 < names1ST.length ; i1++ )
		    {
		    	    subDict01 = (NSDictionary) rootDict.objectForKey(names1ST[i1]);
		    	    names2nd = subDict01.allKeys();
		    	    for( int i2 = 0 ; i2 < names2nd.length ; i2++ )
		    	    {
		    	    	    // Holds the section index plus "###", so a book in the second section
		    	    	    // gets "1###"; the code shown only checks whether the entry is null.
		    	    	    sectionOfposition[index3] = String.valueOf(i1) + "###" ;
		    	    	    NSArray arr1 = (NSArray) subDict01.objectForKey(names2nd[i2]);
		    	    	    
		    	    	    TitleOfLocal[index3] = arr1.objectAtIndex(0).toString() ;
		    	    	    TitleOfArray_Temp[index3] = names2nd[i2].toString();
		    	    	    index3++;
		    	    }
		    }  
		    
		    // Trimmed to index3, so the adapter's row count equals the number of books rather than
		    // NONEGRP.
		    TitleOfArray = new String[index3] ;
		    for( int i5 = 0 ; i5 < index3 ; i5++ )
		    {
		    	    TitleOfArray[i5] = TitleOfArray_Temp[i5] ;
		    }  
    }
	 // 讀出資料庫中的設定值
	public void getConfig() {

		database = DBhelper.getWritableDatabase(); // 開啟資料庫
		// 查詢資料庫
		String sql = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN ( 'modeSwitch' , 'SearchRange' , 'var_FONT_SIZE' )";

		System.out.println(sql);
		Cursor cursor = database.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			int idx_field_name = cursor.getColumnIndex("FIELD_NAME");
			int idx_field_data = cursor.getColumnIndex("FIELD_DATA");
			String idx_field_name_str = cursor.getString(idx_field_name);
			String idx_field_data_str = cursor.getString(idx_field_data);
			if (idx_field_name_str.equals("modeSwitch"))
			{
				modeSwitch = idx_field_data_str;
				System.out.println("getConfig modeSwitch: " + modeSwitch);
				// A value that is not numeric throws NumberFormatException here.
				modeSwitchInt = Integer.valueOf(modeSwitch) ;
			}
			if (idx_field_name_str.equals("SearchRange"))
			{
				SearchRange = idx_field_data_str;
				System.out.println("getConfig SearchRange: " + SearchRange);
			}
			if (idx_field_name_str.equals("var_FONT_SIZE"))
			{
				var_FONT_SIZE = Integer.parseInt(idx_field_data_str) ;
				System.out.println("getConfig var_FONT_SIZE: " + idx_field_data_str);
			}			
		}
		cursor.close();
		// Closed after reading; modeSwitchClick opens it again through the helper.
		database.close(); // 關閉資料庫
		
	}

	 public void btn_reset(View view) 
	 {
		 // Saving this empty dictionary replaces the stored selection for the current mode with an
		 // empty plist.
		 BookSelectDict = new NSDictionary();
		 String filename = "" ;
         if( modeSwitchInt == 0 )
         {
       	  filename = "BooksInfo.plist" ;
         }
         else
         {
       	  filename = "GroupInfo.plist" ;
         }
         
         write_file(filename,BookSelectDict.toXMLPropertyList().toString());
		 str_SeleVars.setText("");
		 // Setting the same adapter again redraws the list, and because the dictionary is empty,
		 // getView hides every icon.
		 mainListView.setAdapter(listAdapter);

	 } 	  
    /**
     * Rows come from TitleOfArray, and TitleOfLocal and sectionOfposition are read at the same
     * position.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {

        public MyCustomAdapter(Context context, int textViewResourceId,String[] objects) {
            super(context,textViewResourceId, objects);
        }
        
        @Override
        public boolean isEnabled(int position) {
            //Return false to disable the item
            if( sectionOfposition[position] != null )
            {
            	    // Header rows return false, so the list ignores taps on them.
            	    return true;
            }
            else
        	    return false ;
        }        

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
           ViewHolder holder;
           // Each row view is inflated once, and its ViewHolder caches the three child views for
           // reuse.
           if (convertView == null) 
           {
               convertView = getLayoutInflater().inflate(R.layout.row_c01b,parent,false);
               holder = new ViewHolder();
               holder.labTXT = (TextView) convertView.findViewById(R.id.weekofday);
               holder.labCHT = (TextView) convertView.findViewById(R.id.textChina);
               holder.labImage = (ImageView)  convertView.findViewById(R.id.icon);

               
               convertView.setTag(holder); //setTag(Object) sets an arbitrary object as a tag
           }
           else
           {
               holder = (ViewHolder) convertView.getTag();
           }
           ///////// Title Section <<<
           if( sectionOfposition[position] == null )
           {
           	    // Header text drops the first four characters and splits on " ### ": "xxxxA ### B"
           	    // puts "A" in labCHT and "B" in labTXT. A title without the separator throws on
           	    // index 1.
           	    String StringCurr[] = TitleOfArray[position].substring(4).split(" ### ");
                holder.labTXT.setText(StringCurr[1]);          	  
                holder.labCHT.setText(StringCurr[0]);          	        
                holder.labTXT.setBackgroundColor(Color.parseColor("#c0c0c0"));
                holder.labCHT.setBackgroundColor(Color.parseColor("#c0c0c0"));
                holder.labTXT.setTextColor(Color.parseColor("#4169e1"));
                holder.labCHT.setTextColor(Color.parseColor("#4169e1"));
                // Recycled views may come back as book rows, which is why the branch below always
                // sets the icon's visibility again.
                holder.labImage.setVisibility(View.GONE);
           }
           else
           {
          	    holder.labTXT.setText(TitleOfLocal[position]);
          	    // The first three characters are parsed as a number, the character at index 3 is
          	    // skipped and the rest follows, so "012 Foo" shows as "12.Foo". Non-digit
          	    // characters throw NumberFormatException.
          	    int   f_base1ZH = Integer.parseInt((String) TitleOfArray[position].subSequence(0, 3)) ;
          	    holder.labCHT.setText(String.format("%d.",f_base1ZH)+TitleOfArray[position].substring(4));          	  
          	    holder.labCHT.setBackgroundColor(Color.parseColor("#000000"));
          	    holder.labTXT.setBackgroundColor(Color.parseColor("#000000"));
          	  
          	    holder.labTXT.setTextColor(Color.parseColor("#FFFF00"));
           }
           if( sectionOfposition[position] != null )
           {
        	      holder.labCHT.setBackgroundColor(Color.parseColor("#000000"));
      	        holder.labTXT.setBackgroundColor(Color.parseColor("#000000"));
      	        holder.labImage.setBackgroundColor(Color.parseColor("#000000"));
      	  
        	   
               holder.labCHT.setTextColor(Color.parseColor("#FFFFFF"));
               holder.labTXT.setTextColor(Color.parseColor("#FFFF00"));
               
               holder.labImage.setImageResource(R.mipmap.btn_book_add);
               if( BookSelectDict != null )
               {
                    // The check icon shows only when this title is a key of the selection.
                    if( BookSelectDict.objectForKey(TitleOfArray[position]) != null )
                    {
                		holder.labImage.setVisibility(View.VISIBLE);                    	
                    }
                    else
                    {
                    	holder.labImage.setVisibility(View.INVISIBLE);
                    }                    
               }
               else
               {
              	   holder.labImage.setVisibility(View.INVISIBLE);
               }               
           }
           
           // Applies the configured font size to both labels on every bind.
           holder.labCHT.setTextSize((float) (var_FONT_SIZE * 1.0)) ; // 每個項目的文字大小
           holder.labTXT.setTextSize((float) (var_FONT_SIZE * 1.0)) ;
           ///////// Title Section >>>  
        return convertView;
        
        }
    }
    public static class ViewHolder 
    {
    	public TextView labTXT ;
        public TextView labCHT ;
        public ImageView labImage ;

     }
    /**
     * Flips between 0 and 1, saves the new mode, then rebuilds the list and selection; the click
     * listener reads modeSwitchInt at tap time, so taps follow the new mode.
     */
    public void modeSwitchClick(View view) throws ParserConfigurationException,
    ParseException, SAXException, PropertyListFormatException, IOException 
    {
    	
    	if( modeSwitchInt == 1 )
    	{
    		modeSwitchInt = 0 ;
    	}
    	else
    	{
    		modeSwitchInt = 1 ;
    	}
   	    database = DBhelper.getWritableDatabase(); // 開啟資料庫
    	
		// Write modeSwitch to SQLite
   	    writetoDB(database,"modeSwitch",String.valueOf(modeSwitchInt));
    	initSearchMode() ;
    	System.out.println("modeSwitchClick modeSwitchInt:" + modeSwitchInt );
    	
	 }	    
    
    public void initSearchMode()
    {
    	 String filename ;
         // Starts empty, so a failed parse below leaves an empty selection rather than the
         // previous mode's one.
         BookSelectDict = new NSDictionary();
         
    	    if( modeSwitchInt == 0 )
         {
    		  btn_modeSwitch.setImageResource(R.mipmap.icon_book) ;
    		  get_BookArray() ;
              // Runs while the dictionary is still empty and clears the summary; the call after
              // loading shows the saved selection.
              ShowRangeText00();
              filename = "BooksInfo.plist" ;
         }
         else
         {
        	 	btn_modeSwitch.setImageResource(R.mipmap.icon_group) ;
              get_GropuArray() ;
              ShowRangeText01();
          	  filename = "GroupInfo.plist" ;
         }
   	  	
         String xmlString = read_file(filename) ;
		
      try {
    	      // Any parse exception is printed, and the dictionary keeps the empty value set
    	      // above.
    	      BookSelectDict = (NSDictionary) PropertyListParser.parse(xmlString.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (PropertyListFormatException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} 
       if( modeSwitchInt == 0 )
       {
      	    ShowRangeText00();
       }
       else
       {
      	    ShowRangeText01();
       }
       // Guards against the parser returning null.
       if( BookSelectDict == null )
       {
      	   BookSelectDict = new NSDictionary();
       }
       
       // A new adapter is needed because the title arrays were just rebuilt for this mode.
       listAdapter = new MyCustomAdapter(s01range.this,R.layout.row_c01b,TitleOfArray);
   	   mainListView.setAdapter( listAdapter );    	
    }
    public void ShowRangeText00()
    {
    	    System.out.println("ShowRangeText00");
    	    if( BookSelectDict == null )
    	    {
    	    	    return ;
    	    }
    	    // Joins characters 1 and 2 of each key with commas, in allKeys order, so keys "012
    	    // Foo" and "005 Bar" give "12,05". A key shorter than three characters throws.
    	    String[] SeleVar = BookSelectDict.allKeys() ;
    	    String ShowText = "" ;
    	    if( SeleVar.length > 0 )
    	    {
    	        for( int i = 0 ; i < SeleVar.length ; i++ )
	    	    {
    	        	String SeleVar_Temp = SeleVar[i] ;
    	        	SeleVar_Temp = SeleVar_Temp.substring(1,3);
	    	    	    if( i == 0 )
	    	    	    {
	    	    	    	    ShowText = SeleVar_Temp ;
	    	    	    }
	    	    	    else
	    	    	    {
	    	    	    	    ShowText = ShowText + "," + SeleVar_Temp ;
	    	    	    }
	    	    }
    	    }    	    
    	    str_SeleVars.setText(ShowText);
    }
    /**
     * Builds the group-mode summary with the same rule: characters 1 and 2 of each key, joined by
     * commas.
     */
    public void ShowRangeText01()
    {
    	    System.out.println("ShowRangeText01");
    	    if( BookSelectDict == null )
    	    {
    	    	    return ;
    	    }
    	    
	    String[] SeleVar = BookSelectDict.allKeys() ;
	    String ShowText = "" ;
	    if( SeleVar.length > 0 )
	    {
	        for( int i = 0 ; i < SeleVar.length ; i++ )
    	    {
	        	String SeleVar_Temp = SeleVar[i] ;
	        	SeleVar_Temp = SeleVar_Temp.substring(1,3);
    	    	    if( i == 0 )
    	    	    {
    	    	    	    ShowText = SeleVar_Temp ;
    	    	    }
    	    	    else
    	    	    {
    	    	    	    ShowText = ShowText + "," + SeleVar_Temp ;
    	    	    }
	    	    
    	    }
	    }
	    str_SeleVars.setText(ShowText);
    }    
    
    public void btn_back(View view) 
    {
    	 // Closes this screen and returns to the previous one.
    	 finish();
    }
    public void btn_config(View view) 
    {
    	 Intent intent = new Intent();
		 Bundle bundle = new Bundle();
		 // Passes "5" under VERLANG_CONF to C04LanguageConf.
		 bundle.putString("VERLANG_CONF", "5");
    	 intent.setClass(this, C04LanguageConf.class);
    	 intent.putExtras(bundle);
    	 startActivity(intent);
    }       
    
}
