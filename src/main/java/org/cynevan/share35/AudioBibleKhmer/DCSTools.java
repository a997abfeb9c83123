/*
 * Shared helpers of the screens: the purchase product id, MD5 digests, connection checks, small
 * files in the app's private storage and the FIELDS settings rows of b02config.db.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Static helpers only; faceTYPE_this is the one mutable value, and any screen can read or change
 * it.
 */
public class DCSTools {

	// 全文檢視的購買項目
	public static final String SKU_PREMIUM = "premium_text";

	// c01menu 使用的字型 (assets 內的路徑)，空字串為系統預設字型
	public static String faceTYPE_this = "";

	/**
	 * Hashes the bytes and writes each digest byte as two lowercase hex digits, masked to 0-255,
	 * so the 16-byte MD5 digest gives a 32-character string. If the digest fails, the result is an
	 * empty string.
	 */
	public static String getMD5(byte[] source) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(source);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	// 網際網路連線狀況檢測
	public static boolean haveInternet(ConnectivityManager conMgr) {
		// A null manager counts as offline instead of throwing.
		NetworkInfo info = conMgr == null ? null : conMgr.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// 伺服器是否回應
	public static boolean chcheck_Connect(String url) {
		// Sends a HEAD request, so only headers come back. Only status 200 counts as reachable.
		// Any exception, such as a bad URL or the 6-second connect timeout, returns false.
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(6000);
			conn.setRequestMethod("HEAD");
			int code = conn.getResponseCode();
			conn.disconnect();
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			return false;
		}
	}

	// 網址的空白等字元轉碼
	public static String WebAddressFormat(String url) {
		// Only spaces are escaped: " a b.mp3 " becomes "a%20b.mp3", and other characters pass
		// through unchanged.
		return url.trim().replace(" ", "%20");
	}

	/**
	 * Reads the whole private file in 4 KB chunks and decodes it as UTF-8. A missing or unreadable
	 * file yields an empty string.
	 */
	public static String read_file(Context context, String fileName) {
		try {
			InputStream in = context.openFileInput(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * MODE_PRIVATE without append replaces any earlier content. Failures are only logged.
	 */
	public static void write_file(Context context, String fileName, String data) {
		try {
			OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(data.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void remove_file(Context context, String fileName) {
		context.deleteFile(fileName);
	}

	// 寫入 FIELDS 的一筆設定
	public static void update_database(SQLiteDatabase db, String fieldName, String fieldData) {
		ContentValues values = new ContentValues();
		values.put("FIELD_NAME", fieldName);
		values.put("FIELD_DATA", fieldData);
		// CONFLICT_REPLACE makes this an upsert when FIELD_NAME is unique: a setting saved again
		// replaces its old row instead of adding a second one.
		db.insertWithOnConflict("FIELDS", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
