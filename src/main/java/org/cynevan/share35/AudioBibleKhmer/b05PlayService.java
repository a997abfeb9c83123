/*
 * Plays the list that the menus save in the private file named by a01toa02_plist: item
 * PlayIndexID of rootArray, from the downloaded file under the files directory when it is there,
 * else from its address. It follows the "controlevent" and "sendseekbar" broadcasts of the
 * screens, repeats between the A-B marks set by B09mark and reports its progress by the
 * "seekprogress" broadcast every second.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;

import java.io.File;

/**
 * An unbound started service. The screens control it only through broadcasts and the shared
 * statics in b03player.
 */
public class b05PlayService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	/**
	 * Reloaded from the list file on every start command.
	 */
	public static NSArray rootArray = null;
	public static int conf_mark_stat = 0;      // A 點 (毫秒)
	public static int conf_mark_endx = 0;      // B 點 (毫秒)
	public static int conf_mark_play = 0;      // 1: A-B 重複播放

	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1;

	private MediaPlayer mediaPlayer = null;
	/**
	 * Replaced by the stored MediaServer setting in getConfig when that row exists.
	 */
	private String AudioServer = "audio-server.example";
	private String DataSource = null;
	private final Handler handler = new Handler();
	private final Intent seekIntent = new Intent("org.cynevan.share35.AudioBibleKhmer.seekprogress");

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(ctrlReceiver, new IntentFilter("org.cynevan.share35.AudioBibleKhmer.controlevent"));
		registerReceiver(seekReceiver, new IntentFilter("org.cynevan.share35.AudioBibleKhmer.sendseekbar"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Settings and list are reloaded on every start, so a new list or a changed server takes
		// effect.
		getConfig();
		try {
			rootArray = (NSArray) PropertyListParser.parse(openFileInput(getString(R.string.a01toa02_plist)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 呼叫端以字串或整數傳入 PlayIndexID
		Object index = intent == null ? null : intent.getExtras() == null ? null : intent.getExtras().get("PlayIndexID");
		if (index != null) b03player.PlayIndexID = Integer.parseInt(index.toString());
		// With no list there is nothing to play, so the service stops itself.
		if (rootArray == null || rootArray.count() == 0) {
			stopSelf();
			return START_NOT_STICKY;
		}
		playItem(b03player.PlayIndexID);
		// START_NOT_STICKY: if the process is killed, the system does not restart the service to
		// resume playback.
		return START_NOT_STICKY;
	}

	// 讀取伺服器設定
	private void getConfig() {
		SQLiteDatabase db = new DBOpenHelper(this, dbDBNAME, null, dbVERSION).getWritableDatabase();
		Cursor c = db.rawQuery("SELECT FIELD_DATA FROM FIELDS WHERE FIELD_NAME = ?", new String[]{"MediaServer"});
		if (c.moveToNext()) AudioServer = c.getString(0);
		c.close();
		db.close();
	}

	// 已下載的檔案，否則為網址
	public String sourceOf(NSArray item) {
		// Element 2 is the file name. Its first three characters name the subfolder and the text
		// after position 4 names the file: "abc/x.mp3" maps to files/abc/x.mp3. A file shorter
		// than 10 bytes counts as absent.
		String fileName = item.objectAtIndex(2).toString();
		File file = new File(getFilesDir().getPath() + "/" + fileName.substring(0, 3), fileName.substring(4));
		if (file.exists() && file.length() >= 10) return file.getPath();
		String url = item.objectAtIndex(1).toString();
		// Element 1 is the address after a four-character prefix, with SERVERIP2 replaced by the
		// configured server.
		return url.substring(4).replace("SERVERIP2", AudioServer);
	}

	private void playItem(int index) {
		// Any out-of-range index falls back to the first item.
		if (index < 0 || index >= rootArray.count()) index = 0;
		b03player.PlayIndexID = index;
		// The old player and its progress loop are stopped before a new player is built.
		releasePlayer();
		DataSource = sourceOf((NSArray) rootArray.objectAtIndex(index));
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		try {
			mediaPlayer.setDataSource(DataSource);
			// Preparing asynchronously keeps network sources from blocking; onPrepared starts the
			// playback.
			mediaPlayer.prepareAsync();
			b03player.boolPlayIsPause = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getDataSource() {
		return DataSource;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// In A-B mode playback begins at the A mark.
		if (conf_mark_play == 1) mp.seekTo(conf_mark_stat);
		// Starts only if no pause arrived while preparing.
		if (!b03player.boolPlayIsPause) mp.start();
		// Removing before posting keeps exactly one progress loop running.
		handler.removeCallbacks(sendProgress);
		handler.post(sendProgress);
	}

	// 播完換下一個
	@Override
	public void onCompletion(MediaPlayer mp) {
		// After the last item playback wraps to the first.
		playItem((b03player.PlayIndexID + 1) % rootArray.count());
	}

	private final Runnable sendProgress = new Runnable() {
		@Override
		public void run() {
			if (mediaPlayer == null) return;
			int position = mediaPlayer.getCurrentPosition();
			// A-B 重複
			if (conf_mark_play == 1 && conf_mark_endx > conf_mark_stat && position >= conf_mark_endx) {
				mediaPlayer.seekTo(conf_mark_stat);
				position = conf_mark_stat;
			}
			seekIntent.putExtra("mediamax", String.valueOf(mediaPlayer.getDuration()));
			seekIntent.putExtra("counter", String.valueOf(position));
			seekIntent.putExtra("PlayIndexID", String.valueOf(b03player.PlayIndexID));
			sendBroadcast(seekIntent);
			// Reschedules itself every second until releasePlayer removes it.
			handler.postDelayed(this, 1000);
		}
	};

	private final BroadcastReceiver ctrlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String userCTRL = intent.getStringExtra("userCTRL");
			if (userCTRL == null || mediaPlayer == null) return;
			// next and prev use the same wrap-around arithmetic as the screen.
			int count = rootArray.count();
			if (userCTRL.equals("play")) {
				b03player.boolPlayIsPause = false;
				mediaPlayer.start();
			} else if (userCTRL.equals("pause")) {
				b03player.boolPlayIsPause = true;
				mediaPlayer.pause();
			} else if (userCTRL.equals("next")) {
				playItem((b03player.PlayIndexID + 1) % count);
			} else if (userCTRL.equals("prev")) {
				playItem((b03player.PlayIndexID + count - 1) % count);
			}
		}
	};

	private final BroadcastReceiver seekReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The position is in the units of the seek bar, whose max is the duration sent in
			// seekprogress; a missing extra seeks to 0.
			if (mediaPlayer != null) mediaPlayer.seekTo(intent.getIntExtra("seekpos", 0));
		}
	};

	private void releasePlayer() {
		handler.removeCallbacks(sendProgress);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Resets the shared flag so the screen shows the play icon after the service ends.
		b03player.boolPlayIsPause = true;
		unregisterReceiver(ctrlReceiver);
		unregisterReceiver(seekReceiver);
		super.onDestroy();
	}
}
