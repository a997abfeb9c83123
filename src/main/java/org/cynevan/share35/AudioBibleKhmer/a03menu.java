/*
 * Loads a dictionary plist from the app file named by string resource a01toa02_plist and builds
 * one row label per top-level key. Each label is the number of entries in that key's nested
 * dictionary. sectionOfposition maps each row position back to the key's index, and getView,
 * isEnabled and onListItemClick read this mapping. A row click only shows a toast built from the
 * row text, its position and that index. The buttons close the screen or open b02config.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

public class a03menu extends ListActivity {
    //----------------------------------------
    private NSDictionary       rootDict = null;
    /**
     * The order returned by allKeys fixes the order of rows and of the indexes in
     * sectionOfposition.
     */
    private String[] names1ST = null;   //利用NSDICTIONARY的allkeys()功能
    //---
    private String[] TitleOfArray = null;
    private static final int NONEGRP = 3000;
    /**
     * Position i holds, as a string, the index into names1ST of the group shown at row i. Unfilled
     * slots stay null, which isEnabled and onListItemClick treat as "no group". The array holds at
     * most NONEGRP (3000) rows.
     */
    private String[] sectionOfposition = new String[NONEGRP];  //使用最多3000個字串儲存id,for能確認posstion與id關係
    //---------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a03menu);
        System.out.println("a03menu.java");
        //---------------
        String filename = this.getString(R.string.a01toa02_plist);
        //-----------------------------------------------
        try {
            // The file named by the string resource, in the app's files directory. If parsing
            // fails, the trace is printed, rootDict stays null and the list is empty.
            rootDict = (NSDictionary)PropertyListParser.parse(openFileInput(filename));
         } catch ( Exception e ) {
            e.printStackTrace();
        }
        //-----------------------------------------------------
    	   final Bundle bundle = this.getIntent().getExtras();
           // The passed plistXML is only shown in a toast here.
           String plistXML = bundle.getString("plistXML");
           Toast.makeText(getApplicationContext(), plistXML, Toast.LENGTH_LONG).show();
        //-----------------------------------------------
            names1ST = (rootDict != null) ? rootDict.allKeys() : new String[0];
            Toast.makeText(getApplicationContext(), "輸出 菜單文檔:"+String.valueOf(names1ST.length), Toast.LENGTH_LONG).show();
        //-----------------------------------------------------
        String[] Title1ST = new String[NONEGRP];   // 保存每組的項目數
        int IgroupNum = 0;
        // Every top-level value must be an NSDictionary. For example, keys K0→{a,b,c} and K1→{d}
        // give Title1ST {"3","1"} and sectionOfposition {"0","1"}.
        for ( int i = 0; i < names1ST.length; i++ ) {
        //-------------------
            NSDictionary record2nd  = (NSDictionary) rootDict.objectForKey(names1ST[i]);
                sectionOfposition[IgroupNum] = String.valueOf(i);    //紀錄Posistion
                     Title1ST[IgroupNum] = String.valueOf(record2nd.allKeys().length); //項目數
                    IgroupNum = IgroupNum +1;
        }
        //-------------------------------------------------------------------------------------
        TitleOfArray = new String[IgroupNum];
         for ( int i=0 ; i <  IgroupNum ; i++ ) {
               TitleOfArray[i] = Title1ST[i];
          }
        setListAdapter(new MyCustomAdapter(this, R.layout.row01a, TitleOfArray));
    }
    //---------------------------------------    //---------------------------------
    // * "這一格"被點擊
    //---------------------------------------    //---------------------------------
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id)
    {
         // The row text and its position are joined with no separator. Row 0 showing "3" gives
         // "30", and with a mapped index it becomes "30,0".
         String argTitle = l.getItemAtPosition(position).toString() + String.valueOf(position);
        if( sectionOfposition[position] == null ) {
        	Toast.makeText(this, "不處理", Toast.LENGTH_SHORT).show();
        }else{
           argTitle = argTitle + ","+sectionOfposition[position] ;
        }
        //---------------------------------------------------
           Toast.makeText(this, argTitle, Toast.LENGTH_SHORT).show();
    }
    //---------------------------------------------------------------------
    public void btn_back(final View view){
      finish();
    }
    //---------------------------------------------------------------------
    // * 設定鍵
    //---------------------------------------------------------------------
    public void btn_config(final View view){
         final Intent intent = new Intent();
         intent.setClass(this, b02config.class);
         this.startActivity( intent );
    }
    //---------------------------------------------------------------------
   //* Class-使用自定LISTVIEW
   //---------------------------------------------------------------------
	public class MyCustomAdapter extends ArrayAdapter<String>{
		//---------------------------------------------------------------------
		public MyCustomAdapter(Context context,int spinnerLayout , String[] TITLE) {
			super(context, spinnerLayout , TITLE);
		}
		//---------------------------------------------------------------------
		public View getView(int position, View convertView, ViewGroup parent) {
			final LayoutInflater inflater = getLayoutInflater();
			View row;
			// Odd rows use row01a and even rows use row01b, which alternates the layouts down the
			// list.
			if(position %2==1)
				row = inflater.inflate(R.layout.row01a, parent, false);
			else
				row = inflater.inflate(R.layout.row01b, parent, false);

	        TextView weekOfDay = (TextView) row.findViewById(R.id.weekofday);
	        weekOfDay.setText(TitleOfArray[position]);   // 表格內的資料
            ImageView icon = (ImageView) row.findViewById(R.id.icon);
       	    icon.setImageResource(R.mipmap.ic_launcher);
			return row;
		}
		//---
		public boolean isEnabled(int position) {
			// Rows with no entry in sectionOfposition are disabled, so the list does not deliver
			// clicks for them.
			if(sectionOfposition[position] == null ) return false;
			                                    else return true;
		}
	   //====================================
    }
}
