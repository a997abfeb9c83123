/*
 * Shows a scrollable menu built from a property-list array in which each row is itself an array:
 * element 0 holds the title, 1 a source address, 2 a storage path and 3 a link. On creation the
 * activity reads the extras it was started with, loads the menu array from an asset, and reads
 * saved settings from the FIELDS table through DBOpenHelper. It then binds the titles to
 * MyCustomAdapter, which marks rows whose file already exists on disk. Tapping a row saves the
 * array to an internal file, records the choice in FIELDS, stops b05PlayService and opens
 * b03player, a view intent or VideoSample, depending on the file extension and menu_option.
 * onStart rereads settings and rebuilds the list each time the screen returns, and
 * download_AsyncTask can fetch a plist into internal storage while reporting progress through one
 * reused broadcast Intent.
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
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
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
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class E03menu extends ListActivity {
    /**
     * Host name that replaces the SERVERIP2 placeholder in CheckDownLoad; it is static, so a
     * MediaServer value loaded by getConfig replaces it for every later instance as well.
     */
    private static String AudioServer = "media.example";
    /**
     * Overwritten in onCreate by element 0 of the parsed plistXML extra; this is the URL handed to
     * download_AsyncTask.
     */
    private static String URL_getPlist = "http://" + AudioServer + "/taiwansong/c01.plist";

    private static final String dbDBNAME = "b02config.db";
    private static final int dbVERSION = 1;

    /**
     * Base directory for row files; onCreate sets it to the app's internal files directory before
     * any row path is built from it.
     */
    private static String store_extsd_path = "0";

    /**
     * Marks that no row has been saved; every real index is below it, so the E03position <
     * unusePOSITION checks skip scrolling until getConfig loads a saved position.
     */
    private static final int unusePOSITION = 9999;  // 无发生
    /**
     * A single Intent object is reused for every progress broadcast, so extras put on it by
     * sendBufferingBroadcast are still present when sendBufferCompleteBroadcast sends it again.
     */
    Intent bufferIntent;            // 下载Buffering:1  nobuffering:0
    private ImageButton menu_Button;

    /**
     * Every element is expected to be an NSArray; the casts in the list methods throw
     * ClassCastException otherwise.
     */
    private NSArray rootArray = null;
    private String[] TitleOfArray = null;
    /**
     * Index of the last row tapped or chosen for deletion, stored in FIELDS under E03position; the
     * adapter highlights this row.
     */
    private int E03position = unusePOSITION;

    private int var_FONT_SIZE = 15;
    private DBOpenHelper DBhelper = null;
    private SQLiteDatabase db = null;
    private String MEDIA_PATH;

    /**
     * Path or bare name of the last file produced by download_AsyncTask; onPostExecute passes it
     * to onCreate_Second.
     */
    private String download_AsyncTask_str = "0";
    /**
     * Label sent as Mp3SaveName in progress broadcasts; doInBackground prefixes it with "Download:
     * " or "Batch Download: ".
     */
    private String download_AsyncTask_run = "Download";
    /**
     * Download progress in percent, from 0 up to 100 when the whole file has arrived.
     */
    private int download_status_int = 0;

    private String menu_option = "0";
    // "0" : videoYOUTUBE       menu_Button <<-- btn_youtube
    // "1" : Video(mp4)         menu_Button <<-- btn_video
    // "2" : Audio(mp3)         menu_Button <<-- btn_audio

    ListView lstChpNode = null;
    /**
     * Row picked by the latest long press; the delete dialogs read it after the listener has
     * returned.
     */
    private int edit_position = 0;

    /**
     * Installs the long-press handler on the activity's list. A row whose file CheckDownLoad does
     * not find is consumed silently. Any other row is remembered in edit_position, and
     * MSGBOX_DeleteFile then asks for confirmation. Returning true consumes the event, so a long
     * press is never also handled as a tap.
     */
    public void LongPress() {
        lstChpNode = (ListView) findViewById(android.R.id.list);
        lstChpNode.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick( AdapterView<?> arg0 , View arg1 , int position , long arg3 ) {
                // CheckDownLoad returns the text "null", not a null reference, when the file is
                // absent or too small.
                if (CheckDownLoad( position ).equals("null")) {
                    return true ;            // 長按  true   短按  false
                }
                else {
                    System.out.println("onItemLongClick position --> " + position);
                    edit_position = position ;
                }

                if (edit_position == position) {
                    MSGBOX_DeleteFile();
                }
                else {
                    final String[] mListvar_row_delete = getResources().getStringArray(R.array.str_row_delete); // 刪除單
                    final Dialog dialog = new Dialog(E03menu.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.a02menu_diag);
                    final ListView list = (ListView) dialog.findViewById(R.id.listExample);

                    dialog.setCancelable(true);
                    list.setAdapter(new ArrayAdapter<String>(E03menu.this, android.R.layout.simple_list_item_1 , mListvar_row_delete));
                    dialog.show();

                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick( AdapterView<?> parent , View view , int position2 , long id ) {
                            System.out.println("list.setOnItemClickListener --->> " + edit_position);
                            dialog.dismiss();
                            if (position2 == 0) {
                                String sql_str = "INSERT OR REPLACE INTO FIELDS (" + "FIELD_NAME, " + "FIELD_DATA) VALUES ( 'E03position' ,  '" + String.valueOf( edit_position ) + "' )" ;

                                db = DBhelper.getWritableDatabase();
                                db.execSQL(sql_str);
                                System.out.println("保存頁面點選記錄:" + sql_str);

                                delFileRow(edit_position);
                                onStart();
                            }
                        }
                    });
                    registerForContextMenu(list);
                }
                return true;            // 長按  true   短按  false
            }
        });
        registerForContextMenu(lstChpNode);
    }

    /**
     * Confirmation dialog for deleting the file of row edit_position. Confirming saves that row as
     * E03position, removes the file with delFileRow and calls onStart, so the list is rebuilt and
     * the row's icon changes back from the saved icon. setCancelable(false) means only the two
     * buttons can close it.
     */
    private void MSGBOX_DeleteFile() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.str_prompt));
        builder.setMessage( getString( R.string.msg_DeleteFile ) )
                .setCancelable(false)

                .setPositiveButton(getString(R.string.str_DeleteFile),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog , int id) {
                                dialog.cancel();
                                String sql_str = "INSERT OR REPLACE INTO FIELDS (" + "FIELD_NAME, " + "FIELD_DATA) VALUES ( 'E03position' ,  '" + String.valueOf( edit_position ) + "' )" ;
                                db = DBhelper.getWritableDatabase();
                                db.execSQL(sql_str);
                                System.out.println("保存頁面點選記錄:" + sql_str);

                                // The position is stored before the deletion so that the list
                                // rebuilt in onStart highlights and scrolls to the same row.
                                delFileRow(edit_position);
                                onStart();
                            }
                        })

                .setNegativeButton(getString(R.string.str_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog , int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletes the local copy of a row's file, which is derived from element 2 with commas turned
     * into slashes. For example, "abc,song.mp3" becomes "abc/song.mp3", giving directory
     * store_extsd_path + "/abc/" and file "song.mp3". A missing file is ignored. This is the same
     * file IsDownloaded checks.
     */
    public void delFileRow(int row_Num) {
        String row_filePath = ((NSArray) rootArray.objectAtIndex( row_Num )).objectAtIndex(2).toString().replace(",", "/");
        String fileSTORE = row_filePath.substring(row_filePath.lastIndexOf(File.separatorChar) + 1, row_filePath.length());

        String file_path = row_filePath.substring(0, row_filePath.lastIndexOf(File.separatorChar) + 1);
        String fileWAV_Only = store_extsd_path + "/" + file_path ;

        File f = new File( fileWAV_Only , fileSTORE );
        System.out.println(f.toString());
        if (f.exists()) {
            f.delete();
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The download base path and MEDIA_PATH both point to internal storage, so every row file
        // lives under the app's files directory.
        store_extsd_path = getFilesDir().getPath();
        MEDIA_PATH = store_extsd_path;

        System.out.println("E03menu.java");

        // The custom title feature must be requested before setContentView, and setFeatureInt must
        // be called after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.a02menu);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_menu3);

        menu_Button = (ImageButton) findViewById(R.id.btn_menu);

        // 取出上一页面传來的 TitleSTR 与 plistXML 数据
        Bundle bundle = this.getIntent().getExtras();
        String TitleSTR = bundle.getString("TitleSTR") ;
        String plistXML = bundle.getString("plistXML") ; // 子層PLIST的XML文字
        String plistFileName;
        try {
            // The incoming array supplies the download URL at index 0 and the local file name at
            // index 1. If plistXML is missing or does not parse, the catch falls back to the name
            // c03_04.plist. Only these two values are kept, because rootArray is cleared again
            // below.
            rootArray = (NSArray) PropertyListParser.parse( plistXML.getBytes() );
            URL_getPlist = rootArray.objectAtIndex(0).toString();
            plistFileName = rootArray.objectAtIndex(1).toString();      // 取得儲存在本機的檔名
        }
        catch (Exception e) {
            e.printStackTrace();
            plistFileName = "c03_04.plist" ;
        }

        TextView title_txt = (TextView) findViewById(R.id.title_txt) ;
        title_txt.setText( TitleSTR );

        // Must exist before getConfig runs, because every settings read and write goes through
        // this helper.
        DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
        bufferIntent = new Intent( "org.cynevan.share35.AudioBibleKhmer.broadcastbuffer" );        // 下载Buffering

        // 取得參數 ----------------------
        getConfig();

        LongPress();

        // Cleared so that the menu comes only from the asset file that getAM_Plist loads next.
        rootArray = null;
        // The button image follows the saved menu_option: "0" youtube, "1" video, "2" audio,
        // matching the cycle in btn_menu.
        if (menu_option.equals("0")) {
            menu_Button.setImageResource(R.mipmap.btn_youtube);
        }
        if (menu_option.equals("1")) {
            menu_Button.setImageResource(R.mipmap.btn_video);
        }
        if (menu_option.equals("2")) {
            menu_Button.setImageResource(R.mipmap.btn_audio);
        }

        if (DBhelper != null) {
            getAM_Plist( plistFileName );

            // Element 0 of each row becomes its title; the adapter later drops the first four
            // characters for display.
            // A menu asset that could not be read leaves an empty list.
            int total_row = (rootArray != null) ? rootArray.getArray().length : 0;
            TitleOfArray = new String[total_row];
            for (int i = 0; i < total_row; i++) {
                NSArray inARRAY = (NSArray) rootArray.objectAtIndex( i );
                TitleOfArray[i] = inARRAY.objectAtIndex(0).toString();
            }

            // 显示出来 -------------------------------------------------------
            setListAdapter(new MyCustomAdapter(this, R.layout.row01b3, TitleOfArray));
            // Scrolls so the saved row sits one below the top: position 5 calls setSelection(4),
            // and position 0 stays at 0.
            if (E03position < unusePOSITION) {
                if (E03position > 0) setSelection(E03position - 1);
                else setSelection(E03position);
            }
        } else {
            // 有网络才下载 plist
            if (DCSTools.haveInternet( (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE) )) {

                download_status_int = 0;
                sendBufferingBroadcast();

                String URL_UNPACK = URL_getPlist;
                System.out.println("fileSTORE:  " + plistFileName);         // 本機的儲存檔名
                // A buffering broadcast with 0 percent is sent first. The empty directory argument
                // makes the task save into internal storage under plistFileName, and "0" marks a
                // direct download rather than a queued one.
                new download_AsyncTask().execute(URL_UNPACK, plistFileName, "", "0" ); // "0" : 不列入下載佇列

            } else {
                // Without a connection, the copy of the plist saved earlier in internal storage is
                // read instead.
                onCreate_Second( plistFileName );
            }
        }
    }

    /**
     * Finishes loading after a download or when offline. It ends the buffering state, parses the
     * internal file named innerfileName, and falls back to the bundled taiyou.plist asset when
     * that leaves rootArray null. It then rebuilds the titles, reloads settings and binds the
     * list. openFileInput accepts only a bare name, which is what download_AsyncTask_str holds
     * when the download had no target directory.
     */
    public void onCreate_Second( String innerfileName ) {
        sendBufferCompleteBroadcast();

        // 读出储存的 plist ----------------------------------------------
        InputStream is = null;
        try {
            is = openFileInput( innerfileName );
            rootArray = (NSArray) PropertyListParser.parse(is);
            System.out.println("rootDict = (NSArray)PropertyListParser.parse(is);");

            is.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // rootArray is still null here if the file was missing or did not parse; each of those
        // failures is only logged.
        if (rootArray == null) {
            try {
                // 从 assets 的 plist 读取
                rootArray = (NSArray) PropertyListParser.parse(getAssets().open("taiyou.plist"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int total_row = (rootArray != null) ? rootArray.getArray().length : 0;
        TitleOfArray = new String[total_row];

        for (int i = 0; i < total_row; i++) {
            NSArray inARRAY = (NSArray) rootArray.objectAtIndex( i );
            TitleOfArray[i] = inARRAY.objectAtIndex(0).toString();
        }

        // 显示出来 -------------------------------------------------------
        if (rootArray != null) {

            // Reloaded so that E03position and the font size are current before the list is bound
            // and scrolled.
            getConfig();

            setListAdapter(new MyCustomAdapter(this, R.layout.row01a, TitleOfArray));
            if (E03position < unusePOSITION) {
                if (E03position > 0) setSelection(E03position - 1);
                else setSelection(E03position);
            }
        }
    }

    /**
     * Replaces rootArray with the array parsed from the named asset; on failure it shows a toast
     * and leaves rootArray unchanged.
     */
    public void getAM_Plist( String filename ) {
        System.out.println("getAM_Plist ()");
        try {
            InputStream is = getAssets().open( filename );
            rootArray = (NSArray) PropertyListParser.parse(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.getApplicationContext(), "讀取菜單文檔 失敗" , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports whether row POSITION's file is on disk, returning its path or the text "null".
     * Element 1 loses its first four characters and has SERVERIP2 replaced with AudioServer; for
     * example, "xxxxSERVERIP2/a.mp3" becomes the server name followed by "/a.mp3". Element 1 must
     * have at least four characters or subSequence throws. The decision itself rests only on
     * element 2, through IsDownloaded. getView calls this for every bound row.
     */
    public String CheckDownLoad( int POSITION ) {
        System.out.println("CheckDownLoad: " + String.valueOf(POSITION) );

        NSArray rowArray = (NSArray) rootArray.objectAtIndex(POSITION);
        String fileURL = rowArray.objectAtIndex(1).toString();
        String fileSTORE = rowArray.objectAtIndex(2).toString();

        String serverURL = (String) fileURL.subSequence( 4 , fileURL.length() );
        serverURL = serverURL.replace( "SERVERIP2" , AudioServer );

        return IsDownloaded( serverURL , fileSTORE );
    }

    /**
     * Advances menu_option through "0", "1", "2" and back to "0", then saves it. All three checks
     * test old_option, and the else branch resets to "0" first. From "1", the else gives "0" and
     * the second check then gives "2". From "2", the else and the third check both give "0". From
     * "0", only the first check applies, giving "1".
     */
    public void btn_menu( View v ) {
        String old_option = menu_option;
        if (old_option.equals("0")) {
            menu_Button.setImageResource(R.mipmap.btn_video);
            menu_option = "1";
        }
        else { menu_option = "0"; }

        if (old_option.equals("1")) {
            menu_Button.setImageResource(R.mipmap.btn_audio);
            menu_option = "2";
        }

        if (old_option.equals("2")) {
            menu_Button.setImageResource(R.mipmap.btn_youtube);
            menu_option = "0";
        }

        System.out.println("btn_menu: " + menu_option);

        // getConfig closes the database after each read, so a fresh handle is taken here and
        // closed again after the write.
        db = DBhelper.getWritableDatabase();
        String sql_str = "INSERT OR REPLACE INTO FIELDS (" + "FIELD_NAME, " + "FIELD_DATA) VALUES ( 'menu_option' , '" + menu_option + "' )" ;
        db.execSQL(sql_str);
        db.close();
    }

    /**
     * Returns the full path of fileSTORE under store_extsd_path when the file exists and holds at
     * least 10 bytes, and the text "null" otherwise. fileSTORE is split by position: characters 0
     * to 2 name the subdirectory and everything from index 4 names the file. So "abc,d.mp3" checks
     * store_extsd_path/abc/d.mp3, and the character at index 3 is skipped. serverURL is not
     * used. Names shorter than four characters make substring throw.
     */
    public String IsDownloaded( String serverURL , String fileSTORE ) {
        // 测试是否存在档案 存有厂商名称的路径 --------------------------------------------------
        File fileWAV_Only = new File( store_extsd_path + "/" + fileSTORE.substring(0, 3)  );
        File f = new File( fileWAV_Only , fileSTORE.substring(4, fileSTORE.length()) );

        if (f.exists()) {
            // Files under 10 bytes count as failed downloads: they are deleted and reported as
            // absent, so the row shows the not-saved icon.
            if (f.length() < 10) {  // 文件太小,亦删除
                try {
                    f.delete();
                } catch (Exception e) {
                    Toast.makeText(this, "Delete File Fail " + f.toString(), Toast.LENGTH_SHORT).show();
                }
                // 立即回复
                return "null";
            }
            return f.toString();
        } else {
            return "null";
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0 and 1 are the cases that onOptionsItemSelected handles.
        menu.add(0, 0, 0, getText(R.string.str_about)).setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(0, 1, 1, getText(R.string.str_setting)).setIcon(android.R.drawable.ic_menu_preferences);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i = new Intent();

        switch (item.getItemId()) {
            case 0:
                i.setClass(E03menu.this, b01about.class);
                startActivity(i);
                break;

            case 1:
                i.setClass(E03menu.this, b02config.class);
                startActivity(i);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on first display and every time the activity becomes visible again, for example after
     * b02config, a player or a delete. Rereading settings and setting a new adapter makes the font
     * size, highlight and download icons current. TitleOfArray must already be filled by then.
     */
    @Override
    protected void onStart() {
        super.onStart();

        getConfig();
        setListAdapter(new MyCustomAdapter(this, R.layout.row01a, TitleOfArray));
        if (E03position < unusePOSITION) {
            if (E03position > 0) setSelection(E03position - 1);
            else setSelection(E03position);
        }
    }

    // 读取配置 ------
    public void getConfig() {

        // Copies saved settings from FIELDS into fields. E03position and var_FONT_SIZE are parsed
        // as integers, which throws NumberFormatException on non-numeric text. MediaServer
        // replaces the static AudioServer. store_extsd_path is only logged, so the path set in
        // onCreate stays. Names that have no row leave the current values untouched.
        String sql_str = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " + "( 'E03position' , 'MediaServer' , 'menu_option' ,  'store_extsd_path' , 'var_FONT_SIZE' )";

        db = DBhelper.getWritableDatabase();

        // When the handle is not open, the method returns and all current field values are kept.
        if (!db.isOpen()) {
            System.out.println("讀取失敗，getConfig");
            return;
        }

        Cursor cursor = db.rawQuery(sql_str, null);

        while (cursor.moveToNext()) {
            int indexF_NAME = cursor.getColumnIndex("FIELD_NAME");
            int indexF_DATA = cursor.getColumnIndex("FIELD_DATA");

            String F_NAME = cursor.getString(indexF_NAME);
            String F_DATA = cursor.getString(indexF_DATA);

            if (F_NAME.equals("E03position")) {
                E03position = Integer.parseInt(F_DATA);
                System.out.println("getConfig (a02) E03position: " + F_DATA);
            }

            if (F_NAME.equals("MediaServer")) {
                AudioServer = F_DATA;
            }

            if (F_NAME.equals("store_extsd_path")) {
                System.out.println("getConfig (b04) store_extsd_path: " + F_DATA );
            }

            if (F_NAME.equals("var_FONT_SIZE")) {
                var_FONT_SIZE = Integer.parseInt(F_DATA);
            }

            if (F_NAME.equals("menu_option")) {     // 显示类型
                menu_option = F_DATA;
            }
        }

        // The database is closed here, so callers that write afterwards must reopen it with
        // getWritableDatabase.
        cursor.close();
        db.close();
    }

    /**
     * Opens the tapped row using the extension after the last dot of element 2. It saves the menu
     * array for the next screen, records the choice in FIELDS, stops b05PlayService and starts a
     * viewer. With "abc,d.mp3" the extension is "mp3" and b03player opens. "mp4" with menu_option
     * "0" opens element 3 through a view intent. Anything else, such as "mp4" in mode "1", goes to
     * VideoSample.
     */
    @Override
    protected void onListItemClick( ListView l , View v , int position , long id) {
        NSArray rowArray = (NSArray) rootArray.objectAtIndex(position);
        String fileURL = rowArray.objectAtIndex(2).toString();
        int dot = fileURL.lastIndexOf(".");
        String nameLog = fileURL.substring(dot + 1, fileURL.length());
        Log.i("TAG", "========== fileSUBNAME : " + nameLog);

        // For mp4 rows or audio mode, the array is rebuilt row by row with every value turned into
        // an NSString through toString, so the file written below holds only strings. Otherwise
        // rootArray is written as it is.
        NSArray rootArray_new = new NSArray(rootArray.count());
        if ( nameLog.equals("mp4") || (menu_option.equals("2")) ) {
            // 宣告NSArray結構複制 rootArray
            for (int i = 0; i < rootArray.count(); i++) {
                NSArray row = (NSArray) rootArray.objectAtIndex(i);
                NSArray rowCopy = new NSArray(row.count());

                for (int d = 0; d < row.count(); d++) {
                    rowCopy.setValue(d, new NSString(row.objectAtIndex(d).toString()));
                }
                rootArray_new.setValue(i, rowCopy);
            }
        }

        // The file name comes from the a01toa02_plist string resource and is overwritten on every
        // tap, because MODE_PRIVATE replaces earlier contents. Write errors are only logged, and
        // the settings below are still saved.
        String fileNAME = getString( R.string.a01toa02_plist ) ; // 子菜单
        OutputStream os = null;
        try {
            if (Build.VERSION.SDK_INT > 22) {
                os = openFileOutput(fileNAME, Context.MODE_PRIVATE);
            }
            else {
                os = openFileOutput(fileNAME, Context.MODE_PRIVATE);
            }

            if ( !nameLog.equals("mp4") && !menu_option.equals("2") ) {
                os.write( rootArray.toXMLPropertyList().getBytes() );
            } else {
                os.write( rootArray_new.toXMLPropertyList().getBytes() );
            }

            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // PlayTitleSTR, PlayIndexID and E03position are all written through one handle, which is
        // closed before the next screen starts. Only the title is bound as a parameter.
        db = DBhelper.getWritableDatabase();
        String play_title = ((NSArray) rootArray.objectAtIndex(position)).objectAtIndex( 0 ).toString();
        String sql_str = "INSERT OR REPLACE INTO FIELDS (" + "FIELD_NAME, " + "FIELD_DATA) VALUES ( 'PlayTitleSTR' ,  ? )" ;
        db.execSQL(sql_str, new Object[]{ play_title });
        System.out.println( sql_str + " " + play_title );

        sql_str = "INSERT OR REPLACE INTO FIELDS (" + "FIELD_NAME, " + "FIELD_DATA) VALUES ( 'PlayIndexID' ,  '" + String.valueOf( position ).toString() + "' )" ;
        db.execSQL(sql_str);
        System.out.println( sql_str );

        sql_str = "INSERT OR REPLACE INTO FIELDS (" + "FIELD_NAME, " + "FIELD_DATA) VALUES ( 'E03position' ,  '" + String.valueOf( position ) + "' )" ;
        db.execSQL(sql_str);
        System.out.println("保存頁面點選記錄:" + sql_str);

        db.close();

        // Any running b05PlayService is stopped before a new item opens.
        stopService(new Intent(this, b05PlayService.class)); // 停止/b05PlayService.class

        Intent i = new Intent();
        if (nameLog.equals("mp3") || (menu_option.equals("2"))) {
            i.setClass( E03menu.this, b03player.class);
            startActivity(i);
        } else if ((nameLog.equals("mp4")) && (menu_option.equals("0"))) {

            if (DCSTools.haveInternet( (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE) )) {
                Context contextx = getApplicationContext();
                // The toast shows the title without its first four characters, as the list does;
                // element 3 likewise drops four characters before it is parsed as a URI.
                Toast.makeText(contextx, ((NSArray) rootArray.objectAtIndex(position)).objectAtIndex( 0 ).toString().substring( 4 ), Toast.LENGTH_SHORT).show();

                String yt_location = ((NSArray) rootArray.objectAtIndex(position)).objectAtIndex( 3 ).toString();
                yt_location = yt_location.substring(4);
                System.out.println( yt_location );

                // ACTION_VIEW lets whichever installed app handles this URI open it; the
                // connection check above must pass first.
                Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse( yt_location ));
                startActivity(intent);
            } else {
                Toast.makeText(this.getApplicationContext(), "開啟 YouTube，需要連上網路" , Toast.LENGTH_LONG).show();
            }

        } else {
            Bundle bundle = new Bundle();               // 建立Bundle物件

            // VideoSample receives the whole array as XML text plus the tapped index, rather than
            // the file written above.
            String json3333 = rootArray.toXMLPropertyList().toString() ;
            // 存入 plistXML 与 position 的数据
            bundle.putString("plistXML", json3333);
            bundle.putInt("position", position ) ;

            i.setClass(E03menu.this, VideoSample.class);
            i.putExtras(bundle);
            startActivity(i);
        }
    }

    // read input stream
    public String read(InputStream inputStream) throws IOException {
        // Reads the stream to its end in 1024-byte chunks, closes it, and decodes the collected
        // bytes with the platform default charset.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];    // buffer store for the stream
        int bytes;                        // bytes returned from read()

        // Read bytes from the input stream until there is no more.
        while ((bytes = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, bytes);
        }
        byte[] data = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        inputStream.close();

        return new String(data);
    }

    public void btn_back( View v ) {
        finish();
    }

    public void btn_config( View v ) {
        Intent i = new Intent();
        i.setClass(E03menu.this, b02config.class);
        startActivity(i);
    }

    /**
     * Sends buffering "1" with the current percent and the task label; during a download this runs
     * once per received chunk.
     */
    private void sendBufferingBroadcast() {
        bufferIntent.putExtra( "buffering" , "1" );
        bufferIntent.putExtra("StatusValue", String.format("%d", download_status_int) );

        bufferIntent.putExtra( "Mp3SaveName" , download_AsyncTask_run) ;
        sendBroadcast(bufferIntent);        // 發廣播更新下載進度
    }
    /**
     * Sends buffering "0" on the same Intent, so StatusValue and Mp3SaveName from the last
     * progress broadcast travel with it.
     */
    private void sendBufferCompleteBroadcast() {
        bufferIntent.putExtra( "buffering" , "0" );
        sendBroadcast(bufferIntent);
    }

    // 檔案下載  ----------------------------------------------------------------------------------------
    class download_AsyncTask extends AsyncTask<String, Boolean, Integer> {
        /**
         * Kept as a field so onPostExecute can tell a batch run ("1") from a direct one.
         */
        String batchDOWN;
        // android.os.AsyncTask<請求引數的型別Params, 進度引數的型別Progress, 結果引數的型別Result>

        @Override
        protected Integer doInBackground(String... params) {
            // The parameters are URL, save name, target directory and batch flag. When a directory
            // is given, an existing file of at least 10 bytes is returned at once without
            // downloading, and a smaller one is deleted first. With no directory, the data goes to
            // internal storage through openFileOutput. Returns 1 on success and 0 when an
            // IOException occurs.
            int back_result = 1 ; // 0: Error , 1: OK

            String download_url = params[0];          // 要下载文件的 URL
            String file_SaveName = params[1];         // 文件存储名称
            String inside_app_STORE = params[2] ;     // 存储目录，空则存于 app 的 files
            batchDOWN = params[3] ;                   // 直接下載 或 加入佇列

            if (batchDOWN.equals("1")) {
                download_AsyncTask_run = "Batch Download: " + params[1];
            } else {
                download_AsyncTask_run = "Download: " + params[1];
            }

            File targetDir = null;
            File targetFile = null;

            if (inside_app_STORE.length() > 0) {
                targetDir = new File(inside_app_STORE);           // 存储文件路径 String
                targetDir.mkdirs() ; // 初始化目标档
                targetFile = new File(targetDir, file_SaveName);  // 丟入目录 + 檔名

                if (targetFile.exists()) {
                    if (targetFile.length() >= 10) {
                        download_AsyncTask_str = targetFile.toString() ;
                        return back_result;
                    } else {    // 删除0长度
                        targetFile.delete();
                    }
                }
            }

            URL U_url = null;
            try {
                U_url = new URL(download_url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            try {
                HttpURLConnection httpConnection = (HttpURLConnection) U_url.openConnection();

                // 试图取得下载文件的容量
                int file_length = httpConnection.getContentLength();

                // 建立输入输出串流
                InputStream input = new BufferedInputStream(httpConnection.getInputStream());
                OutputStream output;
                if (inside_app_STORE.length() > 0) {
                    output = new FileOutputStream(targetFile);
                } else {
                    if (Build.VERSION.SDK_INT > 22) {
                        output = openFileOutput(file_SaveName, Context.MODE_PRIVATE);
                    } else {
                        output = openFileOutput(file_SaveName, Context.MODE_PRIVATE);
                    }
                }

                int bufferSize = 1024;
                byte[] data = new byte[ bufferSize ];
                int total = 0;
                while (true) {
                    int count = input.read(data);

                    if (count == -1) { break; }
                    else {
                        output.write(data, 0, count);
                        total += count;         // 每次存入byte 加總
                        // Percent so far: for example, 51200 of 102400 bytes gives 50. The value
                        // is recomputed and broadcast after every chunk.
                        if (file_length > 0) download_status_int = total * 100 / file_length;  // 0 ~ 100=Full
                        sendBufferingBroadcast();   // 每次備份完,發廣播更新進度數字
                    }
                }

                input.close();
                output.flush();
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }

            // The result is a full path when a directory was given and a bare name otherwise; the
            // bare name is what openFileInput in onCreate_Second expects.
            if (inside_app_STORE.length() > 0) {
                download_AsyncTask_str = targetFile.toString();
            } else {
                download_AsyncTask_str = file_SaveName;
            }

            return back_result;
        }
        /**
         * Runs on the UI thread after doInBackground. It ends the buffering state, then loads the
         * list from the result name whether or not the download succeeded; onCreate_Second falls
         * back to the bundled asset if that file cannot be read.
         */
        @Override
        protected void onPostExecute(Integer result) {
            sendBufferCompleteBroadcast();

            System.out.println("download_AsyncTask_str  " + download_AsyncTask_str);

            if (result == 1) {
                System.out.println("DownLoad: OK....");
            } else {
                System.out.println("DownLoad: FAIL..");
            }

            onCreate_Second( download_AsyncTask_str );

            if (batchDOWN.equals("1")) {
            }

        }
    }  // End download_AsyncTask

    // my List View ---------------------------------------------------
    public class MyCustomAdapter extends ArrayAdapter<String> {
        /**
         * The resource argument is passed to ArrayAdapter, but getView always inflates row01b.
         */
        public MyCustomAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        // 告诉系统这些选项均可以点击
        @Override
        public boolean isEnabled(int position) {
            return true;    // 所有的项都可按
        }

        // 如果是在android-XML中相應的一個layout配置,就只能使用getLayoutInflater().inflate()  進行布局轉換
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag
            // only when convertView is null.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row01b, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.weekofday);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Titles drop their first four characters; a title shorter than that makes substring
            // throw.
            holder.textView.setText( TitleOfArray[position].substring(4) );

            // 设置字体大小
            holder.textView.setTextSize(var_FONT_SIZE);

            // Only the row equal to E03position gets the highlight color. The other branch resets
            // every color so that recycled rows do not keep an old highlight.
            if (position == E03position) {
                holder.textView.setBackgroundColor(Color.parseColor("#0282EF"));    // 选中项用全16進位色顯示
                holder.textView.setTextColor(Color.parseColor("#FFFFFF"));
                holder.icon.setBackgroundColor(Color.parseColor("#0282EF"));
                convertView.setBackgroundColor(Color.parseColor("#0282EF"));
            } else {
                holder.textView.setBackgroundColor(Color.parseColor("#000000"));    // 全16進位色
                holder.textView.setTextColor(Color.parseColor("#FFFFFF"));
                holder.icon.setBackgroundColor(Color.parseColor("#000000"));
                convertView.setBackgroundColor(Color.parseColor("#000000"));
            }

            // Checks the disk for each bound row, so icons reflect a download or deletion once
            // onStart rebuilds the adapter.
            if ( !CheckDownLoad( position ).equals("null") ) {
                holder.icon.setImageResource(R.mipmap.icon_save);
            }else {
                holder.icon.setImageResource(R.mipmap.icon_right);
            }
            return convertView;
        }
    }

    /**
     * Cached views of one list row, stored as that row's tag so getView avoids repeated
     * findViewById calls.
     */
    public static class ViewHolder {
        TextView textView;
        ImageView icon;
    }
}
