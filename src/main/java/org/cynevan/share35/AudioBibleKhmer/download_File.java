/*
 * A bound service that downloads one file per request on an AsyncTask. A partial "name.down" file
 * is resumed with an HTTP Range header, and progress, completion and failure are reported as
 * broadcasts on the single bufferIntent. Clients bind, get the instance through
 * MyBinder.getService, and call DownLoadFile with a four-element array (URL, file name, directory,
 * batch flag) or Download_Batch_Next, which builds that array from the "user" shared preferences.
 * On success onPostExecute renames the ".down" file to the final name. download_AsyncTask_run and
 * download_AsyncTask_str are set in doInBackground and read when broadcasting and renaming.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dd.plist.NSArray;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;


/**
 * This is a little helper service that downloads a file from a URL and sends a broadcast of its status.
 */
public class download_File extends Service {
	private static final String TAG = "download_File";
	/**
	 * Final path of the last successful download; onPostExecute renames this path plus ".down"
	 * onto it.
	 */
	private String download_AsyncTask_str = "0";
	/**
	 * Directory plus file name of the current download, sent as the "Mp3SaveName" extra.
	 */
	private String download_AsyncTask_run = "Download";

	private String				strAudioLink			= "0";
	private int					download_status_int		= 0;
	private int					download_batch_int		= 0;

	private downloadClass_AsyncTask			download_Asy 		= null;
	private NSArray 			rootArray		= null;
	private NSArray 			DownInfo_ARY	= null;

	private final Handler 		handler 		= new Handler();
	private ContextWrapper 		intentFrom		= null;
	/**
	 * One Intent is reused for every broadcast, so extras persist: a completion broadcast still
	 * carries the last "StatusValue" and "Mp3SaveName". "buffering" is "1" for progress, "0" for
	 * done and "3" for failure.
	 */
	Intent bufferIntent = new Intent("org.cynevan.share35.AudioBibleKhmer.broadcastbuffer");
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      Log.d(TAG, "download_File onStartCommand");
      return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
      return super.onUnbind(intent);
    }

//======== Binder =========   
    public IBinder onBind(Intent intent) {
      // Clients reach the service through this binder's getService.
      return myBinder;
    }
    public MyBinder myBinder = new MyBinder();    
    
    public class MyBinder extends Binder {
      download_File getService() {
        return download_File.this;
      }
    }

//=========================================================    
    
    @Override
    public void onCreate() {
      Log.i(TAG, "download_File-->onCreate");
      super.onCreate();
    }

	//---- Download Start ----------------------------
	private Runnable DownContinue = new Runnable() {
		public void run() {
		}
	};

	private void sendBufferCompleteBroadcast() {
		bufferIntent.putExtra("buffering", "0");
		sendBroadcast(bufferIntent);
	}

	private void sendBufferFailBroadcast() {
		bufferIntent.putExtra("Mp3SaveName", download_AsyncTask_run);
		bufferIntent.putExtra("buffering", "3");
		sendBroadcast(bufferIntent);
	}
	//------ 全本下載-------------------
	public void Download_Batch_Next() {

		// Missing keys give "", e.g. no "AudioLink" starts the task with an empty URL string.
		SharedPreferences setting = this.getSharedPreferences("user", MODE_PRIVATE); // 取得设定
		String audioLink = setting.getString("AudioLink", ""); // 下载线路
		String fileSTORE = setting.getString("fileSTORE", ""); // 檔案名稱
		String sotrePATH = setting.getString("sotrePATH", ""); // 存放路徑

		DownInfo_ARY = new NSArray(4);
		DownInfo_ARY.setValue(0, audioLink);
		DownInfo_ARY.setValue(1, fileSTORE);
		DownInfo_ARY.setValue(2, sotrePATH);
		// Flag "0" marks a whole-set download, the same as index 3 of the array DownLoadFile
		// receives.
		DownInfo_ARY.setValue(3, "0");										// 全部下载
		// DebugView
		System.out.println(DownInfo_ARY.toXMLPropertyList().toString());

//======================================================
		download_Asy = new downloadClass_AsyncTask();

		String strAudioLink = DownInfo_ARY.objectAtIndex(0).toString();
		String downName = DownInfo_ARY.objectAtIndex(1).toString();
		String downPath = DownInfo_ARY.objectAtIndex(2).toString();
		String batchDOWN = DownInfo_ARY.objectAtIndex(3).toString(); // 0=全部下载  else=下载单一档

		// Unlike DownLoadFile, this does not cancel an earlier task before replacing download_Asy.
		download_Asy.execute(strAudioLink, downName, downPath, batchDOWN);
	}

	
	public void DownLoadFile(NSArray DownInfo) {
		// Cancels any earlier task first, so download_Asy refers only to the newest one.
		if (download_Asy != null) {
			download_Asy.cancel(true);
			download_Asy = null;
		}
		
		String strAudioLink = DownInfo.objectAtIndex(0).toString();
		String fileSTORE = DownInfo.objectAtIndex(1).toString();
		String sotrePATH = DownInfo.objectAtIndex(2).toString();
		String batchDOWN = DownInfo.objectAtIndex(3).toString(); // 0=全部下载  else=下载单一档
		// A new task per call, because an AsyncTask instance can be executed only once.
		download_Asy = new downloadClass_AsyncTask();
		download_Asy.execute(strAudioLink, fileSTORE, sotrePATH, batchDOWN);
	}
	
    private void sendBufferingBroadcast() {
        bufferIntent.putExtra("buffering", "1");
        // Percentage computed in doInBackground, sent as text, e.g. "25".
        bufferIntent.putExtra("StatusValue", String.format("%d",download_status_int));	// 下载百分比
        bufferIntent.putExtra("Mp3SaveName", download_AsyncTask_run);	// 下载档名
        sendBroadcast(bufferIntent);
    }

    //======================================      
    /**
     * Downloads a file asynchronously, given the URL, the file name, the target directory and a batch flag.
     * A partial download is kept as "name.down" and resumed. After each read of up to 1024 bytes it sends
     * a broadcast with the percentage done and the target file name.
     */
    class downloadClass_AsyncTask extends AsyncTask<String, Boolean, Integer> {
    	
    	String batchDOWN;
    	String CACHE_NAME = "";
        RandomAccessFile outStream = null;
    	
		@Override
		protected Integer doInBackground(String... params) {
			final String DOWN_URL 			= params[0];	// 網址
			final String S_MP3_FILENAME 	= params[1];	// 檔名
			final String S_MP3_DIR 			= params[2];	// 存放路徑
			// Plain concatenation with no separator, so this path matches cacheFile only when
			// S_MP3_DIR ends with "/"; it is used only as the broadcast name.
			final String MP3_DIR_FILENAME	= S_MP3_DIR + S_MP3_FILENAME;
			batchDOWN   					= params[3];
			download_AsyncTask_run = MP3_DIR_FILENAME;

	        File fCACHE_PATH = new File(S_MP3_DIR);
	        fCACHE_PATH.mkdirs();	// 建檔	存放路徑
			File cacheFile = new File(S_MP3_DIR, S_MP3_FILENAME);
			CACHE_NAME = cacheFile.toString();
	        // A finished file already present returns 1 with no network access, and onPostExecute
	        // still sends the completion broadcast.
	        if (cacheFile.exists()) {
	        	download_AsyncTask_str = cacheFile.toString();
	        	return 1;
	        }

			File dlFile = new File(S_MP3_DIR, S_MP3_FILENAME+".down");
			long downloadedSize = 0;
			// Resume point: the length of the existing ".down" file, 0 when there is none.
			if (dlFile.exists()) downloadedSize = dlFile.length();

			HttpURLConnection targetConn = null;
			BufferedInputStream in = null;
			try {
				URL url = new URL(DOWN_URL);
				targetConn = (HttpURLConnection) url.openConnection();

				// The first connection only checks for 200 and reads the length; any other status
				// ends the task with 0 and a failure broadcast.
				if (HttpURLConnection.HTTP_OK != targetConn.getResponseCode()) {
					targetConn.disconnect();
		            return 0;
				}

				long callTotalSize = targetConn.getContentLength();
				targetConn.disconnect();
				targetConn = (HttpURLConnection) url.openConnection();
				targetConn.setReadTimeout(6000); //set TimeOut to 6 secound
				targetConn.setRequestProperty("User-Agent", "NetFox");
				// Asks the server for the remaining bytes only, e.g. 4096 already saved sends
				// "bytes=4096-".
				targetConn.setRequestProperty("RANGE", "bytes=" + downloadedSize + "-");

				in = new BufferedInputStream(targetConn.getInputStream());
				// A server that ignores the Range header answers 200 with the whole file, which
				// then starts again from the beginning of the file.
				if (targetConn.getResponseCode() == HttpURLConnection.HTTP_OK) downloadedSize = 0;
                outStream = new RandomAccessFile(dlFile,"rw");
                // Appends after the bytes already saved, matching the Range request.
                outStream.seek(downloadedSize);

				byte[] buff = new byte[1024];
				int availableBuf = 0;

				// download, until the end or until DownLoadFile cancels this task
				while (!isCancelled() && (availableBuf = in.read(buff)) != -1) {
					outStream.write(buff, 0, availableBuf);
					downloadedSize += availableBuf;
					// Percentage against the total from the first request, e.g. 250000 of 1000000
					// gives 25.
					if (callTotalSize > 0) download_status_int = (int) (downloadedSize*100/callTotalSize);
					sendBufferingBroadcast();
				}

				in.close();
                outStream.close();
                targetConn.disconnect();
			} catch (IOException e) {
				try {
					if (outStream != null) outStream.close();
					if (in != null) in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if (targetConn != null) targetConn.disconnect();
				e.printStackTrace();
				
				return 0; // failure
			}

        	// Records the final name only on success, for onPostExecute to rename onto.
        	download_AsyncTask_str = CACHE_NAME;
			return 1; // OK
		}

		@Override
		protected void onPostExecute(Integer resultCode) {
			// All done, update UI
			if (resultCode == 1) {
				System.out.println("DownLoad: OK....");
				// 從下載區 到 暫存區 		  // /data/data/org.cynevan.share35.AudioBibleKhmer/cache/GOD_COMFORT_KHM_A/01/GEN_1_004.mp3.down
				File oldfile =new File(download_AsyncTask_str+".down");
				File newfile =new File(download_AsyncTask_str);
				oldfile.renameTo(newfile);

				// Clears the stored request info before the completion broadcast is sent.
				DownInfo_ARY = null;		// 刪掉下载记录
				sendBufferCompleteBroadcast();
			} else {
				System.out.println("DownLoad: FAIL..");
				sendBufferFailBroadcast();
			}
		}
    }    
}
