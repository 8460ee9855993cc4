/*
 * Shows the settings screen from setting_preference and rewrites the titles and summaries of four
 * list preferences to match their stored values. onResume registers this fragment as a
 * SharedPreferences listener and refreshes every summary. onPause unregisters it, so stored
 * changes update the text only while the screen is visible. Tapping blog_filter_setting swaps in
 * SubPreferenceFragment on the back stack.
 */
package com.obrinia.android;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

public class SettingPreferenceFragment extends PreferenceFragment 
                                       implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener  {
	CommonParam commonParam;

    public SettingPreferenceFragment(){
    	this.commonParam = CommonParam.getInstance();
    }

    //導入の最初に動作
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_preference);
        final Preference blogFilterSetting = findPreference("blog_filter_setting");
        // Only this preference gets the click listener, so onPreferenceClick sees just its key.
        blogFilterSetting.setOnPreferenceClickListener(this);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    }

    //フラグメントのViewオブジェクト生成に動作
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    }
    
    //SettingPreferenceFragmentに戻ってきた際の動作
    @Override
    public void onResume() {
        super.onResume();
        //要約の読込
		SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
		//イベントリスナ登録
		sp.registerOnSharedPreferenceChangeListener(this);
		//要約の更新
		setSummaries(sp);
    }

    @Override
    public void onPause() {
    	//イベントリスナの登録を解除する
        super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * 「要約」を設定し直す
     *  リスト表記の場合、選択項目となった値に対応するインデックスは、エントリとは関係のない値
     *  そこで表記に対応した値を取り出して使う
     */
    private void setSummaries(SharedPreferences sp) {
    	//リソース読込用
    	Resources res = getResources();
    	//お気に入り保存数読込
    	String list = sp.getString("key_list_num_of_favorite", String.valueOf(100));
    	// Stored values are numeric strings, with "100" used when the key is missing; the parsed
    	// number drives the summary choice below.
    	int favorite_num = Integer.parseInt(list);
    	//お気に入り保存数表示
        String[] entryValues = res.getStringArray(R.array.entry_num_of_favorite_values);
        String[] entries = res.getStringArray(R.array.entry_num_of_favorite);
        // The value and entry arrays are parallel: a match at index i shows entries[i], and no
        // match leaves the raw stored value in the title.
        for(int i=0; i < entryValues.length; i++) {
            if(entryValues[i].equals(list)) {
            	list = entries[i];
            	break;
            }
        }
        //先頭にも保存数だけ表示
        findPreference("key_list_num_of_favorite").setTitle("お気に入り保存件数：" + list);
        // A limit of 200 shows the performance warning; 100 or less says the oldest item is
        // deleted once the limit is exceeded.
        if(favorite_num > 100) {
            findPreference("key_list_num_of_favorite").setSummary("大量保存するとパフォーマンス低下する可能性があります");
        }else {
            findPreference("key_list_num_of_favorite").setSummary("最大件数を超えると最も古い記事が自動的に削除されます");
        }
        
    	//記事履歴保存数読込
    	list = sp.getString("key_list_num_of_history", String.valueOf(100));
    	int history_num = Integer.parseInt(list);
    	//記事履歴保存数表示
        entryValues = res.getStringArray(R.array.entry_num_of_history_values);
        entries = res.getStringArray(R.array.entry_num_of_history);
        for(int i=0; i < entryValues.length; i++) {
            if(entryValues[i].equals(list)) {
            	list = entries[i];
            	break;
            }
        }
        //先頭にも保存数だけ表示
        findPreference("key_list_num_of_history").setTitle("閲覧履歴保存件数：" + list);
        if(history_num > 100) {
            findPreference("key_list_num_of_history").setSummary("大量保存するとパフォーマンス低下する可能性があります");
        }else if(history_num == 0){
            findPreference("key_list_num_of_history").setSummary("閲覧履歴を保存しません");
        }else {
            findPreference("key_list_num_of_history").setSummary("最大件数を超えると最も古い記事が自動的に削除されます");
        }
        
    	//JavaScript設定読込、設定表示
        list = sp.getString("key_list_setting_javascript", "0");
        // Values 0, 1 and 2 mean automatic, enabled and disabled; any other value leaves the title
        // and summary unchanged.
        switch(Integer.parseInt(list)) {
        case 0://自動
            findPreference("key_list_setting_javascript").setTitle("高速表示設定：自動");
            findPreference("key_list_setting_javascript").setSummary("サイト毎に自動で高速表示の有効・無効を切り替えます。有効中は動画や画像が正しく表示されない場合やコメント書き込みできない場合があります。");
        	break;
        case 1://有効
            findPreference("key_list_setting_javascript").setTitle("高速表示設定：有効");
            findPreference("key_list_setting_javascript").setSummary("表示の軽量化により、高速表示・強力な広告ブロックとなります。動画や画像が正しく表示されない場合やコメント書き込みできない場合があります。");
        	break;
        case 2://無効
            findPreference("key_list_setting_javascript").setTitle("高速表示設定：無効");
            findPreference("key_list_setting_javascript").setSummary("元の表示のままサイトを開きます。表示速度は遅くなります。");
        	break;
        }

    	//広告ブロック読込、設定表示
        list = sp.getString("key_list_ad_block", "0");
        // Here 0 means ad blocking is on and 1 means off; only the title is updated.
        switch(Integer.parseInt(list)) {
        case 0://有効
            findPreference("key_list_ad_block").setTitle("広告ブロック：有効");
        	break;
        case 1://無効
            findPreference("key_list_ad_block").setTitle("広告ブロック：無効");
        	break;
        }

    }

	//シェアードプリファレンスのリスナで要約更新
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// 要約の更新
		setSummaries(sharedPreferences);
	}
    
    /*
     *  フラグメントインスタンス受け取る
     */
	static public SettingPreferenceFragment newInstance(){
		return new SettingPreferenceFragment();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String preferenceKey = preference.getKey();
		switch(preferenceKey) {
		case "blog_filter_setting":
			// The screen content is replaced by the sub fragment, and the back-stack entry lets
			// Back return here.
			getFragmentManager().beginTransaction().addToBackStack(SubPreferenceFragment.class.getSimpleName())
                .replace(android.R.id.content, SubPreferenceFragment.newInstance(), SubPreferenceFragment.class.getSimpleName()).commit();
			break;
		}
		// Returning false lets the framework's default click handling run as well.
		return false;
	}
	

}
