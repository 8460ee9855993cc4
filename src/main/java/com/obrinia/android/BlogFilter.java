package com.obrinia.android;

import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide list of the blogs seen while fetching and of the blogs the user hid. A blog is
 * known by the host of its URL, so a feed URL, a page URL and an article link of one site all
 * match. A hidden blog also matches by its title, but an empty title never matches. The fetch
 * workers call this from many threads at once, so every method is synchronized.
 */
public class BlogFilter {

    private Map<String, String> blogList = new LinkedHashMap<>();
    private BlockBlogInfo blockBlogInfo = new BlockBlogInfo();
    private SharedPreferences dataStore;

    private BlogFilter() {
    }

    public static class ConfigInstanceHolder {
        private static final BlogFilter INSTANCE = new BlogFilter();
    }

    public static BlogFilter getInstance() {
        return ConfigInstanceHolder.INSTANCE;
    }

    /**
     * Each entry is host → site title.
     */
    class BlockBlogInfo {
        Map<String, String> blockBlogList = new LinkedHashMap<>();
    }

    /**
     * The preferences are kept, so later changes of the hidden list are saved there too. Gson
     * returns null for the empty default string, so when nothing is saved the current list is kept.
     */
    public synchronized void LoadBlockBlogList(SharedPreferences pref) {
        this.dataStore = pref;
        BlockBlogInfo tmpBlockBlogInfo = new Gson().fromJson(pref.getString("SaveBlockBlogList", ""), BlockBlogInfo.class);
        if (tmpBlockBlogInfo != null && tmpBlockBlogInfo.blockBlogList != null) {
            this.blockBlogInfo = tmpBlockBlogInfo;
        }
    }

    public synchronized boolean IsBlockBlogUrl(String url, String title) {
        if (blockBlogInfo.blockBlogList.containsKey(GetHost(url))) return true;
        return title != null && !title.equals("") && blockBlogInfo.blockBlogList.containsValue(title);
    }

    /**
     * Remembers a blog seen while fetching; the blog filter screen lists these.
     */
    public synchronized void AddBlogFilter(String url, String title) {
        String host = GetHost(url);
        if (host.equals("")) return;
        if (!blogList.containsKey(host) || blogList.get(host).equals("")) {
            blogList.put(host, title == null ? "" : title);
        }
    }

    public synchronized void AddBlockBlogList(String link, String topTitle) {
        String host = GetHost(link);
        if (host.equals("")) return;
        blockBlogInfo.blockBlogList.put(host, topTitle == null ? "" : topTitle);
        AddBlogFilter(link, topTitle);
        SaveBlockBlogList();
    }

    public synchronized void RemoveBlockBlogList(String link) {
        blockBlogInfo.blockBlogList.remove(GetHost(link));
        SaveBlockBlogList();
    }

    /**
     * Every blog seen or hidden, host → site title.
     */
    public synchronized Map<String, String> GetBlogList() {
        Map<String, String> list = new LinkedHashMap<>(blogList);
        for (Map.Entry<String, String> entry : blockBlogInfo.blockBlogList.entrySet()) {
            if (!list.containsKey(entry.getKey())) list.put(entry.getKey(), entry.getValue());
        }
        return list;
    }

    private void SaveBlockBlogList() {
        if (dataStore == null) return;
        dataStore.edit().putString("SaveBlockBlogList", new Gson().toJson(blockBlogInfo)).commit();
    }

    /**
     * A bare host such as "example.com" is its own host; "" when there is none.
     */
    private static String GetHost(String url) {
        if (url == null) return "";
        String host = Uri.parse(url.contains("://") ? url : "http://" + url).getHost();
        return host == null ? "" : host.toLowerCase();
    }
}
