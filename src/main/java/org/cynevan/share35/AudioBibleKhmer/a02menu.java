/*
 * Lists the entries of one menu level and records which one the user picks before opening
 * b03player. onCreate takes a plist XML string and a title from the intent extras. It parses the
 * plist into an array of arrays and keeps the first element of each inner array as a row title.
 * onStart calls getConfig to read the last picked row from the FIELDS table, then builds the list
 * and scrolls to it. A row click writes the choice into FIELDS, resets "counter", stops
 * b05PlayService and opens b03player. The options menu and the two buttons open b01about or
 * b02config.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class a02menu extends ListActivity {
    //----------------------------------------

    //----------------------------------------
      // 傳進來之資料
    private static String plistXML = null;
    /**
     * Static, so it keeps the last value any instance of this screen stored. It is used both for
     * the title bar and as the PlayTitleSTR value saved when a row is clicked.
     */
    private static String TitleSTR = null;
    private NSArray     rootArray = null;
    //輸出
    private String[] TitleOfArray = null;
    /**
     * Starts at the unusePOSITION sentinel until getConfig reads a stored value. MyCustomAdapter
     * compares each row index with it to pick the highlighted layout.
     */
    private int a02position = unusePOSITION;  // 紀錄上次點選的項目，下次再進來時反灰

    //----------------------------------------
    private static final String dbDBNAME = "b02config.db";
    private static final int    dbVERSION = 1;
    /**
     * Sentinel for "no stored position". onStart scrolls only for values below it, and getView
     * never matches it in lists shorter than 9999 rows.
     */
    private static final int unusePOSITION = 9999;
    //--------------------------------------
    private DBOpenHelper helper = null;
    private SQLiteDatabase db = null;
    //---------------------------------------------------------------------
    //---------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("a02menu.java");
        //-------
        final Bundle bundle = this.getIntent().getExtras();
        // Both extras are read without a null check, so the starting intent must carry "plistXML"
        // and "TitleSTR".
        plistXML = bundle.getString("plistXML");
        TitleSTR = bundle.getString("TitleSTR");

        // 設置自訂 TitleBar
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        //-------------------------------------------------------------------
        setContentView(R.layout.a02menu);
        // The custom title layout is installed after setContentView, and requestWindowFeature was
        // already called before it. Only then can title_txt be found with findViewById.
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title);
        final TextView titleTxtView = ( TextView ) findViewById( R.id.title_txt );
        // The first four characters of TitleSTR are dropped for display, e.g. "ABCDxyz" shows as
        // "<app name> - xyz". The string must be at least four characters long.
        titleTxtView.setText(this.getText(R.string.app_name)+" - "+ TitleSTR.substring(4));
        //---------------------------------------------------------------
        // * 資料解析
        //---------------------------------------------------------------
        helper = new DBOpenHelper(this, dbDBNAME , null , dbVERSION);
        //------------------------------------------------------------------------
        try {
            // The XML is turned into bytes with the platform default charset. The root must be an
            // NSArray; if parsing throws, the trace is printed and rootArray keeps its initial
            // null.
            this.rootArray =  (NSArray)PropertyListParser.parse( plistXML.getBytes() );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        final int SizeOfEditArray = this.rootArray.getArray().length;
      // 取每個專輯的名稱放進去 TitleOfArray = new String[] { "原版 創世紀 Chapter1", "原版 創世紀 Chapter2" };
        TitleOfArray = new String[SizeOfEditArray];
         // Each top-level element must itself be an NSArray whose index 0 holds the title. For
         // example, [["ABCD one", …], ["ABCD two", …]] yields {"ABCD one", "ABCD two"}.
         for ( int i=0 ; i < SizeOfEditArray ; i++ ) {
               NSArray arraySec = (NSArray) rootArray.objectAtIndex(i);
               TitleOfArray[i] = arraySec.objectAtIndex(0).toString();
          }
    }
    //---------------------------------------------------------------------
    // * 切換功能
    //---------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
    }
    //---------------------------------------------------------------------
    //* 功能鍵-選單 : 點選application選項鈕
    //---------------------------------------------------------------------
    public boolean onCreateOptionsMenu(final Menu menu) {
        // groups 分組
        MenuItem mimAbout = menu.add(0, 0, 0, this.getText(R.string.str_about));         //主標籤
        // Item ids 0 and 1 are the values onOptionsItemSelected switches on.
        mimAbout.setIcon(android.R.drawable.ic_menu_info_details);
        final MenuItem mimSetting = menu.add(0, 1, 1, this.getText(R.string.str_setting));    //次標籤
        mimSetting.setIcon(android.R.drawable.ic_menu_preferences);
        //---
        return super.onCreateOptionsMenu(menu);
    }
    //------------------------------------------------------------------------
    // * 功能鍵-選單 : Menu選項內容
    //------------------------------------------------------------------------
    public boolean onOptionsItemSelected(final MenuItem item) {
        final Intent intent = new Intent() ;
        // Id 0 opens b01about and id 1 opens b02config. Any other id only reaches the superclass.
        switch (item.getItemId()) {
          case (0): {
                 intent.setClass(this, b01about.class);
                 this.startActivity( intent );
                 break;
               }
          case (1): {
                 intent.setClass(this, b02config.class);
                 this.startActivity( intent );
                 break;
          }
        }
        return super.onOptionsItemSelected(item);
    }
    //----------------------------------------------------
    @Override
    protected void onStart()  {
    //----------------------------------------------------
     super.onStart();
         // getConfig must run before the adapter is set, so that getView and the scroll below see
         // the stored a02position rather than the sentinel.
         getConfig();
         //---------------------------------------------------------------------------------------
         setListAdapter(new MyCustomAdapter(this,R.layout.row01a, TitleOfArray));
         //---------------------------------------------------------------------------------------
         // 捲到上次點選的項目附近
         //---------------------------------------------------------------------------------------
            if ( a02position < unusePOSITION ) {
                // Scrolls so the row above the last picked one is at the top and the picked row
                // stays in view. A stored 5 selects 4, and a stored 0 selects 0.
                if ( a02position > 0 ) {
                   setSelection(a02position-1);
                }else{
                   setSelection(a02position);
                }
            }
            //---------------
    }
    //---------------------------------------------------------------------
    // * 設定值
    //---------------------------------------------------------------------
    public void getConfig() {
          // Reads only the a02position row from FIELDS, a table that holds one FIELD_DATA string
          // per FIELD_NAME.
          final String cmd = "SELECT FIELD_NAME , FIELD_DATA"+
                       " FROM FIELDS"+
                        " WHERE FIELD_NAME IN ("+
                       " '"+"a02position"+"' )";
         // Each call opens its own connection and closes it at the end. If the database is not
         // open, a02position keeps its previous value.
         db = helper.getWritableDatabase();
        if (db.isOpen()==false){
                System.out.println("讀取失敗，getConfig");
          } else { //db isOpen=true
                final Cursor c = db.rawQuery(cmd, null);
                 while (c.moveToNext()) {
                 //-------------------------------------------------------
                 final int columnIndex_FIELD_NAME = c.getColumnIndex("FIELD_NAME");
                 final int columnIndex_FIELD_DATA  = c.getColumnIndex("FIELD_DATA");
                 //-------------------------------------------------------
                 final String fieldNameValue = c.getString(columnIndex_FIELD_NAME);
                 final String fieldDataValue = c.getString(columnIndex_FIELD_DATA);
                 //------------------------------------------------
                    if ( fieldNameValue.equals("a02position") ) {
                            // The stored text is the decimal position written by onListItemClick.
                            // If several rows matched, the last one read would win.
                            a02position = Integer.parseInt(fieldDataValue);
                         System.out.println("getConfig (a02) a02position: "+fieldDataValue);
                    }
              }
                //---
            c.close();
            db.close();
          }
    }
    //--------------------------------------------------------
    // 重設 COUNTER
    //------------------------------------------------------------
    private void resetCOUNTER()
    {
        db = helper.getWritableDatabase();
        // Sets "counter" to "0" through INSERT OR REPLACE. Like the other writes here, this
        // updates the existing row only when FIELD_NAME is unique in FIELDS.
        final  String sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '" +
                       "counter" + "' ,  '" + "0" +
                    "' )";
        db.execSQL(sql);
        db.close();
       System.out.println("resetCOUNTER(): "+sql);
    }
    //---------------------------------------    //---------------------------------
    // * "這一格"被點擊
    //---------------------------------------    //---------------------------------
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id)
    {
        // The three writes share one connection, which is closed before resetCOUNTER. resetCOUNTER
        // reopens the database into the same db field.
        db = helper.getWritableDatabase();
       String cmd = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '" +
                        "PlayTitleSTR" + "' ,  ? )";
          // TitleSTR is passed as a bound argument, so its text does not become part of the SQL
          // string.
          db.execSQL(cmd, new Object[] { TitleSTR });
        System.out.println(cmd + " : " + TitleSTR);
        //-----------------------------------------------------------
        cmd = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '" +
                        "PlayIndexID" + "' ,  '" + String.valueOf(position).toString() +
                   "' )";
        // PlayIndexID and a02position both get the clicked position. Only a02position is read back
        // here, by getConfig, to highlight and scroll to this row when the screen starts again.
        db.execSQL(cmd);
        System.out.println(cmd);
        //-----------------------------------------------------------
         cmd = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"
                + "a02position"+ "' ,  '" + String.valueOf(position) +
                "' )";
        db.execSQL(cmd);
       System.out.println("保存頁面點選記錄:"+cmd);
        //-----------------------------------------------------------
        db.close();
        // 清空 counter 計數
        resetCOUNTER();
        //------------------------------------------------
          stopService(new Intent(a02menu.this, b05PlayService.class));
        //------------------------------------------------
         final Intent intent = new Intent() ;
         intent.setClass(this, b03player.class);
         this.startActivity( intent );
    }
    //---------------------------------------------------------------------
    // * read stream into string
    //---------------------------------------------------------------------
    public String read(final InputStream in) throws IOException {
        // Copies the stream in 1024-byte chunks until read returns -1. It then closes both streams
        // and decodes the bytes with the default charset.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final byte[] b = new byte[1024];
        int len;
        while ((len = in.read(b)) != -1) {
            baos.write(b, 0, len);
        }
        final byte[] data = baos.toByteArray();
        baos.close();
        in.close();
        return new String(data);
    }
    //---------------------------------------------------------------------
    // * 返回鍵
    //---------------------------------------------------------------------
    public void btn_back(final View view){
      // Ends this activity, so the previous screen in the back stack shows again.
      finish();
    }
    //---------------------------------------------------------------------
    // * 設定鍵
    //---------------------------------------------------------------------
    public void btn_config(final View view){
         // Opens the same b02config screen as options menu item 1.
         final Intent intent = new Intent();
         intent.setClass(this, b02config.class);
         this.startActivity( intent );
    }
    //---------------------------------------------------------------------
   //* Class-使用自定LISTVIEW
   //---------------------------------------------------------------------
    public class MyCustomAdapter extends ArrayAdapter<String>{
        //---------------------------------------------------------------------
        public MyCustomAdapter(final Context context, final int listVIEW, final String[] TITLE) {
           super(context, listVIEW , TITLE);
        }
        //---------------------------------------------------------------------
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View row;
            final LayoutInflater inflater = getLayoutInflater();
            // The last picked row uses row01playc and every other row uses row01play. A new row is
            // inflated on each call, because convertView is never reused.
            if( position == a02position) {   // 這個row要反灰，因為要警告，上次點進這裡
                row = inflater.inflate(R.layout.row01playc, parent, false);
            }else {
                row = inflater.inflate(R.layout.row01play, parent, false);
            }
            final TextView weekOfDay = (TextView) row.findViewById(R.id.weekofday);
              //-------------------------------------------------
            weekOfDay.setText(String.format("%d.", (position + 1)) +TitleOfArray[position].substring(4));   // 表格內的資料
            //-----------------------------------------------------
            return row;
        }
        /**
         * Every row reports itself as enabled, so every row can be clicked.
         */
        @Override
        public boolean isEnabled(final int position) {
            return true;
        }
    }
    //=========================================================================
}
