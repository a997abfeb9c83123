/*
 * Lists the language or version entries from a bundled plist, marks those whose SQLite file
 * already exists under the app's files directory, and saves a tap as the chosen entry in the
 * FIELDS table of b02config.db. If the tapped entry's file is missing, its download details go
 * into the "user" shared preferences and the bound download service is told to fetch the next
 * item. onCreate parses three plists and builds TitleOfArray; onStart reloads the saved settings
 * through getConfig and rebuilds the list. Progress broadcasts reach showPD, which drives a
 * ProgressDialog and posts Off_pdBuff when a download ends. The oneArray field links a tap to that
 * runnable: it holds a font entry still to be fetched, or null when nothing follows.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class C04LanguageConf extends ListActivity {
    private static final String TAG = "C04LanguageConf";
    /**
     * Parsed root of the language plist; its keys, in allKeys order, give the list rows.
     */
    private NSDictionary rootDict = null;
    /**
     * Pending follow-up download entry shared between onListItemClick and Off_pdBuff; null means
     * no follow-up.
     */
    private NSArray oneArray = null;
    private NSDictionary ColorDict = null;
    private String[] ColorArray = null;
    private NSDictionary FontsDict = null;
    private String[] FontsArray = null;
    private int DBposition;
    private final int fontSets = 100;
    /**
     * Per-row toggle of the download icon, indexed by the raw list position, so positions must
     * stay below fontSets (100).
     */
    private int[] isSelected = new int[fontSets];
    private String[] names1ST = null;
    private String[] TitleOfArray = null;
    private String[] sectionOfposition = new String[NONEGRP];
    private static final int NONEGRP = 3000;
    private static final String dbDBNAME = "b02config.db";
    private static final int dbVERSION = 1;
    private static SeekBar seekBar = null;
    private static final String FONTSTYLE_NAME = "FONTSTYLE_";
    private static final String VERLANG_NAME = "VERLANG_";
    private int var_FONT_SIZE = 15;
    /**
     * Last tapped raw list position read back from the database; NONEGRP means none has been
     * stored.
     */
    private int c04position = NONEGRP;

    private String VERLANG_CONF = null;
    private String VAR_LANG = "1";
    private String VAR_FONT = "1";
    private Button btn_fontConfig = null;

    private DBOpenHelper DBhelper = null;
    private SQLiteDatabase db = null;

    private String store_extsd_path;
    private String MEDIA_PATH;
    public download_File DownLoadService;

    private BroadcastReceiver broadcastBufferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showPD(intent);
        }
    };

    private ProgressDialog pdBuff = null;
    private final Handler handler = new Handler();

    /**
     * Runs one second after a download ends. If a font entry is pending, it queues that font for
     * download and clears the field, leaving the dialog open; the next end broadcast then finds
     * oneArray null and closes the dialog.
     */
    private Runnable Off_pdBuff = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "Off_pdBuff");
            if (oneArray != null) {
                // For a FontsDict entry, index 3 holds the download URL.
                String downloadURL = oneArray.objectAtIndex(3).toString();

                // The URL carries a host token that is replaced with the media host before use.
                downloadURL = downloadURL.replace("SERVERIP2", "media-server.example");
                String fileSTORE = downloadURL.substring(downloadURL.lastIndexOf(File.separatorChar) + 1, downloadURL.length());

                String sotrePATH = MEDIA_PATH + "/bibledb/";

                SharedPreferences Audio_SharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
                SharedPreferences.Editor Audio_ShareEdit = Audio_SharedPreferences.edit();
                Audio_ShareEdit.putString("AudioLink", downloadURL);
                Audio_ShareEdit.putString("fileSTORE", fileSTORE);
                Audio_ShareEdit.putString("sotrePATH", sotrePATH);
                // "0" marks this download as having no further font to chain.
                Audio_ShareEdit.putString("fontFiles", "0");
                Audio_ShareEdit.commit();

                DownLoadService.Download_Batch_Next();

                oneArray = null;
            } else {
                oneArray = null;
                if (pdBuff != null) {
                    pdBuff.dismiss();
                    pdBuff = null;
                }
            }
        }
    };

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        boolean getObjectFlag = true;

        ImageView iconSelect;
        iconSelect = (ImageView) v.findViewById(R.id.icon);

        DBposition = position;

        // When VERLANG_CONF mod 6 is 1, or it is "5", the list omits the first plist key. Row
        // positions are therefore one lower than key indexes: for VERLANG_CONF "7" (7 % 6 = 1),
        // tapping row 0 stores key index 1.
        if (((Integer.parseInt(VERLANG_CONF)) % 6 == 1) || (VERLANG_CONF.equals("5"))) {
            DBposition = position + 1;
        }
        String updateDB = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '" + VERLANG_NAME + VERLANG_CONF + "' ,  '" + String.valueOf(DBposition)
             + "' )";
        System.out.println(updateDB);
        db = DBhelper.getWritableDatabase();
        db.execSQL(updateDB);

        // The raw position is kept apart from DBposition so onStart can scroll the list back to
        // this row.
        String SavePosition = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'c04position' ,  '" + String.valueOf(position) + "' )";
        System.out.println(SavePosition);
        db.execSQL(SavePosition);

        db.close();

        oneArray = (NSArray) rootDict.objectForKey(names1ST[DBposition]);

        System.out.println("02 -- names1ST[DBposition]: " + names1ST[DBposition]);

        // The "000,None" key has no database file, so it only records the choice.
        if (!names1ST[DBposition].equals("000,None")) {
            // Drops the first four characters of the key, so a key shaped like "000,None" yields
            // "None"; the rest names the .sqlite file.
            String mylinkDBOnly = names1ST[DBposition].substring(4);

            File tempfile2;
            tempfile2 = new File(MEDIA_PATH, "bibledb/" + mylinkDBOnly + ".sqlite");

            System.out.println("02 -- tempfile2.exists(): " + tempfile2.getPath());

            // A missing file starts a download, and the icon toggles to show the row as pending.
            if (!tempfile2.exists()) {
                getObjectFlag = false;
                iconSelect.setImageResource(R.mipmap.btn_bookmark_add);

                if (iconSelect.getVisibility() == View.VISIBLE) {
                    iconSelect.setVisibility(View.INVISIBLE);
                    isSelected[position] = 0;
                } else {
                    iconSelect.setVisibility(View.VISIBLE);
                    isSelected[position] = 1;
                }

                String sotrePATH = MEDIA_PATH + "/bibledb/";

                // In a language entry, index 3 names a font key ("0" for none) and index 5 holds
                // the database download URL.
                String fontFiles = oneArray.objectAtIndex(3).toString();
                String downloadURL = oneArray.objectAtIndex(5).toString();

                downloadURL = downloadURL.replace("SERVERIP2", "media-server.example");
                String fileSTORE = downloadURL.substring(downloadURL.lastIndexOf(File.separatorChar) + 1, downloadURL.length());

                // Built only to be printed to the log; the download itself reads the shared
                // preferences.
                NSArray audioFile = new NSArray(4);
                audioFile.setValue(0, new NSString(downloadURL));
                audioFile.setValue(1, new NSString(fileSTORE));
                audioFile.setValue(2, new NSString(sotrePATH));
                audioFile.setValue(3, new NSString(fontFiles));

                System.out.println(audioFile.toXMLPropertyList().toString());

                SharedPreferences Audio_SharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
                SharedPreferences.Editor Audio_ShareEdit = Audio_SharedPreferences.edit();
                Audio_ShareEdit.putString("AudioLink", downloadURL);
                Audio_ShareEdit.putString("fileSTORE", fileSTORE);
                Audio_ShareEdit.putString("sotrePATH", sotrePATH);
                Audio_ShareEdit.putString("fontFiles", fontFiles);
                Audio_ShareEdit.commit();

                // The service reads the preferences committed above, so the commit must come
                // first; this also expects the service connection to be bound already.
                DownLoadService.Download_Batch_Next();
                oneArray = null;
                // If a font is named, its FontsDict entry is kept for Off_pdBuff to download once
                // this file finishes.
                if (!fontFiles.equals("0")) {
                    oneArray = (NSArray) FontsDict.objectForKey(fontFiles);
                }
            } else {
                iconSelect.setImageResource(R.mipmap.icon_save);
                iconSelect.setVisibility(View.VISIBLE);
            }
        }
        // With the file already present, or with the None entry, no download follows, so the
        // pending entry is cleared.
        if (getObjectFlag) {
            oneArray = null;
        }

        if ((Integer.parseInt(VERLANG_CONF) != 7) && (getObjectFlag)) {
            if (oneArray == null) {
                finish();
            }
        }
    }

    /**
     * Holds a row's views in its tag so recycled rows skip the view lookups.
     */
    public static class ViewHolder {
        public TextView labTXT;
        public TextView labCHT;
        public ImageView labImage;
    }

    public class MyCustomAdapter extends ArrayAdapter<String> {
        public MyCustomAdapter(Context context, int textViewResourceId, String[] strings) {
            super(context, textViewResourceId, strings);
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;

            ViewHolder holder;

            if (convertView == null) {
                row = getLayoutInflater().inflate(R.layout.row02style, parent, false);
                holder = new ViewHolder();
                holder.labTXT = row.findViewById(R.id.weekofday);
                holder.labCHT = row.findViewById(R.id.textChina);
                holder.labImage = row.findViewById(R.id.icon);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }

            int myposition = position;

            if (((Integer.parseInt(VERLANG_CONF)) % 6 == 1) || (VERLANG_CONF.equals("5"))) {
                myposition = position + 1;
            }
            // The row's entry, kept apart from the oneArray field that a pending download uses.
            NSArray oneArray = (NSArray) rootDict.objectForKey(names1ST[myposition]);

            // VAR_LANG holds a key index as text, so it is compared against the offset position,
            // not the raw one.
            if (VAR_LANG.equals(String.valueOf(myposition))) {
                // VAR_FONT indexes the color keys in allKeys order; index 0 of the chosen entry is
                // the text color and index 1 the background.
                NSArray mainSelOneArray = (NSArray) ColorDict.objectForKey(ColorArray[Integer.parseInt(VAR_FONT)]);

                String ColorESRV = mainSelOneArray.objectAtIndex(0).toString();
                String bgColor = mainSelOneArray.objectAtIndex(1).toString();

                holder.labTXT.setBackgroundColor(Color.parseColor(bgColor));
                holder.labCHT.setBackgroundColor(Color.parseColor(bgColor));

                holder.labTXT.setTextColor(Color.parseColor(ColorESRV));
                holder.labCHT.setTextColor(Color.parseColor(ColorESRV));

                holder.labImage.setBackgroundColor(Color.parseColor(bgColor));
                holder.labImage.setImageResource(R.mipmap.btn_bookmark_add);
                holder.labImage.setVisibility(View.VISIBLE);
            } else {
                holder.labTXT.setBackgroundColor(Color.parseColor("#000000"));
                holder.labCHT.setBackgroundColor(Color.parseColor("#000000"));

                holder.labTXT.setTextColor(Color.parseColor("#FFFF00"));
                holder.labCHT.setTextColor(Color.parseColor("#FFFFFF"));

                holder.labImage.setBackgroundColor(Color.parseColor("#000000"));
                holder.labImage.setImageResource(R.mipmap.ic_clear);
                holder.labImage.setVisibility(View.INVISIBLE);
            }

            // initial status change to Image
            if (isSelected[position] == 1) {
                holder.labImage.setImageResource(R.mipmap.btn_bookmark_add);
                holder.labImage.setVisibility(View.VISIBLE);
            }

            if (!names1ST[myposition].equals("000,None")) {
                String mylinkDBOnly = names1ST[myposition].substring(4);

                File tempfile2;
                tempfile2 = new File(MEDIA_PATH, "bibledb/" + mylinkDBOnly + ".sqlite");

                System.out.println("02 -- tempfile2.exists(): " + tempfile2.getPath());

                // An existing database file overrides both icons above with the saved icon.
                if (tempfile2.exists()) {
                    holder.labImage.setImageResource(R.mipmap.icon_save);
                    holder.labImage.setVisibility(View.VISIBLE);
                }
            }

            // Index 0 of the entry follows a two-digit key index, so key index 3 shows as "03."
            // plus the name.
            holder.labCHT.setText(String.format("%02d.", myposition) + oneArray.objectAtIndex(0).toString());
            holder.labTXT.setText(oneArray.objectAtIndex(1).toString());

            // Applied after the styling above, so labTXT text is always yellow and the style color
            // only reaches labCHT's text.
            holder.labTXT.setTextColor(Color.parseColor("#FFFF00"));

            holder.labTXT.setTextSize(var_FONT_SIZE);
            holder.labCHT.setTextSize(var_FONT_SIZE);

            return row;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Downloads and existence checks both use the app's private files directory.
        store_extsd_path = MEDIA_PATH = getFilesDir().getPath();

        // Binding starts here, but the service arrives only in onServiceConnected, some time after
        // onCreate returns.
        bindServiceConnection();

        System.out.println("C04LanguageConf.java");

        // 傳送 FEATURE_CUSTOM_TITLE 屬性到 requestWindowFeature()
        // FEATURE_CUSTOM_TITLE 須在 setContentview() 之前呼叫
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.c04languageconf);

        // 指定 custom title bar
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_back);

        btn_fontConfig = findViewById(R.id.btn_fontConfig);

        DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
        Bundle bundle = this.getIntent().getExtras();

        VERLANG_CONF = bundle.getString("VERLANG_CONF");

        AssetManager assetManager = getAssets();
        InputStream inputStream;
        // locale control
        Locale currentLocale = Locale.getDefault();

        try {
            // Both branches open the same asset.
            if (currentLocale.equals(Locale.SIMPLIFIED_CHINESE)) {
                inputStream = assetManager.open("bibledb/" + "bibleLang_config.plist");
            } else {
                inputStream = assetManager.open("bibledb/" + "bibleLang_config.plist");
            }
            rootDict = (NSDictionary) PropertyListParser.parse(inputStream);
            // 關閉 stream
            inputStream.close();

            inputStream = assetManager.open("bibledb/" + "StyleConf.plist");
            ColorDict = (NSDictionary) PropertyListParser.parse(inputStream);
            inputStream.close();

            inputStream = assetManager.open("bibledb/" + "bible_Font_config.plist");
            FontsDict = (NSDictionary) PropertyListParser.parse(inputStream);
            inputStream.close();

            // Kept for symmetry; font entries are looked up by key in onListItemClick.
            FontsArray = FontsDict.allKeys();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
        }

        // allKeys order fixes the row positions used by the adapter, the stored indexes and the
        // color choice, so these arrays must come from the same parse.
        names1ST = rootDict.allKeys();
        ColorArray = ColorDict.allKeys();

        // 物件 可以直接丟 上去 不用 再處理
        String[] myTitle = new String[NONEGRP];

        int count = 0;

        // myTitle is sized to NONEGRP entries, so names1ST may hold at most that many keys.
        for (int i = 0; i < names1ST.length; i++) {
            sectionOfposition[count] = null;
            myTitle[count] = names1ST[i];

            count++;
        }

        System.out.println("C04 onCreate --> VERLANG_CONF " + VERLANG_CONF);

        // Same rule as in onListItemClick: the first key is left out, so the list has count - 1
        // rows starting at myTitle[1].
        if (((Integer.parseInt(VERLANG_CONF)) % 6 == 1) || (VERLANG_CONF.equals("5"))) {
            TitleOfArray = new String[count - 1];
            for (int i = 1; i < count; i++) {
                TitleOfArray[i - 1] = myTitle[i];
            }
        } else {
            TitleOfArray = new String[count];
            for (int i = 0; i < count; i++) {
                TitleOfArray[i] = myTitle[i];
            }
        }

        // Clears every pending-icon flag so a fresh screen shows none.
        for (int i = 0; i < fontSets; i++) {
            isSelected[i] = 0;
        }
        // Receives the download service's progress broadcasts; onDestroy unregisters it.
        registerReceiver(broadcastBufferReceiver, new IntentFilter("org.cynevan.share35.AudioBibleKhmer.broadcastbuffer"));
    }

    /**
     * Expects a "buffering" extra that parses as an integer. StatusValue is optional and defaults
     * to 0 progress. A buffering value of 1 opens the dialog, 3 opens it with a failure message,
     * and 0 ends a download. On 0 and 3, Off_pdBuff is posted after one second. Other values only
     * update the progress.
     */
    private void showPD(Intent intent) {
        String tmpBuff = intent.getStringExtra("buffering");
        String StatusValue = intent.getStringExtra("StatusValue");
        String Mp3SaveName = intent.getStringExtra("Mp3SaveName");

        int buffering = 0;
        int StatusValueI = 0;

        buffering = Integer.parseInt(tmpBuff);
        if (StatusValue != null) {
            StatusValueI = Integer.parseInt(StatusValue);
        }

        // Updates an open dialog before acting on the state, so the final progress and file name
        // show while the closing is delayed.
        if (pdBuff != null) {
            pdBuff.setProgress(StatusValueI);
            pdBuff.setMessage(Html.fromHtml(this.getString(R.string.str_b02_download) + "<br>" + Mp3SaveName));
        }

        switch (buffering) {
        case 0:
            if (pdBuff != null) {
                // With no dialog open there is nothing to close or chain, so an end broadcast is
                // ignored.
                handler.postDelayed(Off_pdBuff, 1000);
            }
            break;
        case 1:
            BufferDialogue(Mp3SaveName);
            break;
        case 3:
            BufferDialogue(Mp3SaveName);
            pdBuff.setTitle("提示 Prompt");
            pdBuff.setMessage(Html.fromHtml("<font color=#FF0000>**** 檔案載入失敗 ****<br>**** Download Fail ****</font><br>" + Mp3SaveName));
            if (pdBuff != null) handler.postDelayed(Off_pdBuff, 1000);
            break;
        }

    }

    private void BufferDialogue(String Mp3SaveName) {
        // Creates the dialog only once, so repeated broadcasts update a single dialog.
        if (pdBuff == null) {
            pdBuff = new ProgressDialog(this);
            pdBuff.setTitle(this.getString(R.string.str_prompt));
            pdBuff.setMessage(this.getString(R.string.str_b02_download));
            pdBuff.setIndeterminate(false);
            // Progress runs from 0 to 100, matching StatusValue.
            pdBuff.setMax(100);
            pdBuff.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
            pdBuff.setCancelable(false);
            pdBuff.show();
        }
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through its binder; until this runs, DownLoadService is null.
            DownLoadService = ((download_File.MyBinder) service).getService();
            Log.i("DownLoadService", "" + DownLoadService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DownLoadService = null;
        }
    };

    private void bindServiceConnection() {
        Intent i = new Intent(this, download_File.class);

        startService(i);
        // startService keeps the service running independently of the binding until onDestroy
        // stops it.
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stops the started service as well as unbinding, so downloads end with this screen.
     */
    public void unbindServiceConnection() {
        Intent i = new Intent(this, download_File.class);
        stopService(i);
        unbindService(serviceConnection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindServiceConnection();
        unregisterReceiver(broadcastBufferReceiver);
    }

    public SimpleDateFormat time = new SimpleDateFormat("mm:ss");

    @Override
    protected void onStart() {
        super.onStart();

        getConfig();
        btn_fontConfig.setTextSize(var_FONT_SIZE);

        setListAdapter(new MyCustomAdapter(this, R.layout.row01a, TitleOfArray));

        // Scrolls back to the last tapped row, one row above it when possible so it is not pinned
        // to the top: a stored 5 selects 4. NONEGRP means nothing was stored and leaves the list
        // at the top.
        if (c04position < NONEGRP) {
            if (c04position > 0) {
                setSelection(c04position - 1);
            } else {
                setSelection(c04position);
            }
        }
    }

    /**
     * Opens the style screen for the same VERLANG_CONF; onStart picks up its changes on return.
     */
    public void Press_fontConfig(View view) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        bundle.putString("VERLANG_CONF", VERLANG_CONF);

        intent.setClass(this, C05StyleConf.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Reads four settings in one query: the chosen key index and style for this VERLANG_CONF, the
     * font size, and the saved row. Any key missing from the table leaves its field at the value
     * it already had, such as 15 for the font size.
     */
    public void getConfig() {

        String SelectDB = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " + "( " + "'" + VERLANG_NAME + VERLANG_CONF + "' , '" + FONTSTYLE_NAME + VERLANG_CONF + "' " + " ,  'var_FONT_SIZE' , 'c04position' )";
        db = DBhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(SelectDB, null);

        while (cursor.moveToNext()) {
            // 必須先指定 column (欄位的鍵碼),才能取回其值
            int column1 = cursor.getColumnIndex("FIELD_NAME");
            int column2 = cursor.getColumnIndex("FIELD_DATA");

            // 從暫存資料取出資料值
            String strtmp1 = cursor.getString(column1);
            String strtmp2 = cursor.getString(column2);

            // Names are built the same way onListItemClick writes them, for example VERLANG_ plus
            // "7", so both must stay in step.
            if (strtmp1.equals(VERLANG_NAME + VERLANG_CONF)) {
                VAR_LANG = strtmp2;
                System.out.println("getConfig " + VERLANG_NAME + VERLANG_CONF + " :" + strtmp2);
            }

            if (strtmp1.equals(FONTSTYLE_NAME + VERLANG_CONF)) {
                VAR_FONT = strtmp2;
                System.out.println("getConfig " + FONTSTYLE_NAME + VERLANG_CONF + " :" + strtmp2);
            }

            if (strtmp1.equals("var_FONT_SIZE")) {
                var_FONT_SIZE = Integer.parseInt(strtmp2);
            }

            if (strtmp1.equals("c04position")) {
                c04position = Integer.parseInt(strtmp2);
            }

        }
        cursor.close();
        db.close();
    }

    public void btn_back(View view) {
        finish();
    }

    /**
     * Does the same as Press_fontConfig, for a second button.
     */
    public void btn_config(View view) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        bundle.putString("VERLANG_CONF", VERLANG_CONF);

        intent.setClass(this, C05StyleConf.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
