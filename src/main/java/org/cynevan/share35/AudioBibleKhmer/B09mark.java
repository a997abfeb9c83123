/*
 * Shows and edits bookmarks, each a named start/end range within the audio track now playing, kept
 * in an SQLite table AUDIO_NOTE. onCreate reads the track's web address and file name from a plist
 * string in the launching intent and loads settings with getConfig. If a writable storage folder
 * is configured, marks go to user_note.db there; otherwise they go to b02config.db. onStart
 * registers for playback progress broadcasts and calls readMARK, which rebuilds rootDict, names1ST
 * and the list adapter; the seek bar, play button and row taps send seek and play/pause broadcasts
 * back. Mark ranges are shared with the player through static fields on b05PlayService.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class B09mark extends ListActivity {

	private SQLiteDatabase db = null;
	/**
	 * Holds the FIELDS settings table read by getConfig, and also AUDIO_NOTE whenever DBhelper_EXT
	 * is null.
	 */
	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1;
	private DBOpenHelper DBhelper = null;
	/**
	 * Non-null only when store_extsd_path names a writable folder; each AUDIO_NOTE read or write
	 * checks it first and falls back to DBhelper.
	 */
	private DBOpenHelper DBhelper_EXT = null;
	private int var_FONT_SIZE = 15;
	/**
	 * Keys of rootDict as returned by allKeys; a list position indexes into this array to find
	 * that row's NSArray.
	 */
	private String[] names1ST = {};
	private ImageButton btnOpenPopup = null;
	/**
	 * The value "0" means no storage folder is configured; getConfig may overwrite it.
	 */
	private String store_extsd_path = "0";
	

	ListView lstChpNode = null;
	private PopupWindow mPopupWindow;
	/**
	 * 1 while the popup edits an existing row and 0 while it adds one; btn_mark_run reads it to
	 * choose UPDATE or INSERT OR REPLACE.
	 */
	private int Popupt_EDIT = 0;
	private EditText AVI_SUBJECT = null;
	private EditText AVI_DESCRIPTION = null;
	/**
	 * 1 repeats the marked range, 0 plays it; mirrored into b05PlayService.conf_mark_play and
	 * stored in FIELDS.
	 */
	private int conf_mark_play = 0;
	

	private String strOutDict = null;
	private String WEB_ADDR = null;
	NSDictionary OutDict = null;
	NSDictionary editDict = null;
	NSDictionary rootDict = null;
	private String AVI_FNAME = null;


	/**
	 * Sentinel for edit_position and prev_position meaning no row is chosen; readMARK restores the
	 * scroll position only when prev_position differs from it.
	 */
	private static final int edit_none = 99999;

	
	/**
	 * Row picked by a long press; the menu, initPopuptWindow and btn_mark_run use it to find the
	 * row being edited or deleted.
	 */
	private int edit_position = edit_none;
	/**
	 * Row view currently painted gray, kept so the next tap can repaint it black.
	 */
	private View pre_selected = null;
	private int prev_position  =  edit_none;
	/**
	 * Filled by get_record; null when no mark exists at the current start time.
	 */
	private static String new_SUBJECT;
	private static String new_DESCRIP;
	
	private TextView str_timeStart = null;
	private TextView str_timeLeft = null;
	private TextView str_mark_sta = null;
	private TextView str_mark_end = null;
	/**
	 * Both in milliseconds, the same unit as the seek bar progress.
	 */
	private int pos_mark_sta = 0;
	private int pos_mark_end = 0;
	private ImageButton btn_mark_play = null;
	/**
	 * intent is used by seek bar drags and seekIntent by row taps; both carry the same action and
	 * a "seekpos" extra, while ctrlIntent carries "userCTRL".
	 */
	Intent intent ;
	Intent ctrlIntent ;
	Intent seekIntent ;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	

		System.out.println("B08mark  onCreate");
		
		// The custom title must be requested before setContentView and filled in afterwards, or
		// the window rejects the request.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.b09mark);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_mark);
		
		str_timeStart = (TextView) findViewById(R.id.str_timeStart);
		str_timeLeft = (TextView) findViewById(R.id.str_timeLeft);
		str_mark_sta = (TextView) findViewById(R.id.str_mark_sta);
		str_mark_end = (TextView) findViewById(R.id.str_mark_end);
		btn_mark_play = (ImageButton) findViewById(R.id.btn_mark_play);
		
		 DisplayMetrics dm = new DisplayMetrics();
		 getWindowManager().getDefaultDisplay().getMetrics(dm);
		 // Using the shorter screen side keeps the icon the same size in either orientation; with
		 // 720 pixels and divisor 8 the play icon becomes 90 pixels wide.
		 sp_width = (dm.widthPixels < dm.heightPixels) ? dm.widthPixels : dm.heightPixels;
		 FixIcon(sp_width, 8,R.id.btn_Play,R.mipmap.btn_play);

		 intent = new Intent("org.cynevan.share35.AudioBibleKhmer.sendseekbar");
    	 seekBar = (SeekBar) findViewById(R.id.seekBar);
    	 seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
    		   
    	    	@Override
    	    	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
    	    		// Only user drags are forwarded; progress set by updateUI from a service
    	    		// broadcast arrives with fromUser false, so it is not echoed back.
    	    		if(fromUser){
    	       		   progress = seekBar.getProgress();
    	    	       int max = seekBar.getMax();

    	    	       String strStart = sectoTimeStr(progress);
    	    	       str_timeStart.setText(strStart);
    	    	       // Remaining time, e.g. max 300000 and progress 125000 give "-02:55".
    	    	       str_timeLeft.setText("-" + sectoTimeStr(max - progress));
    	    	       
    	    	       intent.putExtra("seekpos", progress);
    	    	       sendBroadcast(intent);
    	    	       
    	    		}
    	    	}

    	    	@Override
    	    	public void onStartTrackingTouch(SeekBar seekBar) {

    	    	}
    	    	
    	    	@Override
    	    	public void onStopTrackingTouch(SeekBar seekBar) {

    	    	}
    	    	
    	    }
    	   );
    	 
    	 
    	seekIntent = new Intent("org.cynevan.share35.AudioBibleKhmer.sendseekbar");
    	ctrlIntent = new Intent("org.cynevan.share35.AudioBibleKhmer.controlevent");
				
		Bundle extras = getIntent().getExtras();

		// The launching intent must carry an "OutDict" extra holding a property list string.
		strOutDict = extras.getString("OutDict");

		try {
			OutDict = (NSDictionary) PropertyListParser.parse(strOutDict
					.getBytes());

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only the first key is read; its array holds the web address at index 1 and the file name
		// at index 2.
		String[] keyset = OutDict.allKeys();
		NSArray array = (NSArray) OutDict.objectForKey(keyset[0]);
		WEB_ADDR = array.objectAtIndex(1).toString();
		AVI_FNAME = array.objectAtIndex(2).toString();

		DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
	    // Must run before the check below, since it loads store_extsd_path.
	    getConfig();

	    
		if (!store_extsd_path.equals("0")) {
			File outputExtFolder = new File(store_extsd_path);
			
			 	// When the folder is not writable, DBhelper_EXT stays null and marks go to
			 	// b02config.db.
			 	if (outputExtFolder.canWrite())
			 	{
		 
			 		outputExtFolder.mkdirs();
			 		String dbName = store_extsd_path + "/user_note.db";
			 		DBhelper_EXT = new DBOpenHelper(this, dbName, null, dbVERSION);
			 	}	 
		 
		} 		 
		
		btnOpenPopup = (ImageButton) this.findViewById(R.id.btn_mark_add);
		
		lstChpNode = getListView();
		lstChpNode.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> av, View v, int position,
					long id) {
				
				System.out.println("onItemLongClick position -->"+" "+position);
				// edit_position feeds the menu action; prev_position makes the adapter highlight
				// this row and readMARK scroll back near it.
				edit_position = position;
				prev_position = position;
				
				String str_DIALOG[];
				str_DIALOG = getResources().getStringArray(R.array.str_mark_edit);
				
				final Dialog dialog = new Dialog(B09mark.this);
            	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            	dialog.setContentView(R.layout.b08_diag_menu);
            	
            	ListView list;

				list = (ListView)dialog.findViewById(R.id.listExample);				
				dialog.setCancelable(true);
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						B09mark.this,android.R.layout.simple_list_item_1, str_DIALOG);

				list.setAdapter(adapter);
            	dialog.show();            	
            	
            	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            			public void onItemClick(AdapterView<?> arg0, View view,
            								int menu_ID, long arg3) {
            				
        				System.out.println("list.setOnItemClickListener --->> "+" "+menu_ID);
        				dialog.dismiss();
        				String newQuery;
        				NSArray array;
        				
        				// Index 0 opens the popup in edit mode and index 1 deletes the row by its
        				// key; any other index does nothing.
        				switch (menu_ID) {
        				case 0:

        					// A null view keeps edit_position, so the popup loads the long-pressed
        					// row instead of starting a new mark.
        					btn_mark_add(null);
        					
        					break;
        				case 1:

        					array = (NSArray) rootDict.objectForKey(names1ST[edit_position]);
        					newQuery = " DELETE FROM AUDIO_NOTE WHERE WEB_ADDR = ? ";
        					System.out.println(newQuery);
        					if (DBhelper_EXT != null) {
        						db = DBhelper_EXT.getWritableDatabase();
        					}  else {        				
        						db = DBhelper.getWritableDatabase();
        					}      				
        					
	       					// Index 0 of each row array is the WEB_ADDR primary key built by
	       					// btn_mark_run.
	       					db.execSQL(newQuery, new Object[] { array.objectAtIndex(0).toString() });                		
	       					db.close();

        					
        		            // Reloads so the list and names1ST match the table after the delete.
        		            readMARK();
        					break;
        				}
        				
        				   }
        			});
            	
            	B09mark.this.registerForContextMenu(list);

				// Returning true consumes the long press, so onListItemClick does not also fire
				// for it.
				return true;
			}});
		
		this.registerForContextMenu(lstChpNode);
			
	}
	
	////////////////// 縮放圖標
	private int sp_width;
	
	/**
	 * Scales both axes by the same factor so the image width becomes sp_wd / button_sz pixels with
	 * its aspect ratio kept; e.g. 720 / 8 = 90, so a 60-pixel-wide bitmap is scaled by 1.5.
	 */
	public void FixIcon(int sp_wd, float button_sz, int iButton, int button_ICON) 
	 {	
		 Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), button_ICON);
		 int width = bitmapOrg.getWidth(); 
		 int height = bitmapOrg.getHeight();
		 float scaleWidth = ((float) sp_wd/button_sz) / width;
		 Matrix matrix = new Matrix(); 
		 matrix.postScale(scaleWidth, scaleWidth);
		 Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
		 ImageButton btn_loc = (ImageButton) findViewById(iButton);
		 btn_loc.setImageBitmap(resizedBitmap);		 
	 }	
	
	/**
	 * Toggles the shared pause flag in b03player; on play it starts b05PlayService with the
	 * current track index if it is not running, then broadcasts the command and shows the icon for
	 * the opposite action.
	 */
	public void act_play(View v) {
		if (b03player.boolPlayIsPause) {
			b03player.boolPlayIsPause = false; 
			if (!isMyServiceRunning()) {
				Intent intent_PlayService = new Intent(this,b05PlayService.class);
				System.out.println("StartService");
				intent_PlayService.putExtra("PlayIndexID",b03player.PlayIndexID);
				startService(intent_PlayService);
			}
			ctrlIntent.putExtra("userCTRL","play");
			FixIcon(sp_width,8,R.id.btn_Play,R.mipmap.btn_pause);
		} else {
			b03player.boolPlayIsPause = true; 
			ctrlIntent.putExtra("userCTRL","pause");
			FixIcon(sp_width,8,R.id.btn_Play,R.mipmap.btn_play);
		}
		
		sendBroadcast(ctrlIntent);
	}

	/**
	 * Matches running services by fully qualified class name, so this string must match the
	 * service class.
	 */
	boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("org.cynevan.share35.AudioBibleKhmer.b05PlayService".equals(service.service.getClassName())) {
				return true;
			}
		}		
		return false;
	}

	protected void onStop() {
		super.onStop();
		// Pairs with the registration in onStart, so progress updates arrive only between onStart
		// and onStop.
		this.unregisterReceiver(this.broadcastReceiver);
	}
	
	/**
	 * Takes milliseconds; 125000 gives "02:05". Negative input yields a negative minute count, and
	 * only the seconds part is clamped to 0.
	 */
	public static String sectoTimeStr(int milliseconds) {
		int minutes;
		int seconds = milliseconds / 1000;
		// Minutes are not folded into hours: 3725000 ms gives "62:05".
		minutes = seconds / 60;
		seconds = seconds % 60;

		if (seconds < 0) {
			seconds = 0;
		}

		return String.format("%02d:%02d", minutes, seconds);
	}
	
	/**
	 * Track index shown last; the start value 999 makes the first broadcast with any other index
	 * reload the marks through ShowText_next.
	 */
	private int PlayIndexID = 999;
	private SeekBar seekBar;
	
	/**
	 * Registered in onStart and unregistered in onStop.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context receiverContext, Intent receiverIntent) {
			updateUI(receiverIntent);
		}
	};

	/**
	 * Each extra is a decimal string; a missing or non-numeric value makes parseInt throw.
	 */
	private void updateUI(Intent receiverIntent) {

		int intDuration;
		int intCurrent;
		
		String Str_mediamax = receiverIntent.getStringExtra("mediamax");
		intDuration = Integer.parseInt(Str_mediamax);
		// The max is set before the progress so the new position is not clamped against the
		// previous track's length.
		seekBar.setMax(intDuration);
		
		String Str_Counter = receiverIntent.getStringExtra("counter");
		intCurrent = Integer.parseInt(Str_Counter);
		seekBar.setProgress(intCurrent);
		
		String Str_start = sectoTimeStr(intCurrent);
		str_timeStart.setText(Str_start);
		
		str_timeLeft.setText("-" + sectoTimeStr(intDuration - intCurrent));
		
		String Str_PlayIndexID = receiverIntent.getStringExtra("PlayIndexID");		
		int nIdxID = Integer.parseInt(Str_PlayIndexID);
		// Only a change of track swaps WEB_ADDR and AVI_FNAME and reloads the list.
		if (nIdxID != PlayIndexID) {
			PlayIndexID = nIdxID;
			ShowText_next();
		}
		
	}	

	/**
	 * Keeps a row's five text views in the view's tag so a recycled row skips the findViewById
	 * lookups.
	 */
	public static class ViewHolder{
		
		TextView avi_subject;
		TextView avi_infotext;
		TextView avi_fileName;
		TextView str_mark_sta;
		TextView str_mark_end;
		
	}
	
	
	
	/**
	 * Items are rootDict keys; getView looks up each key's NSArray to fill the row.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String>{

		public MyCustomAdapter(Context context,int textViewResourceId,String[] objects){

			super(context, textViewResourceId, objects);
		}
		@Override
		public boolean isEnabled(int position) {
			return true;
		};
		
		 @Override
		public View getView(int position,View convertView,ViewGroup parent){
			
			ViewHolder holder;

		    if (convertView == null) {

				convertView = getLayoutInflater().inflate(R.layout.row01b8, parent, false);

				holder = new ViewHolder();

				holder.avi_subject = (TextView) convertView.findViewById(R.id.avi_subject);
				holder.avi_infotext = (TextView) convertView.findViewById(R.id.avi_infotext);
				holder.avi_fileName = (TextView) convertView.findViewById(R.id.avi_fileName);
				holder.str_mark_sta = (TextView) convertView.findViewById(R.id.str_mark_sta);
				holder.str_mark_end = (TextView) convertView.findViewById(R.id.str_mark_end);
							
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			
			// Row text uses 60% of the configured size, so the default 15 gives 9.
			holder.avi_subject.setTextSize((float) (var_FONT_SIZE * 0.6));
			holder.avi_infotext.setTextSize((float) (var_FONT_SIZE * 0.6));
			holder.avi_fileName.setTextSize((float) (var_FONT_SIZE * 0.6));
			holder.str_mark_sta.setTextSize((float) (var_FONT_SIZE * 0.6));
			holder.str_mark_end.setTextSize((float) (var_FONT_SIZE * 0.6));
		
			// Row layout from readMARK: 0 key, 1 file name, 2 encoded subject, 3 encoded
			// description, 4 start ms, 5 end ms, 6 track address.
			NSArray array = (NSArray) rootDict.objectForKey(names1ST[position]);
			try {
				// btn_mark_run URL-encodes subject and description, so they are decoded here;
				// UTF-8 is a charset every Java platform provides.
				holder.avi_subject.setText(URLDecoder.decode(array.objectAtIndex(2).toString(),"UTF-8"));			
				holder.avi_infotext.setText(URLDecoder.decode(array.objectAtIndex(3).toString(),"UTF-8"));
				holder.avi_fileName.setText(array.objectAtIndex(1).toString());
				
				int mark_sta = Integer.parseInt(array.objectAtIndex(4).toString());
				holder.str_mark_sta.setText(sectoTimeStr(mark_sta));
				int mark_end = Integer.parseInt(array.objectAtIndex(5).toString());
				holder.str_mark_end.setText(sectoTimeStr(mark_end));
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
					
			
			// Both colour branches run on every call because a recycled view may come from the
			// highlighted row; the row at prev_position turns gray and is remembered in
			// pre_selected.
			if (prev_position != position) {
				convertView.setBackgroundColor(Color.BLACK);
				holder.avi_subject.setTextColor(Color.WHITE);
				holder.avi_infotext.setTextColor(Color.WHITE);
				holder.avi_fileName.setTextColor(Color.WHITE);
				holder.str_mark_sta.setTextColor(Color.WHITE);
				holder.str_mark_end.setTextColor(Color.WHITE);
			} else {
				pre_selected = convertView;
				convertView.setBackgroundColor(Color.GRAY);
				holder.avi_subject.setTextColor(Color.BLACK);
				holder.avi_infotext.setTextColor(Color.BLACK);
				holder.avi_fileName.setTextColor(Color.BLACK);
				holder.str_mark_sta.setTextColor(Color.BLACK);
				holder.str_mark_end.setTextColor(Color.BLACK);
			}
			
			return convertView;
		}	
	}

	/**
	 * Takes the entry at PlayIndexID from the service's shared track list, with the same index
	 * layout as the array read in onCreate, then reloads that track's marks.
	 */
	public void ShowText_next() {

		NSArray array = (NSArray) b05PlayService.rootArray.objectAtIndex(PlayIndexID);
		WEB_ADDR = array.objectAtIndex(1).toString();
		AVI_FNAME= array.objectAtIndex(2).toString();
		readMARK();
	}
	
	/**
	 * Copies the row's range into this activity and into the service statics, broadcasts a seek to
	 * the start, then broadcasts play.
	 */
	protected void onListItemClick(ListView l,View v,int position,long id){
		
		super.onListItemClick(l, v, position, id);
		NSArray array = (NSArray) rootDict.objectForKey(names1ST[position]);
		
		
		System.out.println("onListItemClick position >>>> "+" "+position);
		System.out.println(array.objectAtIndex(4).toString());
		int mark_sta = Integer.parseInt(array.objectAtIndex(4).toString());
		seekIntent.putExtra("seekpos", mark_sta);	

		str_mark_sta.setText(sectoTimeStr(mark_sta));
		pos_mark_sta = mark_sta;
		b05PlayService.conf_mark_stat = mark_sta;
		int mark_end = Integer.parseInt(array.objectAtIndex(5).toString());
		str_mark_end.setText(sectoTimeStr(mark_end));
		pos_mark_end = mark_end;
		b05PlayService.conf_mark_endx = mark_end;
		sendBroadcast(seekIntent);
		ctrlIntent.putExtra("userCTRL","play");
		sendBroadcast(ctrlIntent);
		
        
        // Repaints the tapped row directly rather than rebuilding the adapter, then returns the
        // previously highlighted row to black.
        ViewHolder holder;
		holder = new ViewHolder();
		
		holder.avi_subject = (TextView) v.findViewById(R.id.avi_subject);
		holder.avi_infotext = (TextView) v.findViewById(R.id.avi_infotext);
		holder.avi_fileName = (TextView) v.findViewById(R.id.avi_fileName);
		holder.str_mark_sta = (TextView) v.findViewById(R.id.str_mark_sta);
		holder.str_mark_end = (TextView) v.findViewById(R.id.str_mark_end);

		v.setBackgroundColor(Color.GRAY);			
		holder.avi_subject.setTextColor(Color.BLACK);
		holder.avi_infotext.setTextColor(Color.BLACK);
		holder.avi_fileName.setTextColor(Color.BLACK);
		holder.str_mark_sta.setTextColor(Color.BLACK);
		holder.str_mark_end.setTextColor(Color.BLACK);
		
		// Skipped when the same row is tapped again or nothing has been highlighted yet.
		if ( (pre_selected != v) && (pre_selected != null))  {

			holder.avi_subject = (TextView) pre_selected.findViewById(R.id.avi_subject);
			holder.avi_infotext = (TextView) pre_selected.findViewById(R.id.avi_infotext);
			holder.avi_fileName = (TextView) pre_selected.findViewById(R.id.avi_fileName);
			holder.str_mark_sta = (TextView) pre_selected.findViewById(R.id.str_mark_sta);
			holder.str_mark_end = (TextView) pre_selected.findViewById(R.id.str_mark_end);		

			pre_selected.setBackgroundColor(Color.BLACK);	
			holder.avi_subject.setTextColor(Color.WHITE);
			holder.avi_infotext.setTextColor(Color.WHITE);
			holder.avi_fileName.setTextColor(Color.WHITE);
			holder.str_mark_sta.setTextColor(Color.WHITE);
			holder.str_mark_end.setTextColor(Color.WHITE);
		}
		
		pre_selected = v;
		// Kept so the adapter highlights this row again after readMARK rebuilds the list.
		prev_position = position;
		
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.registerReceiver(this.broadcastReceiver, new IntentFilter("org.cynevan.share35.AudioBibleKhmer.seekprogress"));		
		
		if (conf_mark_play == 1)
		{
        	btn_mark_play.setImageResource(R.mipmap.btn_mark_repeat);
		} else {
        	btn_mark_play.setImageResource(R.mipmap.btn_mark_play);
		}
		
		// Shows the range already held by the service, which may come from an earlier visit to
		// this screen.
		str_mark_sta.setText(sectoTimeStr(b05PlayService.conf_mark_stat));
		str_mark_end.setText(sectoTimeStr(b05PlayService.conf_mark_endx));
		// Pushes the repeat setting loaded by getConfig to the service each time the screen
		// starts.
		b05PlayService.conf_mark_play = conf_mark_play;
	
		if (!b03player.boolPlayIsPause) {
			FixIcon(sp_width,8,R.id.btn_Play,R.mipmap.btn_pause);	
		} else {
			FixIcon(sp_width,8,R.id.btn_Play,R.mipmap.btn_play);
		}
		// Without a running service the play button is hidden.
		if (!isMyServiceRunning())
		{
			ImageButton btn_loc_Play = (ImageButton) findViewById(R.id.btn_Play);
			btn_loc_Play.setVisibility(View.GONE);
		}
	
		readMARK();
	}
	
	/**
	 * Keys have the form track address plus "mm:ss" of the start, so the prefix LIKE match returns
	 * every mark of the current track, ordered by key text, i.e. by start time, e.g. "...02:05"
	 * before "...10:00".
	 */
	public void readMARK() {
		
		String Query;
		Cursor cursor;
		int edt_wid;
		NSArray array;
		
		if (DBhelper_EXT != null) {
			db = DBhelper_EXT.getWritableDatabase();
		}  else {        				
			db = DBhelper.getWritableDatabase();
		}      				

		// List keys are numbered from 100 in cursor order: "100", "101" and so on.
		edt_wid = 100;
		Query = "CREATE TABLE IF NOT EXISTS AUDIO_NOTE (WEB_ADDR TEXT PRIMARY KEY, PLIST_INFO TEXT,SUBJECT TEXT, DESCRIPTION TEXT, NOTE_START TEXT, NOTE_FINISH TEXT )";
		
		db.execSQL(Query);
		System.out.println("建立資料表(單一音檔書簽):"+Query);

		Query = "SELECT * FROM AUDIO_NOTE WHERE WEB_ADDR LIKE ? ORDER BY WEB_ADDR ";
		cursor = db.rawQuery(Query, new String[] { WEB_ADDR + "%" });

		// Reset first so an empty result leaves rootDict null and names1ST empty.
		rootDict = null;
		
		while (cursor.moveToNext()) {

			if (rootDict == null) {
				rootDict = new NSDictionary();
			}
			
			// This local shadows the field; the track address stored at index 6 comes from
			// this.WEB_ADDR.
			String WEB_ADDR = cursor.getString(cursor.getColumnIndex("WEB_ADDR"));
			String SUBJECT = cursor.getString(cursor.getColumnIndex("SUBJECT"));
			String DESCRIPTION = cursor.getString(cursor.getColumnIndex("DESCRIPTION"));
			String NOTE_START = cursor.getString(cursor.getColumnIndex("NOTE_START"));
			String NOTE_FINISH = cursor.getString(cursor.getColumnIndex("NOTE_FINISH"));
			
			array = new NSArray(7);

			array.setValue(0, new NSString(WEB_ADDR));
			// The file name comes from the current track, not from the stored row.
			array.setValue(1, new NSString(AVI_FNAME));
			array.setValue(2, new NSString(SUBJECT));
			array.setValue(3, new NSString(DESCRIPTION));
			array.setValue(4, new NSString(NOTE_START));
			array.setValue(5, new NSString(NOTE_FINISH));
			array.setValue(6, new NSString(this.WEB_ADDR));
			
			
			rootDict.put(String.valueOf(edt_wid), array);
			System.out.println("rootDict.put"+String.valueOf(edt_wid));
			edt_wid = edt_wid + 1;

		}
		cursor.close();

		if (rootDict != null) {
			names1ST = rootDict.allKeys();
		} else {
			names1ST = new String[0];
		}

		setListAdapter(new MyCustomAdapter(this, R.layout.row01b8, names1ST));
		// Scrolls to one row above the last chosen row, e.g. 5 gives 4; row 0 stays at 0.
		if (prev_position != edit_none) {
			
			if (prev_position > 0) {
				setSelection(prev_position - 1 );
			} else {
				setSelection(prev_position);
			}
		}
		
	}
	

	
	/**
	 * Reads three named settings from FIELDS; rows that are absent leave the defaults 15, "0" and
	 * 0, and a non-numeric size or repeat value makes parseInt throw.
	 */
	public void getConfig()
	{
		String QUERY = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " + "( 'var_FONT_SIZE' , 'store_extsd_path' , 'conf_mark_play' )";

		db = DBhelper.getWritableDatabase();
		if (!db.isOpen()) {
			System.out.println("讀取失敗，getConfig");
			return;
		}

		Cursor cursor = db.rawQuery(QUERY, null);
		while (cursor.moveToNext()) {
			int coumn_A = cursor.getColumnIndex("FIELD_NAME");
			int coumn_B = cursor.getColumnIndex("FIELD_DATA");
			
			String s1 = cursor.getString(coumn_A);
			String s2 = cursor.getString(coumn_B);
			if (s1.equals("var_FONT_SIZE")) {
				var_FONT_SIZE = Integer.parseInt(s2);
			}
			
			if (s1.equals("conf_mark_play")) {
				conf_mark_play = Integer.parseInt(s2);
			}
			if (s1.equals("store_extsd_path")) {
				store_extsd_path = s2;
			}

		}	
			
		cursor.close();
		db.close();
		
	}
	
	
	/**
	 * Sets the mark start to the seek bar's current position and updates the service at once;
	 * btn_mark_end does the same for the end.
	 */
	public void btn_mark_sta(View v) {

		int progress = seekBar.getProgress();

		
		String strStart = sectoTimeStr(progress);
		str_mark_sta.setText(strStart);

		pos_mark_sta = progress;
		b05PlayService.conf_mark_stat = progress;

	}
	
	public void btn_mark_end(View v) {
		
		int progress = seekBar.getProgress();


		String strStart = sectoTimeStr(progress);
		str_mark_end.setText(strStart);

		pos_mark_end = progress;
		b05PlayService.conf_mark_endx = progress;
		
	}

	/**
	 * Flips between repeat (1) and play (0), updates the icon and the service, then stores the
	 * value in FIELDS, replacing any earlier row for that name.
	 */
	public void btn_mark_play(View v) {
		
    	if (conf_mark_play == 0){
    		
        	btn_mark_play.setImageResource(R.mipmap.btn_mark_repeat);
        	conf_mark_play = 1;
        	b05PlayService.conf_mark_play = 1;
    	}
    	else
    	{
        	btn_mark_play.setImageResource(R.mipmap.btn_mark_play);
        	conf_mark_play = 0;
        	b05PlayService.conf_mark_play = 0;
    	}
    	
		String SqlStr = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'conf_mark_play' , '"
				+ String.format("%d", conf_mark_play) + "' )";
		db = DBhelper.getWritableDatabase();
		db.execSQL(SqlStr);
		db.close();
		
	}	
	
	/**
	 * Called by the add button with a view, which resets edit_position for a new mark; the
	 * long-press menu passes null to edit a row.
	 */
	public void btn_mark_add(View v) {
		
		if (v != null)
		{
			edit_position = edit_none;
		}
		getPopupWindowInstance(v);
		
		// btnOpenPopup supplies the window token; the popup is centered, 10 pixels down.
		mPopupWindow.showAtLocation(btnOpenPopup, Gravity.CENTER, 0, 10);
	}
	
	/**
	 * Dismisses a popup that is still set (it may already be closed by the back key or a touch
	 * outside) and builds a new one for the caller to show.
	 */
	private void getPopupWindowInstance(View v) {
		if (null != mPopupWindow) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		initPopuptWindow(v);
	}
	
	/**
	 * With a null view it fills the form from the row at edit_position and sets edit mode;
	 * otherwise it sets add mode and prefills from any mark already stored at the same start time.
	 */
	@SuppressWarnings("deprecation")
	private void initPopuptWindow(View v) {
		
		LayoutInflater layoutInflater
			= (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupWindow = layoutInflater.inflate(R.layout.pop_mark_pt, null);

		
		AVI_SUBJECT = (EditText) popupWindow.findViewById(R.id.AVI_SUBJECT);
		
		AVI_DESCRIPTION = (EditText) popupWindow.findViewById(R.id.AVI_DESCRIPTION);
		
	
		TextView AVI_FILENAME= (TextView) popupWindow.findViewById(R.id.AVI_FILENAME);
		TextView STR_MARK_STA= (TextView) popupWindow.findViewById(R.id.STR_MARK_STA);
		TextView STR_MARK_END= (TextView) popupWindow.findViewById(R.id.STR_MARK_END);
		TextView textTitle= (TextView) popupWindow.findViewById(R.id.textTitle);
		TextView txt_DESCR= (TextView) popupWindow.findViewById(R.id.txt_DESCR);
		TextView textSubject= (TextView) popupWindow.findViewById(R.id.textSubject);
		Button btn_cancel= (Button) popupWindow.findViewById(R.id.btn_cancel);
		Button btn_mark_run= (Button) popupWindow.findViewById(R.id.btn_mark_run);
		
		AVI_FILENAME.setTextSize((float) (var_FONT_SIZE * 0.8));
		STR_MARK_STA.setTextSize((float) (var_FONT_SIZE * 0.8));
		STR_MARK_END.setTextSize((float) (var_FONT_SIZE * 0.8));
		AVI_SUBJECT.setTextSize((float) (var_FONT_SIZE * 1.0));
		AVI_DESCRIPTION.setTextSize((float) (var_FONT_SIZE * 1.0));
		textTitle.setTextSize((float) (var_FONT_SIZE * 0.8));
		txt_DESCR.setTextSize((float) (var_FONT_SIZE * 0.8));
		textSubject.setTextSize((float) (var_FONT_SIZE * 0.8));
		btn_cancel.setTextSize((float) (var_FONT_SIZE * 0.6));
		btn_mark_run.setTextSize((float) (var_FONT_SIZE * 0.6));
		
		String tmp;
		
		if (v == null) {
			
			NSArray array = (NSArray) rootDict.objectForKey(names1ST[edit_position]);
			
			try {
				AVI_SUBJECT.setText(URLDecoder.decode(array.objectAtIndex(2).toString(),"UTF-8"));			
				AVI_DESCRIPTION.setText(URLDecoder.decode(array.objectAtIndex(3).toString(),"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			tmp = array.objectAtIndex(1).toString();
			
			AVI_FILENAME.setText(tmp);

			// Edit mode shows and later saves the current pos_mark_sta and pos_mark_end, not the
			// times stored in the row.
			STR_MARK_STA.setText(sectoTimeStr(pos_mark_sta));
			STR_MARK_END.setText(sectoTimeStr(pos_mark_end));
			
			textTitle.setText(getText(R.string.str_edt_point));
            Popupt_EDIT = 1;

		} else {

			tmp = AVI_FNAME;
			AVI_FILENAME.setText(tmp);
			STR_MARK_STA.setText(sectoTimeStr(pos_mark_sta));
			STR_MARK_END.setText(sectoTimeStr(pos_mark_end));
			// Looks up the key this add would write, so adding again at the same start shows the
			// stored text and INSERT OR REPLACE overwrites that row.
			get_record();

			if (null != new_SUBJECT) {

				AVI_SUBJECT.setText(new_SUBJECT);
				AVI_DESCRIPTION.setText(new_DESCRIP);
			}
			Popupt_EDIT = 0;
			
		}
		
		int popup_width_WD;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int var_HEIGTH_SZ = WindowManager.LayoutParams.WRAP_CONTENT;
		if (var_HEIGTH_SZ > (int) (dm.heightPixels * 0.6)) {
			var_HEIGTH_SZ = (int) (dm.heightPixels * 0.6);
		}
		// Width is 90% of the shorter screen side, e.g. 720 gives 648.
		popup_width_WD = (int) (((dm.heightPixels < dm.widthPixels) ? dm.heightPixels : dm.widthPixels) * 0.9);

		mPopupWindow = new PopupWindow(popupWindow,popup_width_WD,var_HEIGTH_SZ);
		// Focus lets the EditText fields take the keyboard; ADJUST_PAN moves the popup instead of
		// resizing it.
		mPopupWindow.setFocusable(true);
		mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		
	}
	public void get_record() {

		String SqlStr = "SELECT * FROM AUDIO_NOTE WHERE WEB_ADDR = ? ";
		System.out.println("查詢記錄" + SqlStr);
		
		if (DBhelper_EXT != null) {
			db = DBhelper_EXT.getWritableDatabase();
		}  else {        				
			db = DBhelper.getWritableDatabase();
		}      				

		// The key is the track address plus the start as "mm:ss", e.g. 125000 ms adds "02:05", so
		// marks starting within the same second share a key.
		Cursor cursor = db.rawQuery(SqlStr, new String[] { WEB_ADDR + sectoTimeStr(pos_mark_sta) });
		
		// Cleared first so that when no row matches, both stay null and the form is left empty.
		new_SUBJECT = null;
		new_DESCRIP = null;
		while (cursor.moveToNext()) {   
			int column = cursor.getColumnIndex("SUBJECT");
			new_SUBJECT = cursor.getString(column);
			column = cursor.getColumnIndex("DESCRIPTION");
			new_DESCRIP = cursor.getString(column);
		}
		cursor.close();
	}

	
	/**
	 * Add mode writes a row keyed by track address plus start time, replacing one with the same
	 * key; edit mode updates the chosen row in place and keeps its original key even if its start
	 * changes.
	 */
	public void btn_mark_run(View v) {
		
		String SqlStr = null;
		Object[] SqlArgs = null;
		NSArray array;
		
		if (Popupt_EDIT != 1) {
			
			System.out.println("新增記錄");
			try {
				// PLIST_INFO stores the property list string this activity was launched with; text
				// is URL-encoded here and decoded by getView and initPopuptWindow.
				SqlArgs = new Object[] { WEB_ADDR + sectoTimeStr(pos_mark_sta), strOutDict,
						URLEncoder.encode(AVI_SUBJECT.getText().toString(),"UTF-8"), URLEncoder.encode(AVI_DESCRIPTION.getText().toString(),"UTF-8"),
						String.format("%d", pos_mark_sta), String.format("%d",pos_mark_end) };
				SqlStr = " INSERT OR REPLACE INTO AUDIO_NOTE ( WEB_ADDR, PLIST_INFO,  SUBJECT, DESCRIPTION, NOTE_START, NOTE_FINISH )  " + "VALUES ( ?,?,?,?,?,? )"; 
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			
		} else {
			
			System.out.println("修改記錄");
			
			array = (NSArray) rootDict.objectForKey(names1ST[edit_position]);
			try {
				SqlArgs = new Object[] { URLEncoder.encode(AVI_SUBJECT.getText().toString(),"UTF-8"),
						URLEncoder.encode(AVI_DESCRIPTION.getText().toString(),"UTF-8"),
						String.format("%d", pos_mark_sta), String.format("%d", pos_mark_end),
						array.objectAtIndex(0).toString() };
				SqlStr = 
					"UPDATE AUDIO_NOTE " +
						"SET SUBJECT = ?, " +
					"DESCRIPTION = ?, " +
					" NOTE_START = ?, " +
					"NOTE_FINISH = ? " +
					" WHERE WEB_ADDR = ? " ;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}
		System.out.println(SqlStr);
		
		if (DBhelper_EXT != null) {
			db = DBhelper_EXT.getWritableDatabase();
		}  else {        				
			db = DBhelper.getWritableDatabase();
		}      				

		db.execSQL(SqlStr, SqlArgs);
		db.close();

		// The popup is closed and cleared before the list is reloaded from the table.
		mPopupWindow.dismiss();
		mPopupWindow = null;
		
		readMARK();
	}
	
	/**
	 * Closes the popup without saving.
	 */
	public void btn_cancel(View v) {
		mPopupWindow.dismiss();
		mPopupWindow = null;
	}

	/**
	 * Finishing the activity triggers onStop, which unregisters the progress receiver.
	 */
	public void btn_back(View v) {
		this.finish();
	}
}
