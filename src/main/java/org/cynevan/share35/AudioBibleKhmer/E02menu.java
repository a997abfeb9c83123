/*
 * Shows a list menu built from a property-list dictionary passed in through the intent, one row
 * per dictionary key, and opens E03menu with the chosen key's array when a row is tapped. A FIELDS
 * table of name/value rows, reached through DBOpenHelper, holds shared settings. getConfig reads
 * the last tapped row and the font size before the adapter is built, onListItemClick writes the
 * tapped row, and finish writes START_OUT. The adapter uses those values to size text and
 * highlight the last pick. An inner AsyncTask downloads a file to a folder or to private storage
 * and reports progress through broadcasts on bufferIntent.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class E02menu extends ListActivity 
{
  
  /**
   * Static, so the title read from the latest intent is shared by every instance of this activity.
   */
  private static String TitleSTR = "0";
  private NSDictionary rootDict = null;

  private String[] names1ST = null;
  private DBOpenHelper DBhelper = null;
  private SQLiteDatabase db = null;
  /**
   * Index of the last tapped row, loaded from FIELDS. The default unusePOSITION means nothing is
   * stored, so onCreate does not scroll and no row matches the highlight test.
   */
  private int E02position = unusePOSITION;
  private final static int unusePOSITION = 9999;

  private static final String dbDBNAME = "b02config.db";
  private static final int dbVERSION = 1;

  /**
   * Set after a download to the saved file's full path, or to the bare file name for private
   * storage.
   */
  private String download_AsyncTask_str = "0";
  /**
   * Label sent as Mp3SaveName in progress broadcasts, e.g. "Download: a.mp3" or "Batch Download:
   * a.mp3".
   */
  private String download_AsyncTask_run = "Download";
  /**
   * Download progress as a whole percent, recomputed after every chunk read.
   */
  private int download_status_int = 0;
  Intent bufferIntent;
  private int var_FONT_SIZE = 15;
  private String plistXML = "";
  

  /**
   * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
   */
  public static class ViewHolder 
  {
      TextView textView, textInfo;
      ImageView icon;
  }

  
  /**
   * Opens E03menu with only a title extra; unlike a row tap, it passes no plistXML.
   */
  public void btn_bookmark(View v)
  {
    Intent intent = new Intent();
    Bundle bundle1 = new Bundle();
    bundle1.putString( "TitleSTR" , this.getString(R.string.E02menu) );   
    
    intent.setClass(E02menu.this, E03menu.class);
    intent.putExtras( bundle1 );
    startActivity(intent);
  }
  
  public void btn_back(View v)
  {
    this.finish();
  }
  
  public void btn_setting(View v)
  {
    Intent intent = new Intent();
    
    intent.setClass(E02menu.this, b02config.class);
    startActivity(intent);
  }
  
  /**
   * Every close of this activity, including btn_back, stores START_OUT = 1 in FIELDS before the
   * activity finishes.
   */
  @Override
  public void finish() {
    int START_OUT = 1;
    String SQLstatment = "INSERT OR REPLACE INTO FIELDS (" +
         "FIELD_NAME" + ", " +
         "FIELD_DATA" + ") VALUES ( '" +
         "START_OUT" + "' ,  '" + 
         START_OUT + "' )";  

    // The database is opened again here because getConfig and onListItemClick close it after each
    // use.
    db = DBhelper.getWritableDatabase();
    db.execSQL(SQLstatment);
    db.close();
    
    System.out.println(SQLstatment);
    super.finish();
  }


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    System.out.println("E02menu -- onCreate");
    
    // requestWindowFeature has to come before setContentView, and setFeatureInt can only apply the
    // custom title layout after the content view exists.
    this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.c02menu);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_menu2);
    
    
    Bundle extras = getIntent().getExtras(); 
    // Both extras are read without checks: TitleSTR fills the title bar, and plistXML is the
    // dictionary text parsed below.
    TitleSTR = extras.getString("TitleSTR");
    plistXML = extras.getString("plistXML");
    TextView menutitle = (TextView) findViewById(R.id.title_txt);
    menutitle.setText(TitleSTR);
    
    
    // A parse failure is only printed, and rootDict keeps its previous value.
    try {
      rootDict = (NSDictionary) PropertyListParser.parse( plistXML.getBytes() );
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
    bufferIntent = new Intent("org.cynevan.share35.AudioBibleKhmer.broadcastbuffer");
    
    // Must run before the adapter is set, so rows are drawn with the stored font size and
    // highlight index.
    getConfig();
    
    // The order of allKeys sets the row order. Every key needs at least four characters, because
    // row labels drop the first four.
    names1ST = rootDict.allKeys();
    setListAdapter(new MyCustomAdapter (this, R.layout.row01b3, names1ST));
    
    // Scrolls to one row above the last pick so it is not pinned at the top. For example, a stored
    // 5 selects row 4, while a stored 0 selects row 0.
    if(E02position<unusePOSITION)
    {
      if(E02position>0)
      {
        setSelection( E02position - 1);
      }
      else
      {
        setSelection( E02position );
      }
    }
  }

  /**
   * Alternative loader that fills rootDict from the bundled asset c02.plist and shows a toast if
   * reading or parsing fails.
   */
  public void getAM_Plist()
  {
    System.out.println("getAM_Plist ()");
    

    try
    {
      AssetManager am = getAssets();
      rootDict = (NSDictionary) PropertyListParser.parse(am.open("c02.plist"));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Reads three named settings. A name missing from FIELDS leaves its default (unusePOSITION, 15),
   * and START_OUT is only logged. Values go through Integer.parseInt, so non-numeric FIELD_DATA
   * throws NumberFormatException.
   */
  public void getConfig ()
  {
    String SQLstatment = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " +
        "( 'E02position' , 'var_FONT_SIZE' , 'START_OUT' )";  

    db = DBhelper.getWritableDatabase();
    
    // If the database is not open, this returns early and the defaults stay in place.
    if (db.isOpen() == false)
    {
      System.out.println("讀取失敗，getConfig");
      return;
    }
    Cursor cursor = db.rawQuery(SQLstatment, null);
    
    while (cursor.moveToNext()) 
    {
      int FIELD_NAME_idx = cursor.getColumnIndex("FIELD_NAME");
      int FIELD_DATA_idx = cursor.getColumnIndex("FIELD_DATA");
      String FIELD_NAME = cursor.getString(FIELD_NAME_idx);
      String FIELD_DATA = cursor.getString(FIELD_DATA_idx);
           
      if (FIELD_NAME.equals("E02position"))
      {
        E02position = Integer.parseInt( FIELD_DATA );
      }
      if (FIELD_NAME.equals("START_OUT"))
      {
        System.out.println("getConfig (b03) START_OUT: " + FIELD_DATA );
      }
      if (FIELD_NAME.equals("var_FONT_SIZE"))
      {
        var_FONT_SIZE = Integer.parseInt( FIELD_DATA );
      }
    }
    cursor.close();
    db.close();
  }


  public class MyCustomAdapter extends ArrayAdapter<String>
  {
      public MyCustomAdapter (Context context, int textViewResourceId, String [] objects)
      {
        super(context, textViewResourceId, objects);
      }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent)
      {
        ViewHolder holder = null;

        if (convertView == null)
        {
          convertView = getLayoutInflater().inflate(R.layout.row01b3, parent, false);

          holder = new ViewHolder ();
          holder.textView = (TextView) convertView.findViewById(R.id.weekofday);
          holder.textInfo = (TextView) convertView.findViewById(R.id.row_info);
          holder.icon = (ImageView) convertView.findViewById(R.id.icon);

          convertView.setTag(holder);
        }
        else
        {
          holder = (ViewHolder) convertView.getTag();
          System.out.println(String.format("getTag: %02d",position));
        }

        // Casts the key's value to NSArray, so every value in the dictionary must be an array.
        NSArray array = (NSArray) rootDict.objectForKey(names1ST[position]);

        float new_FONT_SIZE = var_FONT_SIZE;
        holder.textView.setTextSize(new_FONT_SIZE);
        // Numbers rows from 1 with two digits and strips the key's first four characters. For
        // example, position 2 with key "abcdWord" shows "03.Word".
        holder.textView.setText(String.format("%02d.", ( position + 1)) + names1ST[position].toString().substring(4));
        
        holder.textInfo.setTextSize(new_FONT_SIZE);
        // The array text is rendered as HTML here, but the view is hidden below.
        holder.textInfo.setText( Html.fromHtml( array.toString() ) );
        

        // Both branches set every colour, because a recycled view keeps whatever colours its
        // previous row had.
        if(position==E02position)
        {
          holder.textInfo.setTextColor(Color.parseColor("#000000"));
          holder.textView.setBackgroundColor(Color.parseColor("#87ceeb"));
          holder.textView.setTextColor(Color.parseColor("#000000"));
          holder.icon.setBackgroundColor(Color.parseColor("#87ceeb"));
          convertView.setBackgroundColor(Color.parseColor("#87ceeb"));
        }
        else
        {
          holder.textInfo.setTextColor(Color.parseColor("#00FF00"));
          holder.textView.setBackgroundColor(Color.parseColor("#000000"));
          holder.textView.setTextColor(Color.parseColor("#FFFFFF"));
          holder.icon.setBackgroundColor(Color.parseColor("#000000"));
          convertView.setBackgroundColor(Color.parseColor("#000000"));
        }
       
        // Always hidden, so each row shows only its numbered label.
        holder.textInfo.setVisibility(View.GONE);
        
        return convertView;
      }

      @Override
      public boolean isEnabled(int position)
      {
        return true;
      }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    // Saves the tapped index as E02position, so the next onCreate scrolls near it and the adapter
    // highlights it.
    String SQLstatment = "INSERT OR REPLACE INTO FIELDS (" +
          "FIELD_NAME" + ", " +
          "FIELD_DATA" + ") VALUES ( '" +
          "E02position" + "' ,  '" + 
          String.valueOf(position) + "' )";  

    db = DBhelper.getWritableDatabase();
    db.execSQL(SQLstatment);
    db.close();
    System.out.println("保存頁面點選記錄:" + SQLstatment);
    
    // Serialises the chosen array back to XML and passes it as plistXML, the same form this
    // activity receives. The title is trimmed before its first four characters are dropped, while
    // the row label is not trimmed.
    NSArray NSA = (NSArray) rootDict.objectForKey(names1ST[position]);

    Intent intent = new Intent();
    Bundle bundle2 = new Bundle();
    
    bundle2.putString( "plistXML" , NSA.toXMLPropertyList().toString() );
    bundle2.putString( "TitleSTR" , names1ST[position].trim().substring(4) );  
    
    intent.setClass(E02menu.this, E03menu.class);
    intent.putExtras( bundle2 );
    startActivity(intent);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    menu.add(Menu.NONE, 0, 0, getText(R.string.str_about)).setIcon(android.R.drawable.ic_menu_info_details);
    menu.add(Menu.NONE, 1, 1, getText(R.string.str_setting)).setIcon(android.R.drawable.ic_menu_preferences);
    return super.onCreateOptionsMenu(menu);
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent Selection = new Intent();
    
    switch(item.getItemId())
    {
    case 0:
        Selection.setClass(E02menu.this, b01about.class);
        startActivity(Selection);        
        break;
    case 1:
        Selection.setClass(E02menu.this, b02config.class);
        startActivity(Selection);        
        break; 
    default:
    }
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * One intent object is reused, so extras stay attached between sends.
   */
  private void sendBufferingBroadcast()
  {
    bufferIntent.putExtra("buffering", "1");
    bufferIntent.putExtra("StatusValue", String.format("%d", download_status_int ));
    bufferIntent.putExtra("Mp3SaveName", download_AsyncTask_run );
    sendBroadcast(bufferIntent);
  }

  private void sendBufferCompleteBroadcast()
  {
    // Changes only the buffering flag, so StatusValue and Mp3SaveName from the last progress
    // broadcast are sent again with it.
    bufferIntent.putExtra("buffering", "0");
    sendBroadcast(bufferIntent);
  }

  // params: URL, file name, target folder (empty = app private storage), "1" for batch download
  class download_AsyncTask extends AsyncTask <String , Boolean , Integer>
  {	  
    String batchDOWN;

    @Override
    protected Integer doInBackground(String... params)
    {
      // Expects exactly four string parameters, in the order URL, file name, folder, batch flag.
      String urlPath = params[0];
      Integer DownLoadVal = 1;
      
      int count;
      String filename = params[1];
      String SDCARD = params[2];
      batchDOWN = params[3];
      
      if(batchDOWN.equals("1"))
      {
        download_AsyncTask_run = "Batch Download: " + params[1];
      }
      else
      {
        download_AsyncTask_run = "Download: " + params[1];
      }
      
      File NewFile = null;
      // With a folder given, missing directories are created first. An existing file of at least
      // 10 bytes counts as already downloaded and returns 1 with no network use, while a smaller
      // file is deleted and fetched again.
      if(SDCARD.length()>0)
      {
          new File(SDCARD).mkdirs();
          NewFile = new File(SDCARD, filename);
          if (NewFile.exists())
          {
            if(NewFile.length()>=10)
            {
              download_AsyncTask_str = NewFile.toString();        
              return DownLoadVal;
            }
            else
            {
              NewFile.delete();
            }
          }
      }

      // A malformed URL is only printed, and url stays null.
      URL url = null;
      try {
          url = new URL(urlPath);
      } catch (MalformedURLException e) {
          e.printStackTrace();
      }

      HttpURLConnection urlConnection = null;
      InputStream input = null;
      OutputStream output = null;
      try {
          urlConnection = (HttpURLConnection) url.openConnection();
          // The reported content length is the divisor for the progress percent.
          int lenghtOfFile = urlConnection.getContentLength();

          input = new BufferedInputStream(urlConnection.getInputStream());
          
          if(SDCARD.length()>0)
          {
            output = new FileOutputStream( NewFile );
          }
          else
          {
            if (Build.VERSION.SDK_INT > 22 )
            {
              output = openFileOutput(filename, MODE_PRIVATE );
            }
            else
            {
              output = openFileOutput(filename, MODE_PRIVATE );
            }
          }

          // Reads in 1024-byte chunks and broadcasts after each one. For example, 51200 of 204800
          // bytes gives (51200 * 100) / 204800 = 25.
          byte data[] = new byte[1024];
          long total = 0;
          while ((count = input.read(data)) != -1)
          {
            output.write(data, 0, count);
            total += count;
            if (lenghtOfFile > 0) download_status_int = (int)( total * 100 / lenghtOfFile );
            sendBufferingBroadcast();  
          }
          input.close();
          output.flush();
          output.close();
      } catch (IOException e) {
          e.printStackTrace(); 
          try {
              if (input != null) input.close();
              if (output != null) output.close();
          } catch (IOException e1) {
              e1.printStackTrace();
          }
          if (urlConnection != null) urlConnection.disconnect();
          // A partial file in the folder would count as downloaded next time.
          if (NewFile != null) NewFile.delete();
          DownLoadVal = 0;
          return DownLoadVal;
      }
      
      // On success the result is the full path when a folder was used, and just the file name when
      // the file went to private storage through openFileOutput.
      if(SDCARD.length()>0)
      {
        download_AsyncTask_str = NewFile.toString();        
      }
      else
      {
        download_AsyncTask_str = filename;
      }
      
      return DownLoadVal;
    }
    
    @Override       
    protected void onPostExecute(Integer result)
    {
      sendBufferCompleteBroadcast();

      System.out.println("download_AsyncTask_str  " + download_AsyncTask_str);
      
      if(result == 1)
      {
        System.out.println("DownLoad: OK....");
      }
      else
      {
        System.out.println("DownLoad: FAIL..");
      }
    }
  }

 }
