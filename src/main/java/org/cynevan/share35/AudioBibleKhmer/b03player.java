/*
 * The audio player screen. It shows the list that the menus save in the private file named by
 * a01toa02_plist, with the title (PlayTitleSTR) and the item (PlayIndexID) they record in FIELDS,
 * and drives b05PlayService with its play/pause, previous, next and seek controls. purchase_info
 * reads the purchase record that the other screens compare with DCSTools.getMD5.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.ActivityManager;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * PlayIndexID and boolPlayIsPause are statics shared with b05PlayService, which changes them as it
 * plays. showList redraws the list and the play icon from them.
 */
public class b03player extends ListActivity implements SeekBar.OnSeekBarChangeListener {

	/**
	 * True while nothing is meant to play. act_play toggles it, and the service sets it on play,
	 * pause and destroy.
	 */
	public static boolean boolPlayIsPause = true;
	/**
	 * Zero-based index of the current item in both rootArray and TitleOfArray.
	 */
	public static int PlayIndexID = 0;
	/**
	 * Trimmed text of the purchase file. purchase_info resets it on every call.
	 */
	public static String isBuyTEXT = "";

	// 購買記錄檔
	public static final String PURCHASE_FILE = "purchase_info.dat";

	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1;

	private DBOpenHelper DBhelper = null;
	private NSArray rootArray = null;
	private String[] TitleOfArray = new String[0];
	private String PlayTitleSTR = "";
	private SeekBar seekBar;
	private TextView str_timeStart;
	private TextView str_timeLeft;
	/**
	 * One intent is reused for every send; putExtra overwrites the previous value each time.
	 */
	private final Intent ctrlIntent = new Intent("org.cynevan.share35.AudioBibleKhmer.controlevent");
	private final Intent seekIntent = new Intent("org.cynevan.share35.AudioBibleKhmer.sendseekbar");

	// 讀取購買記錄，沒有記錄檔時為未購買
	public static void purchase_info(String filesDirPath) {
		// Cleared first, so a missing or unreadable file leaves the not-bought state.
		isBuyTEXT = "";
		File file = new File(filesDirPath, PURCHASE_FILE);
		if (!file.exists()) return;
		try {
			FileInputStream in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int n = in.read(data);
			in.close();
			// Math.max turns a read result of -1, which an empty file gives, into length 0, and so
			// an empty string.
			isBuyTEXT = new String(data, 0, Math.max(n, 0), "UTF-8").trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.b03player);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_play);

		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(this);
		str_timeStart = (TextView) findViewById(R.id.str_timeStart);
		str_timeLeft = (TextView) findViewById(R.id.str_timeLeft);

		DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
		// Stored values are read before the extras, so an explicit PlayIndexID extra wins.
		getConfig();
		// 呼叫端可以直接指定播放第幾集
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("PlayIndexID")) PlayIndexID = extras.getInt("PlayIndexID");

		try {
			rootArray = (NSArray) PropertyListParser.parse(openFileInput(getString(R.string.a01toa02_plist)));
			TitleOfArray = new String[rootArray.count()];
			for (int i = 0; i < rootArray.count(); i++) {
				// Element 0 of each item is its title with a four-character prefix: "000 John 3"
				// shows as "John 3".
				TitleOfArray[i] = ((NSArray) rootArray.objectAtIndex(i)).objectAtIndex(0).toString().substring(4);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A stale index, such as one left from a longer list, or any index when the list failed to
		// load, falls back to the first item.
		if (PlayIndexID >= TitleOfArray.length) PlayIndexID = 0;
		((TextView) findViewById(R.id.title_txt)).setText(PlayTitleSTR);
		showList();
		// Registered here and unregistered in onDestroy, so progress updates reach the screen only
		// while it exists.
		registerReceiver(progressReceiver, new IntentFilter("org.cynevan.share35.AudioBibleKhmer.seekprogress"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(progressReceiver);
		super.onDestroy();
	}

	private void getConfig() {
		SQLiteDatabase db = DBhelper.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT FIELD_NAME, FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN ('PlayTitleSTR', 'PlayIndexID')", null);
		while (c.moveToNext()) {
			if (c.getString(0).equals("PlayTitleSTR")) PlayTitleSTR = c.getString(1);
			// Settings are stored as text, so the index is parsed.
			if (c.getString(0).equals("PlayIndexID")) PlayIndexID = Integer.parseInt(c.getString(1));
		}
		c.close();
		db.close();
	}

	private void showList() {
		setListAdapter(new ArrayAdapter<String>(this, R.layout.row01play, R.id.weekofday, TitleOfArray) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A fresh row is inflated each time, with convertView ignored, so only the current
				// item gets the highlighted row01playc layout.
				View row = getLayoutInflater().inflate(position == PlayIndexID ? R.layout.row01playc : R.layout.row01play, parent, false);
				((TextView) row.findViewById(R.id.weekofday)).setText(String.format("%d.", position + 1) + TitleOfArray[position]);
				return row;
			}
		});
		setSelection(PlayIndexID);
		((ImageButton) findViewById(R.id.btn_Play)).setImageResource(boolPlayIsPause ? R.mipmap.btn_play : R.mipmap.btn_pause);
	}

	// 點選某一集：從該集開始播放
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		playFrom(position);
	}

	private void playFrom(int index) {
		// The shared state is set before the service starts. The service reads the index from the
		// extra and begins preparing at once.
		PlayIndexID = index;
		boolPlayIsPause = false;
		Intent svc = new Intent(this, b05PlayService.class);
		// Sent as a String. The service parses the extra with toString and parseInt, so an int
		// would work as well.
		svc.putExtra("PlayIndexID", String.valueOf(index));
		startService(svc);
		showList();
	}

	boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Matches running service class names against b05PlayService; Integer.MAX_VALUE asks for
		// every running service.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (b05PlayService.class.getName().equals(service.service.getClassName())) return true;
		}
		return false;
	}

	public void act_play(View v) {
		if (TitleOfArray.length == 0) return;
		// With no service running, play starts the current item instead of toggling.
		if (!isMyServiceRunning()) {
			playFrom(PlayIndexID);
			return;
		}
		boolPlayIsPause = !boolPlayIsPause;
		// The state after the toggle is sent, so true here means the user just paused.
		ctrlIntent.putExtra("userCTRL", boolPlayIsPause ? "pause" : "play");
		sendBroadcast(ctrlIntent);
		showList();
	}

	public void act_next(View v) {
		if (TitleOfArray.length == 0) return;
		// Wraps around: with 5 items, index 4 goes to 0.
		playFrom((PlayIndexID + 1) % TitleOfArray.length);
	}

	public void act_prev(View v) {
		if (TitleOfArray.length == 0) return;
		// Adding the length before the modulo keeps the result non-negative: with 5 items, index 0
		// gives (0+5-1)%5 = 4.
		playFrom((PlayIndexID + TitleOfArray.length - 1) % TitleOfArray.length);
	}

	// A-B 標記
	public void btn_mark_pt(View v) {
		if (rootArray == null) return;
		NSDictionary OutDict = new NSDictionary();
		// The whole current item array goes to B09mark under the key PlayIndexID, as XML, together
		// with the title.
		OutDict.put("PlayIndexID", rootArray.objectAtIndex(PlayIndexID));
		Intent intent = new Intent(this, B09mark.class);
		intent.putExtra("PlayTitleSTR", PlayTitleSTR);
		intent.putExtra("OutDict", OutDict.toXMLPropertyList());
		startActivity(intent);
	}

	// 加入書籤: 目前播放的項目存成 a04book 讀取的 BOOKMARK 列, 同一位址只留一列
	public void btn_bookmark_add(View v) {
		if (rootArray == null) return;
		NSArray item = (NSArray) rootArray.objectAtIndex(PlayIndexID);
		try {
			SQLiteDatabase db = DBhelper.getWritableDatabase();
			// WEB_ADDR is the address without its four-character prefix. The title without its
			// prefix and the raw file name are URL-encoded, the full item is stored as XML, and
			// the fourth data column stays empty.
			db.execSQL("INSERT OR REPLACE INTO BOOKMARK (WEB_ADDR, FIELD_DATA1, FIELD_DATA2, FIELD_DATA3, FIELD_DATA4) VALUES (?, ?, ?, ?, ?)",
					new Object[] { item.objectAtIndex(1).toString().substring(4),
							URLEncoder.encode(item.objectAtIndex(0).toString().substring(4), "UTF-8"),
							item.toXMLPropertyList(), "",
							URLEncoder.encode(item.objectAtIndex(2).toString(), "UTF-8") });
			db.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Toast.makeText(this, R.string.str_bookmark_added, Toast.LENGTH_SHORT).show();
	}

	public void btn_back(View v) {
		finish();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags are forwarded; otherwise each setProgress from progressReceiver would
		// send the position back to the service.
		if (!fromUser) return;
		seekIntent.putExtra("seekpos", progress);
		sendBroadcast(seekIntent);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Extras arrive as strings: the player's duration, its position, and its current
			// index.
			int max = Integer.parseInt(intent.getStringExtra("mediamax"));
			int counter = Integer.parseInt(intent.getStringExtra("counter"));
			seekBar.setMax(max);
			seekBar.setProgress(counter);
			str_timeStart.setText(B09mark.sectoTimeStr(counter));
			// Shows the remaining time: max 60000 and counter 15000 show the time string for
			// 45000, after a minus sign.
			str_timeLeft.setText("-" + B09mark.sectoTimeStr(max - counter));
			int index = Integer.parseInt(intent.getStringExtra("PlayIndexID"));
			// Redraws only when the service has moved to another item, for example after a track
			// finishes.
			if (index != PlayIndexID) {
				PlayIndexID = index;
				showList();
			}
		}
	};
}
