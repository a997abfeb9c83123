/*
 * Shows the asset page God.html in a WebView with JavaScript and zoom enabled. onCreate sets up
 * the title, opens the config helper and runs getConfig, which copies store_extsd_path from FIELDS
 * into a static field. It then reads the page as UTF-8 text through convertStreamToString and
 * passes it to loadDataWithBaseURL. copyZipFont copies a named entry from the installed APK's
 * assets folder into the directory held in store_extsd_path.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class d03webpage extends Activity {
	/**
	 * Static, so every instance of this activity sees the last value read; "0" until getConfig
	 * finds a row.
	 */
	public static String store_extsd_path 	= "0";
	public static String HTML_STYLE_01 = "";
	public static String HTML_STYLE_02 = "";
	public static String HTML_STYLE_03 = "";
	/**
	 * Asset name of the page loaded into the WebView.
	 */
	private static String store_HTML_01 = "God.html";	// 首頁底下的列表

	private WebView wv = null;

//============================================
	private static final int	dbVERSION		= 1;
	private static final String	dbDBNAME		= "b02config.db";
	private SQLiteDatabase	db	= null;
	private DBOpenHelper	helper	= null;


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.d03webpage);
		// The custom title feature is requested before setContentView and set after it, as the
		// window API requires.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_back);

		helper = new DBOpenHelper(d03webpage.this, dbDBNAME, null, dbVERSION);
		// Runs before any file work, so store_extsd_path is current when copyZipFont builds its
		// target path.
		getConfig();

		wv = (WebView) findViewById(R.id.WebView01);

		final WebSettings webSettings = wv.getSettings();
	    webSettings.setJavaScriptEnabled(true);   // 拿来执行js程式码
	    webSettings.setSupportZoom(true);         // 支援缩放功能
	    webSettings.setBuiltInZoomControls(true); // 支援内建缩放工具
		AssetManager assets = d03webpage.this.getAssets();
		try {
			InputStream is = assets.open(store_HTML_01);
			// If the asset cannot be opened, HTML_STYLE_01 keeps its earlier static value ("" the
			// first time) and that is loaded instead.
			HTML_STYLE_01 = convertStreamToString(is);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Loads the HTML as a string, declared as UTF-8 text/html.
		wv.loadDataWithBaseURL(null,HTML_STYLE_01,"text/html", "utf-8",null);

		TextView titleTXT 			= (TextView) findViewById(R.id.title_txt);
        titleTXT.setText(this.getText(R.string.app_name));
	}

	//-----------------------------------------------------------------------
	public void getConfig() {
		// Reads only the store_extsd_path row; with no row the static field keeps its current
		// value.
		String lSQL = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN "+
	  	  "( 'store_extsd_path' )";
		db = helper.getWritableDatabase();
		if (!db.isOpen()) {
			System.out.println("讀取失敗，getConfig");
		} else {
			Cursor lCursor = db.rawQuery(lSQL, null);
			while (lCursor.moveToNext()) {
		  		int f_NAME_idx = lCursor.getColumnIndex("FIELD_NAME");
		  		int f_DATA_idx = lCursor.getColumnIndex("FIELD_DATA");
		  		String f_NAME = lCursor.getString(f_NAME_idx);
		  		String f_DATA = lCursor.getString(f_DATA_idx);
		  		if (f_NAME.equals("store_extsd_path")) {
		  			store_extsd_path = f_DATA;
					System.out.println("getConfig (b04) store_extsd_path: "+f_DATA);
		  		}
		  	}
			lCursor.close();
			db.close();
		}
	}//getConfig
	
	
	/**
	 * An empty name returns at once. Otherwise the APK at sourceDir is opened as a zip,
	 * "assets/"+name is read, and the bytes are written to store_extsd_path/name, after deleting
	 * any existing file there.
	 */
	private void copyZipFont(String zipfileName) throws IOException {
		if (zipfileName.equals("")) return;	// 无字型问题无需要复制
		String path = null;
		PackageManager pm = this.getPackageManager();
	    try {
	        path = pm.getApplicationInfo(getPackageName(), 0).sourceDir; //取得.apk檔的存放路徑為/data/app/xxxxxxx.apk的型態
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }

		final ZipFile zipFile = new ZipFile(path);
	    // Assets live under the "assets/" prefix inside the APK zip, so the name is looked up with
	    // it.
	    ZipEntry zipEntry = zipFile.getEntry("assets/"+zipfileName);
	    InputStream inputStream = zipFile.getInputStream(zipEntry);
		File tofile = new File(store_extsd_path+"/", zipfileName);
	    System.out.println("----- copyFile "+tofile.toString());
		if (tofile.exists()) {tofile.delete();}
		OutputStream out = new FileOutputStream(tofile.toString());

	    // Transfer bytes from in to out
	    byte[] buffer = new byte[1024];
	    int len;
	    // Copies in chunks of up to 1024 bytes until read returns -1.
	    while ((len = inputStream.read(buffer)) > 0) {
	      out.write(buffer, 0, len);
	    }
	    out.flush();
	    out.close();
		inputStream.close();
	    return;
	} 
 //---------------------------------------------------
	public String convertStreamToString(InputStream prmInputStream) throws IOException {
	    // A null stream yields an empty string instead of throwing.
	    if (prmInputStream != null) {
	        Writer writer = new StringWriter();
	 
	        char[] buffer = new char[1024];
	        try {
	            Reader reader = new BufferedReader(new InputStreamReader(
	                    prmInputStream, "UTF-8"));
	            int n;
	            while ((n = reader.read(buffer)) != -1) {
	                writer.write(buffer, 0, n);
	            }
	        } finally {
	            prmInputStream.close();
	        }
	        return writer.toString();
	    } else {
	        return "";
	    }
	}// convertStreamToString
	
	/**
	 * Back Button
	 */
  	public void btn_back(View view) {
  		finish();
  	}


}
