/*
 * Robolectric tests for WebActivity. Each test opens the activity with a title and link, then
 * drives it through menu clicks, the back key, stored preferences, its WebViewClient and the image
 * context menu. The tests check the WebView shadow, started intents, dialogs, the DownloadManager
 * shadow and toasts. Preferences are set before a second open() because the activity reads them
 * when it is created.
 */
package com.obrinia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * Loaded by open() and expected back in the WebView, the favourite, the share text and the
     * browser intent.
     */
    private static final String LINK = "http://revuestarlightre.com/archives/1.html";

    /**
     * Passes the title and link as extras and runs setup(), so the page is already loaded when
     * this returns.
     */
    private WebActivity open() {
        Intent intent = new Intent().putExtra("title", "記事").putExtra("link", LINK);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    @Test
    public void menuActionsAndBackKey() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup(); // the favourite goes through the list fragment
        // The favourite list lives in a singleton, so clearing it makes index 0 the favourite this
        // test adds.
        CommonParam.getInstance().GetFavoriteNewsList().clear();
        WebActivity activity = open();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(LINK, shadow.getLastLoadedUrl());
        assertEquals("記事", activity.getTitle().toString());

        // Each menu click is checked before the next, because getNextStartedActivity hands back
        // started intents one at a time.
        shadowOf(activity).clickMenuItem(R.id.action_update);
        assertEquals(1, shadow.getReloadInvocations());

        shadowOf(activity).clickMenuItem(R.id.navigation_add_favorite_news);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper by the dialog's button before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LINK, CommonParam.getInstance().GetFavoriteNewsList().get(0).getLink());

        shadowOf(activity).clickMenuItem(R.id.navigation_share_compat);
        // The share arrives wrapped in a chooser, and the real share intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(LINK));

        shadowOf(activity).clickMenuItem(R.id.navigation_open_browser);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(LINK, browser.getDataString());

        // Two history entries let the WebView go back, so the back key steps back in the page
        // instead of closing the activity.
        shadow.pushEntryToHistory(LINK);
        shadow.pushEntryToHistory("http://revuestarlightre.com/archives/2.html");
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // The news-list item finishes the activity even with history left.
        shadowOf(activity).clickMenuItem(R.id.navigation_news_list);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void javaScriptToggleAndSettings() {
        WebActivity activity = open();
        WebView webView = activity.findViewById(R.id.webView);
        // JavaScript starts off; the menu item turns it on for this WebView only.
        assertFalse(webView.getSettings().getJavaScriptEnabled());
        shadowOf(activity).clickMenuItem(R.id.navigation_javascript);
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("key_list_setting_javascript", "2").commit();
        // A fresh activity is opened because the stored setting only applies when the activity is
        // created.
        assertTrue(((WebView) open().findViewById(R.id.webView)).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void adBlockerBlocksListedHostsUnlessTurnedOff() {
        WebActivity activity = open();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A non-null response means the request was intercepted. A subdomain of a listed ad host
        // is intercepted, while a host that merely begins with that name, and the article itself,
        // pass through.
        assertNotNull(client.shouldInterceptRequest(webView, "https://ads.doubleclick.net/banner.js"));
        assertNull(client.shouldInterceptRequest(webView, "https://doubleclick.net.example/page.html"));
        assertNull(client.shouldInterceptRequest(webView, LINK));

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("key_list_ad_block", "1").commit();
        // Opened again so the new client is built with the blocker switched off.
        WebView unblocked = open().findViewById(R.id.webView);
        assertNull(shadowOf(unblocked).getWebViewClient().shouldInterceptRequest(unblocked, "https://ads.doubleclick.net/banner.js"));
    }

    /**
     * Fakes a long press on an image at url and accepts the save dialog that the activity shows.
     */
    private static void saveImage(WebActivity activity, WebView webView, String url) {
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        // A proxy ContextMenu that ignores every call, so only the activity's own dialog logic
        // runs.
        activity.onCreateContextMenu((ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> null), webView, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSavedImageDownloadsOverWifiTooAndALocalImageIsRefused() {
        // The permission is granted first so that saving goes ahead rather than asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebActivity activity = open();
        WebView webView = activity.findViewById(R.id.webView);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        saveImage(activity, webView, "http://revuestarlightre.com/img/a.png");
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The download may use both mobile data and Wi-Fi, not only one of them.
        assertEquals(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI,
                shadowOf(shadowOf(downloads).getRequest(0)).getAllowedNetworkTypes());

        // A file: URL is refused without a new request: the count stays at 1 and the failure toast
        // is shown.
        saveImage(activity, webView, "file:///sdcard/Pictures/a.png");
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("画像の保存に失敗しました", ShadowToast.getTextOfLatestToast());
    }
}
