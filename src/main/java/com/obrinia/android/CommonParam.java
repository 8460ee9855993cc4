/*
 * Process-wide holder for news-reader state, reached through getInstance: per-feed paging tables,
 * per-feed title-to-date maps, per-feed hour counters, favorites and history lists stored as JSON
 * in SharedPreferences, snapshots of the loaded news lists, word masking for titles, the ad
 * location id, a join thread and a one-shot alarm flag. Each Init* method must run before the
 * matching Set/Get methods, because the arrays and maps they index are created there, and an index
 * past the created size throws. The hour counters are seeded by the Init*CreatedHour methods and
 * then counted down in place by each Get*CreatedHour call.
 */
package com.obrinia.android;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonParam {

    /**
     * One row per feed: column 0 holds the rss number, column 1 the page number, and column 2 a
     * first-add flag that starts at 0; sized by InitNewsListInfo.
     */
    private int[][] NewsListInfo;
    /**
     * One column per category, holding only the page number; sized by InitCategoryNewsListInfo.
     */
    private int[][] CategoryNewsListInfo;
    /**
     * Same three-column layout as NewsListInfo, for the feed side; sized by InitFeedNewsListInfo.
     */
    private int[][] FeedNewsListInfo;
    private int[][] FeedCategoryNewsListInfo;
    private int NewsListSize = 0;
    private int FeedNewsListSize = 0;
    /**
     * One map per feed index, from item title to date string; it grows with each InitFeedNewsDate
     * call.
     */
    private List<Map<String, String>> feedSaveDateMap = new ArrayList<>();
    /**
     * Per-feed hour counters keyed by the URL in column 0 of the list rows; counted down by
     * GetFeedCreatedHour.
     */
    private Map<String, FeedCreatedHour> feedCreatedHourMap = new HashMap<>();
    /**
     * Category hour counters keyed by column 2 of the list rows, plus one fixed key written by
     * InitFeedCategorySpecialCreatedHour.
     */
    private Map<String, FeedCreatedHour> feedCategoryCreatedHourMap = new HashMap<>();

    /**
     * Gson writes and reads this object under the SaveFavoriteNewsList key, and its list is capped
     * at maxFavoriteNews on each update.
     */
    private FavoriteNewsInfo favoriteNewsInfo = new FavoriteNewsInfo();
    private int maxFavoriteNews = 100;
    private HistoryNewsInfo historyNewsInfo = new HistoryNewsInfo();
    private int maxHistoryNews = 100;

    /**
     * Snapshots handed over by SaveNewsList and returned unchanged by the Load*NewsList methods
     * that take no arguments; they are separate from favoriteNewsInfo and historyNewsInfo.
     */
    List<RssItem>[] SaveEachNewsList;
    List<RssItem> SaveNewsList = new ArrayList<>();
    List<RssItem>[] SaveEachCategoryNewsList;
    List<RssItem> SaveCategoryNewsList = new ArrayList<>();
    List<RssItem> SaveFavoriteNewsList = new ArrayList<>();
    List<RssItem> SaveHistoryNewsList = new ArrayList<>();

    /**
     * Keys are substrings to mask, and values are the mask text that ReplaceSensitiveWord puts in
     * their place.
     */
    private Map<String, String> SensitiveWordMap;
    private Map<String, String> NotSensitiveWordMap;

    String adgLocationId = "";

    private MultiJoinThread multiRssJoinThread = null;

    /**
     * Set by SetAlarmWakeUp and cleared by the first IsAlarmWakeUp read.
     */
    private boolean isAlarmWakeUp = false;

    /**
     * Private, so the only instance is the one in ConfigInstanceHolder.
     */
    private CommonParam() {
        SensitiveWordMap =  new HashMap<String, String>() {
            {
                put("おっぱい", "●●●●");
                put("ヌード", "●●●");
                put("巨乳", "●●");
                put("爆乳", "●●");
                put("エロ", "●●");
                put("フェラ", "●●●");
            }
        };

        // センシティブ設定になる単語があった時に強制的に置換する文字列内にある一部キーワードがセンシティブ扱いになっている可能性を防ぐための設定
        NotSensitiveWordMap = new HashMap<String, String>() {
            {
                put("●●●ル", "ヌードル");
                put("カ●●●テ", "カフェラテ");
                put("●●●ーリ", "フェラーリ");
            }
        };

        multiRssJoinThread = null;
        isAlarmWakeUp = false;
    }

    /**
     * The JVM builds INSTANCE once, when this holder class is first loaded, which happens on the
     * first getInstance call.
     */
    public static class ConfigInstanceHolder {
        private static final CommonParam INSTANCE = new CommonParam();
    }

    public static CommonParam getInstance() {
            return ConfigInstanceHolder.INSTANCE;
        }

    /**
     * A day string in yyyy-MM-dd form plus an hour counter; the Get*CreatedHour methods change
     * both in place inside the map.
     */
    class FeedCreatedHour {
        String date = "";
        long setHour = 0;
    }

    class FavoriteNewsInfo {
        List<RssItem> favoriteNewsList = new ArrayList<>();
    }
    class HistoryNewsInfo {
        List<RssItem> historyNewsList = new ArrayList<>();
    }

    /**
     * Replaces the whole table, so every rss number, page and first-add flag goes back to 0.
     */
    public void InitNewsListInfo(int num) {
        this.NewsListInfo = new int[num][3];
        this.NewsListSize = num;
    }

    public int GetNewsListSize() {
        return this.NewsListSize;
    }

    public void SetNewsListRss(int num, int read_rss_num) {
        this.NewsListInfo[num][0] = read_rss_num;
    }

    public int GetNewsListRss(int num) {
        return this.NewsListInfo[num][0];
    }

    public void SetNewsListPage(int num, int read_page_num) {
        this.NewsListInfo[num][1] = read_page_num;
    }

    public int GetNewsListPage(int num) {
        return this.NewsListInfo[num][1];
    }

    /*
     * 重複チェック
     */
    public int IsNotFirstAddNews(int num) {
        // Returns the old flag and then marks the row: the first call after InitNewsListInfo gives
        // 0, and every later call for the same num gives 1.
        int ret = this.NewsListInfo[num][2];
        this.NewsListInfo[num][2] = 1;

        return ret;
    }

    public void InitFeedNewsListInfo(int num) {
        this.FeedNewsListInfo = new int[num][3];
        this.FeedNewsListSize = num;
    }

    public int GetFeedNewsListSize() {
        return this.FeedNewsListSize;
    }

    public void SetFeedNewsListRss(int num, int read_rss_num) {
        this.FeedNewsListInfo[num][0] = read_rss_num;
    }

    public int GetFeedNewsListRss(int num) {
        return this.FeedNewsListInfo[num][0];
    }

    public void SetFeedNewsListPage(int num, int read_page_num) {
        this.FeedNewsListInfo[num][1] = read_page_num;
    }

    public int GetFeedNewsListPage(int num) {
        return this.FeedNewsListInfo[num][1];
    }

    /*
     * 重複チェック
     */
    public int IsNotFirstAddFeedNews(int num) {
        // Same read-then-set as IsNotFirstAddNews, on the feed table: 0 the first time, then 1
        // until InitFeedNewsListInfo runs again.
        int ret = this.FeedNewsListInfo[num][2];
        this.FeedNewsListInfo[num][2] = 1;

        return ret;
    }

    /*
     * 投稿日設定用
     */
    public void InitFeedNewsDate(int num) {
        // Appends num empty maps without clearing earlier ones, so a second call adds indexes
        // after the existing ones.
        for (int i = 0; i < num; i++) {
            Map<String, String> map = new HashMap<String, String>();

            this.feedSaveDateMap.add(map);
        }
    }

    public void SetFeedNewsDate(int num, String title, String date) {
        this.feedSaveDateMap.get(num).put(title, date);
    }

    public String GetFeedNewsDate(int num, String title) {
        // Returns null when no date was stored for that title; num must be below the number of
        // maps added so far.
        return this.feedSaveDateMap.get(num).get(title);
    }

    /**
     * Seeds one hour counter per row of ListUrl from the date of the last item in
     * saveEachNewsList[number + i], pairing row i with list number + i; a null or empty list
     * leaves that URL unseeded.
     */
    public void InitFeedCreatedHour(String ListUrl[][], List<RssItem> saveEachNewsList[], int number) {
        for (int i = 0; i < ListUrl.length; i++) {
            if (saveEachNewsList[number + i] != null) {
                if (saveEachNewsList[number + i].size() != 0) {
                    FeedCreatedHour fch = new FeedCreatedHour();
                    Date nowDate = saveEachNewsList[number + i].get(saveEachNewsList[number + i].size() - 1).getDate();
                    // Hour of day at UTC+9: shift the epoch millis by 9 hours, keep the remainder
                    // within one day, then divide by an hour. Example: 15:30 UTC becomes 24:30,
                    // the remainder is 0:30, so setHour is 0.
                    fch.setHour = (nowDate.getTime() + 9 * 60 * 60 * 1000) % (24 * 60 * 60 * 1000) / (60 * 60 * 1000);

                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(nowDate);

                    int year = calendar.get( Calendar.YEAR );       // 年
                    int month = calendar.get( Calendar.MONTH ) + 1; // 月
                    int date = calendar.get( Calendar.DATE );       // 日

                    // Zero-padded yyyy-MM-dd, the same form the Get*CreatedHour methods compare
                    // with yesterDay; Calendar.MONTH counts from 0, hence the +1 above.
                    fch.date = String.valueOf(year) + "-" + String.format("%02d", month) + "-" + String.format("%02d", date);

                    String link = ListUrl[i][0];
                    this.feedCreatedHourMap.put(link, fch);
                }
            }
        }
    }

    /**
     * Counts the stored hour down for url and returns it; url must have been seeded by
     * InitFeedCreatedHour. The service id picks the offset hourSub, which is 2 unless listed
     * below.
     */
    public long GetFeedCreatedHour(String url, String yesterDay, int serviceId) {
        FeedCreatedHour fch = this.feedCreatedHourMap.get(url);

        int hourSub = 2; // サービスごとの時間差
        switch(serviceId) {
            case 0:
            case 4:
            case 5:
            case 50:
                hourSub = -1;
                break;
            case 1:
                hourSub = 1;
                break;
            case 3:
                hourSub = 0;
                break;
        }

        // On the same day as yesterDay, step down by hourSub + 2, with 0 as the floor. Example
        // with serviceId 1 (hourSub 1) and setHour 10: 10 - 1 - 2 = 7, while a setHour of 2 or
        // less gives 0. On any other day, the record moves to yesterDay and restarts at 24 - 1 -
        // (hourSub + 1), which is 21 for serviceId 1 and 23 for serviceId 0.
        if (fch.date.equals(yesterDay)) {
            if (fch.setHour > (hourSub + 1)) {
                fch.setHour--;
                fch.setHour-= (hourSub + 1);
            } else {
                fch.setHour = 0;
            }
        } else {
            fch.date = yesterDay;
            fch.setHour = 24 - 1 - (hourSub + 1);
        }

        return fch.setHour;
    }

    /**
     * Creates the category page table; unlike InitNewsListInfo, it keeps no size field.
     */
    public void InitCategoryNewsListInfo(int num) {
        this.CategoryNewsListInfo = new int[num][1];
    }

    public void SetCategoryNewsListPage(int num, int read_page_num) {
        this.CategoryNewsListInfo[num][0] = read_page_num;
    }

    public int GetCategoryNewsListPage(int num) {
        return this.CategoryNewsListInfo[num][0];
    }

    public void InitFeedCategoryNewsListInfo(int num) {
        this.FeedCategoryNewsListInfo = new int[num][1];
    }

    public void SetFeedCategoryNewsListPage(int num, int read_page_num) {
        this.FeedCategoryNewsListInfo[num][0] = read_page_num;
    }

    public int GetFeedCategoryNewsListPage(int num) {
        return this.FeedCategoryNewsListInfo[num][0];
    }

    /**
     * Seeds one category counter per row of ListUrl from the current time rather than from item
     * dates, with the hour set one past the current UTC+9 hour; the key is column 2 of each row.
     */
    public void InitFeedCategoryCreatedHour(String[][] ListUrl) {
        for (int i = 0; i < ListUrl.length; i++) {
            FeedCreatedHour fch = new FeedCreatedHour();

            Date nowDate = new Date();
            fch.setHour = (nowDate.getTime() + 9 * 60 * 60 * 1000) % (24 * 60 * 60 * 1000) / (60 * 60 * 1000);
            fch.setHour += 1;

            Calendar calendar = new GregorianCalendar();
            calendar.setTime(nowDate);

            int year = calendar.get( Calendar.YEAR );       // 年
            int month = calendar.get( Calendar.MONTH ) + 1; // 月
            int date = calendar.get( Calendar.DATE );       // 日

            fch.date = String.valueOf(year) + "-" + String.format("%02d", month) + "-" + String.format("%02d", date);

            String link = ListUrl[i][2];
            this.feedCategoryCreatedHourMap.put(link, fch);
        }
    }

    /**
     * Same countdown as GetFeedCreatedHour, on the category map and with its own offsets: 3 by
     * default, -1 for ids 0 and 50, 2 for id 1, and 0 for ids 3 to 5. Example: the default id on
     * the stored day with setHour 12 gives 12 - 5 = 7, and on a new day it restarts at 19.
     */
    public long GetFeedCategoryCreatedHour(String url, String yesterDay, int serviceId) {
        FeedCreatedHour fch = this.feedCategoryCreatedHourMap.get(url);

        int hourSub = 3; // サービスごとの時間差
        switch(serviceId) {
            case 0:
            case 50:
                hourSub = -1;
                break;
            case 1:
                hourSub = 2;
                break;
            case 3:
            case 4:
            case 5:
                hourSub = 0;
                break;
        }

        if (fch.date.equals(yesterDay)) {
            if (fch.setHour > (hourSub + 1)) {
                fch.setHour--;
                fch.setHour-= (hourSub + 1);
            } else {
                fch.setHour = 0;
            }
        } else {
            fch.date = yesterDay;
            fch.setHour = 24 - 1 - (hourSub + 1);
        }

        return fch.setHour;
    }

    /**
     * Replaces favoriteNewsInfo only when Gson returns an object; a null result keeps the current
     * list.
     */
    public void LoadFavoriteNewsList(SharedPreferences pref) {
        Gson gson = new Gson();

        FavoriteNewsInfo tmpFavoriteNewsInfo = gson.fromJson(pref.getString("SaveFavoriteNewsList", ""), FavoriteNewsInfo.class);

        if (tmpFavoriteNewsInfo != null) {
            this.favoriteNewsInfo = tmpFavoriteNewsInfo;
        }
    }

    /**
     * Trims the caller's list in place to maxFavoriteNews entries, keeps that same list object as
     * the favorites, and writes the whole info object as JSON with commit, which writes
     * synchronously. Example: 120 items with the default cap of 100 leave items 0 to 99.
     */
    public void UpdateFavoriteNewsList(List<RssItem> list, SharedPreferences pref) {
        if (list.size() > this.maxFavoriteNews) {
            list.subList(this.maxFavoriteNews, list.size()).clear();
        }

        this.favoriteNewsInfo.favoriteNewsList = list;

        Gson gson = new Gson();
        pref.edit().putString("SaveFavoriteNewsList", gson.toJson(this.favoriteNewsInfo)).commit();
    }

    public List<RssItem> GetFavoriteNewsList() {
        return this.favoriteNewsInfo.favoriteNewsList;
    }

    /**
     * Trims the stored list at once but writes nothing to preferences; the shortened list reaches
     * storage on the next UpdateFavoriteNewsList.
     */
    public void SetMaxFavoriteNews(int number) {
        if (this.favoriteNewsInfo.favoriteNewsList.size() > number) {
            this.favoriteNewsInfo.favoriteNewsList.subList(number, this.favoriteNewsInfo.favoriteNewsList.size()).clear();
        }

        this.maxFavoriteNews = number;
    }

    /**
     * Mirror of LoadFavoriteNewsList for history, under its own preference key.
     */
    public void LoadHistoryNewsList(SharedPreferences pref) {
        Gson gson = new Gson();

        HistoryNewsInfo tmpHistoryNewsInfo = gson.fromJson(pref.getString("SaveHistoryNewsList", ""), HistoryNewsInfo.class);

        if (tmpHistoryNewsInfo != null) {
            this.historyNewsInfo = tmpHistoryNewsInfo;
        }
    }

    /**
     * Same trim, keep and commit steps as UpdateFavoriteNewsList, capped by maxHistoryNews.
     */
    public void UpdateHistoryNewsList(List<RssItem> list, SharedPreferences pref) {
        if (list.size() > this.maxHistoryNews) {
            list.subList(this.maxHistoryNews, list.size()).clear();
        }

        this.historyNewsInfo.historyNewsList = list;

        Gson gson = new Gson();
        pref.edit().putString("SaveHistoryNewsList", gson.toJson(this.historyNewsInfo)).commit();
    }

    public List<RssItem> GetHistoryNewsList() {
        return this.historyNewsInfo.historyNewsList;
    }

    public void SetMaxHistoryNews(int number) {
        if (this.historyNewsInfo.historyNewsList.size() > number) {
            this.historyNewsInfo.historyNewsList.subList(number, this.historyNewsInfo.historyNewsList.size()).clear();
        }

        this.maxHistoryNews = number;
    }

    /*
     * ニュースリストの保存用
     */
    public void SaveNewsList(List<RssItem> saveEachNewsList[], List<RssItem> saveNewsList, List<RssItem> saveEachCategoryNewsList[], List<RssItem> saveCategoryNewsList, List<RssItem> saveFavoriteNewsList, List<RssItem> saveHistoryNewsList) {
        // Keeps the references as given, so later changes the caller makes to these lists show
        // through the Load*NewsList getters.
        this.SaveEachNewsList = saveEachNewsList;
        this.SaveNewsList = saveNewsList;
        this.SaveEachCategoryNewsList = saveEachCategoryNewsList;
        this.SaveCategoryNewsList = saveCategoryNewsList;
        this.SaveFavoriteNewsList = saveFavoriteNewsList;
        this.SaveHistoryNewsList = saveHistoryNewsList;
    }

    /*
     * 個別のニュースリストを読み込む
     */
    public List<RssItem>[] LoadEachNewsList() {
        return this.SaveEachNewsList;
    }

    /*
     * ニュースリストを読み込む
     */
    public List<RssItem> LoadNewsList() {
        return this.SaveNewsList;
    }

    /*
     * カテゴリ用個別のニュースリストを読み込む
     */
    public List<RssItem>[] LoadEachCategoryNewsList() {
        return this.SaveEachCategoryNewsList;
    }

    /*
     * カテゴリ用のニュースリストを読み込む
     */
    public List<RssItem> LoadCategoryNewsList() {
        return this.SaveCategoryNewsList;
    }

    /*
     * Favorite用のニュースリストを読み込む
     */
    public List<RssItem> LoadFavoriteNewsList() {
        // Returns the SaveNewsList snapshot, not the stored list that GetFavoriteNewsList returns.
        return this.SaveFavoriteNewsList;
    }

    /*
     * History用のニュースリストを読み込む
     */
    public List<RssItem> LoadHistoryNewsList() {
        return this.SaveHistoryNewsList;
    }

    /**
     * True as soon as any key of SensitiveWordMap occurs in text; the map's iteration order does
     * not change the result.
     */
    public boolean CheckSensitiveWord(String text) {
        boolean isSensitive = false;

        StringBuilder stringBuilder = new StringBuilder(text);
        for (Map.Entry<String, String> entry : this.SensitiveWordMap.entrySet()) {
            if (stringBuilder.indexOf(entry.getKey()) > -1) {
                isSensitive = true;
                break;
            }
        }

        return isSensitive;
    }

    /**
     * Masks every occurrence of each key with its value, searching again from the start after each
     * replacement.
     */
    public String ReplaceSensitiveWord(String text) {
        StringBuilder stringBuilder = new StringBuilder(text);
        boolean isSensitive = false;

        for(Map.Entry<String,String> entry : this.SensitiveWordMap.entrySet()) {
            while (stringBuilder.indexOf(entry.getKey()) > -1) {
                int startIndex = stringBuilder.indexOf(entry.getKey());
                int endIndex = startIndex + entry.getKey().length();
                stringBuilder.replace(startIndex, endIndex, entry.getValue());
                isSensitive = true;
            }
        }

        // センシティブ設定になる単語があった時に、一部センシティブ設定になる可能性のある文字列を正常に戻す
        if (isSensitive) {
            // Runs only when something was masked. Example: a title containing ヌードル first becomes
            // ●●●ル, and this pass turns it back into ヌードル.
            for (Map.Entry<String, String> entry : this.NotSensitiveWordMap.entrySet()) {
                while (stringBuilder.indexOf(entry.getKey()) > -1) {
                    int startIndex = stringBuilder.indexOf(entry.getKey());
                    int endIndex = startIndex + entry.getKey().length();
                    stringBuilder.replace(startIndex, endIndex, entry.getValue());
                }
            }
        }

        return stringBuilder.toString();
    }

    public void SetAdgLocationId(String id) {
        this.adgLocationId = id;
    }

    public String GetAdgLocationId() {
        return this.adgLocationId;
    }

    public void SetMultiRssJoinThread(MultiJoinThread multiJoinThread) {
        this.multiRssJoinThread = multiJoinThread;
    }

    /**
     * Blocks the caller until the stored thread ends; with none set it returns at once, and any
     * exception is logged and dropped.
     */
    public void JoinMultiRssJoinThread() {
        try {
            if (this.multiRssJoinThread != null) {
                this.multiRssJoinThread.join();
            }
        } catch(Exception e) {
            Log.d("Debug Common", "Multi Join:" + e.getMessage());
        }
    }

    /**
     * Seeds the single category counter under a fixed URL key from the date of the last item of
     * saveNewsList; a null or empty list leaves the map unchanged.
     */
    public void InitFeedCategorySpecialCreatedHour(List<RssItem> saveNewsList) {
        if (saveNewsList != null) {
            if (saveNewsList.size() != 0) {
                FeedCreatedHour fch = new FeedCreatedHour();

                Date nowDate = saveNewsList.get(saveNewsList.size() - 1).getDate();
                fch.setHour = (nowDate.getTime() + 9 * 60 * 60 * 1000) % (24 * 60 * 60 * 1000) / (60 * 60 * 1000);

                Calendar calendar = new GregorianCalendar();
                calendar.setTime(nowDate);

                int year = calendar.get( Calendar.YEAR );       // 年
                int month = calendar.get( Calendar.MONTH ) + 1; // 月
                int date = calendar.get( Calendar.DATE );       // 日

                fch.date = String.valueOf(year) + "-" + String.format("%02d", month) + "-" + String.format("%02d", date);

                String link = "https://holosoku.com";
                this.feedCategoryCreatedHourMap.put(link, fch);
            }
        }
    }

    /**
     * Read-and-clear: returns true once per SetAlarmWakeUp call and false on later calls.
     */
    public boolean IsAlarmWakeUp() {
        boolean ret = this.isAlarmWakeUp;

        this.isAlarmWakeUp = false;

        return ret;
    }

    public void SetAlarmWakeUp() {
        this.isAlarmWakeUp = true;
    }
}
