/*
 * Provides two overloads that mirror WebViewClient's shouldInterceptRequest, by URL string and by
 * WebResourceRequest, so a client can forward either form.
 */
package com.five_corp.ad;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/** WebViewClientから呼ばれ、SDKが扱うリクエストに応答を返します。扱わないときはnullです。 */
public interface WebViewRequestInterceptor {
    WebResourceResponse shouldInterceptRequest(WebView view, String url);

    WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request);
}
