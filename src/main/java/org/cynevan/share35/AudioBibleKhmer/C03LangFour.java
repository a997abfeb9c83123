/*
 * Lists four translation slots, each as a header row followed by a detail row that shows the
 * slot's font-style number and the first entry of the selected language's plist array. Tapping a
 * slot opens the configuration screen for it. onCreate parses two plist assets, one for languages
 * and one for style colours, into dictionaries and binds the size buttons. onStart then loads the
 * saved settings from the FIELDS table through getConfig and builds the eight row strings that the
 * adapter draws. VERLANG_n values index the language key array and FONTSTYLE_n values index the
 * style key array, so onStart depends on onCreate having filled both arrays, and the size buttons
 * write FONT_SIZE back to the same table.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;

public class C03LangFour  extends ListActivity{
	/**
	 * Sizes sectionOfposition, and in getView it also marks a header row that takes no style.
	 */
	private static final int NONEGRP = 3000;
	private  NSDictionary rootDict= null;
	private  NSArray OneArray= null;
	private  NSDictionary ColorDict= null;
	private  String[] ColorArray = null  ;

	private String[] names1ST = null ;
	private String[] titleOfAry= null ;
	private String[] sectionOfposition = new String[NONEGRP];
	/**
	 * Text size for the buttons and rows; getConfig overwrites it from the var_FONT_SIZE row.
	 */
	private int VAR_FONT_SIZE = 15; 
	
	private  Button btn_sizeDEC=null;	 
	private  Button btn_sizeMID=null;
	private  Button btn_sizeADD=null;
	/**
	 * Scratch value that getView resets for every row it draws.
	 */
	private int VAR_FONT = 1;
	/**
	 * Saved size setting: the buttons lower it only while it is above 15 and raise it only while
	 * it is below 120, in steps of 5.
	 */
	private int FONT_SIZE = 20;
	/**
	 * Positions in names1ST that pick each slot's language; these defaults apply when no saved row
	 * exists.
	 */
	private int VERLANG_1 = 1;
	private int VERLANG_2 = 0;
	private int VERLANG_3 = 0;
	private int VERLANG_4 = 0;
	/**
	 * Positions in ColorArray, shown one-based, so 0 appears as F01.
	 */
	private int FONTSTYLE_1 = 0;
	private int FONTSTYLE_2 = 0;
	private int FONTSTYLE_3 = 0;
	private int FONTSTYLE_4 = 0;
	private DBOpenHelper DBhelper=null;
	private SQLiteDatabase db=null;
	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1; 
	
	  @Override
	  protected void onListItemClick(ListView l, View v, int position, long id) {		   
				// each version takes two rows: a header row and its detail row
				int numberVer = (position/2) + 1;
		  		// Header and detail rows of a slot share a number, e.g. position 5 gives 5/2+1 =
		  		// 3, which is passed as the string "3" under VERLANG_CONF.
		  		Intent intent = new Intent();
				intent.setClass(C03LangFour.this,C04LanguageConf.class);
				Bundle bundle=new Bundle();
				bundle.putString("VERLANG_CONF", String.valueOf(numberVer));
				intent.putExtras(bundle);				
				startActivity(intent);
	  }
	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        System.out.println("C03LangFour.java");
	    // Android requires the custom title feature to be requested before setContentView.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.c03langfour);
	      // Set up custom title bar.
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_back);
	    DBhelper= new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
		btn_sizeDEC= (Button) findViewById(R.id.btn_sizeDEC); 	
        btn_sizeMID= (Button) findViewById(R.id.btn_sizeMID);
        btn_sizeADD= (Button) findViewById(R.id.btn_sizeADD);
	  try {
		  
		  AssetManager assetManager = getAssets();
    		  // Language dictionary: each key maps to an array whose element 0 is the text shown
    		  // in the slot's detail row.
    		  InputStream ims = assetManager.open("bibledb/" + "bibleLang_config.plist");
    		  rootDict = (NSDictionary)PropertyListParser.parse(ims);
    		  ims.close();
		  // Style dictionary: each key maps to an array of foreground and background colour
		  // strings.
		  InputStream ims2 = assetManager.open("bibledb/StyleConf.plist");
		  ColorDict = (NSDictionary)PropertyListParser.parse(ims2);
		  ims2.close();
	  } catch (Exception e ) {
		  e.printStackTrace(); 
		  // On a parse failure the stack trace is printed and a long toast is shown.
		  Toast.makeText(getApplicationContext(), "\u8b80\u53d6\u83dc\u55ae\u6587\u6a94 \u5931\u6557", Toast.LENGTH_LONG).show();
		  }
      // The order of these key arrays is what the stored VERLANG and FONTSTYLE numbers refer to.
      names1ST = rootDict.allKeys(); 
	  ColorArray  = ColorDict.allKeys();

	  String[] Title = new String[NONEGRP]; 
	  	 
	  int ii = 0 ;
	  for(int jj = 0 ; jj < names1ST.length ; jj++){

		  sectionOfposition[ii] = null ; 
		  Title[ii] = names1ST[jj] ;
		  ii++ ;	  
	  }
	}//-------------------------------END------onCreate--------------------------
	@Override
	protected void onStart() {

		super.onStart();
		// getConfig must run before the indexes and sizes below are read. onStart also runs on
		// return from C04LanguageConf, so the rows pick up any changed settings.
		getConfig();
		btn_sizeMID.setTextSize(VAR_FONT_SIZE);
		btn_sizeADD.setTextSize(VAR_FONT_SIZE);
		btn_sizeDEC.setTextSize(VAR_FONT_SIZE);

		// For each slot: look up the array under key names1ST[VERLANG_n] and prefix its element 0
		// with the style number, e.g. FONTSTYLE_1 = 2 gives "F03, " plus that text.
		OneArray= 	 (NSArray)rootDict.objectForKey(names1ST[VERLANG_1]);
		String ver1 ="" 	;
		ver1 +=  String.format("F%02d, ",FONTSTYLE_1+1);
		ver1 +=  OneArray.objectAtIndex(0).toString()  ;
		OneArray= 	 (NSArray)rootDict.objectForKey(names1ST[VERLANG_2]);
		String ver2 ="" 	;
		ver2 +=  String.format("F%02d, ",FONTSTYLE_2+1);
		ver2 +=  OneArray.objectAtIndex(0).toString()  ;
		OneArray= 	 (NSArray)rootDict.objectForKey(names1ST[VERLANG_3]);
		String ver3 ="" 	;
		ver3 +=  String.format("F%02d, ",FONTSTYLE_3+1);
		ver3 +=  OneArray.objectAtIndex(0).toString()  ;
		OneArray= 	 (NSArray)rootDict.objectForKey(names1ST[VERLANG_4]);
		String ver4 ="" 	;
		ver4 +=  String.format("F%02d, ",FONTSTYLE_4+1);
		ver4 +=  OneArray.objectAtIndex(0).toString()  ;

		
		// Even indices are headers and odd indices are detail rows; getView and isEnabled both
		// rely on this layout.
		String[] titleOfAry2= { 
	        	"01 \u7b2c\u4e00\u8b6f\u672c,Ver 1"
	        	,"\u3000\u3000" + ver1  
	        	,"02 \u7b2c\u4e8c\u8b6f\u672c,Ver 2"
	        	,"\u3000\u3000" + ver2  
	        	,"03 \u7b2c\u4e09\u8b6f\u672c,Ver 3"
	        	,"\u3000\u3000" + ver3  
	        	,"04 \u7b2c\u56db\u8b6f\u672c,Ver 4"
	        	,"\u3000\u3000" + ver4 } ;
        // getView reads this field directly by position.
        titleOfAry = new String[8] ;
		for ( int n = 0 ; n < titleOfAry2.length ; n++ ) {
			titleOfAry[n]	= 	titleOfAry2[n] ;
		 }		

		// getView inflates row01b itself, so the layout id passed here only reaches the
		// ArrayAdapter constructor.
		setListAdapter(new MyCustomAdapter(this,R.layout.row01a ,titleOfAry));	
	}
	public class MyCustomAdapter extends ArrayAdapter<String>
	{
		public MyCustomAdapter(Context context, int textViewResourceId, String[] objects)
		{
			super(context, textViewResourceId, objects);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;

			// A recycled row already carries its ViewHolder in the tag, so lookups happen only
			// when a row is first inflated.
			if (convertView==null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.row01b, parent,false);				
				viewHolder = new ViewHolder();
				viewHolder.textView = (TextView) convertView.findViewById(R.id.weekofday);
				viewHolder.labImage = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(viewHolder);
			}else{			
				viewHolder =  (ViewHolder) convertView.getTag();
			}
			// Positions 1, 3, 5 and 7 take their slot's style; every other position keeps the
			// NONEGRP marker.
			VAR_FONT = NONEGRP	;
			if (position == 1 ) {
				VAR_FONT = FONTSTYLE_1	;
			}
			if (position == 3 ) {
				VAR_FONT = FONTSTYLE_2	;
			}
			if (position == 5 ) {
				VAR_FONT = FONTSTYLE_3	;
			}
			if (position == 7 ) {
				VAR_FONT = FONTSTYLE_4	;
			}
			// detail rows use the chosen style's foreground and background colours
			if (VAR_FONT != NONEGRP ) {
				// Example: FONTSTYLE_2 = 3 at position 3 reads the array under ColorArray[3],
				// taking element 0 as text colour and element 1 as background, both parsed by
				// Color.parseColor.
				NSArray styleArray = 	 (NSArray)ColorDict.objectForKey(ColorArray[VAR_FONT]);
				final String sfgClr = styleArray.objectAtIndex(0).toString()  ;
				final String sbgClr = styleArray.objectAtIndex(1).toString()  ;
				viewHolder.textView.setBackgroundColor(Color.parseColor(sbgClr));
				viewHolder.textView.setTextColor(Color.parseColor(sfgClr));
				viewHolder.labImage.setBackgroundColor(Color.parseColor(sbgClr));
				viewHolder.labImage.setImageResource(R.mipmap.icon_right);
				viewHolder.labImage.setVisibility(View.VISIBLE);
		
			}
			else {	
				// Header rows are drawn as white text on black with the clear icon.
				viewHolder.textView.setBackgroundColor(Color.parseColor("#000000"));
				viewHolder.textView.setTextColor(Color.parseColor("#FFFFFF"));
				viewHolder.labImage.setBackgroundColor(Color.parseColor("#000000"));
				viewHolder.labImage.setImageResource(R.mipmap.ic_clear);
				viewHolder.labImage.setVisibility(View.VISIBLE);		
			}	
			// Reads the activity's titleOfAry, which is the same array that was handed to the
			// adapter.
			String current_pos =  titleOfAry[position].toString();
			viewHolder.textView.setText(current_pos);
			viewHolder.textView.setTextSize(VAR_FONT_SIZE);		
			return convertView;

		}
		/**
		 * Disabling the even header positions means only detail rows reach onListItemClick.
		 */
		@Override
		public boolean isEnabled(int position) {
			boolean ret_Boolean = true;
			if (position % 2 == 0) {
				ret_Boolean = false;
			}

			return ret_Boolean;
		}
	}
	/**
	 * Caches a row's text and icon views so getView can skip repeated findViewById calls.
	 */
	public static class ViewHolder {
		public ImageView labImage;
		public TextView textView;
	}	
	 /**
	  * Example: 20 becomes 15, and a second press leaves it at 15; the label is refreshed and the
	  * value is saved on every press.
	  */
	 public void Press_sizeDEC(View v){  
		 		if (FONT_SIZE > 15 ) FONT_SIZE -= 5 ;  
			  btn_sizeMID.setText(String.format("Size %02d",FONT_SIZE),null);
		  		Save_FontSize() ;		  			  
	  }
	 public void Press_sizeMID(View v){  
		 	// Resets the size to 30 whatever it was.
		 	FONT_SIZE = 30; 
		 	btn_sizeMID.setText(String.format("Size %02d",FONT_SIZE),null);		
		 	Save_FontSize() ;
	 }
	 public void Press_sizeADD(View v){ 
		 	// Example: 115 becomes 120, and a further press leaves it at 120.
		 	if (FONT_SIZE < 120 ) FONT_SIZE +=5 ;  
		 btn_sizeMID.setText(String.format("Size %02d",FONT_SIZE),null);
		 	Save_FontSize() ;
	 }
	public void Save_FontSize(){

		// SQLite's INSERT OR REPLACE replaces an existing row only when a uniqueness constraint on
		// FIELDS conflicts; the size is stored as text.
		String sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'FONT_SIZE' ,  '" +Integer.toString(FONT_SIZE)  +"' )" ;
		// The database is opened and closed on each save.
		db=DBhelper.getWritableDatabase();
		db.execSQL(sql);
		db.close();
		
		 System.out.println(sql);
	}
	 public void getConfig(){

			// Fetches up to ten named settings; any name with no row leaves its field at its
			// current value.
			String sql = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS "
					+"WHERE FIELD_NAME IN " 	 + "( "
					+"'FONT_SIZE' "
					+", 'VERLANG_1' "
					+", 'VERLANG_2' "
					+", 'VERLANG_3'  "
					+", 'VERLANG_4' "
					+", 'FONTSTYLE_1' "
					+", 'FONTSTYLE_2' "
					+", 'FONTSTYLE_3' " 
					+",  'FONTSTYLE_4' "
					+", 'var_FONT_SIZE' )"
							;
			
			db=DBhelper.getWritableDatabase();
			Cursor cursor = db.rawQuery(sql, null);
			
			// Each row is matched by name and its text value is parsed with Integer.parseInt.
			while(cursor.moveToNext()){
				 
				 int columnIndex0 = cursor.getColumnIndex("FIELD_NAME");
				 int columnIndex1 = cursor.getColumnIndex("FIELD_DATA");
				 String rs1 = cursor.getString(columnIndex0);
				 String rs2 = cursor.getString(columnIndex1);
				 if (rs1.equals("FONT_SIZE")) {	
					 FONT_SIZE =  Integer.parseInt(rs2);
					 System.out.println("getConfig FONT_SIZE "+rs2);
				 }
				 if (rs1.equals("VERLANG_1")) {	
					 VERLANG_1 =  Integer.parseInt(rs2);
					 System.out.println("getConfig VERLANG_1 "+rs2);
				 }
				 if (rs1.equals("VERLANG_2")) {	
					 VERLANG_2 =  Integer.parseInt(rs2);
					 System.out.println("getConfig VERLANG_2 "+rs2);
				 }
				 if (rs1.equals("VERLANG_3")) {	
					 VERLANG_3 =  Integer.parseInt(rs2);
					 System.out.println("getConfig VERLANG_3 "+rs2);
				 }
				 if (rs1.equals("VERLANG_4")) {	
					 VERLANG_4 =  Integer.parseInt(rs2);
					 System.out.println("getConfig VERLANG_4 "+rs2);
				 }
				 if (rs1.equals("FONTSTYLE_1")) {
					 FONTSTYLE_1 =  Integer.parseInt(rs2);
					 System.out.println("getConfig FONTSTYLE_1 "+rs2);
				 }
				 if (rs1.equals("FONTSTYLE_2")) {
					 FONTSTYLE_2 =  Integer.parseInt(rs2);
					 System.out.println("getConfig FONTSTYLE_2 "+rs2);
				 }
				 if (rs1.equals("FONTSTYLE_3")) {	
					 FONTSTYLE_3 =  Integer.parseInt(rs2);
					 System.out.println("getConfig FONTSTYLE_3 "+rs2);
				 }
				 if (rs1.equals("FONTSTYLE_4")) {		
					 FONTSTYLE_4 =  Integer.parseInt(rs2);
					 System.out.println("getConfig FONTSTYLE_4 "+rs2);
				 }
				if (rs1.equals("var_FONT_SIZE")) {
					 VAR_FONT_SIZE =  Integer.parseInt(rs2);
				 }
			}
			cursor.close();
			db.close();	
			// Formats with at least two digits, e.g. 20 shows as "Size 20".
			btn_sizeMID.setText(String.format("Size %02d",FONT_SIZE),null);
	 }
	public void btn_back(View v){ 

		// Closes this screen and returns to the previous activity.
		finish();
	}
	public void btn_config(View v){ 

		// Opens the configuration screen with no VERLANG_CONF extra, unlike a list tap.
		Intent intent = new Intent();
		
		intent.setClass(C03LangFour.this,C04LanguageConf.class);
		startActivity(intent);
	}
}
