/*
 * Shows the main menu list, whose rows are read from a plist asset, and sends each tap to another
 * screen or to a web address. Each tap first saves its row position in the FIELDS table of the
 * config database. onStart reloads that position, the font size and the text/play mode, rebuilds
 * the list with the saved row highlighted, and then runs the purchase check. Row 2 builds a daily
 * playlist from a monthly plist asset. The day it uses is today shifted back by acc_date, which
 * the previous, next and reset buttons change before redrawing. Every database access opens a
 * writable handle and closes it again right away.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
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

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class d00menu extends ListActivity {
    /**
     * Database file name and version used to open the FIELDS table through DBOpenHelper; d01menu
     * opens the same file with the same values.
     */
    private static final String dbDBNAME = "b02config.db" ;
    private static final int dbVERSION = 1;

    /**
     * Marks that no row position has been saved yet; d00position keeps this value until getConfig
     * finds a stored d00position.
     */
    private static final int unusePOSITION = 9999;

    /**
     * Set in onCreate to the app's internal files directory; store_extsd_path is copied from it
     * and saved to the database.
     */
    private String MEDIA_PATH ;
    private String store_extsd_path ;

    /**
     * Rebuilt in showList with one entry per menu row; entries 1 and 2 are run through
     * String.format with a date.
     */
    private String[] TitleOfArray = null ;

    /**
     * Row last tapped on this screen, loaded from the database by getConfig; getView highlights
     * the row whose position equals it.
     */
    private int  d00position = unusePOSITION ;
    private DBOpenHelper helper = null;
    private SQLiteDatabase db = null;
    /**
     * Number of days before today used for the daily row. The previous button adds 1 and the next
     * button subtracts 1, so a negative value means a future day; for example, 2 means the day
     * before yesterday.
     */
    private int acc_date = 0 ;
    /**
     * Text size passed to TextView.setTextSize (sp units); it stays 15 until getConfig reads a
     * stored var_FONT_SIZE.
     */
    private int var_FONT_SIZE = 15;
    private ImageButton btn_text_play = null ;
    /**
     * 1 means text mode and 0 means play mode; it is saved under var_text_play and changes what a
     * tap on row 2 opens and which icon the toggle button shows.
     */
    private int var_text_play = 0 ;
	
    /**
     * Saves the tapped position, then sets the target screen through a chain of position checks
     * and starts it. Row 2 also builds and stores the day's playlist, and in text mode it opens
     * the text screen itself and returns early.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String SQL = null ;

        // 記錄頁面點選位置
        SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) " +
                "VALUES ( 'd00position' ,  '" + String.valueOf(position) + "' )";
        // The position is saved before the new screen is opened, so when this screen comes back,
        // onStart can read it and highlight the same row.
        db = helper.getWritableDatabase();
        db.execSQL(SQL);
        System.out.println(SQL);
        db.close() ;

        Intent intent = new Intent();
        if ( position==0 ) intent.setClass(d00menu.this, c01menu.class);

        if ( position==1 ) intent.setClass(d00menu.this, d01menu.class);
        if ( position==20001 ) intent.setClass(d00menu.this, E01menu.class);

        if ( position==2 ) {
            // 當天日期
            String  aToday = getToday(acc_date) ;
            // aToday 格式為 MM-dd
            String mm = aToday.substring(0, 2) ;
            // aToday has the form MM-dd, so characters 0-1 are the month and 3-4 are the day; for
            // example, "03-07" gives mm "03" and dd "07".
            String dd = aToday.substring(3, 5) ;
            // The month is parsed and padded back to two digits, so "03" selects the asset
            // tra_daily_03.plist.
            String  xFileName = "tra_daily_" + String.format("%02d", Integer.parseInt(mm) ) + ".plist";
            System.out.println( xFileName ) ;
            // 讀取該月的 PLIST
            NSDictionary rootDict = null ;
            try {
                rootDict = (NSDictionary)PropertyListParser.parse(getAssets().open( xFileName ));
            } catch (Exception e) {
                e.printStackTrace();
                Toast toast = Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG);
                toast.show();
            }
            String[] keysArray = rootDict.allKeys();
            // The day number minus one is used as an index into the key array, so day 07 reads
            // keysArray[6] and takes its array of entries.
            NSArray OneDayArrayTemp = (NSArray) rootDict.objectForKey( keysArray[Integer.parseInt(dd) -1] ) ;

            // 儲存當日播放清單
            String FILE_PLIST = getString (R.string.a01toa02_plist) ;
            OutputStream fileoutputstream = null ;
            // openFileOutput with MODE_PRIVATE replaces any existing file, so the stored playlist
            // holds only the chosen day's entries, written as XML.
            try {
                if (Build.VERSION.SDK_INT > 22) {
                    fileoutputstream = openFileOutput(FILE_PLIST, MODE_PRIVATE);
                }else{
                    fileoutputstream = openFileOutput(FILE_PLIST, MODE_PRIVATE);
                }
                fileoutputstream.write( OneDayArrayTemp.toXMLPropertyList().getBytes() );
                fileoutputstream.close();
            } catch (Exception e) {
                e.printStackTrace() ;
            }
            // 記錄開始播放的母章節名稱
            db = helper.getWritableDatabase() ;
            // Stores the chosen day's key as PlayTitleSTR and resets PlayIndexID to 0, so the
            // saved state points at the first entry of the new list.
            SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) " +
                    "VALUES ( '" + "PlayTitleSTR" + "' ,  '" + keysArray[Integer.parseInt(dd) -1] + "' )";
            db.execSQL(SQL);
            System.out.println(SQL);
            // 記錄開始播放的第幾集
            SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) " +
                    "VALUES ( '" + "PlayIndexID" + "' ,  '" + "0" + "' )";
            db.execSQL(SQL);
            System.out.println(SQL);
            db.close() ;
            // 中止服務(停止播放)
            Intent mIntent = new Intent (d00menu.this, b05PlayService.class);
            // Any running playback service is stopped before leaving for the chosen day's content.
            stopService(mIntent) ;

            // In text mode this opens b04ShowText with the first entry and returns, so the
            // b03player target and the startActivity call below are skipped.
            if ( var_text_play == 1 ){
                Intent mIntent_text = new Intent();
                mIntent_text.setClass(d00menu.this, b04ShowText.class);

                // Each day entry is itself an array: element 0 holds the chapter name, whose first
                // four characters are dropped, and element 3 holds the version string.
                NSArray OneChapArray =(NSArray) OneDayArrayTemp.objectAtIndex(0) ;
                NSDictionary oDict = new NSDictionary() ;
                // The whole day's array is wrapped under the key PlayIndexID and passed along as
                // an XML string in the OutDict extra.
                oDict.put("PlayIndexID", OneDayArrayTemp) ;

                // 章節名稱
                String CHAP_Temp = OneChapArray.objectAtIndex(0).toString().substring(4) ;
                // 章節版本
                String CHAP_VERS = OneChapArray.objectAtIndex(3).toString() ;

                Bundle bundle = new Bundle();
                bundle.putString("CHAP_NAME", CHAP_Temp);
                bundle.putString("CHAP_VERS", CHAP_VERS );
                bundle.putInt("PlayIndexID", 0 );
                bundle.putString("OutDict", oDict.toXMLPropertyList().toString());
                mIntent_text.putExtras(bundle);
                startActivity(mIntent_text);
                return ;
            }

            // In play mode the tap opens b03player, which is started by the common startActivity
            // call at the end.
            intent.setClass(d00menu.this, b03player.class);
        }

        if ( position==3 ) intent.setClass(d00menu.this, s00search.class);
        if ( position==4 ) intent.setClass(d00menu.this, a04book.class);
        if ( position==5 ) intent.setClass(d00menu.this, B10note.class);

        if ( position==70 ) intent.setClass(d00menu.this, c10menu.class);

        // These rows replace the intent with an ACTION_VIEW intent for a web address, so the
        // system chooses the app that handles the link.
        if ( position==80 ) intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=tfkyweLr4G0"));

        if ( position==6 ) intent.setClass(d00menu.this, D04moreapps.class);
        if ( position==7 ) intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/0mWFLxITxe4"));

        if ( position==100 ) intent.setClass(d00menu.this, d03webpage.class);

        startActivity(intent);
    }

    // 傳回 accdays 天前的日期 (MM-dd)
    public String getToday(int accdays){
        // Subtracts accdays whole days in milliseconds from the current time. The 1000L keeps the
        // product in long arithmetic; for example, accdays 1 moves back 86,400,000 ms (yesterday)
        // and -1 moves forward one day. The result is formatted as MM-dd in the default locale.
        SimpleDateFormat simpleDateFormat= new SimpleDateFormat("MM-dd");
        long todayInMilis= System.currentTimeMillis() - accdays * (1000L*60*60*24);
        String date= simpleDateFormat.format(new Date(todayInMilis));

        return date ;
    }

    /**
     * Sets up the custom title bar and layout, creates the database helper, and saves the internal
     * files path as store_extsd_path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MEDIA_PATH = getFilesDir().getPath();
        store_extsd_path = MEDIA_PATH ;
        System.out.println("d00menu.java") ;

        // 設定titlebar
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        // Android needs the custom-title feature requested before setContentView, and the title
        // layout can only be set after it; this order must be kept.
        setContentView(R.layout.d00menu);

        // titlebar使用之前需先轉換
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_date);

        btn_text_play = (ImageButton)findViewById(R.id.btn_text_play);

        // 資料庫
        helper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
        // 記錄下載檔案的存放路徑，供其他頁面讀取
        db = helper.getWritableDatabase();
        // Saves the internal files path under store_extsd_path; getConfig on this screen only logs
        // that value.
        DCSTools.update_database(db, "store_extsd_path", store_extsd_path);
        db.close() ;

    }

    // Creates the menu items
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0 and 1 must match the case labels in onOptionsItemSelected.
        menu.add(Menu.NONE, 0, 0, getText(R.string.str_about));
        menu.add(Menu.NONE, 1, 1, getText(R.string.str_setting));

        return super.onCreateOptionsMenu(menu);
    }

    // Handles item selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = new Intent();
        switch (item.getItemId()) {
            case 0:
                intent.setClass(d00menu.this, b01about.class);
                startActivity(intent);
                break;
            case 1:
                intent.setClass(d00menu.this, b02config.class);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs every time the screen becomes visible, so a font size or mode changed on another screen
     * is applied on return. purchase_check runs last, so it can override the mode that getConfig
     * just loaded.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getConfig() ;
        showList() ;
        if ( var_text_play == 1 ) btn_text_play.setImageResource(R.mipmap.icon_sw_text) ;
        else btn_text_play.setImageResource(R.mipmap.icon_sw_play) ;

        // 作一次購買檢查，視狀態修改是否可以播放
        purchase_check() ;
    }

    /**
     * Calls b03player.purchase_info with the files path, then compares b03player.isBuyTEXT with
     * the MD5 of the device's ANDROID_ID joined with DCSTools.SKU_PREMIUM. If they do not match,
     * it forces play mode and saves var_text_play as 0.
     */
    public void purchase_check(){
        b03player.purchase_info( getFilesDir().getPath() );

        String TEXT_ccs = DCSTools.getMD5((Settings.Secure.getString(
                getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID) +
                DCSTools.SKU_PREMIUM).getBytes());

        if ( !b03player.isBuyTEXT.equals(TEXT_ccs) ) {
            btn_text_play.setVisibility(View.INVISIBLE) ;
            var_text_play = 0 ;
            // 儲存面頁點選記錄
            String SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) " +
                    "VALUES ( '" + "var_text_play" + "' ,  '" + String.valueOf(var_text_play) + "' )";
            db = helper.getWritableDatabase();
            db.execSQL(SQL);
            System.out.println("保存頁面點選記錄:"+ SQL);
            db.close() ;

        } else {
            // 是否有購買全文檢視
            btn_text_play.setVisibility(View.VISIBLE) ;
        }
        btn_text_play.setVisibility(View.VISIBLE) ;

    }

    public void showList(){
        // 當天日期
        Calendar calen = Calendar.getInstance();
        // aDate is always the real today and is added to row 1; aToday is shifted by acc_date and
        // is added to row 2, so only row 2 follows the date buttons.
        String aDate = (String) DateFormat.format("MM-dd", calen.getTime());
        String  aToday = getToday(acc_date) ;

        NSArray OneListAray = null ;
        // 讀取主選單資料
        try {
            AssetManager assetMgr = this.getAssets();

            //判斷系统使用繁體還是簡體，使用不同語言檔案
            boolean tra_chi = Locale.getDefault().equals( Locale.SIMPLIFIED_CHINESE );
            if ( tra_chi == true ) {
                OneListAray =(NSArray) PropertyListParser.parse(assetMgr.open("tra_menu_01.plist"));
            } else {
                OneListAray =(NSArray) PropertyListParser.parse(assetMgr.open("tra_menu_01.plist"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG);
            toast.show();
        }

        ArrayList<rowdata> items = new ArrayList<rowdata>();

        rowdata  r ;
        // Each menu entry is an array whose element 0 is the row title and element 1 is the info
        // text; rows 1 and 2 also get their date added to the title.
        for(int TempIndex=0; TempIndex<OneListAray.count(); TempIndex++) {
            NSArray OneDayArrayTemp =(NSArray) OneListAray.objectAtIndex(TempIndex) ;

            String Item00 = OneDayArrayTemp.objectAtIndex(0).toString() ;

            if ( TempIndex == 1 ) Item00 = Item00 + " " + aDate ;
            if ( TempIndex == 2 ) Item00 = Item00 + " " + aToday ;

            r = new rowdata( Item00 , OneDayArrayTemp.objectAtIndex(1).toString() ) ;
            items.add(r);
        }
        // Sized to the number of menu entries; only indexes 1 and 2 are formatted with a date.
        TitleOfArray = new String[OneListAray.count()] ;
        for(int i=0; i<OneListAray.count(); i++) {
            if ( (i != 1) && (i != 2) ) {
                TitleOfArray[i] = OneListAray.objectAtIndex(i).toString() ;
            } else {
                // 格式化
                if ( i==1 ) TitleOfArray[i] = String.format(OneListAray.objectAtIndex(i).toString(), aDate );
                if ( i==2 ) TitleOfArray[i] = String.format(OneListAray.objectAtIndex(i).toString(), aToday );
            }
        }

        // 取得面頁點選配置 (重新載入)
        getConfig() ;

        // 使用 d00menu 參考資料，顯示圖示，使用自訂列表
        setListAdapter( new MyCustomAdapter(this,R.layout.row01a,items));

        System.out.println("onStart()，" + "d00position" + String.valueOf(d00position)) ;
        // Scrolls to the row before the saved one; for example, a saved position of 3 selects row
        // 2, so the highlighted row appears just below the top.
        setSelection(d00position -1);
    }
	
    // 取得面頁點選配置
    public void getConfig(){
        // Reads the four known keys from FIELDS and updates only the fields whose rows exist, so a
        // missing key keeps its current value. A stored value that is not numeric makes
        // Integer.parseInt throw.
        String FIELD_NAME = "FIELD_NAME" ;
        String FIELD_DATA = "FIELD_DATA" ;
        // 讀取面頁點選記錄
        String SQL = "SELECT " + FIELD_NAME  + " , " + "FIELD_DATA" + " FROM FIELDS WHERE FIELD_NAME IN " +
                "( " +
                "'d00position'" + " , " +
                "'var_FONT_SIZE'" + " , " +
                "'var_text_play'" + " , "   +
                "'store_extsd_path'" +
                " )" ;

        // If the handle is not open, the method returns early and the earlier values stay in use.
        db = helper.getWritableDatabase();
        if ( db.isOpen() == false ) {
            System.out.println("讀取失敗，getConfig") ;
            return ;
        }

        Cursor c = db.rawQuery(SQL  , null);
        while(c.moveToNext()){
            int fld_Col = c.getColumnIndex(FIELD_NAME);
            int dat_Col = c.getColumnIndex(FIELD_DATA);
            String fieldTemp = c.getString(fld_Col) ;
            String datTemp = c.getString(dat_Col) ;
            if ( fieldTemp.equals("d00position") ) {
                d00position = Integer.parseInt(datTemp) ;
                System.out.println("getConfig (d01) d00position: " + datTemp ) ;
            }
            if ( fieldTemp.equals("var_FONT_SIZE") ) var_FONT_SIZE = Integer.parseInt(datTemp) ;
            if ( fieldTemp.equals("var_text_play") ) var_text_play = Integer.parseInt(datTemp) ;
            if ( fieldTemp.equals("store_extsd_path") ) System.out.println("getConfig (b03) store_extsd_path: " + datTemp ) ;
        }
        c.close() ;
        db.close() ;

    }

    public void btn_back(View v) {
        this.finish();
    }

    // 由前一天
    public void btn_date_pre(View v) {
        System.out.println("btn_date_pre") ;
        // acc_date counts days backwards, so moving to the previous day increases it; showList
        // then rebuilds the rows with the new date.
        acc_date = acc_date + 1 ;
        showList() ;
    }
    // 下一天
    public void btn_date_nex(View v) {
        System.out.println("btn_date_nex") ;
        acc_date = acc_date - 1 ;
        showList() ;
    }
    // 復原
    public void btn_date_rst(View v) {
        System.out.println("btn_date_rst") ;
        // Resetting to 0 makes the daily row show today again.
        acc_date = 0 ;
        showList() ;
    }
    public void btn_config(View v) {
        Intent intent = new Intent();
        intent.setClass(d00menu.this, b02config.class);
        startActivity(intent);
    }

    // 文字播放切換
    public void btn_text_play(View v){
        // Switches between text mode and play mode and saves the new mode. Switching into text
        // mode also stops the playback service.
        if ( var_text_play == 0 ) {
            btn_text_play.setImageResource(R.mipmap.icon_sw_text) ;
            var_text_play = 1 ;
            // 中止服務
            Intent mIntent = new Intent (d00menu.this, b05PlayService.class);
            stopService(mIntent) ;
        }
        else {
            btn_text_play.setImageResource(R.mipmap.icon_sw_play) ;
            var_text_play = 0 ;
        }

        // 保存播放模式 var_text_play 影音或文字模式
        String SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) " +
                "VALUES ( '" + "var_text_play" + "' ,  '" + String.valueOf(var_text_play) + "' )";
        db = helper.getWritableDatabase();
        db.execSQL(SQL);
        System.out.println(SQL);
        db.close() ;
    }


    // 使用 d00menu 參考資料，顯示圖示，使用自訂列表
    public class MyCustomAdapter extends ArrayAdapter<rowdata> {
        /**
         * Kept from the constructor; getView inflates row_c01b directly and does not use
         * mResource.
         */
        private Context mContext;
        private int mResource;

        public MyCustomAdapter(Context context, int resource,ArrayList<rowdata> objects) {
            super(context, resource, objects);
            mContext = context;
            mResource = resource;	        
        }
	        
        /**
         * Reuses convertView and its ViewHolder tag when one is given and inflates a new row
         * otherwise. The background is set again on every call, because a reused view may still
         * have the highlight from another position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView ;
            ViewHolder holder  ;
            String title = getItem(position).getTitle() ;
            String info_txt = getItem(position).getInfotext() ;

            if (row == null) {
                LayoutInflater inflater = getLayoutInflater() ;
                row = inflater.inflate(R.layout.row_c01b, parent, false) ;

                holder = new ViewHolder();
                // 今日日期
                holder.labTXT = (TextView) row.findViewById(R.id.weekofday);
                // 中文主目錄
                holder.labCHT = (TextView) row.findViewById(R.id.textChina);
                // Icon
                holder.labImage = (ImageView) row.findViewById(R.id.icon);
                row.setTag(holder) ;

            } else {
                holder = (ViewHolder) row.getTag() ;
            }

            // 文字顏色背影色彩改變
            if ( position == d00position ) {
                holder.labTXT.setBackgroundColor(Color.parseColor("#0282EF"));
                holder.labTXT.setTextColor(Color.parseColor("#FFFFFF"));
                row.setBackgroundColor(Color.parseColor("#0282EF"));
                holder.labImage.setBackgroundColor(Color.parseColor("#0282EF"));
            } else {
                holder.labTXT.setBackgroundColor(Color.parseColor("#000000"));
                holder.labTXT.setTextColor(Color.parseColor("#FFFFFF"));
                row.setBackgroundColor(Color.parseColor("#000000"));
                holder.labImage.setBackgroundColor(Color.parseColor("#000000"));
            }

            // 設定字型大小
            float fSizeTemp = (float)var_FONT_SIZE ;

            // 今日日期
            holder.labTXT.setTextSize(fSizeTemp);
            // labTXT gets the info text and, after the white color set above, is switched to
            // yellow, so every row ends with yellow info text.
            holder.labTXT.setText(info_txt);
            // 中文主目錄
            holder.labCHT.setTextSize(fSizeTemp);
            holder.labCHT.setText(title);
            // 設定經文內容顏色
            holder.labTXT.setTextColor(Color.parseColor("#FFFF00"));

            return row;
        }

        /**
         * Every row stays clickable, so each tap reaches onListItemClick.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }        

    }


    /**
     * Holds the title and info text for one row of the main list.
     */
    public class rowdata{
        private String title;
        private String infotext;

        public rowdata(String title,String infotext){
            this.title = title;
            this.infotext = infotext;
        }

        public void setTitle(String title){
            this.title = title;
        }

        public void setInfotext(String infotext){
            this.infotext = infotext;
        }

        public String getTitle(){
            return title;
        }

        public String getInfotext(){
            return infotext;
        }

    }
    /**
     * Caches a row's views in its tag so that reused rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView  labCHT   ;
        public TextView  labTXT   ;
        public ImageView  labImage  ;
    }

}
