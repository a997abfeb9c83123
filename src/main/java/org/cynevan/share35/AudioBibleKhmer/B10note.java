/*
 * Shows every saved verse note as a scrolling list and lets the user copy, open or delete notes.
 * Notes come from the VERSE_NOTE table, read in onStart from a user_note.db file under the
 * configured storage path when that folder is writable, otherwise from the b02config.db settings
 * database. Each row's PLIST_INFO is a property-list dictionary that the adapter parses again each
 * time the row is drawn. getConfig reads font size, storage path and the last chosen row from the
 * FIELDS table; that row is written back on click or delete and restored with setSelection. A long
 * press opens a menu whose choice index picks one of the copy, open or remove actions, and all of
 * them work on the rootDict, rootKeys and ChapKeys built in onStart.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

// # 列出所有的 註解記錄 VERSE_NOTE

public class B10note extends ListActivity {

    /**
     * Settings database holding the FIELDS table; it also stores VERSE_NOTE whenever no external
     * helper was created.
     */
    private static final String dbDBNAME = "b02config.db";
    private static final int dbVERSION = 1;
    /**
     * Marks that no row is remembered; onStart skips setSelection for this value, and also for
     * zero or negative values.
     */
    private static final int unusePOSITION = 9999;

    /**
     * rootDict maps VERSE_KEY to the raw PLIST_INFO string and is rebuilt on each onStart.
     * versDict holds whichever note was parsed last and is shared by the copy methods and getView.
     * StyleDict is the style table loaded from assets.
     */
    private NSDictionary rootDict = null;
    private NSDictionary versDict = null;
    private NSDictionary StyleDict = null;

    /**
     * DBhelper always opens b02config.db. DBhelper_EXT is set in onStart only when the storage
     * folder is writable. Every VERSE_NOTE read or delete uses DBhelper_EXT when it is non-null,
     * while FIELDS writes always go through DBhelper.
     */
    private DBOpenHelper DBhelper = null;
    private DBOpenHelper DBhelper_EXT = null;
    private SQLiteDatabase database = null;
    /**
     * "0" means no storage path. onCreate replaces it with the app files folder and getConfig may
     * overwrite it from FIELDS; while it is "0", onCreate skips the fonts and onStart skips
     * loading notes.
     */
    private String store_extsd_path = "0";
    /**
     * Row to restore, taken from the FIELDS entry named b10position.
     */
    private int b10position = unusePOSITION;
    /**
     * Default used when FIELDS has no FONT_SIZE row.
     */
    private int var_FONT_SIZE = 15;

    /**
     * Custom fonts chosen by a note's FACE value "1" to "8"; each stays null when its file is
     * missing, which leaves that row in the default typeface.
     */
    private Typeface faceTYPE_1 = null;
    private Typeface faceTYPE_2 = null;
    private Typeface faceTYPE_3 = null;
    private Typeface faceTYPE_4 = null;
    private Typeface faceTYPE_5 = null;
    private Typeface faceTYPE_6 = null;
    private Typeface faceTYPE_7 = null;
    private Typeface faceTYPE_8 = null;

    /**
     * rootKeys sets the row order; ChapKeys and ChapVERS are parallel to it by position.
     */
    private String[] rootKeys;
    private String[] ChapKeys;
    private String[] ChapVERS;
    private String[] StyleNames;
    private String MEDIA_PATH;
    /**
     * Row of the latest long press; it is kept in a field because the menu's click listener runs
     * later and reads it then.
     */
    private int edit_position = 0;

    // ---- LongPress();
    ListView lstChpNode = null;

    /**
     * Looks up the activity's list, so it must run after setContentView. Each long press records
     * the row and builds a new untitled, cancelable dialog that lists the R.array.str_verse_note
     * entries. Returning true keeps the press from also counting as a plain click.
     */
    public void LongPress() {
        // ## 長按 設定
        lstChpNode = (ListView) findViewById(android.R.id.list);
        // ### 經典用法
        lstChpNode.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                System.out.println("onItemLongClick position --> " + String.valueOf(position));
                edit_position = position;
                final String[] outstring = B10note.this.getResources().getStringArray(R.array.str_verse_note);
                // # 顯示彈出的對話框
                Dialog dialog;


                dialog = new Dialog(B10note.this);
                // # 無標題
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.b04showtext_diag);
                // # 取得 ListView
                final ListView list = (ListView) dialog.findViewById(R.id.listExample);
                // # 可取消
                dialog.setCancelable(true);
                // # 加入listView
                list.setAdapter(new ArrayAdapter(B10note.this, android.R.layout.simple_list_item_1, outstring));
                // # 顯示
                dialog.show();
                // # 選項 點選事件
                list.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int which, long l) {
                        System.out.println("list.setOnItemClickListener --->> " + String.valueOf(edit_position));
                        dialog.dismiss() ;
                        // Menu index mapping: 0 copies this note, 1 copies all notes, 2 opens the
                        // chapter, 3 deletes this note, 4 asks before deleting all; any other
                        // index does nothing. The order must match the entries of the string
                        // array.
                        if (which == 0 ) {
                            CopyRowText(edit_position);
                        }

                        if (which == 1 ) {
                            CopyRowChap(edit_position);
                        }

                        if (which == 2 ) {
                            OpenThisChap(edit_position);
                        }

                        if (which == 3 ) {
                            RemoveVerseOne(edit_position);
                        }

                        if (which == 4 ) {
                            RemoveVerseALL(edit_position);
                        }
                    }
                });

                registerForContextMenu(list);

                // # 返回 true 表示 長按事件 已處理
                return true;
            }
        });
        registerForContextMenu(lstChpNode);
    }

    // ---- CopyRowText(int position);
    public void CopyRowText(int position){
        // Looks up the row's raw plist by its key and parses it, then puts the CHAP line and the
        // VERS text on the clipboard with a newline between them, e.g. "X" and "Y" give "X\nY".
        String plistContents = (rootDict.objectForKey(rootKeys[position].toString()).toString());
        try {
           versDict = (NSDictionary) PropertyListParser.parse(plistContents.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String tmpChapStr = versDict.objectForKey("CHAP").toString();
        String tmpVersStr = versDict.objectForKey("VERS").toString();
        tmpVersStr = tmpChapStr + "\n" + tmpVersStr;
        ClipboardManager clipboard =  (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("row", tmpVersStr);
        clipboard.setPrimaryClip(clip);
    }

    // ---- CopyRowChap(int position);
    public void CopyRowChap(int position){
        // Every note adds two lines, each ending in a newline, e.g. two notes give
        // "C1\nV1\nC2\nV2\n".
        String tmpVersStr = "";
        String tmpChapStr = "";
        // Copies every note, not just the pressed row, in rootKeys order, as heading and text
        // lines for each note.
        for (int i = 0; i < rootKeys.length; i++) {
            String plistContents = (rootDict.objectForKey(rootKeys[i].toString()).toString());
            try {
                versDict = (NSDictionary) PropertyListParser.parse(plistContents.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
            tmpChapStr = versDict.objectForKey("CHAP").toString();
            tmpVersStr += tmpChapStr  + "\n";
            tmpChapStr = versDict.objectForKey("VERS").toString();
            tmpVersStr += tmpChapStr  + "\n";
        }
        ClipboardManager clipboard =  (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("row", tmpVersStr);
        clipboard.setPrimaryClip(clip);
    }

    // ---- 開啟 這個章節
    public void OpenThisChap(int position){
        // ChapKeys[position] is filled by getView from the note's CHAP_VERS value; notes without
        // that value hold null and only get a toast.
        if (ChapKeys[position] == null) {
            Toast.makeText(
                    getApplicationContext(),
                    "新的記錄才支持，THIS NOTE NOT SUPPORT",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String position_KEY = ChapKeys[position].toString();
        // CHAP_VERS has the form "book,chapter"; e.g. "5,12" gives the asset tra_book_05.plist and
        // chapter index 11.
        String[] position_keyCHAPVALS = position_KEY.split(",");
        String CHAP_FILENAME = position_keyCHAPVALS[0];
        String CHAPNUMBER = position_keyCHAPVALS[1];
        String ContentsName = String.format("tra_book_%02d.plist", Integer.valueOf(CHAP_FILENAME));
        // #
        NSArray rootArray = null;
        try {
            InputStream inStream = getAssets().open(ContentsName);
            rootArray = (NSArray) PropertyListParser.parse(inStream);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(
                    getApplicationContext(),
                    "讀取菜單文檔 失敗",
                    Toast.LENGTH_LONG).show();
        }
        // ### 將 rootArray 寫到 外存文件
        String filePlistName = getString(R.string.a01toa02_plist);
        // Saves the whole book array as XML into the private file named by a01toa02_plist,
        // replacing the earlier contents; both API branches open it the same way.
        try {
            OutputStream outStream;
            int version = Build.VERSION.SDK_INT;
            if (version > 22) {
                outStream = B10note.this.openFileOutput(filePlistName, MODE_PRIVATE);
            } else {
                outStream = B10note.this.openFileOutput(filePlistName, MODE_PRIVATE);
            }
            String xmlString = rootArray.toXMLPropertyList();
            outStream.write(xmlString.getBytes());
            outStream.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
        // #
        NSArray tmpVersArray = (NSArray) rootArray.objectAtIndex(Integer.valueOf(CHAPNUMBER) - 1);
        NSDictionary postDict = new NSDictionary();
        postDict.put("PlayIndexID", tmpVersArray );

        // ---- 中斷 播放 服務
        stopService(new Intent(this, b05PlayService.class));
        // ---- 開啟 選取 的 章節
        Intent intent = new Intent();
        intent.setClass(B10note.this, b04ShowText.class);
        // ---- 創建 選取 的 章節內容
        Bundle bundle = new Bundle();
        // The chapter's first element, without its first four characters, becomes the shown
        // chapter name.
        bundle.putString("CHAP_NAME", tmpVersArray.objectAtIndex(0).toString().substring(4));
        bundle.putString("CHAP_VERS", position_KEY);
        bundle.putInt("PlayIndexID", Integer.valueOf(CHAPNUMBER ) - 1 );
        // OutDict carries the chapter array as an XML plist under the key PlayIndexID.
        bundle.putString("OutDict", postDict.toXMLPropertyList().toString() );
        // ----
        intent.putExtras(bundle);
        // ---- 請求啟動新的 activity
        startActivity(intent);
    }

    // ---- RemoveVerseOne(int position)
    public void RemoveVerseOne(int position){
        // ## 執行這個註解刪除
        String SQL_STR = " DELETE FROM VERSE_NOTE WHERE VERSE_KEY = '" + rootKeys[position] + "' ";
        // SQL_STR is only printed; the delete itself binds the key as a parameter.
        System.out.println(SQL_STR);
        if (DBhelper_EXT != null) {
            database = DBhelper_EXT.getWritableDatabase();
        }else{
            database = DBhelper.getWritableDatabase();
        }
        database.execSQL(" DELETE FROM VERSE_NOTE WHERE VERSE_KEY = ? ", new Object[]{rootKeys[position]});
        database.close();
        // # 保存頁面 點選記錄 SQL
        if (position > 0) {
            // Remembers the row above the deleted one, e.g. deleting row 3 saves 2. For row 0
            // nothing is saved and the old b10position stays.
            SQL_STR = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'b10position' ,  '" + String.valueOf(position - 1) + "' )";
            database = DBhelper.getWritableDatabase();
            database.execSQL(SQL_STR);
            System.out.println("保存頁面點選記錄:" + SQL_STR);
        }
        database.close();
        // Calling onStart directly re-reads the table and rebuilds the adapter, so the deleted row
        // disappears.
        onStart();
    }

    // ---- RemoveVerseALL(int position)
    private void RemoveVerseALL(int position) {
        // The confirmation cannot be dismissed from outside; only its buttons close it, and only
        // the positive one deletes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.str_Confirm));
        builder.setMessage(getString(R.string.str_remove_all_note)).setCancelable(false)
                .setPositiveButton(getString(R.string.str_action),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // ## 執行全部註解刪除
                        RemoveVerseALL_Run(0);
                    }
                })
                .setNegativeButton(getString(R.string.str_cancel),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    // ---- RemoveVerseALL_Run(int position)
    public void RemoveVerseALL_Run(int position){
        // ## 執行全部註解刪除
        String SQL_STR = " DELETE FROM VERSE_NOTE ";
        // Clears every note from whichever database holds them, resets the remembered row to 0 and
        // closes the screen.
        System.out.println(SQL_STR);
        if (DBhelper_EXT != null) {
            database = DBhelper_EXT.getWritableDatabase();
        }else{
            database = DBhelper.getWritableDatabase();
        }
        database.execSQL(SQL_STR);
        database.close();
        // # 保存頁面 點選記錄 SQL
        SQL_STR = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'b10position' ,  '" + String.valueOf(0) + "' )";
        database = DBhelper.getWritableDatabase();
        database.execSQL(SQL_STR);
        System.out.println("保存頁面點選記錄:" + SQL_STR);
        database.close();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both paths start as the app files folder; getConfig may then replace store_extsd_path
        // from FIELDS.
        MEDIA_PATH = getFilesDir().getPath();
        store_extsd_path = getFilesDir().getPath();
        System.out.println("B10note  onCreate");
        // The custom title must be requested before setContentView, and its layout set with
        // setFeatureInt after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.b10note);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_back);

        TextView textTitle = (TextView) findViewById(R.id.title_txt);
        textTitle.setText(getText(R.string.str_b10note));

        //这里是长按事件的使用
        System.out.println("b04ShowText ---- LongPress ();");
        // LongPress needs the content view already set, since it looks up android.R.id.list.
        LongPress();

        // ----
        DBhelper = new DBOpenHelper(
                this,
                dbDBNAME,
                null,
                dbVERSION);
        // ---- 讀取配置文檔
        getConfig();
        // ---- 讀取風格配置文檔
        try {
            // Both locale branches load the same bibledb/StyleConf.plist from assets. Each style
            // entry is an array of text color then background color.
            String vFileName = "bibledb/";
            if (Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)) {
                vFileName += "StyleConf.plist";
            }else{
                vFileName += "StyleConf.plist";
            }
            AssetManager am = getAssets();
            InputStream inputStream = am.open(vFileName);
            StyleDict = (NSDictionary) PropertyListParser.parse(inputStream);
            // ----
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(
                    getApplicationContext(),
                    "讀取菜單文檔 失敗",
                    Toast.LENGTH_LONG).show();
        }
        // The key order of StyleNames is the index space for a note's STYLE number.
        StyleNames = StyleDict.allKeys();

        // ----
        if (store_extsd_path.equals("0")) {
            return;
        }

        // Each font is loaded only if its file exists under the storage path's bibledb folder.
        if ((new File(store_extsd_path, "/bibledb/mingliu.ttc")).exists()) {
            faceTYPE_1 = Typeface.createFromFile(store_extsd_path + "/bibledb/mingliu.ttc");
        }
        if ((new File(store_extsd_path, "/bibledb/LucidaGrande.ttc")).exists()) {
            faceTYPE_2 = Typeface.createFromFile(store_extsd_path + "/bibledb/LucidaGrande.ttc");
        }
        if ((new File(store_extsd_path, "/bibledb/ZawgyiOne.ttf")).exists()) {
            faceTYPE_3 = Typeface.createFromFile(store_extsd_path+"/bibledb/ZawgyiOne.ttf");
        }
        if ((new File(store_extsd_path, "/bibledb/Defadroid.ttf")).exists()) {
            faceTYPE_4 = Typeface.createFromFile(store_extsd_path+"/bibledb/Defadroid.ttf");
        }
        if ((new File(store_extsd_path, "/bibledb/mylai.ttf")).exists()) {
            faceTYPE_5 = Typeface.createFromFile(store_extsd_path+"/bibledb/mylai.ttf");
        }
        if ((new File(store_extsd_path, "/bibledb/InaiMathi.ttf")).exists()) {
            faceTYPE_6 = Typeface.createFromFile(store_extsd_path+"/bibledb/InaiMathi.ttf");
        }
        if ((new File(store_extsd_path, "/bibledb/Hanuman.ttf")).exists()) {
            faceTYPE_7 = Typeface.createFromFile(store_extsd_path+"/bibledb/Hanuman.ttf");
        }
        if ((new File(store_extsd_path, "/bibledb/twu.ttf")).exists()) {
            faceTYPE_8 = Typeface.createFromFile(store_extsd_path+"/bibledb/twu.ttf");
        }
    }

    // ---- 從外存 配置文檔 FIELDS
    public void getConfig() {
        // ## 初始化
        String SQL_STR = "";
        // Only three names are read; any name with no row keeps its current value, and FONT_SIZE
        // and b10position must hold integers for parseInt.
        SQL_STR = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN ";
        String conFIELD = "( 'FONT_SIZE' , 'store_extsd_path' , 'b10position' )";
        SQL_STR += conFIELD;
        database = DBhelper.getWritableDatabase();
        // If the database cannot be opened, the fields keep their earlier values.
        if ( database.isOpen() == false ) {
            System.out.println("讀取失敗，getConfig" ) ;
            return ;
        }
        Cursor cursor = database.rawQuery(SQL_STR, null);
        while (cursor.moveToNext()) {
            int STR_NAME = cursor.getColumnIndex("FIELD_NAME");
            int STR_DATA = cursor.getColumnIndex("FIELD_DATA");
            String FIELD_NAME = cursor.getString(STR_NAME);
            String FIELD_DATA = cursor.getString(STR_DATA);
            if (FIELD_NAME.equals("FONT_SIZE")) {
                var_FONT_SIZE = Integer.parseInt(FIELD_DATA);
            }
            if (FIELD_NAME.equals("b10position")) {
                b10position = Integer.parseInt(FIELD_DATA);
            }
            if (FIELD_NAME.equals("store_extsd_path")) {
                store_extsd_path = FIELD_DATA;
            }
        }
        cursor.close();
        database.close();
    }

    // ---- onListItemClick ----
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // # 保存頁面 點選記錄 SQL
        String SQL_STR = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'b10position' ,  '" + String.valueOf(position) + "' )";
        // Stores the tapped row so the next onStart scrolls back to it.
        database = DBhelper.getWritableDatabase();
        database.execSQL(SQL_STR);
        System.out.println("保存頁面點選記錄:" + SQL_STR);
        database.close();
    }

    @Override
    protected void onStart() {
        // Runs each time the screen becomes visible and also when RemoveVerseOne calls it, so the
        // list is always rebuilt from the database.
        super.onStart();
        System.out.println("B10note.java  onStart()");
        // ---- 讀取配置文檔
        getConfig();
        if (store_extsd_path.equals("0")) {
            return;
        }
        // The external helper is created only when the folder is writable; once set, it stays for
        // later calls.
        File f =new  File(store_extsd_path);
        if (f.canWrite()) {
            f.mkdirs();
            String SQL_STR = "";
            SQL_STR = store_extsd_path+"/user_note.db";
            DBhelper_EXT = new DBOpenHelper(
                    this,
                    SQL_STR,
                    null,
                    dbVERSION);
        }
        // ## 创建一個表
        // ## CREATE TABLE
        String SQL_STR = "CREATE TABLE IF NOT EXISTS VERSE_NOTE (VERSE_KEY TEXT PRIMARY KEY, PLIST_INFO TEXT )";
        // CREATE TABLE IF NOT EXISTS lets a first run read an empty table instead of failing.
        database = DBhelper_EXT != null ? DBhelper_EXT.getWritableDatabase() : DBhelper.getWritableDatabase();
        database.execSQL(SQL_STR);
        // ## database;
        SQL_STR = "SELECT * FROM VERSE_NOTE";
        Cursor cursor = database.rawQuery(SQL_STR, null);
        // A fresh dictionary is built each time, so deleted rows do not linger.
        rootDict = new NSDictionary();
        // # 處理 cursor
        while ( cursor.moveToNext() ){
            int STR_NAME = cursor.getColumnIndex( "VERSE_KEY" );
            int STR_DATA = cursor.getColumnIndex( "PLIST_INFO" );
            String VERSE_KEY = cursor.getString( STR_NAME) ;
            String PLIST_INFO = cursor.getString( STR_DATA ) ;
            rootDict.put( VERSE_KEY , PLIST_INFO );
        }
        cursor.close();
        database.close();
        // # 正式處理
        rootKeys = rootDict.allKeys();
        // ChapKeys and ChapVERS start as key arrays of the same length as rootKeys. getView then
        // overwrites each slot with that row's CHAP_VERS and VERS.
        ChapKeys = rootDict.allKeys();
        ChapVERS = rootDict.allKeys();
        // The adapter's rows follow rootKeys, and getView finds each row's plist by the same key.
        MyCustomAdapter adapter = new MyCustomAdapter(this, R.layout.row_c01b, rootKeys);
        setListAdapter(adapter);
        // Scrolls back only for a stored row above 0 that is not the 9999 marker.
        if (b10position > 0) {
            if (b10position != unusePOSITION) {
               setSelection(b10position);
            }
        }
    }
    // ---- 返回 鍵 ----
    public void btn_back(View v){
        finish();
    }
    // ---- 設置鍵 配置鍵 ----
    public void btn_config(View v){
        Intent intent = new Intent();
        // Opens the b02config settings screen on top of this one.
        intent.setClass(B10note.this, b02config.class);
        startActivity(intent);
    }

    // ####  自定義行 的 佈局格式 MyCustomAdapter  ####
    public class MyCustomAdapter extends ArrayAdapter<String> {
        public MyCustomAdapter(Context context, int textViewResourceId, String[] rootKeys) {
            super(context, textViewResourceId, rootKeys);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reused rows keep their views in a ViewHolder tag, so findViewById runs only when a
            // row is first inflated.
            View row = convertView;
            ViewHolder holder = null;
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.row_c01b, parent, false);
                holder = new ViewHolder();
                holder.labDATE= (TextView)row.findViewById(R.id.textChina);
                holder.labVERS = (TextView)row.findViewById(R.id.weekofday);
                holder.labImage = (ImageView)row.findViewById(R.id.icon);
                row.setTag(holder);
            } else {
                holder = (ViewHolder)row.getTag();
            }
            // ----
            String plistContents = (rootDict.objectForKey(rootKeys[position].toString()).toString());
            try {
                versDict = (NSDictionary) PropertyListParser.parse(plistContents.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
            String tmpChapStr = versDict.objectForKey("CHAP").toString();
            String tmpVersStr = versDict.objectForKey("VERS").toString();
            String tmpFaceStr = versDict.objectForKey("FACE").toString();
            String tmpSideStr = versDict.objectForKey("SIDE").toString();
            String tmpStyleStr = versDict.objectForKey("STYLE").toString();
            // ---- ... 過程中的數據處理
            if (versDict.objectForKey("CHAP_VERS") != null) {
                // This is the only place ChapKeys gets CHAP_VERS values, which OpenThisChap relies
                // on.
                ChapKeys[position] = versDict.objectForKey("CHAP_VERS").toString();
            }else {
                ChapKeys[position] = null ;
            }
            ChapVERS[position] = tmpVersStr ;
            // ---- ... 過程中的數據處理 完
            holder.labDATE.setText( tmpChapStr+ "  "+rootKeys[position].substring(2,16) );
            // Setting single-line on and then off leaves the text wrapping over multiple lines.
            holder.labVERS.setSingleLine(true);
            holder.labVERS.setSingleLine(false);
            holder.labVERS.setText( tmpVersStr);
            // ### Style 處理
            NSArray aryStyle = (NSArray) StyleDict.objectForKey( StyleNames[Integer.valueOf(tmpStyleStr)] );
            String TextfontColor = aryStyle.objectAtIndex(0).toString();
            String BackgrdColor = aryStyle.objectAtIndex(1).toString();
            holder.labVERS.setBackgroundColor(Color.parseColor(BackgrdColor));
            holder.labVERS.setTextColor(Color.parseColor(TextfontColor));
            // Reset first because rows are recycled; any FACE outside "1" to "8" keeps the default
            // typeface.
            holder.labVERS.setTypeface(null);
            if (tmpFaceStr.equals("1")) {
                holder.labVERS.setTypeface(faceTYPE_1);
            }
            if (tmpFaceStr.equals("2")) {
                holder.labVERS.setTypeface(faceTYPE_2);
            }
            if (tmpFaceStr.equals("3")) {
                holder.labVERS.setTypeface(faceTYPE_3);
            }
            if (tmpFaceStr.equals("4")) {
                holder.labVERS.setTypeface(faceTYPE_4);
            }
            if (tmpFaceStr.equals("5")) {
                holder.labVERS.setTypeface(faceTYPE_5);
            }
            if (tmpFaceStr.equals("6")) {
                holder.labVERS.setTypeface(faceTYPE_6);
            }
            if (tmpFaceStr.equals("7")) {
                holder.labVERS.setTypeface(faceTYPE_7);
            }
            if (tmpFaceStr.equals("8")) {
                holder.labVERS.setTypeface(faceTYPE_8);
            }
            // ---- 右对齐
            if (tmpSideStr.equals("1")) {
                // SIDE "1" right-aligns the text and any other value left-aligns it.
                holder.labVERS.setGravity(Gravity.RIGHT);
            }else {
                holder.labVERS.setGravity(Gravity.LEFT);
            }
            // The row icon is always hidden on this screen.
            holder.labImage.setVisibility(View.GONE);
            // The note text uses the configured size and the heading 0.8 of it, e.g. 15 gives 12.
            holder.labVERS.setTextSize((float) var_FONT_SIZE * 1.0F);
            holder.labDATE.setTextSize((float) (var_FONT_SIZE * 0.8));
            return row;
        }
        /**
         * Every row can be clicked and long-pressed.
         */
        @Override
        public boolean isEnabled(int position) {
            // ### 可選
            // ### 用來判定是否讓選
            return true;
        }
    }

    /**
     * Holds a row's two labels and its icon so getView can reuse them.
     */
    public static class ViewHolder {
        public TextView labDATE;
        public TextView labVERS;
        public ImageView labImage;
    }


}
