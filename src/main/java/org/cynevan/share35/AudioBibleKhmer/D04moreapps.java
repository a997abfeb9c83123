/*
 * Shows a list of apps described by a plist whose values are arrays of a name, an HTML description
 * and a link. When a connection is present, onCreate starts download_AsyncTask to fetch the remote
 * plist into a private cache file. onStart runs on the main thread before the task can finish, so
 * it first fills rootDict from the bundled menu_apps.plist and builds the list; onPostExecute then
 * parses the cached copy and rebuilds the list through onCreate_Next. Download progress travels as
 * broadcasts from the task to broadcastBufferReceiver, which drives a progress dialog. Tapping a
 * row stores its index under d04position and opens the row's link.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class D04moreapps extends ListActivity {
	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1;
	/**
	 * Value of d04position while no row index has been read from the database.
	 */
	private static final int unusePOSITION = 9999;
	/**
	 * Static, so it keeps the content length of the last successful download for the life of the
	 * process rather than of one activity.
	 */
	private static long pre_lenghtOfFile = 1;
	/**
	 * One intent is reused for every progress broadcast; extras set earlier stay on it until
	 * overwritten.
	 */
	Intent bufferIntent;
	private String[] TitleOfArray = null;
	private NSDictionary rootDict = null;
	private int d04position = unusePOSITION;
	private DBOpenHelper helper = null;
	private SQLiteDatabase db = null;
    /**
     * Last computed download percentage, 0 to 100; it is left unchanged for chunks when the server
     * gives no length.
     */
    private int download_status_int = 0;
    private String download_AsyncTask_run = "Download";

	private ProgressDialog pdBuff = null;
    private final Handler handler = new Handler();
    private int var_FONT_SIZE = 15;

	public static class ViewHolder {
		TextView textView;
		TextView PageAddr;
		ImageView icon;
	}

    /**
     * Registered in onCreate for the buffer action and removed in onDestroy; it runs on the main
     * thread, which lets showPD touch the dialog even though the broadcasts are sent from the
     * background task.
     */
    private BroadcastReceiver broadcastBufferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	showPD(intent);
        }
    };
    private void showPD(Intent intent) {
        //show processing dialog

        String buffFlag = intent.getStringExtra("buffering");
        String StatusValue = intent.getStringExtra("StatusValue");
        String Mp3SaveName = intent.getStringExtra("Mp3SaveName");

        // buffering is 1 while downloading, 0 when done and 3 for a failed download; any other
        // value only updates the progress.
        int buffering = Integer.parseInt(buffFlag);
        int StatusIntValue = (StatusValue == null ? 0 : Integer.parseInt(StatusValue));

        // The broadcast that creates the dialog skips this step because pdBuff is still null here;
        // the next chunk's broadcast fills the bar in.
        if (pdBuff != null) {pdBuff.setProgress(StatusIntValue); }
        if (buffering == 0) {	// 下載完成
        	if (pdBuff != null) { pdBuff.dismiss(); pdBuff = null; }
        } else if (buffering == 1) {	// 下載中
        	if (pdBuff == null) {
        		BufferDialogue(Mp3SaveName);
        	}
        } else if (buffering == 3) {  // DownFail
        	if (pdBuff != null) {
        		pdBuff.setMessage(getString(R.string.str_DownFail));
        		// The failure message stays for 6000 ms before Off_pdBuff dismisses the dialog and
        		// clears pdBuff, so a later download can create a new one.
        		handler.postDelayed(Off_pdBuff, 6000);  // 6 秒後自動關閉
        	}
        }
    }

    private void BufferDialogue(String Downame) {
        // The guard keeps a single dialog; being non-cancelable, it closes only on buffering 0 or
        // through the delayed Off_pdBuff.
        if (pdBuff == null) {
            pdBuff = new ProgressDialog(this);
            pdBuff.setTitle("提示");
            pdBuff.setMessage("下載中，請等待！");
            pdBuff.setIndeterminate(false);
            pdBuff.setMax(100);
            pdBuff.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pdBuff.setCancelable(false);
            pdBuff.show();
        }
    }

    private Runnable Off_pdBuff = new Runnable() {
		public void run() {
			if (pdBuff != null) { pdBuff.dismiss(); pdBuff = null; }
		}
	};

    private void sendBufferingBroadcast() {

        bufferIntent.putExtra("buffering", "1");
        // Called once per 1024-byte chunk, so a 100 KB file sends about 100 broadcasts; the
        // percentage goes as decimal text for showPD to parse.
        bufferIntent.putExtra("StatusValue", String.format("%d", download_status_int));
        bufferIntent.putExtra("Mp3SaveName", download_AsyncTask_run);
        sendBroadcast(bufferIntent);

    }

    private void sendBufferCompleteBroadcast() {
        // Only the flag changes; the StatusValue of the last chunk rides along, so the bar is set
        // to the final percentage just before the dialog closes.
        bufferIntent.putExtra("buffering", "0");
        sendBroadcast(bufferIntent);
    }
	
	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		String sqlcmd = "";
		
		// Overwrites the d04position row, since FIELD_NAME is the primary key. The in-memory
		// d04position, and with it the highlight, changes only when getConfig runs again.
		sqlcmd = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'd04position' ,  '" + String.valueOf(position) + "' )";
		db = helper.getWritableDatabase();
		db.execSQL(sqlcmd);
		System.out.println(sqlcmd);
		db.close();
		
		NSArray subArray = (NSArray)rootDict.objectForKey(TitleOfArray[position]);
		
		// Index 2 of the row's array is the link; ACTION_VIEW hands it to whichever app handles
		// that URI, such as a browser.
		String strUrl=subArray.objectAtIndex(2).toString();
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
	    startActivity(intent);
	    
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.d04moreapps);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.my_title_back);
		helper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);

        bufferIntent = new Intent("org.cynevan.share35.AudioBibleKhmer.broadcastbuffer");
        registerReceiver(broadcastBufferReceiver, new IntentFilter("org.cynevan.share35.AudioBibleKhmer.broadcastbuffer"));  //建立廣播通知

		String urlSTORE = "http://apps-host.example/xmlapps/android_apps.plist";
		// The cache file name is built from DCSTools.getMD5 of the URL bytes; openFileOutput and
		// openFileInput address it by name alone inside app-private storage.
		String fileSTORE = "Cache_"+DCSTools.getMD5(urlSTORE.getBytes())+".plist";
        String sotrePATH = "";
        System.out.println("fileSTORE:  "+fileSTORE);
        System.out.println("sotrePATH:  "+sotrePATH);
		ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		if (DCSTools.haveInternet(conMgr)) {  // 網際網路連線狀況檢測
			// Params are the URL, the cache file name, a path and a batch flag; doInBackground
			// reads the first, second and fourth.
			new download_AsyncTask().execute(urlSTORE, fileSTORE, sotrePATH, "1");
		} else {
			// Without a connection rootDict is still null here, so onCreate_Next returns at once
			// and onStart loads the bundled list.
			onCreate_Next();
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Pairs with registerReceiver in onCreate; without it the receiver would stay registered
        // after the activity is gone.
        unregisterReceiver(broadcastBufferReceiver);  //完全結束程式，才解除廣播通
    }


	// 於 onCreate 連網下載 plist 至內存，再於 onCreate_Next 繼續圖形顯示動作
	public void onCreate_Next() {
		// Guards the offline call from onCreate, which comes before any plist is loaded.
		if (rootDict == null) return;

		getConfig();
		
		String[] names = rootDict.allKeys();
		
		TitleOfArray = new String[names.length]; 
		
		for(int i=0;i<names.length;i++) {
			TitleOfArray[i] = names[i].toString();
		}
		
		MyCustomAdapter adapter = new MyCustomAdapter(D04moreapps.this, R.layout.row01a, TitleOfArray);
		
		setListAdapter(adapter);
		// Scrolls so the stored row shows second from the top: stored 3 gives setSelection(2).
		setSelection(d04position-1);
	}

	@Override
    protected void onStart() {
        super.onStart();
		
        // Once a plist is loaded, later starts, such as returning from another screen, keep the
        // current list and skip the asset reload.
        if (rootDict != null) return;  // 於 onCreate 連網下載 plist 至內存，不於此連網下載 plist 至內存 

		try {
			AssetManager assetManager = getAssets();
			InputStream inputStream = assetManager.open("menu_apps.plist");
			rootDict = (NSDictionary)PropertyListParser.parse(inputStream);
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
		}
		
		String[] names = rootDict.allKeys();
		
		TitleOfArray = new String[names.length]; 
		
		for(int i=0;i<names.length;i++) {
			TitleOfArray[i] = names[i].toString();
		}
		
		// Reads the stored font size and highlighted row before the adapter first draws.
		getConfig();
		
		MyCustomAdapter adapter = new MyCustomAdapter(D04moreapps.this, R.layout.row01a, TitleOfArray);
		setListAdapter(adapter);
		
		System.out.println("onStart()，d04position" + String.valueOf(d04position));
		setSelection(d04position-1);
    }
	
	public void getConfig() {
		// Both keys are fixed, so nothing is bound; rows missing from FIELDS leave d04position at
		// 9999 and the font size at 15.
		String field_select = "( 'd04position' , 'var_FONT_SIZE' )";

		String sql = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " + field_select;

		db = helper.getWritableDatabase();
		boolean selflag = db.isOpen();

		if (!selflag) {
			System.out.println("讀取失敗，getConfig");
			return;
		}

		Cursor cursor = db.rawQuery(sql, null);
		
		while (cursor.moveToNext()) {
            int col_first = cursor.getColumnIndex("FIELD_NAME");
            int col_last  = cursor.getColumnIndex("FIELD_DATA");
 
            String fea_name = cursor.getString(col_first);
            String fea_data = cursor.getString(col_last);
 
            if (fea_name.equals("d04position"))  { d04position = Integer.parseInt(fea_data); System.out.println("getConfig (d01) d04position: "+fea_data); }

            if (fea_name.equals("var_FONT_SIZE")) {var_FONT_SIZE = Integer.parseInt(fea_data); }
        }
        
        cursor.close();
		db.close();
	}

	
	public class MyCustomAdapter extends ArrayAdapter<String> {
		public MyCustomAdapter(final Context context, final int layout, final String[] objects) {
			super(context, layout, objects);
		}
		
		@Override
		public boolean isEnabled(final int position) {
			return true;
		}
		
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			ViewHolder viewHolder;
			View view = convertView;
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.row_apps, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.textView = (TextView) view.findViewById(R.id.textView);
				viewHolder.PageAddr = (TextView) view.findViewById(R.id.PageAddr);
				viewHolder.icon = (ImageView)view.findViewById(R.id.icon);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			
			// Both branches set every colour, so a recycled row never keeps the blue highlight of
			// the chosen one.
			if (position==d04position) {
				viewHolder.textView.setBackgroundColor(Color.parseColor("#0282EF"));
				viewHolder.textView.setTextColor(Color.parseColor("#FFFFFF"));
				viewHolder.PageAddr.setBackgroundColor(Color.parseColor("#0282EF"));
				viewHolder.PageAddr.setTextColor(Color.parseColor("#FFFF00"));
				view.setBackgroundColor(Color.parseColor("#0282EF"));
				viewHolder.icon.setBackgroundColor(Color.parseColor("#0282EF"));
			} else {
				viewHolder.textView.setBackgroundColor(Color.parseColor("#000000"));
				viewHolder.textView.setTextColor(Color.parseColor("#FFFFFF"));
				viewHolder.PageAddr.setBackgroundColor(Color.parseColor("#000000"));
				viewHolder.PageAddr.setTextColor(Color.parseColor("#FFFF00"));
				view.setBackgroundColor(Color.parseColor("#000000"));
				viewHolder.icon.setBackgroundColor(Color.parseColor("#000000"));
			}

			NSArray oneArray = (NSArray)rootDict.objectForKey(TitleOfArray[position]);
			
			float sizeV = var_FONT_SIZE;
			viewHolder.textView.setTextSize(sizeV);
			// Position 2 with the name "Notes" shows "03  Notes"; the description at index 1 below
			// it is rendered from HTML.
			viewHolder.textView.setText( String.format("%02d  %s",position+1, oneArray.objectAtIndex(0).toString()) );

			viewHolder.PageAddr.setTextSize(sizeV);
			
			viewHolder.PageAddr.setText( Html.fromHtml(oneArray.objectAtIndex(1).toString()) );
			
			return view;
		}
	}

	public void btn_back(View v) {
		this.finish();
	}

	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 are the cases matched in onOptionsItemSelected.
		menu.add(0, 0, 0, getText(R.string.str_about));
		menu.add(0, 1, 1, getText(R.string.str_setting));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    Intent intent = new Intent();
		switch (item.getItemId()) {
		case 0:
			intent.setClass(D04moreapps.this, b01about.class);
			startActivity(intent);
			break;
			
		case 1:
			intent.setClass(D04moreapps.this, b02config.class);
			startActivity(intent);
			break;
			
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Result 1 means the file was fully written; 0 means the server check or the transfer failed.
	 * Progress goes out by broadcast rather than through publishProgress.
	 */
	class download_AsyncTask extends AsyncTask<String, Boolean, Integer> { // <type of varargs parms, progress, result>


		File exfile = null;
		long dow_lenghtOfFile = 0;
		String fileSTORE = null, batchDOWN;

		@Override
        protected Integer doInBackground(final String... params) {
            final String url = params[0];
            int count = 0;
            fileSTORE = params[1];
			batchDOWN = params[3];

			int readByte;
			HttpURLConnection conn = null;
			InputStream input = null;
			OutputStream output = null;
            		    	
			System.out.println("DownLoad: "+url);

			try {

				// When DCSTools.chcheck_Connect returns false, the toast is posted to the UI
				// thread because this method runs on a worker thread, and the task reports 0.
				boolean checkCtr = DCSTools.chcheck_Connect(DCSTools.WebAddressFormat(url));

				if (!checkCtr) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(D04moreapps.this, "伺服器異常，檔案存取失敗！", Toast.LENGTH_SHORT).show();
						}
					});
					return count;
				}

	            URL downloadUrl = new URL(url);
	            conn = (HttpURLConnection)downloadUrl.openConnection();
	            // A read stalled longer than 6000 ms throws an IOException, handled below.
	            conn.setReadTimeout(6000); //set TimeOut to 6 secound
	            // getContentLength gives -1 when the server sends no length, and the percentage is
	            // then not updated.
	            dow_lenghtOfFile = conn.getContentLength();
	            input = new BufferedInputStream(conn.getInputStream());
				long total = 0;
			
	            if(Build.VERSION.SDK_INT > 22) output = openFileOutput(fileSTORE, MODE_PRIVATE);
	            else output = openFileOutput(fileSTORE, MODE_PRIVATE);
	            
	            byte data[] = new byte[1024];

	            while ((readByte = input.read(data)) != -1){
					total += readByte;
					// Multiplying before dividing keeps integer precision: 51200 of 102400 bytes
					// gives 50.
					if (dow_lenghtOfFile > 0) download_status_int = (int)(total*100/dow_lenghtOfFile);		//下載百分比
					sendBufferingBroadcast();
	                output.write(data,0,readByte);
	            }

	            input.close();
	            output.flush();
				output.close();
				conn.disconnect();

			} catch (IOException e) {
				e.printStackTrace();
				// Any IO error closes whatever was opened, drops the connection and reports 0.
				try {
					if (input != null) input.close();
					if (output != null) output.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if (conn != null) conn.disconnect();
				return count;
			}

			count = 1;
			return count;
		}

		
		@Override
		protected void onPostExecute(final Integer result) {  // result is value returned from doInBackground

            // Sent for success and failure alike, so the dialog always closes.
            sendBufferCompleteBroadcast();  // 下載完成
			
			if (result == 1) {
				pre_lenghtOfFile = dow_lenghtOfFile;  // 設定暫有效下載字節

                FileInputStream readin = null;
				try {
					readin = openFileInput(fileSTORE);
					// If the cached file cannot be opened or parsed, rootDict keeps the bundled
					// list loaded in onStart.
					rootDict = (NSDictionary)PropertyListParser.parse(readin);
					readin.close();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			
			// Rebuilds the list from whichever dictionary rootDict now holds.
			onCreate_Next();
		} 

	}  // download_AsyncTask

}
