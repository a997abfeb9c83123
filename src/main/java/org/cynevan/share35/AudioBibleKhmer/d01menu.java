/*
 * Shows a list of twelve month rows, each built in onCreate from fixed arrays of month numbers and
 * reading ranges. A tap saves its 0-based position under d01position in the shared FIELDS table,
 * then opens d02menu with the 1-based month number and the row title. onStart reloads the saved
 * position and font size, rebuilds the adapter so the saved row is highlighted, and scrolls near
 * that row.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

public class d01menu extends ListActivity {
    private static final String dbDBNAME = "b02config.db" ;
    private static final int dbVERSION = 1;

    /**
     * Marks that no row has been saved yet; onStart does not scroll while d01position still holds
     * this value.
     */
    private static final int unusePOSITION = 9999;

    /**
     * TitleOfArray and MonthOfArray are parallel arrays indexed by list position, holding the
     * month label and that month's reading range.
     */
    private String[] TitleOfArray = null ;
    private String[] MonthOfArray = null ;

    private int  d01position = unusePOSITION ;
    private DBOpenHelper helper = null;
    private SQLiteDatabase db = null;
	
    private int var_FONT_SIZE = 15 ;
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String SQL = null ;
        // 記錄頁面點選位置
        SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) " +
              "VALUES ( 'd01position' ,  '" + String.valueOf(position) + "' )";
        db = helper.getWritableDatabase();
        db.execSQL(SQL);
        System.out.println("保存頁面點選記錄:"+ SQL) ;
        db.close() ;

        Intent intent = new Intent();
        intent.setClass(d01menu.this, d02menu.class);
        Bundle bundle = new Bundle();
        String item_sel = String.valueOf(position+1) ;
        bundle.putString("d01position", item_sel );
        String TitleSTR = TitleOfArray[position].toString() ;
        bundle.putString("TitleSTR", TitleSTR);
        intent.putExtras(bundle);

        startActivity(intent);
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	System.out.println("d01menu.java") ;
    	
        // 設定titlebar
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.d01menu);
        
        // titlebar使用之前需先轉換
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title);
        
        // 當天日期
        Calendar calen = Calendar.getInstance();
        // Today's date is used only in the title bar text.
        String aDate = (String) DateFormat.format("MM-dd", calen.getTime());

        TextView txt_title = (TextView) findViewById(R.id.title_txt);
        txt_title.setText(getText( R.string.app_name ) + " (" + aDate + ")");


        // 資料庫
        helper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);

        // sTemp and xTemp must keep the same length and order, because the loop pairs them by
        // index up to xTemp's length.
        String[] sTemp = { "01" , "02" , "03" , "04" , "05" , "06" , "07" , "08" , "09" , "10" , "11" , "12" };
        String[] xTemp = { "創)1-出)26; 太)1-太)20"
                         , "出)27-民)19; 太)21-可)6"
                         , "民)20-士)12; 可)7-路)6"
                         , "士)13-王上)9; 路)6-路)21"
                         , "王上)10-代下)14; 路)21-約)12"
                         , "代下)15-伯)19; 約)12-徒)10"
                         , "伯)20-詩)56; 徒)10-羅)3"
                         , "詩)57-詩)134; 羅)4-林前)11"
                         , "詩)135-賽)10; 林前)12-弗)3"
                         , "賽)11-耶)23; 弗)4-提多)1"
                         , "耶)24-結)39; 提多)2-彼後)2"
                         , "結)40-瑪)4; 彼後)3-啟)22" };

        MonthOfArray = new String[xTemp.length] ;
        TitleOfArray = new String[xTemp.length] ;
        // 此資料都要有
        for(int i=0; i<TitleOfArray.length; i++) {
            // For example, index 0 gives the title "01 月 " and the first range string.
            TitleOfArray[i] = sTemp[i] + " 月 " ;
            MonthOfArray[i] = xTemp[i] ;
        }

        // 使用自訂列表
        setListAdapter( new MyCustomAdapter(this,R.layout.row01a,TitleOfArray) );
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
        	intent.setClass(d01menu.this, b01about.class);
            startActivity(intent);
            break;
        case 1:
        	intent.setClass(d01menu.this, b02config.class);
        	startActivity(intent);
            
            break;
        	}

        return super.onOptionsItemSelected(item);
    } 

    /**
     * A new adapter is created after getConfig, so font size and highlight changes made elsewhere
     * appear when the screen returns.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // 取得面頁點選配置 (重新載入)
        getConfig() ;

        // 使用 d00menu 參考資料，顯示圖示，使用自訂列表
        setListAdapter( new MyCustomAdapter(this,R.layout.row01a,TitleOfArray) );

        System.out.println("onStart()，" + "d01position" + String.valueOf(d01position)) ;

        // Scrolling happens only when a position was saved. A saved 5 selects row 4, so the saved
        // row sits just below the top; a saved 0 selects row 0.
        if ( d01position < unusePOSITION ) {
            if ( d01position > 0 ) {
                setSelection(d01position - 1);
            } else setSelection(d01position);
        }

    }

    // 取得面頁點選配置
    public void getConfig(){
        // Reads d01position and var_FONT_SIZE from FIELDS; a key with no row keeps its current
        // value.
        String FIELD_NAME = "FIELD_NAME" ;
        String FIELD_DATA = "FIELD_DATA" ;
        // 讀取面頁點選記錄
        String SQL = "SELECT " + FIELD_NAME  + " , " + "FIELD_DATA" + " FROM FIELDS WHERE FIELD_NAME IN " +
                "( " +
                "'d01position'" + " , " +
                "'var_FONT_SIZE'" +
                " )" ;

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
            if ( fieldTemp.equals("d01position") ) {
                d01position = Integer.parseInt(datTemp) ;
                System.out.println("getConfig (d01) d01position: "+ datTemp ) ;
            }
            if ( fieldTemp.equals("var_FONT_SIZE") ) var_FONT_SIZE = Integer.parseInt(datTemp) ;
        }
        c.close() ;
        db.close() ;
    }

    public void btn_back(View v) {
        finish();
    }

    public void btn_config(View v) {
        Intent intent = new Intent();
        intent.setClass(d01menu.this, b02config.class);
        startActivity(intent);
    }

    // 使用 d00menu 參考資料，顯示圖示，使用自訂列表
    public class MyCustomAdapter extends ArrayAdapter<String> {

        public MyCustomAdapter(Context context, int textViewResourceId,String[] objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Builds each row's text from the two parallel arrays and highlights the row whose
         * position equals d01position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView ;
            ViewHolder holder  ;
            String titleString ;

            if (row == null) {
                LayoutInflater inflater = getLayoutInflater() ;
                row = inflater.inflate(R.layout.row01b, parent, false) ;

                holder = new ViewHolder();
                holder.textView = (TextView) row.findViewById(R.id.weekofday);
                holder.icon = (ImageView) row.findViewById(R.id.icon);
                row.setTag(holder) ;

            } else {
                holder = (ViewHolder) row.getTag() ;
            }

            titleString = TitleOfArray[position] + " " + MonthOfArray[position] ;
            // 內文表格
            int iPoint = (int)(var_FONT_SIZE * 0.8) ;
            holder.textView.setTextSize(iPoint);
            holder.textView.setText(titleString);
            // 點選位置的顏色
            if ( position == d01position ) {
                holder.textView.setBackgroundColor(Color.parseColor("#0282EF"));
                holder.textView.setTextColor(Color.parseColor("#FFFFFF"));
                holder.icon.setBackgroundColor(Color.parseColor("#0282EF"));
                row.setBackgroundColor(Color.parseColor("#0282EF"));
            } else {
                holder.textView.setBackgroundColor(Color.parseColor("#000000"));
                holder.textView.setTextColor(Color.parseColor("#FFFFFF"));
                holder.icon.setBackgroundColor(Color.parseColor("#000000"));
                row.setBackgroundColor(Color.parseColor("#000000"));
            }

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
     * Caches a row's icon and text views in its tag so that reused rows skip findViewById.
     */
    public static class ViewHolder {
        ImageView icon;
        TextView textView;
    }

}
