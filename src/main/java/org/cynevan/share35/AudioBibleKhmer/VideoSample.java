/*
 * Plays one entry of a property-list array of media items full screen on a SurfaceView, either
 * streaming it from a server URL or playing a copy stored under the app's files folder, and can
 * download that copy first. onCreate parses the "plistXML" extra and reads settings from SQLite,
 * then surfaceCreated picks the item at VideoPosition. DownLoadTrue either starts playback of a
 * stored or streamed file or returns download info for download_AsyncTask, which writes a
 * resumable ".down" file and reports progress through a broadcast that this same activity receives
 * to drive a ProgressDialog. download_AsyncTask_str is the shared data source: a local path, or
 * null to stream. On completion, onCompletion picks the next or the same item and counts the sleep
 * counter down, and the runnable repeats the surfaceCreated decision.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class VideoSample extends Activity implements SeekBar.OnSeekBarChangeListener, SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
		View.OnClickListener, MediaPlayer.OnSeekCompleteListener, Animation.AnimationListener {

	private String MEDIA_PATH; 
	/**
	 * Root folder for stored files; onCreate sets it to the app's files folder, and a length above
	 * 1 enables the stored-file check in surfaceCreated and runnable.
	 */
	private static String store_extsd_path = "";
	
	private static final String TAG = "androidEx2 = VideoSample";
	private static final String dbDBNAME = "b02config.db" ;
	private static final int dbVERSION = 1 ;
    private String TitleSUB = "" ;
	
	private SurfaceView surfaceViewFrame;
	private SurfaceHolder holder;
	private SeekBar seekBarProgress;
	private TextView textViewPlayed, textViewLength;
	private LinearLayout linearLayoutMediaController;
	private ImageView imageViewPauseIndicator;
	private ProgressBar progressBarWait;

	private MediaPlayer player;
	private Timer updateTimer;
	/**
	 * Read from the playMode setting: 0 moves to the next item on completion and 1 replays the
	 * same one; any other value makes onCompletion finish the activity.
	 */
	private static int intPlayMode = 0 ;
	/**
	 * Replaces the "SERVERIP2" placeholder in item URLs; getConfig overwrites it with the
	 * MediaServer setting.
	 */
	private static String AudioServer = "media-server.example" ;
	
	private Animation hideMediaController;
	private Handler handler = new Handler();
	
	/**
	 * 1 means a missing file is downloaded before it plays; any other value means it is streamed.
	 */
	private static int saveToSDCard = 0 ;
	/**
	 * Each entry is an NSArray: index 0 is the title and index 1 the URL, both read with their
	 * first 4 characters dropped, and index 2 is a comma-separated relative store path.
	 */
	private NSArray rootArray = null ;
	private NSArray b2ndArray = null ;
	private DBOpenHelper DBhelper = null;
	private SQLiteDatabase db = null;
	
	private Intent bufferIntent;
	/**
	 * Download percentage, 0 to 100, sent with each progress broadcast.
	 */
	private int download_status_int = 0;
	/**
	 * Path handed to setDataSource; null means stream the URL. surfaceCreated and runnable reset
	 * it to null before each item.
	 */
	private String download_AsyncTask_str = "0" ;
	/**
	 * Label shown in the download dialog: first the relative path, then the full store path once
	 * the task starts.
	 */
	private String download_AsyncTask_run = "Download" ;
	private download_AsyncTask download_Asy = null;
    private ProgressDialog pdBuff = null ;
	/**
	 * spinner_SLEEP_var is the configured count and spinner_SLEEP_run is the count left. With a
	 * count of 3, completions take it to 2, then 1, and the third completion finishes, so three
	 * items play; 0 never stops.
	 */
	private int spinner_SLEEP_var = 0 ;
	private int spinner_SLEEP_run = 0 ;
    private int VideoPosition = 0 ;
    /**
     * Download info kept so DownContinue can retry; cleared after a successful download.
     */
    private NSArray DownInfo_ARY = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both the media path and the storage root start as the app's private files folder.
		MEDIA_PATH = getFilesDir().getPath() ;
		store_extsd_path = MEDIA_PATH ;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.videosample);
		

		linearLayoutMediaController = (LinearLayout) findViewById(R.id.linearLayoutMediaController);
		linearLayoutMediaController.setVisibility(View.GONE);
		hideMediaController = AnimationUtils.loadAnimation(VideoSample.this,
				R.anim.disapearing);
		hideMediaController.setAnimationListener(this);

		imageViewPauseIndicator = (ImageView) findViewById(R.id.imageViewPauseIndicator);
		imageViewPauseIndicator.setVisibility(View.GONE);
		if(player != null && player.isPlaying() == false) {
			imageViewPauseIndicator.setVisibility(View.VISIBLE);
		}

		textViewPlayed = (TextView) findViewById(R.id.textViewPlayed);
		textViewLength = (TextView) findViewById(R.id.textViewLength);
		surfaceViewFrame = (SurfaceView) findViewById(R.id.surfaceViewFrame);
		surfaceViewFrame.setOnClickListener(this);
		// Taps are ignored until onPrepared makes the surface clickable.
		surfaceViewFrame.setClickable(false);
		seekBarProgress = (SeekBar) findViewById(R.id.seekBarProgress);
		seekBarProgress.setOnSeekBarChangeListener(this);
		seekBarProgress.setProgress(0);

		progressBarWait = (ProgressBar) findViewById(R.id.progressBarWait);

		// Registering the callback makes surfaceCreated run once the surface exists, and that call
		// starts playback.
		holder = surfaceViewFrame.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		bufferIntent = new Intent("org.cynevan.share35.AudioBibleKhmer.broadcastbuffer") ;
		
		DBhelper = new DBOpenHelper(this, dbDBNAME, null , dbVERSION) ;

        // The extras must hold "position" and "plistXML"; without them a NullPointerException is
        // thrown here.
        Bundle bundle = this.getIntent().getExtras();
        VideoPosition = bundle.getInt("position");
        String plistXML = bundle.getString("plistXML");
	    try {
			// A parse failure is only printed and leaves rootArray null.
			rootArray = (NSArray) PropertyListParser.parse(plistXML.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		getConfig();
		bufferIntent = new Intent("org.cynevan.share35.AudioBibleKhmer.broadcastbuffer");
		// The download task reports progress by broadcasting this action, and the receiver runs on
		// the UI thread, where the dialog can be updated.
		registerReceiver(broadcastBufferReceiver, new IntentFilter("org.cynevan.share35.AudioBibleKhmer.broadcastbuffer"));
	}

	@Override
	protected void onDestroy(){
		// onCompletion also calls this method directly before finish(), so every step must survive
		// running twice.
		super.onDestroy();
		System.out.println("VideoSample onDestroy()");
		handler.removeCallbacks(runnable);			
		handler.removeCallbacks(DownContinue);
		// The second pass throws because the receiver is already unregistered, and the empty catch
		// swallows that.
		try{unregisterReceiver(broadcastBufferReceiver);}catch(Exception e){}
		if( download_Asy != null ){
			// cancel(true) interrupts the background download, and AsyncTask then skips
			// onPostExecute.
			download_Asy.cancel(true);
			download_Asy = null ;
		}
		if( updateTimer != null )
			updateTimer.cancel();
		if( player != null ){
			player.stop();
			player.release();
			player = null;
		}
	}

	/**
	 * Reads the media server, storage, play mode and sleep count settings from the config database.
	 */
	public void getConfig() {
		// Only these five settings are read; other FIELDS rows are ignored.
		String selectString1 = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " +
                "( 'MediaServer' , 'saveToSDCard' , 'store_extsd_path' , 'playMode' , 'spinner_SLEEP_var' )" ;
		db = DBhelper.getWritableDatabase();
		Cursor c1 = db.rawQuery(selectString1, null);
		while (c1.moveToNext()) {
			int indexFIELD_NAME = c1.getColumnIndex("FIELD_NAME") ;
			int indexFIELD_DATA = c1.getColumnIndex("FIELD_DATA") ;
			String FIELD_NAME = c1.getString(indexFIELD_NAME) ;
			String FIELD_DATA = c1.getString(indexFIELD_DATA) ;
			if( FIELD_NAME.equals("MediaServer") ){
				AudioServer = FIELD_DATA ;
				System.out.println("getConfig (b03) AudioServer: "+FIELD_DATA);
			}
			if( FIELD_NAME.equals("saveToSDCard") ){
				System.out.println("getConfig (b03) saveToSDCard: "+FIELD_DATA);
				// Any value other than "1" turns saving off.
				if( FIELD_DATA.equals("1") )
					saveToSDCard = 1 ;
				else
					saveToSDCard = 0 ;
		    }
			// This value is only logged; the storage root stays as set in onCreate.
			if( FIELD_NAME.equals("store_extsd_path") ){
				System.out.println("getConfig (b03) store_extsd_path: "+FIELD_DATA);
		    }
			if( FIELD_NAME.equals("spinner_SLEEP_var") ){
				// A non-numeric value throws NumberFormatException here.
				spinner_SLEEP_var = Integer.parseInt(FIELD_DATA);
				// The count left is seeded only when none remains, so rereading the settings does
				// not restart a countdown.
				if( spinner_SLEEP_run < 1 )
					spinner_SLEEP_run = spinner_SLEEP_var ;
			}
			if( FIELD_NAME.equals("playMode") ){
				intPlayMode  = Integer.parseInt(FIELD_DATA) ;
			}
		}
		c1.close();
		db.close();

	}

	/**
	 * Builds a fresh player for the current item and prepares it on a worker thread, because
	 * prepare() blocks; the listeners then take over.
	 */
	private void playVideo() {
		seekBarProgress.setProgress(0);
		// A surface created again replaces the player it had before.
		if( player != null )
			player.release();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnBufferingUpdateListener(this);
		player.setOnSeekCompleteListener(this);
		player.setScreenOnWhilePlaying(true);
		// The player is created here on the UI thread, so its listener callbacks arrive on the UI
		// thread too.
		player.setDisplay(holder);

		new Thread(new Runnable(){
				public void run(){
					try {
						// The URL is built by dropping the first 4 characters of item index 1 and
						// putting AudioServer in place of the placeholder.
						String VideoSRC = b2ndArray.objectAtIndex(1).toString().substring(4).replace("SERVERIP2", AudioServer) ;
						Log.i(TAG, "VideoSRC " + VideoSRC);
						// a locally stored file takes precedence over the stream URL
						if( download_AsyncTask_str != null )
							player.setDataSource(download_AsyncTask_str);
						else
							player.setDataSource( VideoSRC );
					
						// Blocks until the source is ready, then onPrepared is called.
						player.prepare();
						seekBarProgress.setProgress(0);
						player.seekTo(0);
					}catch (IllegalArgumentException e) {
						// showToast also finishes the activity, so each playback error closes the
						// screen.
						showToast("Error while playing video");
						Log.i(TAG, "========== IllegalArgumentException ===========");
						e.printStackTrace();
					} catch (IllegalStateException e) {
						showToast("Error while playing video");
						Log.i(TAG, "========== IllegalStateException ===========");
						e.printStackTrace();
					} catch (IOException e) {
						showToast("Error while playing video. Please, check your network connection.");
						Log.i(TAG, "========== IOException ===========");
						e.printStackTrace();
					}
				}
		}).start();
	}


	/**
	 * Runs on the UI thread, shows the message and then finishes the activity; every caller,
	 * including the offline check, ends the screen.
	 */
	private void showToast(final String message) {
		VideoSample.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(VideoSample.this, message, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	/**
	 * Waits 5 seconds off the UI thread, then fades the controls. Each tap that shows the controls
	 * starts another timer, and earlier ones still fire.
	 */
	private void hideMediaController() {
		new Thread(new Runnable(){
				public void run(){
					try {
						Thread.sleep(5000);
						VideoSample.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								linearLayoutMediaController.startAnimation(hideMediaController);
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
		}).start();
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only changes made by code, from the progress timer, refresh the played-time label;
		// dragging does not.
		if( fromUser == false )
			textViewPlayed.setText(Utils.durationInSecondsToString(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeking only happens while playing; the bar holds seconds, so progress 75 seeks to 75000
		// ms, and the spinner stays until onSeekComplete.
		if( player != null && player.isPlaying() ) {
			progressBarWait.setVisibility(View.VISIBLE);
			player.seekTo(seekBar.getProgress() * 1000);
			Log.i(TAG, "========== SeekTo : " + seekBar.getProgress());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
			
		// The surface is created once, so only the first item is chosen here; later items are
		// chosen in onCompletion.
		b2ndArray = (NSArray) rootArray.objectAtIndex(VideoPosition); 	
		TitleSUB = b2ndArray.objectAtIndex(0).toString().substring(4);
			
		NSArray resDown = null ;
        // Start as streaming; DownLoadTrue sets a local path when the file exists.
        download_AsyncTask_str = null ;
        if( store_extsd_path.length() > 1 ){
        	resDown = DownLoadTrue(b2ndArray);
            // A null result means DownLoadTrue has already started playback.
            if( resDown == null )
        	    return ;
        }
		if( ! DCSTools.haveInternet((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)) ){
	        showToast(getText(R.string.str_offline).toString()) ;
			return ;
		}		
		
		// Download only when saving is on; otherwise the URL streams, because
		// download_AsyncTask_str is still null.
		if( resDown != null && saveToSDCard == 1 ) {
			DownInfo_ARY = resDown;
			DownLoadFile( resDown );
		} else{
			playVideo() ;
		}
	}

	/**
	 * Plays the stored file if it already exists and returns null; otherwise returns
	 * the download info (url, file name, store path).
	 */
	public NSArray DownLoadTrue( NSArray b2ndArray ){
		// Example: index 2 "a,b,c.mp4" gives urlSLPIT "a/b/c.mp4", fileSTORE "c.mp4" and sotrePATH
		// root + "/a/b/"; without a separator, lastIndexOf returns -1, the whole string is the
		// file name, and the folder is root + "/".
		String urlFILE = b2ndArray.objectAtIndex(1).toString().substring(4) ;
		String urlSLPIT = b2ndArray.objectAtIndex(2).toString().replace(",", "/") ;
		download_AsyncTask_run = urlSLPIT ;
		urlFILE = urlFILE.replace("SERVERIP2", AudioServer);
		Log.i(TAG, "========== urlFILE : " + urlFILE );
		String fileSTORE = urlSLPIT.substring( urlSLPIT.lastIndexOf(File.separatorChar) + 1 , urlSLPIT.length() );
		String sotrePATH = store_extsd_path+"/"+urlSLPIT.substring( 0 , urlSLPIT.lastIndexOf(File.separatorChar) + 1 );
		
		System.out.println("fileSTORE:  "+fileSTORE);
		System.out.println("sotrePATH:  "+sotrePATH);
		File exfile = new File( sotrePATH , fileSTORE);
		System.out.println("exfile:  "+exfile.toString());
		// A store path that resolves outside the root, for example through "..", is not used, and
		// the item streams instead.
		if( ! isInsideFolder( new File(store_extsd_path) , exfile ) ) {
			Log.i(TAG, "========== store path outside storage folder, streaming : " + urlFILE );
			download_AsyncTask_str = null ;
			playVideo() ;
			return null ;
		}
		if( exfile.exists() ) {
			download_AsyncTask_str = exfile.toString();
			playVideo() ;
			return null ;
		}
		// The order url, file name, folder is the order DownLoadFile reads back.
		NSArray DownInfo_ARY = new NSArray(3) ;
		DownInfo_ARY.setValue(0, new NSString(urlFILE));
		DownInfo_ARY.setValue(1, new NSString(fileSTORE));
		DownInfo_ARY.setValue(2, new NSString(sotrePATH));
		return DownInfo_ARY ;
	}

	/**
	 * Compares canonical paths, so links and ".." are resolved first. The trailing separator keeps
	 * a sibling like ".../files2" from matching ".../files". An IOException counts as outside.
	 */
	private static boolean isInsideFolder( File base , File file ) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	public void DownLoadFile( NSArray DownInfo_ARY ) {
		String urlFILE = DownInfo_ARY.objectAtIndex(0).toString();		
		String fileSTORE = DownInfo_ARY.objectAtIndex(1).toString();
		String sotrePATH = DownInfo_ARY.objectAtIndex(2).toString();		
		// Only one download runs at a time; starting a new one cancels the previous task.
		if( download_Asy != null ){
			download_Asy.cancel(true);
			download_Asy = null ;
		}
		download_Asy = new download_AsyncTask();
		download_Asy.execute(urlFILE, fileSTORE, sotrePATH, "1" ) ;
	}		

	
	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.i(TAG, "========== onPrepared ===========");
		// The toast shows the title and, when a countdown is active, the number of items left.
		if( spinner_SLEEP_run > 0 )
			Toast.makeText(VideoSample.this, String.format("%s 睡眠 Count Down: %d", TitleSUB, spinner_SLEEP_run), Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(VideoSample.this, TitleSUB, Toast.LENGTH_SHORT).show();		
		try{	
			player.seekTo(0);
			// The seek bar works in seconds: a 185000 ms duration gives a maximum of 185.
			int totalDuration = mp.getDuration() /1000;
			seekBarProgress.setMax(totalDuration);
			textViewLength.setText(Utils.durationInSecondsToString(totalDuration));
			progressBarWait.setVisibility(View.GONE);
			
			int videoWidth = player.getVideoWidth();
			int videoHeight = player.getVideoHeight();
			float videoProportion = (float) videoWidth / (float) videoHeight;
			Log.i(TAG, "VIDEO SIZES: W: " + videoWidth + " H: " + videoHeight + " PROP: " + videoProportion );
	
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
			float screenProportion = (float) screenWidth / (float) screenHeight;
			Log.i(TAG, "VIDEO SIZES: W: " + screenWidth + " H: " + screenHeight + " PROP: " + screenProportion );
			
			ViewGroup.LayoutParams lp = surfaceViewFrame.getLayoutParams();
			
			// fit the video into the screen keeping its aspect ratio
			if (videoProportion > screenProportion) {
				lp.width = screenWidth;
				lp.height = (int) ((float) screenWidth / videoProportion);
			} else {
				lp.width = (int) (videoProportion * (float) screenHeight);
				lp.height = screenHeight;
			}
			surfaceViewFrame.setLayoutParams(lp);
	
			// Starts the progress timer together with playback; onCompletion cancels that timer.
			if( player.isPlaying() == false ) {
				updateMediaProgress() ;
				linearLayoutMediaController.setVisibility(View.GONE);
				player.start();
			}
			// Any exception in this block is swallowed, so a failure leaves the spinner showing
			// and the surface not clickable.
			surfaceViewFrame.setClickable(true);
		}catch(Exception e){
		}		
	}

	/**
	 * Moves on to the next item (or repeats the current one) until the sleep count runs out.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.i(TAG, "========== onCompletion MediaPlayer ===========");
		// The player is released for every item, and playVideo builds a new one.
		mp.stop();
		player.release();
		player = null;
		if( updateTimer != null ){
		     updateTimer.cancel();
		}	
		boolean CheckCount = false ;
		// Mode 0 wraps around: with 5 items, position 4 becomes 0.
		if( intPlayMode == 0 ){
			if((VideoPosition + 1) < (rootArray.count()))
		  	    VideoPosition++ ;
		    else
		  	    VideoPosition = 0 ;
		    Log.i(TAG, "VideoPosition " + VideoPosition);
		    Log.i(TAG, "rootArray.count()  " + rootArray.count());
		}
        b2ndArray = (NSArray) rootArray.objectAtIndex(VideoPosition); 	
		TitleSUB = b2ndArray.objectAtIndex(0).toString().substring(4);					
		
        // Playback continues in modes 0 and 1 unless this was the last counted item (count left
        // equal to 1).
        if( intPlayMode == 1 && spinner_SLEEP_run != 1 ){ 
        	CheckCount = true ;
        }   
        if( intPlayMode == 0 && spinner_SLEEP_run != 1 ){ 
        	CheckCount = true ;
        }   
        if (CheckCount == false) {
             // Cleans up through onDestroy first; finish() then runs onDestroy again.
             onDestroy() ;
             finish() ;
        } else {
             if( spinner_SLEEP_run > 0 ){
					spinner_SLEEP_run-- ;
			 }
		     // Starts the next item after 500 ms on the main handler; onDestroy removes this
		     // callback if the screen closes first.
		     handler.postDelayed(runnable, 500);
        }
	      
	}


    /**
     * Repeats the stored-file, network and download decision from surfaceCreated for the item
     * chosen in onCompletion, because the surface already exists and will not call back again.
     * Exceptions are swallowed.
     */
    private Runnable runnable = new Runnable() {
    	public void run() {
    		try{
    			NSArray resDown = null;
    			download_AsyncTask_str = null ;
    		    if( store_extsd_path.length() > 1 ){
    		    	 resDown = DownLoadTrue( b2ndArray );
    		    	 if( resDown == null )
    		    	    	return ;
    		    }
    			if( ! DCSTools.haveInternet((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)) ){
    		         showToast(getText(R.string.str_offline).toString()) ;
    			     return   ;
    			}
    			
                if( resDown != null && saveToSDCard == 1 ) {
               	    DownInfo_ARY = resDown;
                    DownLoadFile( resDown );
                } else{
                    playVideo();
                }
    		}catch(Exception e){
    		}
    	}
   };	
	
	private void updateMediaProgress() {
		// Updates the seek bar once a second, starting at once, on the UI thread; reads that fail
		// after the player is released are ignored.
		updateTimer = new Timer("progress Updater");
		updateTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {

					VideoSample.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try{
							    seekBarProgress.setProgress(player.getCurrentPosition() / 1000);
							}catch(Exception e){
							}
						}
			  	    });
			}
		}, 0, 1000);

	}

	@Override
	public void onAnimationStart(Animation animation) {
		// The controls are hidden as soon as the fade starts.
		linearLayoutMediaController.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if( mp.isPlaying() == false )
			return ;
		try{
			// The buffered share of the duration becomes seconds: a 200000 ms video buffered to
			// 40% gives a secondary progress of 80.
			int currentPosition = (int) (mp.getDuration() * (percent / 100f));
			seekBarProgress.setSecondaryProgress(currentPosition / 1000);
		}catch(Exception e){
	    }
		
	}


	@Override
	public void onClick(View v) {
		// The first tap shows the controls and schedules hiding them; a tap while they are visible
		// toggles pause and the pause indicator.
		if( v.getId()==R.id.surfaceViewFrame ) {
			if( linearLayoutMediaController.getVisibility() == View.GONE ){
				linearLayoutMediaController.setVisibility(View.VISIBLE);
				hideMediaController();
			} else {

				if( player != null ) {
					if( player.isPlaying() ){
						player.pause();
						imageViewPauseIndicator.setVisibility(View.VISIBLE);
					} else {
						player.start();
						imageViewPauseIndicator.setVisibility(View.GONE);
					}
				}
	        }
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Hides the spinner that onStopTrackingTouch showed.
		progressBarWait.setVisibility(View.GONE);
	}

    private BroadcastReceiver broadcastBufferReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			showPD(intent);
		}
	};

	/**
	 * Updates the download progress dialog: 0 closes it, 1 shows it, 3 reports a failure.
	 */
	private void showPD(Intent intent){
		// "buffering" must be present and numeric, or parseInt throws; a missing StatusValue
		// counts as 0.
		String buffering = intent.getStringExtra("buffering");
		String StatusValue = intent.getStringExtra("StatusValue");
		String Mp3SaveName = intent.getStringExtra("Mp3SaveName");
		int buffer = Integer.parseInt(buffering);
		int status = 0 ;
		if( StatusValue != null)
			status = Integer.parseInt(StatusValue);
		// The progress value is applied before the switch, so the final broadcast, which still
		// carries the last StatusValue, sets the bar before the dialog closes.
		if( pdBuff != null )
		    pdBuff.setProgress(status);
		switch (buffer){
    		case 0:	
    			if( pdBuff != null ){
    		        pdBuff.dismiss();
    	            pdBuff = null ;
    			}
    			break ;
    		case 1:
    			BufferDialogue(Mp3SaveName);
    			break ;
    		case 3:	
    			if( pdBuff != null ){
    				pdBuff.setMessage( getString(R.string.str_DownFail) );
    				// The failure message stays for 6 seconds, then Off_pdBuff closes the dialog.
    				handler.postDelayed(Off_pdBuff, 6000);
    			}	
    			break ;		
		}		
    }

    private Runnable Off_pdBuff = new Runnable(){
    	public void run() {
            if( pdBuff != null ){
       		 	pdBuff.dismiss();
         	 	pdBuff = null ;
            }
    	}
    };
    
	private void BufferDialogue(String Mp3SaveName) {
		// Built on the first progress broadcast only; later ones just move the bar. The user
		// cannot cancel it.
		if( pdBuff==null ) {
			pdBuff = new ProgressDialog(this);
			pdBuff.setTitle( getString(R.string.str_prompt) );
			pdBuff.setMessage( getString(R.string.str_b02_download)+"\r\n"+Mp3SaveName );
			pdBuff.setIndeterminate(false);
			pdBuff.setMax(100);
			pdBuff.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);                           
			pdBuff.setCancelable(false);
			pdBuff.show(); 
		}
	}

	/**
	 * Sent once per chunk of up to 1024 bytes. The single Intent is reused, so each send
	 * overwrites the previous extras.
	 */
	private void sendBufferingBroadcast() {
		bufferIntent.putExtra("buffering", "1");
		bufferIntent.putExtra("StatusValue", String.format("%d", download_status_int )) ;
		bufferIntent.putExtra("Mp3SaveName", download_AsyncTask_run );
		sendBroadcast(bufferIntent) ;
	}

	private void sendBufferCompleteBroadcast() {
		// Only "buffering" changes, so the status and name from the last progress send go out
		// again.
		bufferIntent.putExtra("buffering", "0");
		sendBroadcast(bufferIntent);
	}
	 
	/**
	 * Retries the pending download after a failure.
	 */
    private Runnable DownContinue = new Runnable() {
    	// Reuses the saved info; the task resumes from the length of the existing ".down" file.
    	public void run() {
    	   DownLoadFile( DownInfo_ARY );
    	}
   };
    
    /**
     * Downloads a file into a ".down" cache file, resuming from its current length,
     * and plays it once complete.
     */
     class download_AsyncTask extends AsyncTask<String, Boolean, Integer> {
  	    /**
  	     * Set in doInBackground and read in onPostExecute to rename the finished cache file.
  	     */
  	    String CACHE_NAME = "" ;
  	    String STORE_NAME = "" ;
  	    String batchDOWN ;
        RandomAccessFile outStream = null ;

          @Override
          protected Integer doInBackground(String... params) {
  		     String urlFILE = params[0];
  		     String fileSTORE = params[1];
 		     String sotrePATH = params[2];
  		     batchDOWN = params[3];
  		     download_AsyncTask_run = sotrePATH+fileSTORE ;
  		     // Creates the target folders, and any missing parents, before the files are opened.
  		     new File(sotrePATH).mkdirs() ;
  	    	 File exfile = new File( sotrePATH , fileSTORE);
  	    	 STORE_NAME = exfile.toString();
  	    	 if(exfile.exists()){
                    download_AsyncTask_str = exfile.toString();
        	        return 1;
  	    	 }
  	    	 // The resume offset is the number of bytes already in the cache file.
  	    	 long startPostion = 0;
  	    	 File cachefile = new File(sotrePATH , fileSTORE+".down");
  	    	 CACHE_NAME = cachefile.toString() ;
  	         if(cachefile.exists()){
  	          	startPostion = cachefile.length();
  		     }   
  	         HttpURLConnection conn = null;
  	         BufferedInputStream in = null;
  	         try{
  	         	   URL url = new URL( urlFILE );// Create URL Class
  	         	   // This first request is used only for the full size; getContentLength returns
  	         	   // -1 when the size is unknown, and the percentage then stays unchanged.
  	         	   HttpURLConnection connection = (HttpURLConnection)url.openConnection();
  	         	   long downloadFileSize = connection.getContentLength();
  	         	   connection.disconnect();
  	         	   conn = (HttpURLConnection)url.openConnection();
  	         	   conn.setReadTimeout( 6000 ); //set TimeOut to 6 secound
  	         	   conn.setRequestProperty("User-Agent", "NetFox");
  	          	   // Asks for the rest of the file: a 300000-byte cache sends "bytes=300000-".
  	          	   conn.setRequestProperty("RANGE", String.format("bytes=%d-", startPostion ));
  	         	   in = new BufferedInputStream(conn.getInputStream());// get input	
  	         	   // A server that ignores the range answers 200 with the whole file, written
  	         	   // from the start of the cache file.
  	         	   if( conn.getResponseCode() == HttpURLConnection.HTTP_OK )
  	         	         startPostion = 0;
  	         	   outStream = new RandomAccessFile( cachefile, "rw" );
  	         	   // Writes continue at the offset, so earlier bytes are kept.
  	         	   outStream.seek(startPostion);
  	         	   byte[] bytes = new byte[1024];
  	               long byteSum = 0;
  	               int byteRead = 0;
  	         	   while ((byteRead = in.read(bytes)) != -1) {
  	         	         outStream.write(bytes, 0, byteRead);
 	         	         byteSum += byteRead;
  	         	         if( downloadFileSize > 0 )
  	         	               download_status_int = (int) (((byteSum + startPostion) * 100) / downloadFileSize);
				         sendBufferingBroadcast() ;
  	         	   
  	         	   }// end while
  	          	   in.close();
  	         	   outStream.close();
  	         	   conn.disconnect();
  	          }
  	          catch (IOException e) {
  	         	 try{
  	         		 if(outStream != null)
   	       		         outStream.close();
  	         		 if(in != null)
  	         		     in.close();
  	         	 }catch (IOException ee) {
  	         		 ee.printStackTrace();
  	         	}		
  	         	 if(conn != null)
  	         	     conn.disconnect();
  	         	 e.printStackTrace();
   	       		// On failure the partial cache is kept for a resumed retry.
   	       		return 0 ;	
  	         }
  	         // A complete download is still under the ".down" name; onPostExecute renames it.
  	         download_AsyncTask_str = CACHE_NAME;
  	   	     return 1 ;	 		
          }
          
          
          @Override
          protected void onPostExecute(Integer result) {
  	        // Closes the progress dialog whatever the result.
  	        sendBufferCompleteBroadcast() ;
  	       
  	        System.out.println("1033 class download_AsyncTask result () " + result ) ;
  	      
	  		File cacheFILE = new File(CACHE_NAME);
	  		File storeFILE = new File(STORE_NAME);
            if(result == 1 ){
            	DownInfo_ARY = null;
                if( cacheFILE.exists() ) {
                	// The finished cache takes the final name, so the next lookup in DownLoadTrue
                	// finds it and plays it without a download.
                	cacheFILE.renameTo(storeFILE);
    	       	    try {
    				    Thread.sleep(500);
    			    } catch (InterruptedException e) {
    				    e.printStackTrace();
    			    }
                    download_AsyncTask_str = storeFILE.toString();  	    
  	                playVideo(); 
                }
  	       	    return;
            }else{
    	        // After a failure that left a partial file, the download is retried after 500 ms
    	        // and continues from where it stopped.
    	        if( cacheFILE.exists() )
    	            handler.postDelayed(DownContinue, 500);
    	        Toast.makeText(VideoSample.this, "伺服器異常，檔案存取失敗！\r\n", Toast.LENGTH_LONG).show();
            }
          }
     }


}
