package com.obrinia.android;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Ad hosts for the article view, read once from the asset AD_HOSTS_FILE (one host a line, "#"
 * starts a comment). A URL is an ad when its host or any parent domain of it is listed.
 */
public class AdBlocker {
    private static final String AD_HOSTS_FILE = "ad_hosts.txt";
    private static final Set<String> AD_HOSTS = new HashSet<>();

    public static synchronized void init(Context context) {
        if (!AD_HOSTS.isEmpty()) return;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(AD_HOSTS_FILE), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) AD_HOSTS.add(line.toLowerCase());
            }
        } catch (IOException e) {
            Log.d("AdBlocker", "ad host list not read: " + e.getMessage());
        }
    }

    public static boolean isAd(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        host = host.toLowerCase();
        synchronized (AdBlocker.class) {
            while (true) {
                if (AD_HOSTS.contains(host)) return true;
                int dot = host.indexOf('.');
                if (dot < 0) return false;
                host = host.substring(dot + 1);
            }
        }
    }

    public static WebResourceResponse createEmptyResource() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
    }
}
