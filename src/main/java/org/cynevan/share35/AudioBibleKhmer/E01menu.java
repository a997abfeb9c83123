/*
 * Shows the hymn categories from the c02.plist asset as a list and opens E02menu for the tapped
 * one. It passes that category's value as XML, plus its shown title. rootDict, names1ST and
 * TitleOfArray are filled once in onCreate and read again on each click. names1ST and TitleOfArray
 * stay parallel, so a list position picks the matching key.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

// 詩歌主選單: 讀取 assets 的 c02.plist，每個分類開啟 E02menu
public class E01menu extends ListActivity {

    /**
     * Starts empty, so a failed parse gives an empty list instead of a null dereference.
     */
    private NSDictionary rootDict = new NSDictionary();
    private String[] names1ST = new String[0];
    private String[] TitleOfArray = new String[0];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, and setFeatureInt after it, for
        // the custom title bar to take effect.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.a01menu);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title);
        ((TextView) findViewById(R.id.title_txt)).setText(R.string.E02menu);
        try {
            rootDict = (NSDictionary) PropertyListParser.parse(getAssets().open("c02.plist"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
        }
        // 鍵值的前四個字元是排序用的編號
        names1ST = rootDict.allKeys();
        TitleOfArray = new String[names1ST.length];
        for (int i = 0; i < names1ST.length; i++) {
            // Drops the four-character ordering prefix: "0001Hymns" shows as "Hymns".
            TitleOfArray[i] = names1ST[i].substring(4);
        }
        setListAdapter(new ArrayAdapter<String>(this, R.layout.row01b, R.id.weekofday, TitleOfArray));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Bundle bdlc = new Bundle();
        // The tapped position indexes names1ST, which is parallel to the shown titles, so the
        // right category value is serialized.
        bdlc.putString("plistXML", rootDict.objectForKey(names1ST[position]).toXMLPropertyList());
        bdlc.putString("TitleSTR", TitleOfArray[position]);
        Intent intent = new Intent();
        intent.setClass(E01menu.this, E02menu.class);
        intent.putExtras(bdlc);
        startActivity(intent);
    }

    public void btn_back(View v) {
        this.finish();
    }

    public void btn_config(View v) {
        Intent intent = new Intent();
        intent.setClass(E01menu.this, b02config.class);
        startActivity(intent);
    }
}
