/*
 * Main screen: fills a tabbed ViewPager from SectionsPagerAdapter, adds an ADG ad view to the ad
 * container, and ties the ad's start, pause and stop to onResume, onPause and onDestroy. The ad
 * location id is stored in CommonParam first and then read back, so other code sees the same id.
 * Pressing back asks for confirmation instead of leaving at once. JsStatusClass gives JavaScript a
 * one-slot string box held in saveJsString.
 */
package com.obrinia.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.material.tabs.TabLayout;
import com.obrinia.android.ui.main.SectionsPagerAdapter;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

public class MainActivity extends AppCompatActivity {

    AlertDialog alertDialog;
    public Menu optionMenu;
    private ADG adg;
    String saveJsString = "";
    /**
     * Bridge object whose JavascriptInterface methods share saveJsString with this activity.
     */
    JsStatusClass jsStatusClass = new JsStatusClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        Toast.makeText(getApplicationContext(), "記事読み込み中", Toast.LENGTH_SHORT).show();

        adg = new ADG(getApplicationContext());

        CommonParam commonParam = CommonParam.getInstance();
        // 広告枠IDの設定
        commonParam.SetAdgLocationId("YOUR_ADG_LOCATION_ID");
        // Reads the id back from CommonParam right after storing it, so the ad view and
        // CommonParam carry the same value.
        adg.setLocationId(commonParam.GetAdgLocationId());

        // 広告サイズの設定
        adg.setAdFrameSize(ADG.AdFrameSize.SP);

        // AdGenerationのリスナを登録
        adg.setAdListener(new AdGListener());
        // Audience Networkの初期化
        if (!AudienceNetworkAds.isInitialized(getApplicationContext())) {
            // Initializes the Audience Network SDK only when it is not yet initialized, so later
            // activity creations skip this step.
            AudienceNetworkAds.initialize(getApplicationContext());
        }
        // 広告ビューの追加
        FrameLayout adContainer = findViewById(R.id.ad_container);
        adContainer.addView(adg);
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so back never closes the activity by itself; only the positive
        // button calls finish, and the negative button closes the dialog through the alertDialog
        // field set here.
        alertDialog = new AlertDialog.Builder(this)
                .setTitle("確認")
                .setMessage("アプリを終了しますか？")
                .setPositiveButton(
                        "はい",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }
                )
                .setNegativeButton(
                        "いいえ",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        }
                )
                .show();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (adg != null) {
            // Starts ad loading each time the activity comes to the front; onPause pauses it
            // again.
            adg.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adg != null) {
            adg.pause();
        }
    }

    // ADGの使用終了を行う
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adg != null) {
            adg.stop();
        }
    }

    /**
     * ADGListenerの実装
     */
    public class AdGListener extends ADGListener {

        private static final String TAG = "ADGListener";

        @Override
        public void onReceiveAd() {
            Log.d(TAG, "Received an ad.");
        }

        @Override
        public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
            Log.d(TAG, "Failed to receive an ad.");

            // エラーメッセージはADGErrorCodeにて取得可能です。
            switch (errorCode) {
                // These three codes get no retry; every other error code restarts ad loading at
                // once in the default branch.
                case NO_AD:
                    break;
                case EXCEED_LIMIT:
                    break;
                case NEED_CONNECTION:
                    break;
                default:
                    // 広告の再取得を行う
                    if(adg != null){
                        adg.start();
                    }
                    break;
            }
        }

        @Override
        public void onClickAd() {
            Log.d(TAG, "Did click ad.");
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(
                final WebView webView, final String url) {
            // Returning false lets the WebView load every URL itself rather than passing it
            // elsewhere.
            return false;
        }

    }

    /**
     * JavaScript bridge calls arrive off the UI thread. SetStringJS overwrites the slot, and
     * GetStringJS hands back its value and empties it, so a second read returns an empty string.
     */
    public class JsStatusClass {
        @JavascriptInterface
        public void SetStringJS(String param) {
            saveJsString = param;
        }

        @JavascriptInterface
        public String GetStringJS() {
            String tmp = saveJsString;
            saveJsString = "";
            return tmp;
        }
    }
}
