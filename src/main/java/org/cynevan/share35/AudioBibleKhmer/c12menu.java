/*
 * Shows one image whose asset file name is stored at index 2 of the property list that the menu
 * screens save in private storage. getBitmapFromAssets opens the named asset and decodes it into
 * the ImageView, and the back button closes the screen.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.io.InputStream;

public class c12menu extends Activity  {
    
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("c12menu.java");
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.c12menu_png);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.my_title_back);
		
		NSArray  rootArray = null;
        try{ //將XML 資料導入
        	rootArray = (NSArray) PropertyListParser.parse(openFileInput(getString(R.string.a01toa03_plist)));
        } catch (Exception e) { 
			e.printStackTrace(); 
		} 
        final ImageView hymns = (ImageView) findViewById(R.id.hymns_png);
        // Index 2 of the root array is used as a path inside the APK's assets; with no saved
        // list the screen stays without a picture.
        if (rootArray != null)
            hymns.setImageBitmap(getBitmapFromAssets(rootArray.objectAtIndex(2).toString()));
        
    }
    
    
    public void btn_back(View v){
    	this.finish();//關閉自己
    }
    
    /**
     * If opening the asset fails, the stack trace is printed and decodeStream gets a null stream.
     */
    private Bitmap getBitmapFromAssets(String fileName) {   
    	 AssetManager am = getAssets();   
    	 InputStream is = null;

    	 try {   
    		 is = am.open(fileName);   
    	 } catch (IOException e) {   
    		 e.printStackTrace();   
    }   
    	 Bitmap bitmap = BitmapFactory.decodeStream(is);
    	 try {
    		 if (is != null) is.close();
    	 } catch (IOException e) {
    		 e.printStackTrace();
    	 }
    	 return bitmap;
     }  
   
}
