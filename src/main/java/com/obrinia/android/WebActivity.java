/*
 * Shows one page, given by the "title" and "link" intent extras, in an embedded WebView, with an
 * ad banner, a load progress bar, ad filtering, per-site JavaScript switching and an options menu.
 * onCreate reads the preferences, decides whether JavaScript starts enabled and loads the link. It
 * then installs a WebViewClient that rewrites image-host links and filters requests through
 * AdBlocker, and a WebChromeClient that drives the progress bar. JavaScript state is shared by
 * isEnableJavaScript (the initial or manual choice) and isAutoSwitchJavaScript (temporarily
 * enabled for listed domains). autoSwitchJavaScript is called before each navigation so the
 * settings fit the page about to load. Long-pressing an image offers to save it through
 * DownloadManager, and long-pressing a link offers to open it in an external app; the ad view is
 * started, paused and stopped with the activity lifecycle.
 */
package com.obrinia.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.facebook.ads.AudienceNetworkAds;
import com.obrinia.android.ui.main.PlaceholderFragment;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WebActivity extends AppCompatActivity {
    private WebView myWebView;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
     * resume an image save.
     */
    private static final int REQUEST_SAVE_IMAGE = 1002;
    public Menu optionMenu;
    Bitmap downloadBitmap;
    /**
     * Set by the context menu before the save dialog and read later by createFileForGallery,
     * possibly only after the permission round trip, which is why it is a field rather than a
     * local.
     */
    String imgUrl;
    /**
     * Parsed from the preference string: 0 enables JavaScript at start only for the fixed site
     * prefixes and allows autoSwitchJavaScript to act, 2 enables it at start for every page, and
     * any other value leaves it off at start and disables auto switching.
     */
    int settingJavascript = 0;
    /**
     * 1 turns request filtering off; 0 filters requests and also runs the element-removal scripts;
     * any other value filters requests but skips the scripts.
     */
    int settingAdBlock = 0;
    ProgressBar progressBar;
    /**
     * The user's or initial choice only; the auto-switch path never changes this flag, so it can
     * be restored when leaving an auto-listed site.
     */
    boolean isEnableJavaScript = false;
    /**
     * True while the current page is on an auto-listed domain and JavaScript was switched on (or
     * kept on) for that reason.
     */
    boolean isAutoSwitchJavaScript = false;
    /**
     * Single-slot buffer written and read from page JavaScript through JsStatusClass.
     */
    String saveJsString = "";
    JsStatusClass jsStatusClass = new JsStatusClass();
    private ADG adg;     // ADグループ登録用

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // AdBlocker must be ready before the first load, because the client below consults
        // AdBlocker.isAd for every request.
        AdBlocker.init(this);

        // 広告グループを画面上に登録
        adg = new ADG(this);
        CommonParam cm = CommonParam.getInstance();
        adg.setLocationId(cm.GetAdgLocationId());
        adg.setAdFrameSize(ADG.AdFrameSize.SP);
        adg.setAdListener(new AdGListener());
        // 広告グループを画面上に登録
        FrameLayout layout = findViewById(R.id.ad_detail_container);
        layout.addView(adg);

        // Initialize the Audience Network SDK at most once per process; later activities skip it
        // once it reports initialized.
        if (!AudienceNetworkAds.isInitialized(getApplicationContext())) {
            AudienceNetworkAds.initialize(getApplicationContext());
        }

        // プログレスバー
        progressBar = findViewById(R.id.progressBarDetail);

        // 最大値を設定する
        progressBar.setMax(100);

        // プログレスを設定する
        progressBar.setProgress(0);

        // 非表示にする
        progressBar.setVisibility(ProgressBar.INVISIBLE);

        // プログレスの背景
       progressBar.setBackgroundColor(Color.argb(0, 0, 0, 0));

        // Webviewへの連携
        // インテントを受け取る
        Intent intent = getIntent();
        // The caller must supply a non-null "link" extra, since startsWith is called on it
        // directly below.
        String title = intent.getStringExtra("title");
        String link = intent.getStringExtra("link");
        setTitle(title);
        myWebView = findViewById(R.id.webView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an https page load http subresources, which would otherwise be blocked on API
            // 21 and later.
            myWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // These plain clients are replaced further down in onCreate. loadUrl only starts the load,
        // so the custom clients are in place when its callbacks arrive.
        myWebView.setWebViewClient(new WebViewClient());

        myWebView.setWebChromeClient(new WebChromeClient());
        myWebView.setVerticalScrollbarOverlay(true);

        // 保存しているjavascriptの設定を読み出し
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string; a non-numeric value would make parseInt throw
        // here.
        settingJavascript = Integer.parseInt(pref.getString("key_list_setting_javascript", "0"));
        // Example: with setting 0, a link starting with one of the listed prefixes starts with
        // JavaScript on, while any other link starts with it off. Setting 2 turns it on whatever
        // the link is.
        if((settingJavascript == 0 && (link.startsWith("https://holoprofans.com") || link.startsWith("https://vtuber-matomato.com") || link.startsWith("https://bitubu.blog.jp")
                || link.startsWith("https://moti-soku.com") || link.startsWith("http://vtubersokuhou.com") || link.startsWith("http://sollevante2021.livedoor.blog")
                || link.startsWith("https://www.mangasokuhou.com"))
           ) || settingJavascript == 2){
            // 有効
            isEnableJavaScript = true;
            // JSを有効に保つ
            WebSettings set = myWebView.getSettings();
            // JS有効
            set.setJavaScriptEnabled(true);
            // DOMストレージ有効
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                set.setDomStorageEnabled(true);
            } else {
                set.setDomStorageEnabled(true);
            }
        }

        // 保存しているAdblockの設定を読み出し
        settingAdBlock = Integer.parseInt(pref.getString("key_list_ad_block", "0"));

        // リスナ登録
        registerForContextMenu(myWebView);

        // JSから値を保存
        myWebView.addJavascriptInterface(new JsStatusClass(), "android");

        // Webアプリ中のJSアラートに対応
        myWebView.setWebChromeClient(new WebChromeClient() {});

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are a per-WebView switch from API 21; below that,
            // setAcceptCookie alone governs.
            cookieManager.setAcceptThirdPartyCookies(myWebView, true);
        }

        // Show an empty bar before the first load; the chrome client updates it as progress
        // arrives.
        progressBar.setProgress(0);
        progressBar.setVisibility(ProgressBar.VISIBLE);
        myWebView.loadUrl(link);
        Toast.makeText(this, title, Toast.LENGTH_SHORT).show();

        // ページ内のナビゲーションを自アプリのWebViewで開くオーバーライド
        myWebView.setWebViewClient(new WebViewClient() {
            // Caches the AdBlocker verdict per URL so repeated requests skip the lookup. Entries
            // are never removed while this client lives.
            private Map<String, Boolean> loadedUrls = new HashMap<>();
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Runs for every link the user follows, so the JavaScript settings match the
                // destination before it loads.
                autoSwitchJavaScript(url);

                if(url.startsWith("https://i.imgur.com")){
                    url = url.replace("https://i.imgur.com", "https://m.imgur.com");
                    view.loadUrl(url);
                }
                else if((url.startsWith("http://i.imgur.com"))){
                    url = url.replace("http://i.imgur.com", "http://m.imgur.com");
                    view.loadUrl(url);
                }
                else {
                    // false lets the WebView load the URL itself in this same view rather than
                    // handing it to another app.
                    return false;
                }
                return true;
            }
            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // 広告ブロックがOFFになっている場合はそのまま返す
                if(settingAdBlock == 1){
                    // Returning null lets the WebView fetch the resource normally.
                    return null;
                }

                boolean isAd;

                // First sighting of a URL asks AdBlocker and stores the answer; later sightings
                // use the stored Boolean.
                if (!loadedUrls.containsKey(url)) {
                    isAd = AdBlocker.isAd(url);
                    loadedUrls.put(url, isAd);
                } else {
                    isAd = loadedUrls.get(url);
                }
                // Ad URLs get an empty response in place of the real content; all others fall
                // through to the default handling.
                return isAd ? AdBlocker.createEmptyResource() :
                        super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // ピンチインアウト禁止
                myWebView.getSettings().setSupportZoom(false);
                myWebView.getSettings().setBuiltInZoomControls(false);
                myWebView.getSettings().setDisplayZoomControls(false);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    // On API levels below 24, switching is done here at page start instead of in
                    // shouldOverrideUrlLoading, whose request form the WebView calls only from 24.
                    autoSwitchJavaScript(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                // Removes the floating menu element by id and every element with class plugin-ad
                // from the finished page.
                if (settingAdBlock == 0) {
                    // JSで広告要素を削除
                    myWebView.loadUrl("javascript:document.getElementById('ld-floating-menu').remove();");
                    // JSで広告要素を削除
                    myWebView.loadUrl("javascript:Array.from(document.getElementsByClassName('plugin-ad')).forEach(function(e){e.remove();});");
                }

                String title = myWebView.getTitle();

                CommonParam cm = CommonParam.getInstance();
                // The bar title shows the page title after ReplaceSensitiveWord has processed it.
                setTitle(cm.ReplaceSensitiveWord(title));
                // JPEG,JPG,PNG,GIF,WEBPはピンチイン・アウトを有効にする
                if (title.contains(".jpeg ") || title.contains(".jpg ") || title.contains(".png ") || title.contains(".gif ") || title.contains(".webp ")) {
                    // ピンチインアウト許可
                    myWebView.getSettings().setSupportZoom(true);
                    myWebView.getSettings().setBuiltInZoomControls(true);
                }

                // Resets the bar to empty once the page has finished.
                progressBar.setProgress(0);
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }

            //ページ読み込み中にエラー発生
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The string overload, used by the WebView below API 24, loads every link in place
                // without the imgur rewrite or a JavaScript switch; onPageStarted covers the
                // switch on those versions.
                return false;
            }
        });

        myWebView.setWebChromeClient(new WebChromeClient() {
            int oldProgress = 0;
            @Override
            public void onProgressChanged(WebView view, int progress) {

                // The same removal scripts run on each progress report as well as at finish, so
                // matching elements are removed before the load completes.
                if (settingAdBlock == 0) {
                    // JSで広告要素を削除
                    myWebView.loadUrl("javascript:document.getElementById('ld-floating-menu').remove();");
                    // JSで広告要素を削除
                    myWebView.loadUrl("javascript:Array.from(document.getElementsByClassName('plugin-ad')).forEach(function(e){e.remove();});");
                }
                // A finished load is shown as 0, an empty bar with a transparent background.
                // Example: 40 draws 40% on an opaque white background; 100 becomes 0 and turns
                // transparent.
                if (progress == 100) {
                    progress = 0;
                }
                oldProgress = progress;
                progressBar.setProgress(progress);

                if (progress == 0) {
                    progressBar.setBackgroundColor(Color.argb(0, 255, 255, 255));
                }
                else {
                    progressBar.setBackgroundColor(Color.argb(255, 255, 255, 255));
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Describes what was under the long-press that opened the context menu; only image and
        // link types are handled, and other types show nothing.
        final WebView.HitTestResult result = myWebView.getHitTestResult();
        switch(result.getType()) {
            case WebView.HitTestResult.IMAGE_TYPE:
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                // For image hits getExtra is the image URL; it is kept in imgUrl because the save
                // may finish in onRequestPermissionsResult.
                imgUrl = result.getExtra();
                new AlertDialog.Builder(WebActivity.this)
                        .setTitle("画像保存")
                        .setMessage("画像を保存しますか？")
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                // Already granted saves immediately; otherwise the save is retried
                                // from onRequestPermissionsResult once the user answers.
                                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                                    // 許可されている
                                    createFileForGallery();
                                }else{
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(WebActivity.this,
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        // 理由の説明は表示せずにそのまま要求する
                                    }
                                    final String[] PERMISSIONS_STORAGE = {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    };
                                    ActivityCompat.requestPermissions(WebActivity.this, PERMISSIONS_STORAGE, REQUEST_SAVE_IMAGE);
                                }
                            }
                        })
                        .setNegativeButton("いいえ",null)
                        .show();
                break;
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                new AlertDialog.Builder(this)
                        .setTitle("ブラウザで開く")
                        .setMessage("ブラウザで開きますか？")
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // For a plain link hit getExtra is the link's URL, which is handed
                                // to whatever app handles ACTION_VIEW.
                                Uri uri = Uri.parse(result.getExtra());
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("いいえ",null)
                        .show();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] permissionResults) {
        if (requestCode == REQUEST_SAVE_IMAGE) {
            // Only one permission was requested, so only the first result is checked; an empty
            // result array means the request was cancelled and nothing is saved.
            if (permissionResults.length > 0 && permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The action you wanted is now possible.
                createFileForGallery();
            }
        }
    }
    private void createFileForGallery(){
        // Only http and https URLs are downloaded, the only schemes DownloadManager takes. Anything
        // else, such as an inline data image or a local file, shows the failure toast.
        if(URLUtil.isNetworkUrl(imgUrl)) {
            String filename = "";
            String ext = "jpg";
            // Example: ".../a/b.png" gives "png" because the last dot follows the last slash;
            // ".../a.b/img" keeps "jpg" because its only dot comes before the last slash.
            int i = imgUrl.lastIndexOf(".");
            if (-1 != i && i > imgUrl.lastIndexOf("/")) {
                ext = imgUrl.substring(i + 1);
            }
            long currentTimeMillis = System.currentTimeMillis();
            Date today = new Date(currentTimeMillis);
            // Names the file by local time to the second, as 14 digits followed by the extension.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            filename = dateFormat.format(today);
            String fullFileName = filename + "." + ext;

            // The file goes to the public Downloads directory; DownloadManager writes it there,
            // not this activity.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File imgFile = new File(dir, fullFileName);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(imgUrl));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.allowScanningByMediaScanner();
            // The MIME type comes from the file name DownloadManager would guess for the URL, not
            // from the extension chosen above.
            request.setMimeType(GetMIMEType(URLUtil.guessFileName(imgUrl, null, null)));
            request.setDestinationUri(Uri.fromFile(imgFile));
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            try {
                // enqueue only queues the download, so the success toast below means the request
                // was accepted, not that the file is complete.
                dm.enqueue(request);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "画像の保存エラー発生", Toast.LENGTH_SHORT).show();
                Log.e("FileError", "" + e.toString());
                return;
            }
            Toast.makeText(getApplicationContext(), "画像を保存しました", Toast.LENGTH_SHORT).show();
        }
        else{
            Toast.makeText(getApplicationContext(),  "画像の保存に失敗しました", Toast.LENGTH_SHORT).show();
        }
    }

    public String GetMIMEType(String file)
    {
        // Lowercased so "PNG" and "png" map alike; MimeTypeMap returns null for an extension it
        // does not know.
        String webType = MimeTypeMap.getFileExtensionFromUrl(file).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(webType);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bottom_nav_detail_menu, menu);

        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items are addressed by position in bottom_nav_detail_menu: index 0 is the JavaScript
        // toggle and index 5 is forward.
        if(isEnableJavaScript){
            // The title names the action the tap will perform, so it reads "off" while JavaScript
            // is on.
            menu.getItem(0).setTitle(R.string.title_js_off);
        }
        else{
            menu.getItem(0).setTitle(R.string.title_js_on);
        }

        if(myWebView.canGoForward()) {
            menu.getItem(5).setEnabled(true);
        }
        else{
            menu.getItem(5).setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        CommonParam cm = CommonParam.getInstance();
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            case R.id.navigation_action_forward:
                // Looks up the entry one step ahead so its URL can set JavaScript before goForward
                // loads it; the item is disabled when there is nothing ahead.
                WebBackForwardList webStack = myWebView.copyBackForwardList();
                autoSwitchJavaScript(webStack.getItemAtIndex(webStack.getCurrentIndex()+1).getUrl());
                myWebView.goForward();
                break;
            case R.id.navigation_action_back:
                // Mirrors onBackPressed: step back with a JavaScript switch, or leave the activity
                // when there is no history.
                if(myWebView != null && myWebView.canGoBack()){
                    WebBackForwardList currentList = myWebView.copyBackForwardList();
                    autoSwitchJavaScript(currentList.getItemAtIndex(currentList.getCurrentIndex()-1).getUrl());
                    myWebView.goBack();
                }
                else{
                    super.onBackPressed();
                }
                break;
            case R.id.navigation_add_favorite_news:
                // A favourite built from the current page, with blank top title and date since no
                // feed item is involved.
                RssItem rssItem = new RssItem();
                rssItem.setTopTitle(" ");
                rssItem.setPubDate(" ");
                rssItem.setTitle(cm.ReplaceSensitiveWord(myWebView.getTitle()));
                rssItem.setLink(myWebView.getUrl());
                PlaceholderFragment.getInstance().AddFavoriteNewsList(this, null, rssItem);
                break;
            case R.id.navigation_share_compat:
                createShareCompat();
                break;
            case R.id.navigation_open_browser:
                Uri uri = Uri.parse(myWebView.getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            case R.id.navigation_news_list:
                super.onBackPressed();
                break;

            case R.id.navigation_javascript:
                // While auto-switched, the tap only flips the flag without touching settings or
                // reloading. Example: on an auto-listed site with the flag false, a tap sets it
                // true, so on leaving the site JavaScript stays on instead of being switched off.
                if(isAutoSwitchJavaScript) {
                    isEnableJavaScript = !isEnableJavaScript;
                }
                else {
                    if (isEnableJavaScript) {
                        // 無効にする
                        isEnableJavaScript = false;
                        WebSettings set = myWebView.getSettings();
                        // JS無効
                        set.setJavaScriptEnabled(false);
                        // DOMストレージ無効
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                            set.setDomStorageEnabled(false);
                        } else {
                            set.setDomStorageEnabled(false);
                        }
                    } else {
                        // 有効にする
                        isEnableJavaScript = true;
                        // JSを有効に保つ
                        WebSettings set = myWebView.getSettings();
                        // JS有効
                        set.setJavaScriptEnabled(true);
                        // DOMストレージ有効
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                            set.setDomStorageEnabled(true);
                        } else {
                            set.setDomStorageEnabled(true);
                        }
                    }
                    // Reload so the current page runs under the new JavaScript setting.
                    myWebView.reload();
                }
                break;
            case R.id.action_update:
                myWebView.reload();
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Acts only when the preference is 0 and only on transitions into or out of the domain list.
     * Matching is by substring anywhere in the URL, so a query containing "reddit.com" also
     * counts.
     */
    private void autoSwitchJavaScript(String url){
        if(settingJavascript != 0){
            return;
        }
        WebSettings set = myWebView.getSettings();
        if(url.contains("youtube.com") || url.contains("twitter.com") || url.contains("5ch.net")
                || url.contains("imgur.com") || url.contains("imgur.io") || url.contains("nicovideo.jp")
                || url.contains("reddit.com") || url.contains("hiyoko.sonoj.net") || url.contains("tiktok.com")
                || url.contains("instagram.com")){
            // When the user already has JavaScript on, only the flag is set; the settings are left
            // as they are.
            if(!isAutoSwitchJavaScript) {
                isAutoSwitchJavaScript = true;
                if (!isEnableJavaScript) {
                    set.setJavaScriptEnabled(true);
                    set.setDomStorageEnabled(true);
                }
            }
        }
        else{
            if(isAutoSwitchJavaScript){
                isAutoSwitchJavaScript = false;
                // Restores the off state only if the user had not chosen it on; a manual enable
                // survives leaving the listed site.
                if(!isEnableJavaScript) {
                    // JSを無効に戻す
                    set.setJavaScriptEnabled(false);
                    set.setDomStorageEnabled(false);
                }
            }
        }
    }

    private void createShareCompat() {
        String title = myWebView.getTitle();
        String url = myWebView.getUrl();
        // 共有するテキスト
        String copyData = title + " " + url + "\n#" + getString(R.string.app_name) + " : https://play.google.com/store/apps/details?id=com.obrinia.android";
        // 共有用
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this); // コンテキスト
        builder.setChooserTitle("アプリケーションを選択"); // 選択ダイアログのタイトル
        builder.setSubject(title);
        builder.setText(copyData); // 共有するテキストの内容
        builder.setType("text/plain"); // ファイルタイプ
        builder.startChooser();
    }

    @Override
    public void onBackPressed() {
        // Before going back, JavaScript is switched for the previous entry so that page loads with
        // matching settings.
        if(myWebView != null && myWebView.canGoBack()){
            WebBackForwardList currentList = myWebView.copyBackForwardList();
            autoSwitchJavaScript(currentList.getItemAtIndex(currentList.getCurrentIndex()-1).getUrl());
            myWebView.goBack();
        }
        else{
            super.onBackPressed();
        }
    }

    /**
     * JSから値を保存する
     */
    public class JsStatusClass {
        /**
         * JSから値を保存する
         */
        @JavascriptInterface
        public void SetStringJS(String str) {
            // Holds the string until the next GetStringJS call or until it is overwritten by
            // another SetStringJS call.
            saveJsString = str;
        }

        /**
         * JSから値を取得する
         */
        @JavascriptInterface
        public String GetStringJS() {
            // Read-once: the value is returned and the buffer emptied, so a second call returns
            // "".
            String strTmp = saveJsString;
            saveJsString = "";
            return strTmp;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad view runs only while the activity is in the foreground: started here, paused in
        // onPause, stopped in onDestroy.
        if (adg != null) {
            adg.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adg != null) {
            adg.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adg != null) {
            adg.stop();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * ADGListener
     */
    class AdGListener extends ADGListener {
        private static final String TAG = "ADGListener";
        @Override
        public void onReceiveAd() {
            Log.d(TAG, "Received an ad.");
        }
        @Override
        public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
            Log.d(TAG, "Failed to receive an ad.");
            // No retry for EXCEED_LIMIT, NEED_CONNECTION or NO_AD; any other error code restarts
            // the ad view at once.
            switch (code) {
                case EXCEED_LIMIT:
                case NEED_CONNECTION:
                    break;
                default:
                    // それ以外のエラーは再トライ
                    if (adg != null) {
                        adg.start();
                    }
                    break;
                case NO_AD:
                    break;
            }
        }
        @Override
        public void onClickAd() {
            Log.d(TAG, "Did click ad.");
        }
    }
}
