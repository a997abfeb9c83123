/*
 * Builds a two-level list menu from a bundled property-list asset, choosing the simplified or
 * traditional file by the default locale, and flattens its categories and their entries into one
 * array of row titles. A parallel array marks each row as a category header (null) or an entry
 * ("categoryIndex###key"). The custom adapter uses that array to style headers and disable them.
 * Tapping an entry writes that entry's array as XML to a private file, stores the tapped row in
 * the FIELDS table of the config database, and opens the next screen with the XML and the title.
 * onStart reads the stored row back, so the list reopens near the last choice.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.OutputStream;
import java.util.Locale;

public class a01menu extends ListActivity {
    /**
     * Sentinel above any real row index; a01position holds it until a stored value is read, and
     * onStart sets no selection while it stands.
     */
    private static final int unusePOSITION =9999;        //未選擇項目用
    /**
     * Capacity of items and sectionOfposition, so the plist's categories plus entries together
     * must fit in this many rows.
     */
    private static final int NONEGRP= 3000;
    private static final String dbDBNAME = "b02config.db";
    private static final int dbVERSION = 1; //版本

    //資料庫用
    private DBOpenHelper helper = null;
    /**
     * Reopened through the helper in both getConfig and onListItemClick; getConfig closes it after
     * reading.
     */
    private SQLiteDatabase db = null;

    private NSDictionary rootDict = null;		//.PList
    private String[] TitleOfArray = null;		//選單要用的標題
    private String[] names1ST = null;		//第一層的資料
    /**
     * Indexed by list row, parallel to TitleOfArray; entry rows store the category's index into
     * names1ST, so names1ST must keep the order it had when this array was filled.
     */
    private String[] sectionOfposition = new String[NONEGRP]; // 陣列長度,如果是NULL代表是第一層，非NULL代表是第二層
    /**
     * Row last tapped, restored from the database; getView also compares rows with it to pick the
     * highlight.
     */
    private int a01position= unusePOSITION;  //記錄讀到第幾行

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("a01menu.java");

        //自訂的單項目 標題
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.a01menu);
        //取得個人化的程式標題
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title);

        //資料庫開啟
        helper = new DBOpenHelper(this,
                dbDBNAME, null, dbVERSION);

        //讀取 .plist 使用 pListParser library
        try {

            // Only an exact match with the simplified Chinese locale picks the simplified menu;
            // every other locale gets the traditional one.
            if( Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)){
                rootDict = (NSDictionary) PropertyListParser.parse( getAssets().open( "audiomenu_sim.plist" ) );
            } else {
                rootDict = (NSDictionary) PropertyListParser.parse( getAssets().open( "audiomenu_tra.plist" ) );
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.getApplicationContext(),"讀取菜單文檔 失敗",Toast.LENGTH_LONG).show();
        }

        //取得.plist 裡面的 keys 陣列 第一層
        names1ST = rootDict.allKeys();

        //items[]用來暫存 第一層及第二層的項目名稱
        String[] items = new String[NONEGRP];

        // Each category writes one header row, then one row per key; e.g. two categories with 3
        // and 2 entries fill rows 0 to 6, with headers at rows 0 and 4.
        int selected = 0;
        int intPosition = 0;
        while (selected<names1ST.length) {

            //取得第一層的各項目
            NSDictionary category1ST =(NSDictionary) rootDict.objectForKey(names1ST[selected]);

            //第一層
            sectionOfposition[intPosition] = null; //NULL代表 第一層
            items[intPosition] = names1ST[selected]; //第一層項目值
            intPosition++;

            //取得第二層的
            String[] names2ND = category1ST.allKeys();

            int inner = 0;
            while (inner<names2ND.length) {
                //第二層
                sectionOfposition[intPosition] = String.valueOf(selected) + "###" + names2ND[inner].toString();
                items[intPosition] = names2ND[inner].toString();
                intPosition++;
                inner++;
            }
            selected++;
        }

        //指定陣列長度 ， 已得到目前的標記位置
        TitleOfArray = new String[intPosition];

        //給值
        int last = 0;
        while (last<intPosition) {
            TitleOfArray[last] = items[last];
            last++;
        }//給值
    }//onCreate

    //當指定手機為直向或橫向時的事件
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates to the superclass; the menu arrays are left as they are.
        super.onConfigurationChanged(newConfig);
    }// onConfigurationChanged



    //--------------   選單   Menu --------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 0 and 1 are the cases matched in onOptionsItemSelected.
        menu.add(0, 0, 0, getText(R.string.str_about))
                .setIcon(android.R.drawable.ic_menu_info_details);

        menu.add(0, 1, 1, getText(R.string.str_setting))
                .setIcon(android.R.drawable.ic_menu_preferences);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent  intent = new Intent();	//要傳入的內容...
        // Id 0 opens the about screen and id 1 the settings screen; any other id only reaches the
        // superclass.
        switch(item.getItemId()) {
            case(0):
                intent.setClass(a01menu.this,b01about.class);	//準備從.java頁面 跳至 .java
                startActivity(intent);
                break;
            case(1):
                intent.setClass(a01menu.this,b02config.class);	//準備從.java頁面 跳至 .java
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart(){
        super.onStart();

        // Reading the config here rather than in onCreate picks up a row saved by a tap before the
        // user came back.
        getConfig();    //取得系統設定參數

        //設定　使用自定義的項目 viewholder
        setListAdapter(new MyCustomAdapter(this,R.layout.row01b,TitleOfArray));

        //設定焦點
        if( a01position < unusePOSITION ){
            // Example: a stored row 5 selects row 4, leaving one row visible above the tapped one;
            // row 0 is selected unchanged.
            if(a01position > 0){ //如果>0位置才設定
                setSelection(a01position - 1); //往前一行，讓選取的項目不會貼在最上方
            }else{
                setSelection(a01position);
            }
        }
    }

    //---------------------  設定 ----------------
    public void getConfig(){
        // Only the a01position setting is read; if the table has no such row, a01position keeps
        // its current value, the sentinel on first run.
        String strSELECT = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN "
                +"( 'a01position' )";
        //取得資料庫 設定
        db = helper.getWritableDatabase();
        if(!db.isOpen()){
            System.out.println("讀取失敗，getConfig");
        } else {
            Cursor cursor = db.rawQuery(strSELECT, null);
            while (cursor.moveToNext()) {
                int selfield_name = cursor.getColumnIndex("FIELD_NAME");
                int selfield_data = cursor.getColumnIndex("FIELD_DATA");

                String getfield_name = cursor.getString(selfield_name);
                String getfield_data = cursor.getString(selfield_data);

                //設定狀態
                if( getfield_name.equals("a01position")){
                    // The stored text is a row index written by onListItemClick; Integer.parseInt
                    // throws on anything non-numeric.
                    a01position = Integer.parseInt(getfield_data);
                }

            }//while cursor end.
            cursor.close();
            db.close();
        }//db if else
    }


    @Override
	/* 按了項目的後，處理事件 */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Only entry rows can be clicked because isEnabled rejects headers, so selectItem always
        // has the "index###key" form here.
        String selectItem = sectionOfposition[position];
        String[] data = selectItem.split("###");        // data[0] 為第一層的索引

        //傳入的菜單資料
        NSDictionary Category2ND =(NSDictionary) rootDict.objectForKey(names1ST[Integer.parseInt(data[0])] );
        // The entry's value is cast to an array, and its key is the row title itself, taken
        // unchanged from the plist.
        NSArray arr = (NSArray)Category2ND.objectForKey(TitleOfArray[position]);

        //寫入檔案 共用
        //將這個.plist記錄起來，另下一個頁面 onStart()來輸出
        String fileName = getString(R.string.a01toa02_plist);
        OutputStream fos = null;
        try {
            // Opening in private mode replaces earlier contents, so the file holds only the most
            // recently tapped entry.
            if (Build.VERSION.SDK_INT > 22) {
                //android M 強制加入
                fos = openFileOutput(fileName, Context.MODE_PRIVATE);
            } else {
                fos = openFileOutput(fileName, MODE_PRIVATE);
            }
            // getBytes encodes with the platform's default charset.
            fos.write(arr.toXMLPropertyList().getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (fos != null) fos.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        //記錄系統設定 , position by  a01position
        String strREPLACE = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES "+
                "( 'a01position' ," + " '"+ String.valueOf(position) +"' )";
        //取得資料庫 設定
        db = helper.getWritableDatabase();
        db.execSQL(strREPLACE);
        System.out.println("保存頁面點選記錄:" + strREPLACE );

        //換頁至 a02menu.java
        Intent  intent = new Intent(); //要傳入的內容...
        Bundle  bdlc = new Bundle(); //要傳遞的內
        // The same XML written to the file also travels in the extras, together with the row title
        // under TitleSTR.
        bdlc.putString("plistXML", arr.toXMLPropertyList().toString() ); //字串打包
        bdlc.putString("TitleSTR", TitleOfArray[position].toString() ); //標題

        intent.setClass( a01menu.this, a02menu.class );	//準備從.java頁面 跳至 a02menu.java
        intent.putExtras(bdlc); //要傳遞的內容 打包
        startActivity(intent);
    }//onListItemClick

    //this item use by MyCustomAdapter
    public static class ViewHolder {
        public TextView textView;
        public ImageView icon;
    }

    //--------------------  自定義的項目 及設定 ----------------------
    //ArrayAdapter = 陣列助理，繼承了BaseAdapter , 扮演array的介面 , <泛型> 是去指定型態，不是的話，反而會複雜。
    public class MyCustomAdapter extends ArrayAdapter<String> {
        public MyCustomAdapter(Context context, int textViewResourceId,
                               String[] objects) {
            super(context, textViewResourceId, objects);
            //ArrayAdapter
            //Constructor
            //@param context The current context. 返回當前的內容
            //@param resource 如果TextView欄位得時候 唯一的資源 . Passing 0 , 那當前的功能會顯示一個空白的項目
            //@param objects 在資料List裡的ITEM 要給TextView
        }

        //覆寫getView , 清單會呼叫 getView(int position, View convertView, ViewGroup parent)方法來獲取每個子項要顯示的內容
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // 判斷是否有可重複使用的 convertView
            if (convertView == null) {
                //LayoutInflater 布局 佈署 LayoutInflate功能類似findViewById()，都是尋找res/layout下的xml佈局檔案 建立設定該介面的View 物件
                convertView = getLayoutInflater().inflate(R.layout.row01b , parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textView = (TextView) convertView
                        .findViewById(R.id.weekofday);
                viewHolder.icon = (ImageView) convertView
                        .findViewById(R.id.icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Header titles drop their first four characters; entry titles need a three-digit
            // prefix that parseInt reads. E.g. "007 Name" becomes "07.Name".
            if ( sectionOfposition[position] == null){         //第一層 的集合
                //略過標題前面的 4 個字元
                viewHolder.textView.setText(TitleOfArray[position].substring(4));
            } else {
                int digit = Integer.parseInt((String) TitleOfArray[position].subSequence(0, 3));
                viewHolder.textView.setText( String.format( "%02d." , digit) + TitleOfArray[position].substring(4));
            }

            viewHolder.textView.setTextSize(23);

            // Every branch sets all colours, so a recycled view never keeps colours from a
            // different kind of row.
            if ( sectionOfposition[position]==null){                             //如果是第一層
                viewHolder.textView.setBackgroundColor(Color.parseColor("#C0C0C0"));
                viewHolder.textView.setTextColor(Color.parseColor("#000000"));  //文字顏色
                viewHolder.icon.setBackgroundColor(Color.parseColor("#C0C0C0"));
                convertView.setBackgroundColor( Color.parseColor("#C0C0C0") );
            } else {                                //第二層
                if (position == a01position) {      //有點選項目
                    viewHolder.textView.setBackgroundColor(Color.parseColor("#0282EF"));    //藍底
                    viewHolder.textView.setTextColor(Color.parseColor("#FFFFFF"));
                    viewHolder.icon.setBackgroundColor(Color.parseColor("#0282EF"));
                    convertView.setBackgroundColor( Color.parseColor("#0282EF") );
                } else {                            //未選項目
                    viewHolder.textView.setBackgroundColor(Color.parseColor("#000000"));    //黑底
                    viewHolder.textView.setTextColor(Color.parseColor("#FFFFFF"));  //白字
                    viewHolder.icon.setBackgroundColor(Color.parseColor("#000000"));        //黑底
                    convertView.setBackgroundColor( Color.parseColor("#000000") );
                }
            }
            return convertView;
        }

        //第一層 不能選取 因為他是集合群
        @Override
        public boolean isEnabled(int position) {
            // Returning false for headers makes them unclickable, which keeps onListItemClick from
            // splitting a null.
            if( sectionOfposition[position]==null){
                return false;
            } else {
                return true;
            }
        }

    }//MyCustomAdapter end
    //---------------------  自定義的項目 end -----------------------


    public void btn_back(View v) {
        // Ends this screen and returns to the one that started it.
        this.finish();
    }
    public void btn_config(View v) {
        // Opens the same settings screen as options menu id 1.
        Intent  intent = new Intent();
        intent.setClass(a01menu.this,b02config.class);	//準備從.java頁面 跳至 .java
        startActivity(intent);
    }

}//public class a01menu extends ListActivity
