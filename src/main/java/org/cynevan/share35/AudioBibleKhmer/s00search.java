/*
 * Searches one Bible text database for a keyword, optionally limited to a set of book numbers, and
 * lists the hits as "book chapter:verse text". A tapped hit opens its chapter in b04ShowText.
 * Settings are reread from FIELDS on every onStart, so changes made in s01range and s02MarkSearch
 * show on return. Each search writes its keyword and range back to FIELDS. On first use the
 * version database is copied from the assets into the files directory. HitArray keeps the hits in
 * list order, so a list position indexes it directly.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

// 經文搜尋: 在 VERLANG_5 版本的經文中找關鍵字，範圍由 s01range 選定，關鍵字可存入 s02MarkSearch
public class s00search extends Activity {

	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1;
	private static final int unusePOSITION = 9999;       // 純顯示不播放的標記

	private DBOpenHelper DBhelper = null;
	private EditText edit_key;
	private TextView search_info;
	private ListView mainListView;

	private String SearchKeyWord = "";
	/**
	 * "0" selects book mode and any other value selects group mode; the mode picks the range file
	 * and how its entries are read.
	 */
	private String modeSwitch = "0";
	private int VERLANG_5 = 0;
	private int var_FONT_SIZE = 15;
	private String DBname = "";
	/**
	 * Maps each book number to its shown name, the first element of that book's array in the
	 * asset.
	 */
	private HashMap<Integer, String> BookNames = new HashMap<Integer, String>();
	private ArrayList<String[]> HitArray = new ArrayList<String[]>();   // book, chapter, verse, content

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.s00search);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_back);
		((TextView) findViewById(R.id.title_txt)).setText(R.string.str_search);

		DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
		edit_key = (EditText) findViewById(R.id.search_key);
		search_info = (TextView) findViewById(R.id.search_info);
		mainListView = (ListView) findViewById(R.id.list);
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openChapter(HitArray.get(position));
			}
		});
		// 書名: tra_books_66_zh.plist 的鍵值前三碼為書卷編號
		try {
			NSDictionary booksDict = (NSDictionary) PropertyListParser.parse(getAssets().open("tra_books_66_zh.plist"));
			for (String grp : booksDict.allKeys()) {
				NSDictionary sub = (NSDictionary) booksDict.objectForKey(grp);
				for (String book : sub.allKeys()) {
					// Parses the three-digit key prefix, so a key starting "040" maps to book 40.
					BookNames.put(Integer.parseInt(book.substring(0, 3)), ((NSArray) sub.objectForKey(book)).objectAtIndex(0).toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// s01range / s02MarkSearch 改過的設定在回到本頁時讀回
		getConfig();
		edit_key.setText(SearchKeyWord);
		search_info.setText(getString(R.string.str_range) + ": " + RangeText(readRange()));
	}

	// 讀出資料庫中的設定值
	public void getConfig() {
		// Local default: if neither VERLANG_5 nor VERLANG_1 is stored, version 1 is used.
		int VERLANG_1 = 1;
		SQLiteDatabase db = DBhelper.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN "
				+ "( 'SearchKeyWord' , 'modeSwitch' , 'VERLANG_1' , 'VERLANG_5' , 'var_FONT_SIZE' )", null);
		while (c.moveToNext()) {
			String name = c.getString(0);
			String data = c.getString(1);
			if (name.equals("SearchKeyWord")) SearchKeyWord = data;
			if (name.equals("modeSwitch")) modeSwitch = data;
			if (name.equals("VERLANG_1")) VERLANG_1 = Integer.parseInt(data);
			if (name.equals("VERLANG_5")) VERLANG_5 = Integer.parseInt(data);
			if (name.equals("var_FONT_SIZE")) var_FONT_SIZE = Integer.parseInt(data);
		}
		c.close();
		db.close();
		// 未選搜尋版本時用第一個閱讀版本
		if (VERLANG_5 < 1) VERLANG_5 = VERLANG_1;
		try {
			NSDictionary langDict = (NSDictionary) PropertyListParser.parse(getAssets().open("bibledb/bibleLang_config.plist"));
			// The version number indexes the language config's keys, and that key without its
			// four-character prefix names both the database file and its table. An index out of
			// range leaves DBname unchanged.
			DBname = langDict.allKeys()[VERLANG_5].substring(4);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// s01range 選的範圍: 書卷模式為書卷編號，群組模式為 "起-迄" 書卷編號；空集合表示全部
	public TreeSet<Integer> readRange() {
		TreeSet<Integer> books = new TreeSet<Integer>();
		try {
			NSDictionary rangeDict = (NSDictionary) PropertyListParser.parse(DCSTools.read_file(this, rangeFile()).getBytes());
			for (String key : rangeDict.allKeys()) {
				// 書卷模式: 鍵值前三碼為書卷編號；群組模式: 值為 "起-迄"
				String[] se = (modeSwitch.equals("0") ? key.substring(0, 3) : rangeDict.objectForKey(key).toString()).split("-");
				int last = Integer.parseInt(se[se.length - 1].trim());
				for (int b = Integer.parseInt(se[0].trim()); b <= last; b++) books.add(b);
			}
		} catch (Exception e) {
			// 檔案不存在或無法解析: 搜尋全部
		}
		return books;
	}

	// s01range 依模式存放選擇的檔案
	public String rangeFile() {
		return modeSwitch.equals("0") ? "BooksInfo.plist" : "GroupInfo.plist";
	}

	public String RangeText(TreeSet<Integer> books) {
		if (books.isEmpty()) return getString(R.string.str_range_all);
		StringBuilder sb = new StringBuilder();
		// Joins the numbers in ascending TreeSet order: {41,40} gives "40,41".
		for (Integer b : books) sb.append(sb.length() > 0 ? "," : "").append(b);
		return sb.toString();
	}

	public void btn_search(View v) {
		String key = edit_key.getText().toString().trim();
		if (key.length() == 0) {
			Toast.makeText(this, R.string.str_no_keyword, Toast.LENGTH_SHORT).show();
			return;
		}
		TreeSet<Integer> books = readRange();
		SQLiteDatabase db = DBhelper.getWritableDatabase();
		DCSTools.update_database(db, "SearchKeyWord", key);
		// The range is stored as its shown text, either "40,41" or the all-books string.
		DCSTools.update_database(db, "SearchRange", RangeText(books));
		db.close();
		SearchKeyWord = key;
		doSearch(key, books);
	}

	public void doSearch(String key, TreeSet<Integer> books) {
		HitArray.clear();
		File dbFile = new File(getFilesDir(), "bibledb/" + DBname + ".sqlite");
		// 第一次使用時，把 APK 內附的版本複製到 bibledb 目錄
		if (!dbFile.exists()) {
			try {
				InputStream in = getAssets().open("bibledb/" + DBname + ".sqlite");
				// Creates the bibledb folder before writing into it.
				dbFile.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(dbFile);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
				out.close();
				in.close();
			} catch (IOException e) {
				// A partial copy is deleted, so the next check finds no file and reports it.
				dbFile.delete();
			}
		}
		if (!dbFile.exists()) {
			Toast.makeText(this, R.string.str_no_bible, Toast.LENGTH_LONG).show();
		} else {
			ArrayList<String> args = new ArrayList<String>();
			// The keyword is bound with % on both sides, so it matches anywhere in a verse; a % or
			// _ typed by the user also works as a wildcard.
			args.add("%" + key + "%");
			String sql = "SELECT c4book_no, c5chapter_no, c6verse_no, c1content FROM " + DBname + " WHERE c1content LIKE ?";
			if (!books.isEmpty()) {
				StringBuilder in = new StringBuilder();
				for (Integer b : books) {
					// One placeholder per book: books {40,41} give "?,?", with args "40" and "41"
					// after the keyword.
					in.append(in.length() > 0 ? ",?" : "?");
					args.add(String.valueOf(b));
				}
				sql += " AND c4book_no IN (" + in + ")";
			}
			// Adding 0 forces numeric order for values stored as text, so chapter 10 comes after
			// 9, not after 1.
			sql += " ORDER BY c4book_no + 0, c5chapter_no + 0, c6verse_no + 0";
			SQLiteDatabase bible = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = bible.rawQuery(sql, args.toArray(new String[0]));
			while (c.moveToNext()) {
				HitArray.add(new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) });
			}
			c.close();
			bible.close();
		}
		// Rows are built in HitArray order, so onItemClick's position picks the same hit.
		String[] rows = new String[HitArray.size()];
		for (int i = 0; i < rows.length; i++) {
			String[] hit = HitArray.get(i);
			rows[i] = BookName(hit[0]) + " " + hit[1] + ":" + hit[2] + " " + hit[3];
		}
		mainListView.setAdapter(new ArrayAdapter<String>(this, R.layout.row01b, R.id.weekofday, rows) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(R.id.weekofday)).setTextSize((float) var_FONT_SIZE);
				return row;
			}
		});
		search_info.setText(getString(R.string.str_range) + ": " + RangeText(books) + "  (" + rows.length + ")");
	}

	public String BookName(String bookNo) {
		String name = BookNames.get(Integer.parseInt(bookNo));
		// A book number with no known name shows as the number itself.
		return name == null ? bookNo : name;
	}

	// 搜尋結果開啟 b04ShowText 的該章 (純顯示)
	public void openChapter(String[] hit) {
		String CHAP_NAME = BookName(hit[0]) + " " + hit[1];
		// Book and chapter joined by a comma: book 40, chapter 3 gives "40,3".
		String CHAP_VERS = hit[0] + "," + hit[1];
		// A one-item list in the player's format: the title with a four-character prefix, empty
		// address and file fields, then "book,chapter". It overwrites the list file that b03player
		// and b05PlayService read.
		NSArray row = new NSArray(new NSString("000 " + CHAP_NAME), new NSString(""), new NSString(""), new NSString(CHAP_VERS));
		NSArray list = new NSArray(row);
		DCSTools.write_file(this, getString(R.string.a01toa02_plist), list.toXMLPropertyList());
		NSDictionary OutDict = new NSDictionary();
		OutDict.put("PlayIndexID", row);
		Bundle bundle = new Bundle();
		bundle.putString("CHAP_NAME", CHAP_NAME);
		bundle.putString("CHAP_VERS", CHAP_VERS);
		bundle.putInt("PlayIndexID", unusePOSITION);
		bundle.putString("OutDict", OutDict.toXMLPropertyList());
		Intent intent = new Intent();
		intent.setClass(s00search.this, b04ShowText.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void btn_range(View v) {
		Intent intent = new Intent();
		intent.setClass(s00search.this, s01range.class);
		startActivity(intent);
	}

	public void btn_mark_search(View v) {
		Intent intent = new Intent();
		intent.setClass(s00search.this, s02MarkSearch.class);
		startActivity(intent);
	}

	// 目前的關鍵字與範圍存入 KeyBookMark.plist (s02MarkSearch 的格式)
	public void btn_mark_add(View v) {
		String key = edit_key.getText().toString().trim();
		if (key.length() == 0) {
			Toast.makeText(this, R.string.str_no_keyword, Toast.LENGTH_SHORT).show();
			return;
		}
		NSDictionary markDict = new NSDictionary();
		try {
			markDict = (NSDictionary) PropertyListParser.parse(DCSTools.read_file(this, "KeyBookMark.plist").getBytes());
		} catch (Exception e) {
			// 尚無書籤檔
		}
		// Keeps markDict non-null in case the parse result is null.
		if (markDict == null) markDict = new NSDictionary();
		// The millisecond time serves as both the dictionary key and the file-name suffix, so each
		// saved search gets its own range file.
		String stamp = String.valueOf(System.currentTimeMillis());
		String fileName = "KeyMark_" + stamp + ".plist";
		String rangePlist = DCSTools.read_file(this, rangeFile());
		// Copies the current range file, or an empty dictionary when there is none, so the saved
		// search keeps its own range.
		DCSTools.write_file(this, fileName, rangePlist.length() > 0 ? rangePlist : new NSDictionary().toXMLPropertyList());
		// Detail format is version, mode, hit count of the last search and database name, then
		// "#mode#keyword": version 2, mode 0, 12 hits, database X and keyword light give
		// "2,0,12,X#0#light".
		String detail = VERLANG_5 + "," + modeSwitch + "," + HitArray.size() + "," + DBname + "#" + modeSwitch + "#" + key;
		markDict.put(stamp, new NSArray(new NSString(fileName), new NSString(detail)));
		DCSTools.write_file(this, "KeyBookMark.plist", markDict.toXMLPropertyList());
		Toast.makeText(this, R.string.str_saved, Toast.LENGTH_SHORT).show();
	}

	public void btn_back(View v) {
		finish();
	}
}
