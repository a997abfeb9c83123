/*
 * Lists the top-level keys of a property-list asset and, on tap, saves the chosen branch to a
 * private file and opens one of two follow-up screens. onCreate parses the asset into rootDict and
 * copies its keys into TitleOfArray. onStart reloads settings from the FIELDS table through
 * getConfig, rebuilds the adapter, scrolls near the last chosen row and sets the text/photo toggle
 * icon. The chosen row and the text/photo mode are stored as FIELD_NAME/FIELD_DATA pairs with
 * INSERT OR REPLACE, so the next onStart highlights that row again. Once LongPress has been
 * called, a long press on a row that has a downloaded file offers to delete that file.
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

public class c10menu extends ListActivity {
    /**
     * Parsed root of the asset; onListItemClick serializes one of its branches, looked up by a
     * title from TitleOfArray.
     */
    private NSDictionary rootDict = null;
    /**
     * Keys of rootDict in the order allKeys returns them; row order in the list follows this
     * order.
     */
    private String[] names1ST = null;   //章階層
    /**
     * Indexed by list position in CheckDownLoad and DeleteRowFile, where each element is read as
     * an NSArray whose item 1 is a path string and item 2 a file name.
     */
    private NSArray rootArray = null;
    /**
     * One display title per row; each title is also the key used to fetch that row's branch from
     * rootDict.
     */
    private String[] TitleOfArray = null;
    private static final String dbDBNAME = "b02config.db";
    private static final int dbVERSION = 1;
    /**
     * Host put in place of the SERVERIP2 placeholder in download paths; getConfig replaces it with
     * the MediaServer setting, and being static it carries over between instances.
     */
    private static String AudioServer = "media-server.example";
    private int a01position = unusePOSITION;
    /**
     * Sentinel for "no saved row"; onStart skips scrolling while a02position is at or above it.
     */
    private static final int unusePOSITION = 9999;
    /**
     * Index of the last chosen row as stored in FIELDS; the adapter highlights the row with this
     * index.
     */
    private int a02position = unusePOSITION ;
    /**
     * Text size applied to every row by the adapter; getConfig replaces it with the var_FONT_SIZE
     * setting.
     */
    private int var_FONT_SIZE = 15;
    private DBOpenHelper DBhelper = null;
    private SQLiteDatabase db = null;
    private ImageButton btn_text_play = null;
    /**
     * 1 opens c11menu on tap and shows the text icon, 0 opens c12menu and shows the photo icon;
     * btn_text_play flips it and stores it.
     */
    private int var_text_hymns = 0 ;
    private static String TitleSTR;
    /**
     * Only the value "1" makes IsDownloaded look for files under store_extsd_path; any other value
     * reports nothing downloaded.
     */
    private static String saveToSDCard = "0";  //下載執行內存卡
    /**
     * Base directory that downloaded file names are resolved against in IsDownloaded and
     * DeleteRowFile.
     */
    private static String store_extsd_path = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("c10menu.java");

        // The custom title feature has to be requested before setContentView, and its layout set
        // afterwards, or the framework rejects the request.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.a02menu);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_chap);

        TextView textview = (TextView) findViewById(R.id.title_txt);
        TitleSTR = "台語歌詞";
        textview.setText(TitleSTR);

        //-- 歌詞/照片圖示  ----
        btn_text_play = (ImageButton) findViewById(R.id.btn_text_play);

        // All settings below are read and written through this helper's database, b02config.db
        // version 1.
        DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);

                //讀取第一層節點的標題
        try {
            // If opening or parsing the asset throws, the exception is only printed and names1ST
            // stays null, which the length read below relies on not happening.
            rootDict = (NSDictionary) PropertyListParser.parse(getAssets().open("taiyusong.plist"));
            names1ST = rootDict.allKeys();
            System.out.println("rootDict.allKeys().length"+names1ST.length);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        Toast.makeText(getApplicationContext(), TitleSTR, Toast.LENGTH_SHORT).show();

        // TitleOfArray gets its own copy of the keys, in the same order, so row positions map to
        // the same keys throughout.
        int chapterCount = names1ST.length;
        TitleOfArray = new String[chapterCount];
        rootArray = new NSArray(chapterCount);
        for(int i=0;i<chapterCount;i++){
            TitleOfArray[i] = names1ST[i] ;
            rootArray.setValue(i, rootDict.objectForKey(names1ST[i]));
        }

    }

    private int edit_position = 0 ;
    ListView lstChpNode = null;

    /**
     * Installs the long-press handler; it looks up android.R.id.list, so it only works after
     * setContentView in onCreate has run.
     */
    public void LongPress(){
        lstChpNode = (ListView) findViewById (android.R.id.list);
        lstChpNode.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                //只有下載完成才會出現此選單
                String ret_filename = CheckDownLoad(position);
                if (ret_filename.equals("null")){
                    return true ;
                }

                System.out.println("onItemLongClick position --> "+position );
                // Kept in a field because the dialog callbacks run later and need to know which
                // row was pressed.
                edit_position = position ;

                if (edit_position == position){
                    MSGBOX_DeleteFile() ;
                    return true ;
                }else{
                    String[] ary_row_delete = getResources().getStringArray(R.array.str_row_delete);
                    //-----------------------------------------
                    final Dialog dialog = new Dialog(c10menu.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.b04showtext_diag);

                    ListView list = (ListView) dialog.findViewById(R.id.listExample);
                    dialog.setCancelable(true);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(c10menu.this, android.R.layout.simple_list_item_1, ary_row_delete);

                    list.setAdapter(adapter);
                    dialog.show();
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            //position只是list的序號  edit_position 才是真正的章節名稱
                            System.out.println("list.setOnItemClickListener --->> "+edit_position );

                            dialog.dismiss();
                            // Here position is the row in the small dialog list; only row 0 of
                            // str_row_delete acts, and every other choice just closes the dialog.
                            switch (position) {
                                case 0:  // 刪除
                                    DeleteRowFile(edit_position);
                                    break;
                            }
                        }
                    });
                    registerForContextMenu(list);
                }
                return true ;
            }
        });

        registerForContextMenu(lstChpNode);
    }

    /**
     * Confirmation dialog; it cannot be dismissed by back or outside touch, only by its buttons.
     * Confirming stores edit_position as a02position, deletes the file and calls onStart directly
     * so the list is rebuilt at once.
     */
    private void MSGBOX_DeleteFile() {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.str_prompt));
            builder.setMessage(getString(R.string.msg_DeleteFile))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.str_DeleteFile), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // The value is an int turned into text, so the quoted literal holds
                            // digits only.
                            String update_sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'a02position' ,  '" + String.valueOf(edit_position) + "' )" ;
                            db = DBhelper.getWritableDatabase();    //先寫入選擇紀錄
                            db.execSQL(update_sql);
                            System.out.println("保存頁面點選記錄:"+update_sql );
                            DeleteRowFile(edit_position);
                            onStart() ;
                        }
                    })
                    .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();

    }


    /**
     * Builds the file path from item 2 of the row's entry, with commas turned into slashes; for
     * example "abc,01.mp3" becomes store_extsd_path/abc/01.mp3. A missing file is skipped.
     * Afterwards the position is stored and onStart rebuilds the list so the highlight moves to
     * this row.
     */
    public void DeleteRowFile(int position ){
        NSArray listArray = (NSArray) rootArray.objectAtIndex(position);
        String MP3_FILE = listArray.objectAtIndex(2).toString();
        MP3_FILE = MP3_FILE.replace("," , "/" );
        File f = new File(store_extsd_path +"/"+MP3_FILE);   //刪檔案
        if(f.exists())
        {
            f.delete();
        }
        //---------------------------------------------------------------------
        db = DBhelper.getWritableDatabase();
        String sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'a02position' ,  '" + String.valueOf(position) + "' )" ;
        db.execSQL(sql);
        onStart();
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Group ItemId Order Title
        menu.add(0, 0, 0, getText(R.string.str_about)).setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(0, 1, 1, getText(R.string.str_setting)).setIcon(android.R.drawable.ic_menu_preferences);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent();
        // 取出目前點選項目的ID來確認點選的為何項目
        switch (item.getItemId()) {

            case 0: {
                intent.setClass(c10menu.this, b01about.class);
                startActivity(intent);
                break;
            }
            case 1: {
                intent.setClass(c10menu.this, b02config.class);
                startActivity(intent);
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStart() {
        // Runs each time the screen comes back, so settings changed in b02config take effect on
        // return.
        super.onStart();

        //-- 取得預設值 ----
        getConfig();
        // A new adapter is built each time, so the highlight uses the a02position just loaded.
        setListAdapter(new MyCustomAdapter(this, R.layout.row01b, TitleOfArray));

        //-- 取得預設筆數 ----
        if (a02position <unusePOSITION ) {
            if (a02position >0){
                setSelection(a02position-1);
            }else{
                setSelection(a02position);
            }

        }
        if (var_text_hymns == 1 ){
            btn_text_play.setImageResource(R.mipmap.icon_sw_text);
        }else{
            btn_text_play.setImageResource(R.mipmap.icon_sw_photo);
        }
    }


    /**
     * Only the listed names are read; a name missing from the table leaves its field unchanged,
     * and a non-numeric value for a numeric setting makes Integer.parseInt throw. The database is
     * closed at the end, so later writers reopen it through getWritableDatabase.
     */
    public void getConfig() {
        String config_select = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " ;
        config_select += "( 'a02position' , 'saveToSDCard_bat' , 'MediaServer' ,  'store_extsd_path' , 'saveToSDCard'  , 'var_FONT_SIZE' , 'var_text_hymns' )";

        db = DBhelper.getWritableDatabase();
        if (!db.isOpen()) {
            System.out.println("讀取失敗，getConfig" );
            return;
        }
        Cursor c = db.rawQuery(config_select, null);
        while (c.moveToNext()) {
            int FIELD_NAME_index = c.getColumnIndex("FIELD_NAME");
            int FIELD_DATA_index = c.getColumnIndex("FIELD_DATA");

            String selitemSTR1 = c.getString(FIELD_NAME_index);
            String selitemSTR2 = c.getString(FIELD_DATA_index);

            if (selitemSTR1.equals("a02position")) {
                a02position = Integer.parseInt(selitemSTR2);
                System.out.println("getConfig (c02) a02position: " + selitemSTR2);
            }
            if (selitemSTR1.equals("saveToSDCard")) {
                saveToSDCard = selitemSTR2 ;
                System.out.println("getConfig (c02) saveToSDCard: " + selitemSTR2);
            }
            if (selitemSTR1.equals("MediaServer")) {
                AudioServer = selitemSTR2;
            }
            if (selitemSTR1.equals("store_extsd_path")) {
                store_extsd_path = selitemSTR2 ;
                System.out.println("getConfig (c02) store_extsd_path: " + selitemSTR2);
            }
            if (selitemSTR1.equals("var_FONT_SIZE")) {
                var_FONT_SIZE = Integer.parseInt(selitemSTR2);
            }
            if (selitemSTR1.equals("var_text_hymns")) {
                var_text_hymns = Integer.parseInt(selitemSTR2);
            }
        }
        c.close();
        db.close();
    }


    /**
     * Drops the first four characters of item 1 and puts AudioServer in place of SERVERIP2, then
     * lets IsDownloaded decide from item 2, the file name.
     */
    public String CheckDownLoad(int position) {
        NSArray listArray = (NSArray) rootArray.objectAtIndex(position);
        String mp3filepath = listArray.objectAtIndex(1).toString();
        String mp3filename = listArray.objectAtIndex(2).toString();
        String URL_MP3 = mp3filepath.subSequence(4, mp3filepath.length()).toString();
        URL_MP3 = URL_MP3.replace("SERVERIP2",AudioServer);
        return IsDownloaded(URL_MP3,mp3filename);
    }


    /**
     * The name is split around index 3: the first three characters form the folder and the part
     * after index 3 forms the file name, so the name must be at least four characters long. A file
     * under 10 bytes is deleted and reported as missing. Every "not found" result is the literal
     * text "null".
     */
    public String IsDownloaded(String url,String mp3) {

        if (saveToSDCard.equals("1")){
            File file3 = new File(store_extsd_path+"/"+mp3.substring(0,3));
            File file4 = new File(file3, mp3.substring(4,mp3.length()));

            if (file4.exists()) {
                long file_size = file4.length();
                if (file_size < 10){
                    try{
                        file4.delete();
                    }catch(Exception e){
                        Toast.makeText(this, "Delete File Fail "+file4.toString() , Toast.LENGTH_SHORT).show();
                    }
                    return "null";
                }
                return file4.toString();
            }
        }else{
            System.out.println("saveToSDCard.equals(0)");
        }
        return "null";
    }


    /**
     * Writes the tapped row's branch as XML to a private file named by a01toa03_plist; MODE_PRIVATE
     * overwrites any earlier content. Then it stores the position and starts the next screen, so
     * that screen starts only after the file is written.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String AlphabetFN = getString(R.string.a01toa03_plist) ;
        try {
            OutputStream os;
            if (Build.VERSION.SDK_INT>22)
            {
                os = openFileOutput(AlphabetFN, MODE_PRIVATE);
            }else{
                os = openFileOutput(AlphabetFN, MODE_PRIVATE);
            }
            // getBytes uses the platform default charset, UTF-8 on Android.
            byte[] buf = rootDict.objectForKey(TitleOfArray[position]).toXMLPropertyList().getBytes();
            os.write(buf);
            os.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println(rootDict.objectForKey(TitleOfArray[position]).toXMLPropertyList().toString());
        //---------------------------------------------------------------------
        db = DBhelper.getWritableDatabase();
        String sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'a02position' ,  '" + String.valueOf(position) + "' )" ;
        db.execSQL(sql);
        System.out.println("保存頁面點選記錄:"+sql );
        db.close();

        Intent intent = new Intent();
        //-開啟程式-
        if (var_text_hymns == 1) {
            intent.setClass(c10menu.this, c11menu.class);
        }else{
            intent.setClass(c10menu.this, c12menu.class);
        }
        startActivity(intent);

    }


    //-------------------------------------


    public String read(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int readBytes = 0;
        // Reads in chunks of up to 1024 bytes until read returns -1 at end of stream; both streams
        // are then closed and the bytes decoded with the default charset.
        while ((readBytes = in.read(b)) != -1) {
            bos.write(b, 0, readBytes);
        }
        b = bos.toByteArray();
        bos.close();
        in.close();
        return new String(b);
    }


    //-- 回首頁 --
    public void btn_back(View v) {
        finish();
    }

    //-- 設定 --
    public void btn_config(View v) {
        Intent intent_sel = new Intent();
        //-開啟程式-
        intent_sel.setClass(c10menu.this, b02config.class);
        startActivity(intent_sel);
    }

    //-- 文字/圖片 --

    public void btn_text_play(View v) {
        // Any stored value other than 0 counts as text mode here and switches to photo mode,
        // written back as 0.
        if (var_text_hymns == 0 ){
            //目前為照片顯示，變成文字顯示
            btn_text_play.setImageResource(R.mipmap.icon_sw_text);
            var_text_hymns = 1 ;
        }else{
            //目前為文字顯示，變成照片顯示
            btn_text_play.setImageResource(R.mipmap.icon_sw_photo);
            var_text_hymns = 0 ;
        }
        //-- 更新目前記錄 ---------
        db = DBhelper.getWritableDatabase();
        // Stored so that onStart and later taps use the same mode after the screen is reopened.
        String sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'var_text_hymns' ,  '" + String.valueOf(var_text_hymns) + "' )" ;
        db.execSQL(sql);
        System.out.println(sql );
        db.close();

    }


    /**
     * Array adapter that reuses row views through a ViewHolder tag and highlights the row whose
     * index equals a02position.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {

        public MyCustomAdapter(Context context, int textViewResourceId,
                               String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row stays clickable.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // A new row is inflated only when there is no recycled view; the holder saves repeated
            // findViewById calls.
            if (convertView == null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                convertView = layoutInflater.inflate(R.layout.row01b, parent, false);
                holder = new ViewHolder();

                holder.labTXT = (TextView) convertView.findViewById(R.id.weekofday);
                holder.labImage = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Both branches set colours because a recycled view keeps the colours from its last
            // row.
            if (position == a02position ) {
                holder.labTXT.setBackgroundColor(Color.parseColor("#87ceeb"));
                holder.labTXT.setTextColor(Color.parseColor("#000000"));
            } else {
                holder.labTXT.setBackgroundColor(Color.parseColor("#000000"));
                holder.labTXT.setTextColor(Color.parseColor("#FFFFFF"));
            }
            holder.labImage.setImageResource(R.mipmap.icon_right);
            if (position == a02position ) {
                holder.labImage.setBackgroundColor(Color.parseColor("#87ceeb"));
            } else {
                holder.labImage.setBackgroundColor(Color.parseColor("#000000"));
            }

            // substring(0) gives back the whole title unchanged.
            holder.labTXT.setText(TitleOfArray[position].substring(0));
            float fontSize  = var_FONT_SIZE;
            holder.labTXT.setTextSize(fontSize);

            return convertView;
        }
    }

    /**
     * Static so the holder carries no reference to the activity; it only caches the row's two
     * child views.
     */
    public static class ViewHolder {
        public ImageView labImage;
        public TextView labTXT;
    }



}
