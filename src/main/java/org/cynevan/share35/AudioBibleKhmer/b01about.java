/*
 * Shows an about screen with a custom title bar made of the app name and the about label, and
 * records the display width. Its buttons open web pages in the browser or close the screen.
 * FixIcon uses the stored width to scale a drawable onto an ImageButton so that it spans a fixed
 * fraction of the screen.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class b01about extends Activity {

	/**
	 * Screen width in pixels, captured in onCreate for FixIcon.
	 */
	private int sp_width = 0 ;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
		setContentView(R.layout.b01about);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.my_title_back);

		TextView title_txt = (TextView) this.findViewById(R.id.title_txt);
		title_txt.setText( this.getText(R.string.app_name) + " - " + this.getString(R.string.str_about) );

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		sp_width        = dm.widthPixels ;

	}

	//  固定圖片的比例大小
	public void FixIcon( int sp_width , int wid , int Layout_img , int Draw_img ) {

		// Scales the bitmap so its width becomes sp_width / wid pixels and keeps the aspect ratio.
		// For example, a 1080-pixel screen, wid 4 and a 135-pixel image give scale 2.0 and a
		// 270-pixel icon. The float cast keeps both divisions from truncating.
		Bitmap bitmapOrig = BitmapFactory.decodeResource(getResources(), Draw_img );
		int width = bitmapOrig.getWidth();
		int height = bitmapOrig.getHeight();

		// calculate the scale
		float scale    =  (float) sp_width /  wid / width;

		// create matrix for the manipulation
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);  //比例變大小

		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrig, 0, 0, width, height, matrix, true);

		ImageButton btn = (ImageButton) findViewById( Layout_img );
		btn.setImageBitmap(resizedBitmap);

	}

	public void about_shar35(View view) {

		Uri uri = Uri.parse("http://apps-site.example/android/");
		startActivity(new Intent(Intent.ACTION_VIEW, uri));

	}

	public void help_submit(View view)
	{
		// The toast appears before the browser opens, telling the user to watch on a computer if
		// playback fails.
		Toast.makeText(getApplicationContext(), "若不能成功播放，請改由電腦觀看。" , Toast.LENGTH_LONG).show();
		Uri  uri  =  Uri.parse("http://apps-site.example/android/bible_chn3/bible_chn3.html" ) ;
		startActivity( new Intent( Intent.ACTION_VIEW , uri ) ) ;
	}

	public void btn_back(View view) {
		finish();
	}

}
