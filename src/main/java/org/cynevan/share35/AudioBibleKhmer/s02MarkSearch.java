/*
 * Lists saved search bookmarks read from KeyBookMark.plist, where each key maps to an array
 * holding a saved range file name and a '#'-separated detail string. onCreate parses the plist and
 * creates the database helper. onStart reads the font size from the FIELDS table and binds the
 * bookmark keys to a custom adapter, which renders each row from that bookmark's detail string and
 * range file. Tapping a row writes the bookmark's mode, keyword and first icon field to the config
 * database, copies its range file over the active range plist and closes the screen. In remove
 * mode, taps mark rows instead, and commit deletes the marked bookmarks and rewrites the plist.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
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

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class s02MarkSearch extends Activity {
	
	private ListAdapter listAdapter;
	public ListView mainListView ;
	public ImageButton btn_remove , btn_commit;
	/**
	 * Each value is cast to an NSArray whose element 0 is a range file name and element 1 the
	 * detail string.
	 */
	private NSDictionary markDict = null ;
	/**
	 * List positions index into this array; it is rebuilt after removals so positions keep
	 * matching rows.
	 */
	private String[] markKeys = null ;
	/**
	 * Row text size, 15 unless getConfig finds a stored var_FONT_SIZE.
	 */
	private int var_FONT_SIZE = 15 ;
	private static final int dbVERSION 	= 1; 
	private static final String dbDBNAME 	= "b02config.db";  
	/**
	 * Set to 1 by btn_bookmark_add and back to 0 by btn_mark_pt; while it is 1, row clicks toggle
	 * marks instead of opening a bookmark.
	 */
	private int var_remove = 0 ;
	private DBOpenHelper DBhelper = null;       
    private SQLiteDatabase database=null ;  
    /**
     * Removal marks indexed by list position, where 1 means marked; they must be cleared whenever
     * markKeys is rebuilt.
     */
    private int [] ListState = new int[1000] ;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("s02MarkSearch.java");
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.s02marksearch);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_play);
		btn_remove = (ImageButton)findViewById(R.id.btn_bookmark);
		btn_remove.setImageResource(R.mipmap.icon_remove);
		
		btn_commit = (ImageButton)findViewById(R.id.btn_mark_pt);
		btn_commit.setImageResource(R.mipmap.ic_bookmark_add);
		btn_commit.setVisibility(View.INVISIBLE);
		mainListView = (ListView) findViewById( R.id.list );
		markDict = new NSDictionary();
		String markPlist = DCSTools.read_file(this, "KeyBookMark.plist");
		try {
			// If parsing throws, markDict keeps the empty dictionary created above, so the list
			// simply shows no rows.
			markDict =  (NSDictionary) PropertyListParser.parse(markPlist.getBytes());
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
    	// A null parse result is replaced by an empty dictionary so allKeys() below has something
    	// to work on.
    	if(markDict == null )
    	{
    		markDict = new NSDictionary();
    		System.out.println("markDict != null");
    	}else{
    		System.out.println("markDict Is null");
    	}
    	
    	markKeys = markDict.allKeys();
    	DBhelper = new DBOpenHelper(this , dbDBNAME, null, dbVERSION); 
    	
	}
	
	protected void onStart() {
		super.onStart();
		// Runs before the adapter is built so rows use the stored font size.
		getConfig();
		
	    listAdapter = new MyCustomAdapter( this ,R.layout.row_c01b , markKeys );  
	    mainListView.setAdapter( listAdapter );  
	      
	    
	    mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	
			public void onItemClick(AdapterView<?> a, final View v, int position,long id ) {
				// In remove mode a click toggles the row's removal mark
				if (var_remove == 1){
					ImageView img = (ImageView)v.findViewById( R.id.icon  );
					if (ListState[position] == 1)
					{
						img.setImageResource( R.mipmap.icon_right );
						ListState[position] = 0 ;
					}else{
						// A row is only marked when its icon is visible.
						if (img.getVisibility() == View.VISIBLE)
						{
							ListState[position] = 1 ;
							img.setImageResource( R.mipmap.icon_remove_press );
						}
					}
					return ; 
				}
				
				System.out.println("s02MarkSearch.java: "+position);
		    	NSArray markArrayTmp = (NSArray)markDict.objectForKey(markKeys[position]);
		    	NSString fileName = (NSString)markArrayTmp.objectAtIndex(0);
		    	
				NSString detail = (NSString)markArrayTmp.objectAtIndex(1);
				// The detail splits into [0] a comma-separated list, [1] a mode where "0" means a
				// book range, and [2] the keyword. For example, "a,b,c,d#0#word" stores modeSwitch
				// "0", SearchKeyWord "word" and VERLANG_5 "a", and copies the file to
				// BooksInfo.plist.
				String[] RangeTmp=detail.toString().split("#");
				database = DBhelper.getWritableDatabase(); 
				DCSTools.update_database(database, "modeSwitch", RangeTmp[1]);
				DCSTools.update_database(database, "SearchKeyWord", RangeTmp[2]);
				String[] ICONTmp=RangeTmp[0].split(",");
				DCSTools.update_database(database, "VERLANG_5", ICONTmp[0]);
				// The database is closed before the file copy and finish(), because each click
				// opens its own connection.
				database.close(); 
				String SearchRageD ="BooksInfo.plist";
				if( RangeTmp[1].equals("0") == false){
					SearchRageD ="GroupInfo.plist";
				}
				// The bookmark's saved range plist is copied unchanged over the active range file.
				String markPlist = DCSTools.read_file(s02MarkSearch.this, fileName.toString());
				DCSTools.write_file(s02MarkSearch.this, SearchRageD, markPlist);
				finish();
			}
		}); 
	    

	}
	
	
	/**
	 * Each row is built from the markDict entry for its key, not from the key string itself.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String>{  
	      
	    public MyCustomAdapter(
	            Context context,
	            int textViewResourceId,
	            String [] text) {
	        super(context, textViewResourceId, text);
	    }
	      
	    public boolean isEnabled(int position) {
	        return true;
	    }
	      
	   
	    public View getView(int position, View convertView, ViewGroup parent) {
	        
	        ViewHolder holder ;
	        if( convertView == null ) {  
	            // The ViewHolder keeps the row's views so findViewById() is not called again  
	            LayoutInflater inflater = getLayoutInflater();  
	            // Rows inflate row_marksearch here, whatever layout id the constructor was given.
	            convertView = inflater.inflate( R.layout.row_marksearch , parent , false );
	            holder = new ViewHolder();
	            holder.labTXT = (TextView)convertView.findViewById( R.id.weekofday );  
	            holder.labCHT = (TextView)convertView.findViewById( R.id.textChina );
	            holder.labBOOK= (TextView)convertView.findViewById( R.id.booklist );
	            holder.labImage = (ImageView)convertView.findViewById( R.id.icon  );  
	            convertView.setTag( holder );  
	        } else {  
	            // Reuse the cached 'holder' object.
	        	holder = (ViewHolder) convertView.getTag();  
	        }  
	        
	        NSDictionary markDictTmp = null;
	    	NSArray markArrayTmp = (NSArray)markDict.objectForKey(markKeys[position]);
			NSString detail = (NSString)markArrayTmp.objectAtIndex(1);
			NSString fileName = (NSString)markArrayTmp.objectAtIndex(0);
			String[] RangeTmp=detail.toString().split("#");
			// The bookmark's range file is read and parsed again each time a row is bound.
			String markPlist = DCSTools.read_file(s02MarkSearch.this, fileName.toString());
			
			try {
				
				String RangeDes="Books";
				// The label prefix is "Books" for mode "0" and "Group" for any other mode.
				if( RangeTmp[1].equals("0") == false)
					RangeDes="Group";
				markDictTmp = (NSDictionary) PropertyListParser.parse(markPlist.getBytes());
				holder.labBOOK.setText(RangeDes+": "+ShowRangeText00(markDictTmp));
				holder.labBOOK.setTextColor(Color.parseColor( "#3cb371" ));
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
			
			
	        holder.labCHT.setText( RangeTmp[2]);
	        holder.labCHT.setTextColor(Color.parseColor( "#FFFFFF" ));
	        // labTXT shows the fourth comma field, so the first detail part needs at least four
	        // fields.
	        String[] ICONTmp=RangeTmp[0].split(",");
	        
	        holder.labTXT.setText( ICONTmp[3]);
	        holder.labTXT.setTextColor(Color.parseColor( "#228b22" ));
	        
	        float FONT_SIZE= var_FONT_SIZE ;
	        holder.labCHT.setTextSize(FONT_SIZE);
	        holder.labTXT.setTextSize(FONT_SIZE);  
	        holder.labBOOK.setTextSize(FONT_SIZE);
	        // A recycled row shows this row's own removal mark.
	        holder.labImage.setImageResource( ListState[position] == 1 ? R.mipmap.icon_remove_press : R.mipmap.icon_right );
	        return convertView;  
	    }
	      
	}//end CustomAdapter  
	  
	//** ViewHolder that holds the row's four views **//   
	public static class ViewHolder {  
	    public TextView labBOOK ;  
	    public TextView labCHT ;  
	    public TextView labTXT ;  
	    public ImageView labImage ;  
	} 
	
	
	/**
	 * Joins characters 1 and 2 of each key with commas, in allKeys() order. For example, keys
	 * "x01a" and "y02" give "01,02". Every key needs at least three characters, and a null or
	 * empty dictionary gives "".
	 */
	public String ShowRangeText00( NSDictionary mDic){
		System.out.println("ShowRangeText00"); 
		String RangeText = "" ;
		if(mDic == null)
			return ("");
		String[] mKey=mDic.allKeys();
		if(mKey.length > 0){
			for(int i=0 ; i< mKey.length ; i++){
				String VER_LANG_5 = mKey[i].substring(1, 3); 
				if(i == 0){
			    	RangeText += VER_LANG_5 ;
			    }else{ 
			    	RangeText += ("," + VER_LANG_5 );
			    }
			}
		}
		
		return RangeText ;
		
	}
	
	
	/**
	 * Only the var_FONT_SIZE row changes any state here. Its FIELD_DATA must be an integer string,
	 * or parseInt throws.
	 */
	public void getConfig( ){
		
		String sql = "";
		sql += "SELECT FIELD_NAME , FIELD_DATA "; 
		sql += "FROM FIELDS "; 
		sql += "WHERE FIELD_NAME IN ";
		sql += "( 'modeSwitch' , 'SearchRange' , 'var_FONT_SIZE' )"; 
		// Opened and closed within this call, like the connection in the click handler.
		database = DBhelper.getWritableDatabase(); 

		System.out.println(sql);
		Cursor c= database.rawQuery(sql,null); 
		while (c.moveToNext()){ 
			int col_0 = c.getColumnIndex("FIELD_NAME");
			int col_1 = c.getColumnIndex("FIELD_DATA"); 
			String name=c.getString(col_0); 
			String FIELD_DATA=c.getString(col_1);  
			if(name.equals("var_FONT_SIZE")){
				var_FONT_SIZE = Integer.parseInt(FIELD_DATA) ;
				System.out.println("getConfig var_FONT_SIZE: "+FIELD_DATA);
			}
		} 
		c.close(); 		 
		database.close();  	 
	}
	
	
	
	public void btn_back(View v){
		finish();
	}
	
	/**
	 * Commit handler: leaves remove mode, deletes each marked bookmark's range file and dictionary
	 * entry, then rebuilds the keys, adapter and plist.
	 */
	public void btn_mark_pt(View v){
    	if (btn_commit.getVisibility() == View.VISIBLE){
    		btn_commit.setVisibility(View.INVISIBLE);
    		btn_remove.setVisibility(View.VISIBLE); 
    		var_remove = 0 ;
    	}
    	// markKeys is a separate array, so its indices stay aligned with ListState while entries
    	// are removed from markDict; they are realigned at the rebuild below.
    	for(int i=0 ; i< markKeys.length ; i++){
    		if (ListState[i]==1)
    		{
    			NSArray markArrayTmp = (NSArray)markDict.objectForKey(markKeys[i]);
    			NSString fileName = (NSString)markArrayTmp.objectAtIndex(0);
    			DCSTools.remove_file(this , fileName.toString());
    			markDict.remove(markKeys[i]);
    		}
    	}
    	// Marks refer to old positions; clear them once the rows are gone
    	Arrays.fill(ListState, 0);


    	markKeys = markDict.allKeys();	
	
		
	    listAdapter = new MyCustomAdapter( this ,R.layout.row_c01b , markKeys );  
	    mainListView.setAdapter( listAdapter );  
	    // Saves the remaining bookmarks as an XML plist, the same file onCreate reads.
	    DCSTools.write_file(this , "KeyBookMark.plist", markDict.toXMLPropertyList().toString());
	}
	
	/**
	 * Enters remove mode by swapping the remove button for the commit button.
	 */
	public void btn_bookmark_add(View v){
		if (btn_remove.getVisibility() == View.VISIBLE){
			btn_remove.setVisibility(View.INVISIBLE);
			btn_commit.setVisibility(View.VISIBLE);
			var_remove = 1 ;
		}
	}
    
}
