/*
 * Shows one of four news tabs picked by the section number: a merged list from many blog sources,
 * a list built from those sources' category pages, saved favorites, and viewing history. For the
 * two news tabs, a load starts one worker thread per source, and each thread fills its own slot in
 * EachRssNewsList or EachCategoryNewsList. A separate join thread waits for all of them and then
 * posts the merged, sorted result to the main thread through handler. Each finished load at once
 * starts prefetch threads that fetch the next HTML page of every source into the same slots.
 * Tapping the footer waits for those threads, appends the merged new items and starts the next
 * prefetch round. Page counters, saved lists and feed dates are kept in the CommonParam singleton,
 * which also persists favorites and history to the "DataStore" preferences.
 */
package com.obrinia.android.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.PreferenceManager;

import com.obrinia.android.BlogFilter;
import com.obrinia.android.CommonParam;
import com.obrinia.android.MultiJoinThread;
import com.obrinia.android.MultiParseThread;
import com.obrinia.android.R;
import com.obrinia.android.RegisterRowItemAdapter;
import com.obrinia.android.RowItemAdapter;
import com.obrinia.android.RssItem;
import com.obrinia.android.RssParse;
import com.obrinia.android.SearchActivity;
import com.obrinia.android.SettingPreferenceActivity;
import com.obrinia.android.WebActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One class serves all four tabs. The index that onCreate stores in pageViewModel picks which list
 * view, lists, adapters and listeners createTab sets up, so each instance fills in only the fields
 * of its own tab.
 */
public class PlaceholderFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the tab number. onCreate reads it back and falls
     * back to tab 1 when there are no arguments.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Host activity captured in onCreate. It is the Context for adapters, dialogs, toasts and
     * intents, including in callbacks that run much later on the main thread.
     */
    private Activity mActivity;
    private PageViewModel pageViewModel;

    /**
     * createTab assigns only the list view that matches this instance's tab, so the other three
     * stay null.
     */
    private ListView newsListview;
    private ListView favoriteNewsListview;
    private ListView categoryNewsListview;
    private ListView historyNewsListview;
    /**
     * Footer row whose text switches between the more-items prompt, the loading text and the retry
     * prompt. Taps on it are told apart from article rows by a negative item id.
     */
    View footerListView;
    View footerCategoryListView;
    /**
     * Footer holding the progress bar. It is inflated once in onCreateView and put in place of the
     * text footer while a full load runs.
     */
    View progressBarView;
    /**
     * Adapter that the join task builds on the final newsList. The footer task calls
     * notifyDataSetChanged on it right after appending, so it has to wrap the same list object
     * that receives the new rows.
     */
    RowItemAdapter rowItemAdapter;
    RowItemAdapter rowCategoryItemAdapter;
    /**
     * Adapters for the favorites and history tabs. Removal and clear-all rebuild them on the list
     * CommonParam currently holds.
     */
    RegisterRowItemAdapter rowFavoriteItemAdapter;
    RegisterRowItemAdapter rowHistoryItemAdapter;
    /**
     * Saved in onCreateOptionsMenu so a load can disable the update item while it runs and the
     * join task can enable it again. It is null until the menu exists, which every use checks
     * first.
     */
    public Menu optionMenu;

    /**
     * Progress denominators, recomputed in createTab as the number of rows in both tables
     * combined: 15 + 11 = 26 with these tables. Rows without a category URL are counted too.
     */
    int ALL_URL_ENABLE_SIZE;
    int CATEGORY_URL_ENABLE_SIZE;
    /**
     * Number of source threads finished in the current load. It is reset to 0 at each start and
     * raised once per source, whether the source succeeded or failed. The bar shows newProgress *
     * 100 / total with integer division: with 26 sources, 2 finished gives 7, which is not above
     * 10, so the bar stays at its starting 10; 3 finished gives 11 and the bar moves.
     */
    int newProgress;

    /**
     * A source's prefetch thread only fetches another page while that source's buffered list holds
     * at most this many items. InitHtmlParseForOtherActivity raises it to 10, and onResume sets it
     * back to 5.
     */
    private int searchThresholdSize = 5;

    /**
     * Fragment created most recently, set in every onCreate. With several tabs alive, getInstance
     * returns whichever tab's fragment was created last.
     */
    private static PlaceholderFragment instance;

    /**
     * Row i owns slot i in every per-source array, and index i in CommonParam's page and count
     * bookkeeping. The RSS column is used by the first load of the merged tab, the site column by
     * its paged HTML prefetch, and the category column by the category tab. Every category step
     * skips a row whose category column is empty, so that row's category slots stay null.
     */
    private final String[][] RSS_URL = {
            /* Site URL, RSS URL, Category URL */
            {"http://revuestarlightre.com",             "http://revuestarlightre.com/index.rdf",        "http://revuestarlightre.com/archives/cat_307961.html"},
            {"http://virtualyoutuber-matome.blog.jp",   "http://virtualyoutuber-matome.blog.jp/index.rdf",  ""},
            {"http://virtual-youtuber.com",             "http://virtual-youtuber.com/index.rdf",        "http://virtual-youtuber.com/archives/cat_221603.html"},
            {"http://vrtuber-news.com",                 "http://vrtuber-news.com/index.rdf",            "http://vrtuber-news.com/archives/cat_244166.html"},
            {"https://nijihoro.livedoor.blog",          "https://nijihoro.livedoor.blog/index.rdf",     "https://nijihoro.livedoor.blog/archives/cat_127713.html"},
            {"http://vtubermatome.blog.jp",             "http://vtubermatome.blog.jp/index.rdf",        "http://vtubermatome.blog.jp/archives/cat_234605.html"},
            {"http://vtuber-news.com",                  "http://vtuber-news.com/index.rdf",             "http://vtuber-news.com/archives/cat_56698.html"},
            {"http://vtubervideo.blog.jp",              "http://vtubervideo.blog.jp/index.rdf",         ""},
            {"https://bitubu.blog.jp",                  "https://bitubu.blog.jp/index.rdf",             "https://bitubu.blog.jp/"},
            {"http://vtuber-matomeruyon.blog.jp",       "http://vtuber-matomeruyon.blog.jp/index.rdf",  "http://vtuber-matomeruyon.blog.jp/archives/cat_179327.html"},
            {"http://hololivedaihyakka.blog.jp",        "http://hololivedaihyakka.blog.jp/index.rdf",   "http://hololivedaihyakka.blog.jp/tag/%E3%83%9B%E3%83%AD%E3%83%A9%E3%82%A4%E3%83%96"},
            {"http://vtubernews.jp",                    "http://vtubernews.jp/index.rdf",               "http://vtubernews.jp/archives/cat_223504.html"},
            {"https://dol-an.blog.jp",                  "https://dol-an.blog.jp/index.rdf",             "https://dol-an.blog.jp/archives/cat_241855.html"},
            {"https://vtmatome.com",                    "https://vtmatome.com/index.rdf",               ""},
            {"http://sollevante2021.livedoor.blog",     "http://sollevante2021.livedoor.blog/index.rdf",     "http://sollevante2021.livedoor.blog/"},
    };

    /**
     * Feed row j owns slot RSS_URL.length + j in the shared per-source arrays (15 + j here), but
     * index j in CommonParam's feed bookkeeping. That is why every feed thread subtracts
     * RSS_URL.length before calling a feed method. The last column is read with Integer.parseInt
     * and picks both the RssParse path and the page suffix; in this table every value is below
     * 100. One row has an empty site column and an empty category column, so it takes no part in
     * category loading.
     */
    private final String[][] FEED_RSS_URL = {
            /* Site URL, RSS URL, Category URL, parse type */
            {"https://holosoku.com",                    "https://holosoku.com/feed/",                    "https://holosoku.com",                      "0"},
            {"https://moti-soku.com",                   "https://moti-soku.com/feed/",                   "https://moti-soku.com/category/vtuber/hololive",  "2"},
            {"http://vtubersokuhou.com",                "http://vtubersokuhou.com/feed",                 "http://vtubersokuhou.com/?cat=2045",        "3"},
            {"https://vtuber-matome.com",               "https://vtuber-matome.com/feed",                "https://vtuber-matome.com/category/hololive",     "4"},
            {"https://vtuber-matomato.com",             "https://vtuber-matomato.com/feed",              "https://vtuber-matomato.com/archives/tag/%E3%83%9B%E3%83%AD%E3%83%A9%E3%82%A4%E3%83%96", "5"},    /* UTF-8 "ホロライブ" */
            {"http://vtube.tokyo",                      "http://vtube.tokyo/feed/",                      "http://vtube.tokyo/archives/tag/%E3%83%9B%E3%83%AD%E3%83%A9%E3%82%A4%E3%83%96", "7"},    /* UTF-8 "ホロライブ" */
            {"https://vtubertete.com",                  "https://vtubertete.com/feed/",                  "https://vtubertete.com/archives/category/hololive", "8"},
            {"https://youtube5ch.com",                  "https://youtube5ch.com/feed/",                  "https://youtube5ch.com/archives/category/%E3%83%9B%E3%83%AD%E3%83%A9%E3%82%A4%E3%83%96", "11"},   /* UTF-8 "ホロライブ" */
            {"",                                        "https://vtuber-matomeblog.com/feed/",           "",                                          "12"},
            {"https://holoprofans.com",                 "https://holoprofans.com/feed/",                 "https://holoprofans.com",                   "13"},
            {"https://www.mangasokuhou.com",            "https://www.mangasokuhou.com/?feed=rss2",       "https://www.mangasokuhou.com/?cat=108",     "50"},
    };

    /**
     * Prefetch threads from the latest NextHtmlParse, one per slot. The footer tap, the search
     * dialog and the next StartRssParse join them first, so the per-source lists are not read or
     * reset while these threads are still appending to them.
     */
    MultiParseThread[] multiNextParseThread = new MultiParseThread[RSS_URL.length + FEED_RSS_URL.length];
    /**
     * Per-source item lists for the merged tab, indexed by slot. A source that returned nothing
     * holds null. RssParse.SortLatestRssItemNo turns the whole array into one display list, and
     * the prefetch threads append further pages here.
     */
    List<RssItem>[] EachRssNewsList = new ArrayList[RSS_URL.length + FEED_RSS_URL.length];
    /**
     * Rows shown in the merged tab. A finished full load replaces the list object, while footer
     * taps append to it in place.
     */
    public List<RssItem> newsList = new ArrayList<RssItem>();

    /**
     * Category-tab counterparts of the three fields above, with the same slot layout. Slots of
     * rows without a category URL never get a thread or a list.
     */
    MultiParseThread[] multiNextCategoryParseThread = new MultiParseThread[RSS_URL.length + FEED_RSS_URL.length];
    List<RssItem>[] EachCategoryNewsList = new ArrayList[RSS_URL.length + FEED_RSS_URL.length];
    List<RssItem> categoryNewsList = new ArrayList<RssItem>();

    /**
     * Both lists are fetched again from CommonParam before each change. Edits therefore land in
     * the list CommonParam holds, which is then saved through UpdateFavoriteNewsList or
     * UpdateHistoryNewsList.
     */
    List<RssItem> favoriteNewsList = new ArrayList<RssItem>();
    List<RssItem> historyNewsList = new ArrayList<RssItem>();

    /**
     * User agent string that every HTML and feed fetch sends. It is read from a temporary WebView
     * when a news tab starts loading from empty; InitHtmlParseForOtherActivity takes it from its
     * caller instead.
     */
    String myUserAgent;
    WebView myWebView;

    /**
     * Created on the main thread in onCreateView. Every runnable that worker and join threads post
     * through it therefore runs on the main thread, where list views, adapters and the progress
     * bar are changed.
     */
    private Handler handler;
    /**
     * Join thread of the latest merged load, or of the latest feed refresh, since
     * UpdateFeedRssParse reassigns it. Category feed threads wait on it before they read feed
     * dates.
     */
    MultiJoinThread multiRssJoinThread;
    /**
     * Join thread of the latest category load. StartCategoryHtmlParse waits for it before starting
     * a new one.
     */
    MultiJoinThread multiCategoryJoinThread;
    /**
     * Private "DataStore" preferences opened in onCreate. CommonParam and BlogFilter load and save
     * favorites, history and the block list through them.
     */
    private SharedPreferences dataStore;

    /**
     * Stores the tab number in the fragment's arguments, which the framework keeps when it
     * recreates the fragment, so onCreate can always read it back.
     */
    public static PlaceholderFragment newInstance(int index) {
        /* プレースホルダーフラグメントの新しいインスタンスを返す */
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwritten by every tab's onCreate, which is why getInstance reflects the fragment
        // created last.
        instance = this;
        // ViewModelProviders.of(this) scopes the model to this fragment, so each tab keeps its own
        // index.
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
        int index = 1;
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
        }
        pageViewModel.setIndex(index);
        // getActivity is not null here because onCreate runs after the fragment is attached. The
        // activity is kept for callbacks that run later.
        mActivity = this.getActivity();
        dataStore = mActivity.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        // Only the first tab's fragment loads favorites, history and the block list and sizes the
        // feed date store. This shared setup runs each time that fragment is created, not once per
        // tab.
        if(index == 1) {
            CommonParam common = CommonParam.getInstance();
            common.LoadFavoriteNewsList(dataStore);
            common.LoadHistoryNewsList(dataStore);
            common.InitFeedNewsDate(FEED_RSS_URL.length);
            BlogFilter.getInstance().LoadBlockBlogList(dataStore);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(true); /* オプションメニューを有効にする */
        // The progress footer is inflated before createTab runs, because both news loads add it to
        // their list right away.
        progressBarView = getProgressBar();
        handler = new Handler();

        View root = inflater.inflate(R.layout.fragment_tab, container, false);
        // A separate local Handler runs createTab 100 ms after the view is returned. The inflated
        // root holds an unconfigured list until then.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                createTab(root);
            }
        }, 100);
        return root;
    }
    /**
     * Sets up the list for this instance's tab. Tabs 1 and 2 either rebind rows that already exist
     * or start a full load. Tabs 3 and 4 bind the lists CommonParam holds, and their listeners
     * come from InitFavoriteNewsList or InitHistoryNewsList.
     */
    private void createTab(View root) {
        switch(pageViewModel.getIndex()) {
            case 1: /* 全体 */
                // Each of these loops adds one per row, so the result is always the sum of the two
                // table lengths.
                ALL_URL_ENABLE_SIZE = 0;
                for (int i = 0; i < RSS_URL.length; i++) {
                    ALL_URL_ENABLE_SIZE++;
                }
                for (int i = 0; i < FEED_RSS_URL.length; i++) {
                    ALL_URL_ENABLE_SIZE++;
                }

                // A first adapter on the current newsList lets the view show at once. It is
                // replaced further down, or when the load finishes.
                newsListview = root.findViewById(R.id.listView);
                RowItemAdapter newsAdapter = new RowItemAdapter(mActivity, 0, newsList);
                newsListview.setAdapter(newsAdapter);
                newsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // ListView wraps its adapter when footers are present, and that wrapper
                        // reports id -1 for footer rows. So id >= 0 means an article row, and the
                        // else branch runs when the footer is tapped.
                        if (id >= 0) {
                            // The list stays disabled for one second after a tap, so a quick
                            // second tap cannot open the article twice.
                            newsListview.setEnabled(false);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    newsListview.setEnabled(true);
                                }
                            }, 1000);
                            ListView listView = (ListView) parent;
                            RssItem item = (RssItem) listView.getItemAtPosition(position);
                            // Every opened article is recorded in history before the viewer
                            // activity starts.
                            AddHistoryNewsList(item);
                            Intent intent = new Intent(mActivity, WebActivity.class);
                            intent.putExtra("title", item.getTitle());
                            intent.putExtra("link", item.getLink());
                            startActivity(intent);
                        } else {
                            TextView footerTextView = footerListView.findViewById(R.id.footerView);
                            footerTextView.setText("読み込み中...");
                            // A new thread waits for every prefetch thread so the main thread
                            // never blocks. Its posted task merges what the prefetch added and
                            // immediately starts the next prefetch round, so one further page per
                            // source is being fetched before the next tap.
                            MultiJoinThread multiNextJoinThread = new MultiJoinThread(multiNextParseThread) {
                                @Override
                                public void run() {
                                    try {
                                        for (int i = 0; i < RSS_URL.length; i++) {
                                            if (multiThread[i] != null) {
                                                multiThread[i].join();
                                            }
                                        }
                                        for (int i = 0; i < FEED_RSS_URL.length; i++) {
                                            if (multiThread[RSS_URL.length + i] != null) {
                                                multiThread[RSS_URL.length + i].join();
                                            }
                                        }
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                TextView footerTextView;
                                                newsListview.removeFooterView(footerListView);
                                                footerTextView = footerListView.findViewById(R.id.footerView);
                                                footerTextView.setText("もっと読む");
                                                newsListview.addFooterView(footerListView);
                                                List<RssItem> NewAddNewsList = RssParse.SortLatestRssItemNo(EachRssNewsList);
                                                newsList.addAll(NewAddNewsList);
                                                rowItemAdapter.notifyDataSetChanged();
                                                NextHtmlParse();
                                                // An empty merge means no source produced a new
                                                // page, so the footer becomes a retry prompt.
                                                // Tapping it again repeats this join on the threads
                                                // the posted task has just started.
                                                if (NewAddNewsList.size() == 0) {
                                                    footerTextView.setText("読み込み失敗\n再読み込みする場合はタップして下さい");
                                                }
                                            }
                                        });
                                    } catch (Exception ex) {
                                        // If the join is interrupted, the error is only logged and
                                        // the footer keeps its loading text.
                                        Log.d("Debug Main", "Multi nextJoin" + ex.getMessage());
                                    }
                                }
                            };
                            multiNextJoinThread.start();
                        }
                    }
                });
                newsListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Long presses on the footer (negative id) are consumed without showing a
                        // dialog.
                        if (id < 0) {
                            return true;
                        }

                        ListView listView = (ListView)parent;
                        RssItem item = (RssItem)listView.getItemAtPosition(position);
                        TextView textView = view.findViewById(R.id.textView);
                        // The title view's current colour decides which menu opens. Both menus
                        // also offer hiding the whole blog.
                        if (textView.getCurrentTextColor() == Color.BLUE) {
                            /* 青色表示の記事はお気に入り削除を選べる */
                            RemoveFavoriteNewsOrAddBlockBlog(mActivity, rowItemAdapter, item);
                        } else {
                            AddFavoriteNewsOrAddBlockBlog(mActivity, rowItemAdapter, item);
                        }

                        return true;
                    }
                });
                // A non-empty newsList means rows already exist in this instance, so they are
                // rebound with the existing footer and nothing is loaded again.
                if (newsList.size() > 0) {
                    newsListview.addFooterView(footerListView);
                    rowItemAdapter = new RowItemAdapter(mActivity, 0, newsList);
                    newsListview.setAdapter(rowItemAdapter);
                } else {
                    // When the list is empty, the footer is inflated and the user agent string is
                    // read from a WebView that is destroyed straight away. The full load then
                    // starts.
                    footerListView = getFooterView();
                    myWebView = new WebView(mActivity);
                    myUserAgent = myWebView.getSettings().getUserAgentString();
                    myWebView.destroy();
                    StartRssParse();
                }
                break;
            case 2: /* カテゴリー別 */
                // Same total as the first tab, so the category progress denominator is 26 even
                // though rows without a category URL start no thread.
                CATEGORY_URL_ENABLE_SIZE = 0;
                for (int i = 0; i < RSS_URL.length; i++) {
                    CATEGORY_URL_ENABLE_SIZE++;
                }
                for (int i = 0; i < FEED_RSS_URL.length; i++) {
                    CATEGORY_URL_ENABLE_SIZE++;
                }

                categoryNewsListview = root.findViewById(R.id.listView);
                RowItemAdapter categoryAdapter = new RowItemAdapter(mActivity, 0, categoryNewsList);
                categoryNewsListview.setAdapter(categoryAdapter);
                categoryNewsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (id >= 0) {
                            categoryNewsListview.setEnabled(false);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    categoryNewsListview.setEnabled(true);
                                }
                            }, 1000);
                            ListView listView = (ListView) parent;
                            RssItem item = (RssItem) listView.getItemAtPosition(position);
                            AddHistoryNewsList(item);
                            Intent intent = new Intent(mActivity, WebActivity.class);
                            intent.putExtra("title", item.getTitle());
                            intent.putExtra("link", item.getLink());
                            startActivity(intent);
                        } else {
                            TextView footerTextView = footerCategoryListView.findViewById(R.id.footerView);
                            footerTextView.setText("読み込み中...");
                            MultiJoinThread multiNextJoinThread = new MultiJoinThread(multiNextCategoryParseThread) {
                                @Override
                                public void run() {
                                    try {
                                        for (int i = 0; i < RSS_URL.length; i++) {
                                            // Rows without a category URL never received a
                                            // prefetch thread, so their slots are skipped here.
                                            if(RSS_URL[i][2].equals("") == false) {
                                                if (multiThread[i] != null) {
                                                    multiThread[i].join();
                                                }
                                            }
                                        }
                                        for (int i = 0; i < FEED_RSS_URL.length; i++) {
                                            if(FEED_RSS_URL[i][2].equals("") == false) {
                                                if (multiThread[RSS_URL.length + i] != null) {
                                                    multiThread[RSS_URL.length + i].join();
                                                }
                                            }
                                        }
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                TextView footerTextView;
                                                categoryNewsListview.removeFooterView(footerCategoryListView);
                                                footerTextView = footerCategoryListView.findViewById(R.id.footerView);
                                                footerTextView.setText("もっと読む");
                                                categoryNewsListview.addFooterView(footerCategoryListView);
                                                List<RssItem> NewAddNewsList = RssParse.SortLatestRssItemNo(EachCategoryNewsList);
                                                categoryNewsList.addAll(NewAddNewsList);
                                                rowCategoryItemAdapter.notifyDataSetChanged();
                                                NextCategoryHtmlParse();
                                                if (NewAddNewsList.size() == 0) {
                                                    footerTextView.setText("読み込み失敗\n再読み込みする場合はタップして下さい");
                                                }
                                            }
                                        });
                                    } catch (Exception ex) {
                                        Log.d("Debug Main", "Multi nextJoin" + ex.getMessage());
                                    }
                                }
                            };
                            multiNextJoinThread.start();
                        }
                    }
                });
                categoryNewsListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Footer long presses are ignored. Article rows get the same colour-based
                        // choice as the merged tab, but act on the category adapter.
                        if (id < 0) {
                            return true;
                        }

                        ListView listView = (ListView)parent;
                        RssItem item = (RssItem)listView.getItemAtPosition(position);
                        TextView textView = view.findViewById(R.id.textView);
                        if (textView.getCurrentTextColor() == Color.BLUE) {
                            /* 青色表示の記事はお気に入り削除を選べる */
                            RemoveFavoriteNewsOrAddBlockBlog(mActivity, rowCategoryItemAdapter, item);
                        } else {
                            AddFavoriteNewsOrAddBlockBlog(mActivity, rowCategoryItemAdapter, item);
                        }

                        return true;
                    }
                });
                // Same rebind-or-load choice as the merged tab. true marks a first load, so
                // StartCategoryHtmlParse does not refresh the feeds beforehand.
                if (categoryNewsList.size() > 0) {
                    categoryNewsListview.addFooterView(footerCategoryListView);
                    rowCategoryItemAdapter = new RowItemAdapter(mActivity, 0, categoryNewsList);
                    categoryNewsListview.setAdapter(rowCategoryItemAdapter);
                } else {
                    footerCategoryListView = getFooterView();
                    myWebView = new WebView(mActivity);
                    myUserAgent = myWebView.getSettings().getUserAgentString();
                    myWebView.destroy();
                    StartCategoryHtmlParse(true);
                }
                break;
            case 3: /* お気に入り登録 */
                // InitFavoriteNewsList binds the field's initial list and sets up the listeners.
                // The adapter is then rebuilt on the list CommonParam holds, which the first tab's
                // onCreate loads from DataStore.
                InitFavoriteNewsList(root);
                favoriteNewsList = CommonParam.getInstance().GetFavoriteNewsList();
                rowFavoriteItemAdapter = new RegisterRowItemAdapter(mActivity, 0, favoriteNewsList);
                favoriteNewsListview.setAdapter(rowFavoriteItemAdapter);
                break;
            case 4: /* 閲覧済み履歴 */
                // Same arrangement as favorites: the listeners come from InitHistoryNewsList, and
                // the data is the list CommonParam holds.
                InitHistoryNewsList(root);
                historyNewsList = CommonParam.getInstance().GetHistoryNewsList();
                rowHistoryItemAdapter = new RegisterRowItemAdapter(mActivity, 0, historyNewsList);
                historyNewsListview.setAdapter(rowHistoryItemAdapter);
                break;
            default:
                break;
        }
    }

    private View getFooterView () {
        // Passing no parent returns a detached view, which can later be added to any list as a
        // footer.
        return getLayoutInflater().inflate(R.layout.util_footer, null);
    }

    /**
     * A fully transparent background and zero progress keep the bar invisible. A load then sets
     * progress 10 and an opaque white background, and its join task restores both values.
     */
    private View getProgressBar () {
        View progressBarList = getLayoutInflater().inflate(R.layout.util_progressbar, null);
        ProgressBar progressBar = progressBarList.findViewById(R.id.progressBarDetail);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setBackgroundColor(Color.argb(0, 0, 0, 0));
        return progressBarList;
    }

    /**
     * Runs on the main thread and blocks it while it joins earlier threads. This means a refresh
     * waits for a running prefetch or load to end before it resets anything.
     */
    private void StartRssParse() {
        if(optionMenu != null) {
            optionMenu.findItem(R.id.action_update).setEnabled(false);
        }
        try {
            if(multiNextParseThread[0] != null) { /* 一つ目でnullチェックしたら二つ目以降でnullチェックは不要 */
                /* 前回処理スレッド取りきり */
                for(int i = 0 ; i < multiNextParseThread.length; i++) {
                    multiNextParseThread[i].join();
                }
            }
            // The previous load's join thread is awaited too, so its thread has finished before
            // the bookkeeping below is reset.
            if(multiRssJoinThread != null) {
                multiRssJoinThread.join();
            }
        } catch (Exception ex) {
            Log.d("Debug Main", "Multi Join:" + ex.getMessage());
        }

        CommonParam common = CommonParam.getInstance();
        // Page and count bookkeeping for every source and feed is reset before any thread starts,
        // because the prefetch overlap logic reads it.
        common.InitNewsListInfo(RSS_URL.length);
        common.InitFeedNewsListInfo(FEED_RSS_URL.length);

        List<RssItem> rssItems = new ArrayList<RssItem>();
        // An empty adapter clears the visible rows during the load. newsList itself is replaced
        // only when the join task finishes.
        RowItemAdapter emptyAdapter = new RowItemAdapter(mActivity, 0, rssItems);
        newsListview.setAdapter(emptyAdapter);

        // The text footer is swapped for the progress footer, which starts at 10 percent with a
        // white background.
        newsListview.removeFooterView(footerListView);
        newProgress = 0;
        ProgressBar progressBarDetail = progressBarView.findViewById(R.id.progressBarDetail);
        progressBarDetail.setProgress(10);
        progressBarDetail.setBackgroundColor(Color.argb(255, 255, 255, 255));
        newsListview.addFooterView(progressBarView);

        // A local array holds this load's threads, and only the join thread keeps a reference to
        // it. multiNextParseThread stays reserved for prefetching.
        MultiParseThread[] multiParseThread = new MultiParseThread[RSS_URL.length + FEED_RSS_URL.length];
        for(int i = 0; i < RSS_URL.length; i ++) {
            multiParseThread[i] = new MultiParseThread(i, RSS_URL[i][1]) {
                public void run() {
                    try {
                        String rssResult = RssParse.getRss(Url);
                        EachRssNewsList[multiThreadNo] = RssParse.parse(multiThreadNo, rssResult);
                        // An empty parse result is stored as null, the same marker used for a
                        // source that yields nothing.
                        if (EachRssNewsList[multiThreadNo].size() == 0) {
                            EachRssNewsList[multiThreadNo] = null;
                        }
                        // Progress is updated on the main thread. It moves only once the
                        // percentage passes the starting 10.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                newProgress++;
                                if ((newProgress * 100 / ALL_URL_ENABLE_SIZE) > 10) {
                                    progressBarDetail.setProgress(newProgress * 100 / ALL_URL_ENABLE_SIZE);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        Log.d("Debug Main", "RSS:" + ex.getMessage());
                        // A failed source still counts toward progress so the bar keeps advancing.
                        // Its slot keeps whatever value it already held.
                        newProgress++;
                        if ((newProgress * 100 / ALL_URL_ENABLE_SIZE) > 10) {
                            progressBarDetail.setProgress(newProgress * 100 / ALL_URL_ENABLE_SIZE);
                        }
                    }
                }
            };
            multiParseThread[i].start();
        }

        for(int i = 0; i < FEED_RSS_URL.length; i ++) {
            // Feed threads get slot numbers after the last RSS row, so their results sit in the
            // same array as the RSS sources.
            multiParseThread[RSS_URL.length + i] = new MultiParseThread(RSS_URL.length + i, FEED_RSS_URL[i][1]) {
                public void run() {
                    try {
                        // Parse types below 100 use parseFeedRssSource, which takes the feed index
                        // and the user agent. Larger types would use the plain RSS path with the
                        // slot number. A non-numeric type makes Integer.parseInt throw, and the
                        // catch then counts the source as finished.
                        if (Integer.parseInt(FEED_RSS_URL[multiThreadNo - RSS_URL.length][3]) < 100) {
                            EachRssNewsList[multiThreadNo] = RssParse.parseFeedRssSource(multiThreadNo - RSS_URL.length, Url, myUserAgent, false);
                        } else {
                            String rssResult = RssParse.getRss(Url);
                            EachRssNewsList[multiThreadNo] = RssParse.parse(multiThreadNo, rssResult);
                        }
                        if (EachRssNewsList[multiThreadNo].size() == 0) {
                            EachRssNewsList[multiThreadNo] = null;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                newProgress++;
                                if ((newProgress * 100 / ALL_URL_ENABLE_SIZE) > 10) {
                                    progressBarDetail.setProgress(newProgress * 100 / ALL_URL_ENABLE_SIZE);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        Log.d("Debug Main", "RSS FEED:" + ex.getMessage() + "(" + Url + ")");
                        newProgress++;
                        if ((newProgress * 100 / ALL_URL_ENABLE_SIZE) > 10) {
                            progressBarDetail.setProgress(newProgress  * 100 / ALL_URL_ENABLE_SIZE);
                        }
                    }
                }
            };
            multiParseThread[RSS_URL.length + i].start();
        }

        // Waits for every source thread, then posts a task to the main thread. That task removes
        // the progress footer, records feed creation hours, replaces newsList with the merged
        // result, adds the footer or shows a failure toast, rebinds the adapter, starts
        // prefetching and enables the update item again.
        multiRssJoinThread = new MultiJoinThread(multiParseThread) {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < RSS_URL.length; i++) {
                        if (multiThread[i] != null) {
                            multiThread[i].join();
                        }
                    }
                    for (int i = 0; i < FEED_RSS_URL.length; i++) {
                        if (multiThread[RSS_URL.length + i] != null) {
                            multiThread[RSS_URL.length + i].join();
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBarDetail.setProgress(0);
                            progressBarDetail.setBackgroundColor(Color.argb(0, 255, 255, 255));
                            newsListview.removeFooterView(progressBarView);
                            CommonParam common = CommonParam.getInstance();

                            // InitFeedCreatedHour receives the feed table, the per-source lists
                            // and the slot of the first feed row, which must match how slots are
                            // numbered above.
                            common.InitFeedCreatedHour(FEED_RSS_URL, EachRssNewsList, RSS_URL.length);
                            // newsList is replaced rather than appended to, so the adapter has to
                            // be rebuilt on the new object below.
                            newsList = RssParse.SortLatestRssItemNo(EachRssNewsList);
                            if (newsList.size() > 0) {
                                TextView footerTextView = footerListView.findViewById(R.id.footerView);
                                footerTextView.setText("もっと読む");
                                newsListview.addFooterView(footerListView);
                            } else {
                                Toast.makeText(mActivity, "読み込み失敗", Toast.LENGTH_SHORT).show();
                            }
                            rowItemAdapter = new RowItemAdapter(mActivity, 0, newsList);
                            newsListview.setAdapter(rowItemAdapter);

                            // Prefetching of the next pages starts as soon as the first result is
                            // shown. The update item is enabled only after that.
                            NextHtmlParse();
                            if (optionMenu != null) {
                                optionMenu.findItem(R.id.action_update).setEnabled(true);
                            }
                        }
                    });
                } catch (Exception ex) {
                    Log.d("Debug Main", "Multi Join:" + ex.getMessage());
                }
            }
        };
        // Registering the join thread lets other code wait for this load through
        // CommonParam.JoinMultiRssJoinThread, which category feed threads do before they read feed
        // dates.
        common.SetMultiRssJoinThread(multiRssJoinThread);
        multiRssJoinThread.start();
    }

    /**
     * Starts one prefetch thread per source, and stores the thread in multiNextParseThread so
     * later steps can join it. Each thread fetches the next HTML page of its source, but only
     * while the source's buffered list is short. The page is appended to the source's slot, and
     * the page counter in CommonParam advances. The threads post nothing that changes the UI; the
     * footer tap merges their work.
     */
    public void NextHtmlParse() {
        for(int i = 0; i < RSS_URL.length; i++) {
            multiNextParseThread[i] = new MultiParseThread(i, RSS_URL[i][0]) {
                public void run() {
                    try {
                        CommonParam common = CommonParam.getInstance();
                        List<RssItem> NextParseNewsList = new ArrayList<RssItem>();
                        List<RssItem> newsList = new ArrayList<RssItem>();
                        int page = common.GetNewsListPage(multiThreadNo);

                        // Sources that still have more than searchThresholdSize buffered items
                        // skip the fetch entirely, which limits how far ahead the prefetch runs.
                        if(EachRssNewsList[multiThreadNo].size() <= searchThresholdSize) {
                            NextParseNewsList = RssParse.parseUrlSource(Url + "/?p=" + page, myUserAgent);
                            // The first extra page of a source can overlap items already read from
                            // its RSS feed. IsNotFirstAddNews returning 0 marks that case, and
                            // RssItemNo is the count CommonParam holds for the source. The
                            // branches below pick a page and tmpRssNo, the number of items before
                            // that page, so that the first RssItemNo - tmpRssNo items can be
                            // dropped.
                            if (common.IsNotFirstAddNews(multiThreadNo) == 0) {
                                int tmpRssNo = 0;
                                int RssItemNo = common.GetNewsListRss(multiThreadNo);
                                // If one page holds more items than the RSS count, page 1 is
                                // fetched and put in front, with tmpRssNo 0. For example, a page
                                // size of 10 and an RSS count of 7 give 20 items, the first 7 are
                                // dropped, and 13 remain.
                                if (NextParseNewsList.size() > RssItemNo) {
                                    newsList = RssParse.parseUrlSource(Url + "/?p=1", myUserAgent);
                                    NextParseNewsList.addAll(0, newsList);
                                } else if ((NextParseNewsList.size() * page) > RssItemNo) {
                                    tmpRssNo = NextParseNewsList.size();
                                } else {
                                    // Otherwise the page jumps forward by the number of whole
                                    // pages the RSS count covers, minus one. For example, page 2,
                                    // size 10 and an RSS count of 25 move to page 3, tmpRssNo
                                    // becomes 20, page 3 is fetched, and its first 5 items are
                                    // dropped.
                                    page += RssItemNo / NextParseNewsList.size() - 1;
                                    tmpRssNo = NextParseNewsList.size() * (page - 1);
                                    NextParseNewsList = RssParse.parseUrlSource(Url + "/?p=" + page, myUserAgent);
                                }
                                int overlapCount = RssItemNo - tmpRssNo;
                                if (overlapCount > 0) {
                                    /* RSSで取得済みの件数分を先頭から除く */
                                    NextParseNewsList.subList(0, overlapCount).clear();
                                }
                            }

                            // On success the counter is stored as one past the page actually
                            // fetched. After the jump above, that can be two or more past the
                            // starting page: in the example, 2 becomes 3 and 4 is stored.
                            if (NextParseNewsList != null && NextParseNewsList.size() > 0) {
                                common.SetNewsListPage(multiThreadNo, ++page);
                                if (EachRssNewsList[multiThreadNo] != null) {
                                    EachRssNewsList[multiThreadNo].addAll(NextParseNewsList);
                                } else {
                                    EachRssNewsList[multiThreadNo] = NextParseNewsList;
                                }
                            } else {
                                // When nothing came back and the source's list is empty, the slot
                                // goes back to null, the marker for a source with nothing.
                                if (EachRssNewsList[multiThreadNo].size() <= 0) {
                                    EachRssNewsList[multiThreadNo] = null;
                                }
                            }
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } catch (Exception ex) {
                        Log.d("Debug Main", "URL:" + ex.getMessage());
                    }
                }
            };
            multiNextParseThread[i].start();
        }

        // Feed sources follow the same rules as the RSS sources above, but read the page counter
        // and RSS count from the feed bookkeeping at index multiThreadNo - RSS_URL.length.
        for(int i = 0; i < FEED_RSS_URL.length; i++) {
            multiNextParseThread[RSS_URL.length + i] = new MultiParseThread(RSS_URL.length + i, FEED_RSS_URL[i][0]) {
                public void run() {
                    try {
                        CommonParam common = CommonParam.getInstance();
                        List<RssItem> NextParseNewsList = new ArrayList<RssItem>();
                        List<RssItem> newsList = new ArrayList<RssItem>();
                        int page = common.GetFeedNewsListPage(multiThreadNo - RSS_URL.length);
                        String pageNo = "";

                        // Page 1 uses the bare site URL. Later pages add a suffix chosen by parse
                        // type: 9 or 10 use index.php?page_id=, other types below 50 use /page/N/,
                        // types below 100 use /?paged=N, and the rest use /?sp=1&page=N. For
                        // example, type 8 on page 3 gives "/page/3/", and type 50 on page 2 gives
                        // "/?paged=2".
                        if (page > 1) {
                            int FeedParseType = Integer.parseInt(FEED_RSS_URL[multiThreadNo - RSS_URL.length][3]);
                            if ((FeedParseType == 9) || (FeedParseType == 10)) {
                                pageNo = "/index.php?page_id=" + page;
                            } else if (FeedParseType < 50) {
                                pageNo = "/page/" + page + "/";
                            } else if (FeedParseType < 100) {
                                pageNo = "/?paged=" + page;
                            } else {
                                pageNo = "/?sp=1&page=" + page;
                            }
                        }
                        if(EachRssNewsList[multiThreadNo].size() <= searchThresholdSize) {
                            NextParseNewsList = RssParse.parseFeedUrlSource(Url + pageNo, FEED_RSS_URL[multiThreadNo - RSS_URL.length][3], myUserAgent, 0);
                            // Same overlap handling as for RSS sources. The page-1 fetch uses the
                            // bare site URL, and after a page jump the suffix is rebuilt with the
                            // same type rules before the refetch.
                            if (common.IsNotFirstAddFeedNews(multiThreadNo - RSS_URL.length) == 0) {
                                int tmpRssNo = 0;
                                int RssItemNo = common.GetFeedNewsListRss(multiThreadNo - RSS_URL.length);
                                if (NextParseNewsList.size() > RssItemNo) {
                                    newsList = RssParse.parseFeedUrlSource(Url, FEED_RSS_URL[multiThreadNo - RSS_URL.length][3], myUserAgent, 0);
                                    NextParseNewsList.addAll(0, newsList);
                                } else if ((NextParseNewsList.size() * page) > RssItemNo) {
                                    tmpRssNo = NextParseNewsList.size();
                                } else {
                                    page += RssItemNo / NextParseNewsList.size() - 1;
                                    int FeedParseType = Integer.parseInt(FEED_RSS_URL[multiThreadNo - RSS_URL.length][3]);
                                    if ((FeedParseType == 9) || (FeedParseType == 10)) {
                                        pageNo = "/index.php?page_id=" + page;
                                    } else if (FeedParseType < 50) {
                                        pageNo = "/page/" + page + "/";
                                    } else if (FeedParseType < 100) {
                                        pageNo = "/?paged=" + page;
                                    } else {
                                        pageNo = "/?sp=1&page=" + page;
                                    }
                                    tmpRssNo = NextParseNewsList.size() * (page - 1);
                                    NextParseNewsList = RssParse.parseFeedUrlSource(Url + pageNo, FEED_RSS_URL[multiThreadNo - RSS_URL.length][3], myUserAgent, 0);
                                }
                                int overlapCount = RssItemNo - tmpRssNo;
                                if (overlapCount > 0) {
                                    /* RSSで取得済みの件数分を先頭から除く */
                                    NextParseNewsList.subList(0, overlapCount).clear();
                                }
                            }

                            if (NextParseNewsList != null && NextParseNewsList.size() > 0) {
                                // The feed page counter advances past the fetched page, the same
                                // way as for RSS sources.
                                common.SetFeedNewsListPage(multiThreadNo - RSS_URL.length, ++page);
                                if(EachRssNewsList[multiThreadNo] != null) {
                                    EachRssNewsList[multiThreadNo].addAll(NextParseNewsList);
                                } else {
                                    EachRssNewsList[multiThreadNo] = NextParseNewsList;
                                }
                            } else {
                                if (EachRssNewsList[multiThreadNo].size() <= 0) {
                                    EachRssNewsList[multiThreadNo] = null;
                                }
                            }
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } catch (Exception ex) {
                        Log.d("Debug Main", "URL FEED:" + ex.getMessage());
                    }
                }
            };
            multiNextParseThread[RSS_URL.length + i].start();
        }
    }

    /**
     * Lets another screen reuse this fragment's lists without loading anything. For tab 1 or 2, it
     * restores the per-source buffers and the display list that CommonParam saved, and raises
     * searchThresholdSize to 10 so later prefetching fetches further ahead. For tab 3 or 4, it
     * restores favorites or history. It returns the items whose title contains queryWord; any
     * other index yields an empty list.
     */
    public List<RssItem> InitHtmlParseForOtherActivity(int index, String queryWord, String userAgent) {
        List<RssItem> newsList = new ArrayList<RssItem>();
        // The caller's user agent is kept, so later prefetches from this instance send the same
        // string.
        myUserAgent = userAgent;
        CommonParam common = CommonParam.getInstance();

        switch(index) {
            case 1: /* 全体 */
                EachRssNewsList = common.LoadEachNewsList();
                newsList = common.LoadNewsList();
                this.newsList = newsList;
                searchThresholdSize = 10;
                break;
            case 2: /* カテゴリー別 */
                EachCategoryNewsList = common.LoadEachCategoryNewsList();
                newsList = common.LoadCategoryNewsList();
                this.categoryNewsList = newsList;
                searchThresholdSize = 10;
                break;
            case 3: /* お気に入り登録 */
                newsList = common.LoadFavoriteNewsList();
                this.favoriteNewsList = newsList;
                break;
            case 4: /* 閲覧済み履歴 */
                newsList = common.LoadHistoryNewsList();
                this.historyNewsList = newsList;
                break;
            default:
                break;
        }
        // String.contains is case-sensitive, and an empty query matches every title. Matching
        // items keep their list order.
        List<RssItem> searchNewsList = new ArrayList<RssItem>();
        for(int i = 0; i < newsList.size(); i++) {
            if(newsList.get(i).getTitle().contains(queryWord) == true) {
                searchNewsList.add(newsList.get(i));
            }
        }
        return searchNewsList;
    }

    /**
     * Merges whatever the prefetch threads added to the per-source buffers and appends it to the
     * tab's display list. It returns only the new items whose title contains queryWord. Indexes
     * other than 1 and 2 return an empty list and change nothing.
     */
    public List<RssItem> GetNewsListForOtherActivity(int index, String queryWord) {
        List<RssItem> newsList = new ArrayList<RssItem>();
        switch(index) {
            case 1: /* 全体 */
                newsList = RssParse.SortLatestRssItemNo(EachRssNewsList);
                this.newsList.addAll(newsList);
            break;
            case 2: /* カテゴリー別 */
                newsList = RssParse.SortLatestRssItemNo(EachCategoryNewsList);
                this.categoryNewsList.addAll(newsList);
            break;
            default:
                break;
        }
        List<RssItem> searchNewsList = new ArrayList<RssItem>();
        for(int i = 0; i < newsList.size(); i++) {
            if(newsList.get(i).getTitle().contains(queryWord) == true) {
                searchNewsList.add(newsList.get(i));
            }
        }
        return searchNewsList;
    }

    /**
     * Blocks the caller until every prefetch thread of the merged tab has ended, so the buffers
     * are complete before GetNewsListForOtherActivity merges them. An interruption is only logged.
     */
    public void MultiNextParseThreadJoinForOtherActivity() {
        try {
            for (int i = 0; i < multiNextParseThread.length; i++) {
                if(multiNextParseThread[i] != null) {
                    multiNextParseThread[i].join();
                }
            }
        } catch (Exception ex) {
            Log.d("Debug Main", "Multi Join other:" + ex.getMessage());
        }
    }

    /**
     * Category-tab version of the wait above. Slots of rows without a category URL are null and
     * skipped.
     */
    public void MultiNextCategoryParseThreadJoinForOtherActivity() {
        try {
            for (int i = 0; i < multiNextCategoryParseThread.length; i++) {
                if(multiNextCategoryParseThread[i] != null) {
                    multiNextCategoryParseThread[i].join();
                }
            }
        } catch (Exception ex) {
            Log.d("Debug Main", "Multi Join other:" + ex.getMessage());
        }
    }

    /**
     * Category version of StartRssParse. It fetches each source's category page, or the category
     * page or special feed of a feed source, and skips rows with an empty category column. It uses
     * CATEGORY_URL_ENABLE_SIZE for progress and multiCategoryJoinThread for the final merge.
     */
    private void StartCategoryHtmlParse(final boolean IsFirstCategoryUpdate) {
        if(optionMenu != null) {
            optionMenu.findItem(R.id.action_update).setEnabled(false);
        }
        try {
            if(multiNextCategoryParseThread[0] != null) { /* a null first slot means no earlier load; rows without a category URL stay null */
                /* 前回処理スレッド取りきり */
                for(int i = 0 ; i < multiNextCategoryParseThread.length; i++) {
                    if(multiNextCategoryParseThread[i] != null) {
                        multiNextCategoryParseThread[i].join();
                    }
                }
            }
            if(multiCategoryJoinThread != null) {
                multiCategoryJoinThread.join();
            }
        } catch (Exception ex) {
            Log.d("Debug Main", "Multi Join Category:" + ex.getMessage());
        }

        // On a refresh, the feed RSS fetches run again first. Category feed threads wait on
        // multiRssJoinThread, so they pick up the fresh dates. A first load relies instead on the
        // join thread that the merged tab registered in CommonParam.
        if(IsFirstCategoryUpdate == false) {
            UpdateFeedRssParse();
        }

        CommonParam common = CommonParam.getInstance();
        // Category page counters are reset, and the feed creation hours are set from the feed
        // table before any thread reads them.
        common.InitCategoryNewsListInfo(RSS_URL.length);
        common.InitFeedCategoryNewsListInfo(FEED_RSS_URL.length);
        common.InitFeedCategoryCreatedHour(FEED_RSS_URL);

        List<RssItem> rssItems = new ArrayList<RssItem>();
        RowItemAdapter emptyAdapter = new RowItemAdapter(mActivity, 0, rssItems);
        categoryNewsListview.setAdapter(emptyAdapter);

        categoryNewsListview.removeFooterView(footerCategoryListView);
        newProgress = 0;
        ProgressBar progressBarDetail = progressBarView.findViewById(R.id.progressBarDetail);
        progressBarDetail.setProgress(10);
        progressBarDetail.setBackgroundColor(Color.argb(255, 255, 255, 255));
        categoryNewsListview.addFooterView(progressBarView);

        // Rows with an empty category column get no thread, so their entries here and their
        // category slots stay null.
        MultiParseThread[] multiParseThread = new MultiParseThread[RSS_URL.length + FEED_RSS_URL.length];
        for(int i = 0; i < RSS_URL.length; i ++) {
            if(RSS_URL[i][2].equals("") == false) {
                multiParseThread[i] = new MultiParseThread(i, RSS_URL[i][2]) {
                    public void run() {
                        try {
                            CommonParam common = CommonParam.getInstance();
                            // The category page fetched here counts as page 1, so the stored
                            // counter of 2 makes the first prefetch ask for page 2.
                            EachCategoryNewsList[multiThreadNo] = RssParse.parseUrlSource(Url, myUserAgent);
                            common.SetCategoryNewsListPage(multiThreadNo, 2);       /* 二回目以降の更新は2から */
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    newProgress++;
                                    if ((newProgress * 100 / CATEGORY_URL_ENABLE_SIZE) > 10) {
                                        progressBarDetail.setProgress(newProgress * 100 / CATEGORY_URL_ENABLE_SIZE);
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            Log.d("Debug Main", "URL Category" + ex.getMessage());
                            newProgress++;
                            if ((newProgress * 100 / CATEGORY_URL_ENABLE_SIZE) > 10) {
                                progressBarDetail.setProgress(newProgress * 100 / CATEGORY_URL_ENABLE_SIZE);
                            }
                        }
                    }
                };
                multiParseThread[i].start();
            }
        }

        for(int i = 0; i < FEED_RSS_URL.length; i ++) {
            if(FEED_RSS_URL[i][2].equals("") == false) {
                multiParseThread[RSS_URL.length + i] = new MultiParseThread(RSS_URL.length + i, FEED_RSS_URL[i][2]) {
                    public void run() {
                        try {
                            CommonParam common = CommonParam.getInstance();
                            // Type "0" rows read a special feed at the category URL plus "/feed/",
                            // and the feed index is passed along. Other types parse the category
                            // page with mode 1.
                            if(FEED_RSS_URL[multiThreadNo - RSS_URL.length][3].equals("0") ) {
                                /* TYPE 0 */
                                EachCategoryNewsList[multiThreadNo] = RssParse.parseFeedRssSourceForSpecial(multiThreadNo - RSS_URL.length, Url + "/feed/", myUserAgent);
                            } else {
                                EachCategoryNewsList[multiThreadNo] = RssParse.parseFeedUrlSource(Url, FEED_RSS_URL[multiThreadNo - RSS_URL.length][3], myUserAgent, 1);
                                // Before it touches dates, the thread waits for the merged load
                                // registered in CommonParam and for this fragment's own feed join.
                                // It then replaces each item's date with the one GetFeedNewsDate
                                // stores for the same link, and leaves items without a stored date
                                // unchanged.
                                if (EachCategoryNewsList[multiThreadNo] != null) {
                                    common.JoinMultiRssJoinThread();
                                    if (multiRssJoinThread != null) {
                                        multiRssJoinThread.join();
                                    }
                                    for (int i = 0; i < EachCategoryNewsList[multiThreadNo].size(); i++) {
                                        String displayDate = common.GetFeedNewsDate(multiThreadNo - RSS_URL.length, EachCategoryNewsList[multiThreadNo].get(i).getLink());
                                        if (displayDate != null) {
                                            EachCategoryNewsList[multiThreadNo].get(i).setPubDate(displayDate);
                                        }
                                    }
                                }
                            }
                            // Set for every feed row that has a category URL, including type "0"
                            // rows, so the next prefetch asks for page 2.
                            common.SetFeedCategoryNewsListPage(multiThreadNo - RSS_URL.length, 2);       /* 二回目以降の更新は2から */
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    newProgress++;
                                    if ((newProgress * 100 / CATEGORY_URL_ENABLE_SIZE) > 10) {
                                        progressBarDetail.setProgress(newProgress * 100 / CATEGORY_URL_ENABLE_SIZE);
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            Log.d("Debug Main", "URL FEED Category:" + ex.getMessage());
                            // A failure still counts toward progress. With 22 of the 26 rows
                            // having a category URL, the bar can reach at most 22 * 100 / 26 = 84
                            // before the join task resets it.
                            newProgress++;
                            if ((newProgress * 100 / CATEGORY_URL_ENABLE_SIZE) > 10) {
                                progressBarDetail.setProgress(newProgress * 100 / CATEGORY_URL_ENABLE_SIZE);
                            }
                        }
                    }
                };
                multiParseThread[RSS_URL.length + i].start();
            }
        }

        // Waits only for rows that have a category URL, then posts the same kind of finishing task
        // as the merged load, working on categoryNewsList, the category footer and
        // rowCategoryItemAdapter.
        multiCategoryJoinThread = new MultiJoinThread(multiParseThread) {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < RSS_URL.length; i++) {
                        if (RSS_URL[i][2].equals("") == false) {
                            if (multiThread[i] != null) {
                                multiThread[i].join();
                            }
                        }
                    }
                    for (int i = 0; i < FEED_RSS_URL.length; i++) {
                        if (FEED_RSS_URL[i][2].equals("") == false) {
                            if (multiThread[RSS_URL.length + i] != null) {
                                multiThread[RSS_URL.length + i].join();
                            }
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBarDetail.setProgress(0);
                            progressBarDetail.setBackgroundColor(Color.argb(0, 255, 255, 255));
                            categoryNewsListview.removeFooterView(progressBarView);
                            // categoryNewsList is replaced with the merged result, so the adapter
                            // below is rebuilt on the new object.
                            categoryNewsList = RssParse.SortLatestRssItemNo(EachCategoryNewsList);
                            if (categoryNewsList.size() > 0) {
                                TextView footerTextView = footerCategoryListView.findViewById(R.id.footerView);
                                footerTextView.setText("もっと読む");
                                categoryNewsListview.addFooterView(footerCategoryListView);
                            } else {
                                Toast.makeText(mActivity, "読み込み失敗", Toast.LENGTH_SHORT).show();
                            }
                            rowCategoryItemAdapter = new RowItemAdapter(mActivity, 0, categoryNewsList);
                            categoryNewsListview.setAdapter(rowCategoryItemAdapter);

                            // Category prefetching starts as soon as the first category result is
                            // shown.
                            NextCategoryHtmlParse();
                            if (optionMenu != null) {
                                optionMenu.findItem(R.id.action_update).setEnabled(true);
                            }
                        }
                    });
                } catch (Exception ex) {
                    Log.d("Debug Main", "Multi Join Category:" + ex.getMessage());
                }
            }
        };
        multiCategoryJoinThread.start();
    }
    
    /**
     * Starts one prefetch thread per row that has a category URL and stores it in
     * multiNextCategoryParseThread. A thread fetches the next category page only while its buffer
     * holds at most searchThresholdSize items, appends the items and advances the category page
     * counter. No overlap trimming is done here, unlike NextHtmlParse.
     */
    public void NextCategoryHtmlParse() {
        for(int i = 0; i < RSS_URL.length; i++) {
            if(RSS_URL[i][2].equals("") == false) {
                multiNextCategoryParseThread[i] = new MultiParseThread(i, RSS_URL[i][2]) {
                    public void run() {
                        try {
                            CommonParam common = CommonParam.getInstance();
                            List<RssItem> NextParseNewsList = new ArrayList<RssItem>();
                            int page = common.GetCategoryNewsListPage(multiThreadNo);
                            String pageNo = "";
                            // Page 1 is the plain category URL; later pages append "?p=N", so page
                            // 2 gives the category URL followed by "?p=2".
                            if (page > 1) {
                                pageNo = "?p=" + page;
                            }
                            if (EachCategoryNewsList[multiThreadNo].size() <= searchThresholdSize) {
                                NextParseNewsList = RssParse.parseUrlSource(Url + pageNo, myUserAgent);
                                if (NextParseNewsList != null && NextParseNewsList.size() > 0) {
                                    common.SetCategoryNewsListPage(multiThreadNo, ++page);
                                    if (EachCategoryNewsList[multiThreadNo] != null) {
                                        EachCategoryNewsList[multiThreadNo].addAll(NextParseNewsList);
                                    } else {
                                        EachCategoryNewsList[multiThreadNo] = NextParseNewsList;
                                    }
                                } else {
                                    // An empty fetch on an already empty list turns the slot back
                                    // into null.
                                    if (EachCategoryNewsList[multiThreadNo].size() <= 0) {
                                        EachCategoryNewsList[multiThreadNo] = null;
                                    }
                                }
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        } catch (Exception ex) {
                            Log.d("Debug Main", "URL Category:" + ex.getMessage());
                        }
                    }
                };
                multiNextCategoryParseThread[i].start();
            }
        }

        for(int i = 0; i < FEED_RSS_URL.length; i++) {
            if(FEED_RSS_URL[i][2].equals("") == false) {
                multiNextCategoryParseThread[RSS_URL.length + i] = new MultiParseThread(RSS_URL.length + i, FEED_RSS_URL[i][2]) {
                    public void run() {
                        try {
                            CommonParam common = CommonParam.getInstance();
                            List<RssItem> NextParseNewsList = new ArrayList<RssItem>();
                            int page = common.GetFeedCategoryNewsListPage(multiThreadNo - RSS_URL.length);
                            String pageNo = "";
                            // Type 3 and types 50 to 99 append "&paged=N" rather than using "?",
                            // because the category URLs of those rows already carry a query
                            // string. Types 9 and 10 use index.php?page_id=, other types below 50
                            // use /page/N/, and the rest use /?sp=1&page=N. For example, type 3 on
                            // page 2 gives "&paged=2".
                            if (page > 1) {
                                int FeedParseType = Integer.parseInt(FEED_RSS_URL[multiThreadNo - RSS_URL.length][3]);
                                if (FeedParseType == 3) {
                                    pageNo = "&paged=" + page;
                                } else if ((FeedParseType == 9) || (FeedParseType == 10)) {
                                    pageNo = "/index.php?page_id=" + page;
                                } else if (FeedParseType < 50) {
                                    pageNo = "/page/" + page + "/";
                                } else if (FeedParseType < 100) {
                                    pageNo = "&paged=" + page;
                                } else {
                                    pageNo = "/?sp=1&page=" + page;
                                }
                            }
                            if (EachCategoryNewsList[multiThreadNo].size() <= searchThresholdSize) {
                                // Mode 1 is passed here as in the first category fetch, whereas
                                // the merged-tab prefetch passes 0.
                                NextParseNewsList = RssParse.parseFeedUrlSource(Url + pageNo, FEED_RSS_URL[multiThreadNo - RSS_URL.length][3], myUserAgent, 1);
                                if (NextParseNewsList != null && NextParseNewsList.size() > 0) {
                                    common.SetFeedCategoryNewsListPage(multiThreadNo - RSS_URL.length, ++page);
                                    if (EachCategoryNewsList[multiThreadNo] != null) {
                                        EachCategoryNewsList[multiThreadNo].addAll(NextParseNewsList);
                                    } else {
                                        EachCategoryNewsList[multiThreadNo] = NextParseNewsList;
                                    }
                                } else {
                                    if (EachCategoryNewsList[multiThreadNo].size() <= 0) {
                                        EachCategoryNewsList[multiThreadNo] = null;
                                    }
                                }
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        } catch (Exception ex) {
                            Log.d("Debug Main", "URL FEED Category:" + ex.getMessage());
                        }
                    }
                };
                multiNextCategoryParseThread[RSS_URL.length + i].start();
            }
        }
    }

    /**
     * Re-fetches every feed with a parse type below 100, with the updating flag set to true, and
     * discards the returned lists. It replaces multiRssJoinThread with a join over these threads,
     * and the category feed threads started right after it wait on that join.
     */
    private void UpdateFeedRssParse() {
        MultiParseThread[] multiParseThread = new MultiParseThread[FEED_RSS_URL.length];
        for(int i = 0; i < FEED_RSS_URL.length; i ++) {
            if (Integer.parseInt(FEED_RSS_URL[i][3]) < 100) {
                // Threads here are numbered by feed index, starting at 0, not by slot, so no
                // offset is subtracted.
                multiParseThread[i] = new MultiParseThread(i, FEED_RSS_URL[i][1]) {
                    public void run() {
                        try {
                            RssParse.parseFeedRssSource(multiThreadNo, Url, myUserAgent, true);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        } catch (Exception ex) {
                            Log.d("Debug Main", "Update RSS FEED:" + ex.getMessage());
                        }
                    }
                };
                multiParseThread[i].start();
            }
        }
        multiRssJoinThread = new MultiJoinThread(multiParseThread) {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < FEED_RSS_URL.length; i++) {
                        if (Integer.parseInt(FEED_RSS_URL[i][3]) < 100) {
                            if (multiThread[i] != null) {
                                multiThread[i].join();
                            }
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } catch (Exception ex) {
                    Log.d("Debug Main", "Update Multi Join:" + ex.getMessage());
                }
            }
        };
        multiRssJoinThread.start();
    }

    /**
     * Binds the favorites list view. A tap opens the article in the viewer without recording
     * history, and a long press asks to remove the entry at that position.
     */
    private void InitFavoriteNewsList(View root) {
        favoriteNewsListview = root.findViewById(R.id.listView);
        rowFavoriteItemAdapter = new RegisterRowItemAdapter(mActivity, 0, favoriteNewsList);
        favoriteNewsListview.setAdapter(rowFavoriteItemAdapter);
        favoriteNewsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Disabled for one second after a tap so a quick second tap cannot start the
                // viewer twice.
                favoriteNewsListview.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        favoriteNewsListview.setEnabled(true);
                    }
                }, 1000);

                ListView listView = (ListView)parent;
                RssItem item = (RssItem)listView.getItemAtPosition(position);
                Intent intent = new Intent(mActivity, WebActivity.class);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("link", item.getLink());
                startActivity(intent);
            }
        });
        favoriteNewsListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                RemoveFavoriteNewsList(position);
                return true;
            }
        });
    }

    /**
     * Shared state for the dialogs below. Each call stores its arguments here and the button
     * callbacks read them later, so a dialog acts on whatever values the most recent call stored.
     */
    int TmpRemovePosition;
    Activity TmpActivity;
    RowItemAdapter TmpAdapter;
    RssItem TmpRssItem;

    /**
     * Asks before adding a copy of the item to the front of the favorites held by CommonParam,
     * then saves the list to DataStore. When no adapter is given, an earlier entry with the same
     * link is removed first; with an adapter, no such check is made.
     */
    public void AddFavoriteNewsList(Activity activity, RowItemAdapter rowItemAdapter, RssItem item) {
        TmpActivity = activity;
        TmpAdapter = rowItemAdapter;
        TmpRssItem = item;
        new AlertDialog.Builder(TmpActivity)
                .setTitle("お気に入り追加")
                .setMessage("「" + TmpRssItem.getTitle() + "」\nをお気に入りに追加しますか？")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new RssItem is built from the item's fields, so the entry does not
                        // share the object shown in the news list. The display date is stored as
                        // its publication date.
                        RssItem new_item = new RssItem();
                        new_item.setTopTitle(TmpRssItem.getTopTitle());
                        new_item.setTitle(TmpRssItem.getTitle());
                        new_item.setPubDate(TmpRssItem.getDisplayDate());
                        new_item.setLink(TmpRssItem.getLink());
                        CommonParam common = CommonParam.getInstance();
                        favoriteNewsList = common.GetFavoriteNewsList();
                        if(TmpAdapter == null) { /* アダプタ無しの場合は同じリンクの既存登録を除く */
                            Set<String> set = new HashSet<String>();
                            set.add(new_item.getLink());
                            for (int i = 0; i < favoriteNewsList.size(); i++) {
                                // The one-element set amounts to an equality check on the link.
                                // Only the first match is removed.
                                if (set.contains(favoriteNewsList.get(i).getLink()) == true) {
                                    favoriteNewsList.remove(i);
                                    break;
                                }
                            }
                        }
                        // The newest favorite goes first. The adapter is notified only when one
                        // was supplied.
                        favoriteNewsList.add(0, new_item);
                        if(TmpAdapter != null) {
                            TmpAdapter.notifyDataSetChanged();
                        }
                        common.UpdateFavoriteNewsList(favoriteNewsList, dataStore);
                        Toast.makeText(TmpActivity, "お気に入りに登録しました", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("いいえ", null)
                .show();
    }

    /**
     * Asks before removing the first favorite whose link matches the item. The adapter is
     * notified, the list is saved and the toast is shown even if no entry matched.
     */
    public void RemoveFavoriteNewsList(Activity activity, RowItemAdapter rowItemAdapter, RssItem item) {
        TmpActivity = activity;
        TmpAdapter = rowItemAdapter;
        TmpRssItem = item;
        new AlertDialog.Builder(TmpActivity)
                .setTitle("お気に入り削除")
                .setMessage("「" + TmpRssItem.getTitle() + "」\nをお気に入りから削除しますか？")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonParam common = CommonParam.getInstance();
                        List<RssItem> favorites = common.GetFavoriteNewsList();
                        Set<String> set = new HashSet<String>();
                        set.add(TmpRssItem.getLink());
                        for (int i = 0; i < favorites.size(); i++) {
                            if (set.contains(favorites.get(i).getLink()) == true) {
                                favorites.remove(i);
                                break;
                            }
                        }
                        if(TmpAdapter != null) {
                            TmpAdapter.notifyDataSetChanged();
                        }
                        common.UpdateFavoriteNewsList(favorites, dataStore);
                        Toast.makeText(TmpActivity, "お気に入りから削除しました", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("いいえ", null)
                .show();
    }

    /**
     * Position-based removal for the favorites tab. The confirmation text reads the title from the
     * field list; on confirmation the entry at that index is removed from CommonParam's list, and
     * the adapter is rebuilt and the list saved.
     */
    public void RemoveFavoriteNewsList(int position) {
        TmpRemovePosition = position;
        new AlertDialog.Builder(mActivity)
                .setTitle("お気に入り削除")
                .setMessage("「" + favoriteNewsList.get(TmpRemovePosition).getTitle() + "」\nをお気に入りから削除しますか？")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonParam common = CommonParam.getInstance();
                        favoriteNewsList = common.GetFavoriteNewsList();
                        favoriteNewsList.remove(TmpRemovePosition);
                        rowFavoriteItemAdapter = new RegisterRowItemAdapter(mActivity, 0, favoriteNewsList);
                        favoriteNewsListview.setAdapter(rowFavoriteItemAdapter);
                        common.UpdateFavoriteNewsList(favoriteNewsList, dataStore);
                        Toast.makeText(mActivity, "お気に入りから削除しました", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("いいえ", null)
                .show();
    }

    /**
     * Asks before adding the item's blog, identified by its link and top title, to BlogFilter's
     * block list. As the dialog text says, it takes effect at the next list refresh.
     */
    public void AddBlockBlogList(Activity activity, RssItem item) {
        TmpActivity = activity;
        TmpRssItem = item;
        new AlertDialog.Builder(TmpActivity)
                .setTitle("ブログの非表示")
                .setMessage("「" + TmpRssItem.getTopTitle() + "」\nのブログを記事一覧から非表示にしますか？（次回の記事一覧更新時に反映されます）")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BlogFilter.getInstance().AddBlockBlogList(TmpRssItem.getLink(), TmpRssItem.getTopTitle());
                        Toast.makeText(TmpActivity, "非表示設定にしました", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("いいえ", null)
                .show();
    }

    /**
     * Opens a two-entry menu for an article that is not a favorite. Entry 0 leads to the
     * add-favorite confirmation and entry 1 to the hide-blog confirmation, and both read the Tmp
     * fields stored here.
     */
    public void AddFavoriteNewsOrAddBlockBlog(Activity activity, RowItemAdapter _TmpAdapter, RssItem _TmpRssItem) {
        final String items[] = {"お気に入りに追加", "このブログの記事を非表示"};
        TmpActivity = activity;
        TmpAdapter = _TmpAdapter;
        TmpRssItem = _TmpRssItem;
        new AlertDialog.Builder(TmpActivity)
                .setTitle("記事の設定")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case 0:
                                AddFavoriteNewsList(TmpActivity, TmpAdapter, TmpRssItem);
                                break;
                            case 1:
                                AddBlockBlogList(TmpActivity, TmpRssItem);
                                break;
                            default:
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Same two-entry menu for an article shown as a favorite, with entry 0 leading to removal by
     * link instead of adding.
     */
    public void RemoveFavoriteNewsOrAddBlockBlog(Activity activity, RowItemAdapter _TmpAdapter, RssItem _TmpRssItem) {
        final String items[] = {"お気に入りから削除", "このブログの記事を非表示"};
        TmpActivity = activity;
        TmpAdapter = _TmpAdapter;
        TmpRssItem = _TmpRssItem;
        new AlertDialog.Builder(TmpActivity)
                .setTitle("記事の設定")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case 0:
                                RemoveFavoriteNewsList(TmpActivity, TmpAdapter, TmpRssItem);
                                break;
                            case 1:
                                AddBlockBlogList(TmpActivity, TmpRssItem);
                                break;
                            default:
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Binds the history list view. A tap opens the article without adding it to history again, and
     * a long press asks to remove the entry at that position.
     */
    private void InitHistoryNewsList(View root) {
        historyNewsListview = root.findViewById(R.id.listView);
        rowHistoryItemAdapter = new RegisterRowItemAdapter(mActivity, 0, historyNewsList);
        historyNewsListview.setAdapter(rowHistoryItemAdapter);
        historyNewsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                historyNewsListview.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        historyNewsListview.setEnabled(true);
                    }
                }, 1000);

                ListView listView = (ListView)parent;
                RssItem item = (RssItem)listView.getItemAtPosition(position);
                Intent intent = new Intent(mActivity, WebActivity.class);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("link", item.getLink());
                startActivity(intent);
            }
        });
        historyNewsListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                RemoveHistoryNewsList(position);
                return true;
            }
        });
    }

    /**
     * Moves the opened article to the front of the history held by CommonParam and saves the list.
     * For example, with history [A, B, C], opening B removes B and inserts a copy in front, giving
     * [B, A, C]. A new link is simply inserted in front.
     */
    public void AddHistoryNewsList(RssItem item) {
        RssItem new_item = new RssItem();
        new_item.setTopTitle(item.getTopTitle());
        new_item.setTitle(item.getTitle());
        new_item.setPubDate(item.getDisplayDate());
        new_item.setLink(item.getLink());
        CommonParam common = CommonParam.getInstance();
        historyNewsList = common.GetHistoryNewsList();
        Set<String> set = new HashSet<String>();
        set.add(item.getLink());
        for(int i = 0; i < historyNewsList.size(); i++) {
            if(set.contains(historyNewsList.get(i).getLink()) == true) {
                historyNewsList.remove(i);
                break;
            }
        }
        historyNewsList.add(0, new_item);           /* 最新の閲覧を先頭に追加 */
        common.UpdateHistoryNewsList(historyNewsList, dataStore);
    }

    /**
     * Position-based removal for the history tab, with the same steps as favorite removal:
     * confirm, remove by index from CommonParam's list, rebuild the adapter and save.
     */
    public void RemoveHistoryNewsList(int position) {
        TmpRemovePosition = position;
        new AlertDialog.Builder(mActivity)
                .setTitle("閲覧履歴削除")
                .setMessage("「" + historyNewsList.get(TmpRemovePosition).getTitle() + "」\nを閲覧履歴から削除しますか？")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonParam common = CommonParam.getInstance();
                        historyNewsList = common.GetHistoryNewsList();
                        historyNewsList.remove(TmpRemovePosition);
                        rowHistoryItemAdapter = new RegisterRowItemAdapter(mActivity, 0, historyNewsList);
                        historyNewsListview.setAdapter(rowHistoryItemAdapter);
                        common.UpdateHistoryNewsList(historyNewsList, dataStore);
                        Toast.makeText(mActivity, "閲覧履歴から削除しました", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("いいえ", null)
                .show();
    }

    /**
     * Refreshes the visible tab when the fragment resumes. The news tabs are skipped until a load
     * has produced rows and an adapter. The favorite and history tabs fetch the lists from
     * CommonParam again before notifying their adapter.
     */
    private void NotifyAdapterNewsList(int index) {
        switch(index) {
            case 1: /* 全体 */
                if(newsList.size() > 0) {
                    rowItemAdapter.notifyDataSetChanged();
                }
                break;
            case 2: /* カテゴリー別 */
                if(categoryNewsList.size() > 0) {
                    rowCategoryItemAdapter.notifyDataSetChanged();
                }
                break;
            case 3: /* お気に入り登録 */
                favoriteNewsList = CommonParam.getInstance().GetFavoriteNewsList();
                if(rowFavoriteItemAdapter != null) {
                    rowFavoriteItemAdapter.notifyDataSetChanged();
                }
                break;
            case 4: /* 閲覧済み履歴 */
                historyNewsList = CommonParam.getInstance().GetHistoryNewsList();
                if(rowHistoryItemAdapter != null) {
                    rowHistoryItemAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the menu for the loads and shows only the items that fit this tab: update for the two
     * news tabs, clear-all for favorites or for history.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        optionMenu = menu;
        inflater.inflate(R.menu.bottom_nav_menu, menu);
        switch(pageViewModel.getIndex()) {
            case 1: /* 全体 */
            case 2: /* カテゴリー別 */
                optionMenu.findItem(R.id.action_update).setVisible(true);
                optionMenu.findItem(R.id.navigation_all_favorite_clear).setVisible(false);
                optionMenu.findItem(R.id.navigation_all_history_clear).setVisible(false);
                break;
            case 3: /* お気に入り登録 */
                optionMenu.findItem(R.id.action_update).setVisible(false);
                optionMenu.findItem(R.id.navigation_all_favorite_clear).setVisible(true);
                optionMenu.findItem(R.id.navigation_all_history_clear).setVisible(false);
                break;
            case 4: /* 閲覧済み履歴 */
                optionMenu.findItem(R.id.action_update).setVisible(false);
                optionMenu.findItem(R.id.navigation_all_favorite_clear).setVisible(false);
                optionMenu.findItem(R.id.navigation_all_history_clear).setVisible(true);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the toolbar items for this tab. Update empties every per-source buffer of both news
     * tabs in place and restarts this tab's load. Clear-all, after confirmation, empties the list
     * CommonParam holds, rebinds and saves it. Search checks the keyword and opens the search
     * screen. The remaining items open the settings screen or external pages.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_update: /* 再読み込み */
                if(pageViewModel.getIndex() == 1) {
                    Toast.makeText(mActivity, "VTuber全般記事\n再読み込み中", Toast.LENGTH_SHORT).show();
                    // Buffers are emptied in place rather than set to null, so later size checks
                    // in prefetch threads still find a list.
                    for (int i = 0; i < RSS_URL.length + FEED_RSS_URL.length; i++) {
                        if (EachRssNewsList[i] != null) {
                            EachRssNewsList[i].clear();
                        }
                        if (EachCategoryNewsList[i] != null) {
                            EachCategoryNewsList[i].clear();
                        }
                    }
                    StartRssParse();
                } else if(pageViewModel.getIndex() == 2) {
                    Toast.makeText(mActivity, "ホロライブ関連記事\n再読み込み中", Toast.LENGTH_SHORT).show();
                    for (int i = 0; i < RSS_URL.length + FEED_RSS_URL.length; i++) {
                        if (EachRssNewsList[i] != null) {
                            EachRssNewsList[i].clear();
                        }
                        if (EachCategoryNewsList[i] != null) {
                            EachCategoryNewsList[i].clear();
                        }
                    }
                    StartCategoryHtmlParse(false);
                }
                return true;
            case R.id.navigation_all_favorite_clear: /* お気に入り全削除 */
                new AlertDialog.Builder(mActivity)
                    .setTitle("お気に入り全削除")
                    .setMessage("お気に入りを全削除しますか？")
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonParam common = CommonParam.getInstance();
                            favoriteNewsList = common.GetFavoriteNewsList();
                            favoriteNewsList.clear();
                            rowFavoriteItemAdapter = new RegisterRowItemAdapter(mActivity, 0, favoriteNewsList);
                            favoriteNewsListview.setAdapter(rowFavoriteItemAdapter);
                            common.UpdateFavoriteNewsList(favoriteNewsList, dataStore);
                            Toast.makeText(mActivity, "全て削除しました", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("いいえ", null)
                    .show();
                return true;
            case R.id.navigation_all_history_clear: /* 閲覧履歴全削除 */
                new AlertDialog.Builder(mActivity)
                        .setTitle("閲覧履歴全削除")
                        .setMessage("閲覧履歴を全削除しますか？")
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CommonParam common = CommonParam.getInstance();
                                historyNewsList = common.GetHistoryNewsList();
                                historyNewsList.clear();
                                rowHistoryItemAdapter = new RegisterRowItemAdapter(mActivity, 0, historyNewsList);
                                historyNewsListview.setAdapter(rowHistoryItemAdapter);
                                common.UpdateHistoryNewsList(historyNewsList, dataStore);
                                Toast.makeText(mActivity, "全て削除しました", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("いいえ", null)
                        .show();
                return true;
            case R.id.navigation_search: /* 検索 */
                // The dialog names the current tab using its title string; an unknown index shows
                // empty quotes.
                final EditText editText = new EditText(mActivity);
                editText.setHintTextColor(Color.LTGRAY);
                editText.setHint("キーワード入力");
                String tab_title = null;
                switch(pageViewModel.getIndex()) {
                    case 1:
                        tab_title = getResources().getString(R.string.tab_text_1);
                        break;
                    case 2:
                        tab_title = getResources().getString(R.string.tab_text_2);
                        break;
                    case 3:
                        tab_title = getResources().getString(R.string.tab_text_3);
                        break;
                    case 4:
                        tab_title = getResources().getString(R.string.tab_text_4);
                        break;
                    default:
                        tab_title = "";
                        break;
                }
                new AlertDialog.Builder(mActivity)
                        .setTitle("キーワード検索")
                        .setMessage("入力したキーワードを含む記事を" + "「" + tab_title + "」"  + "から検索します。")
                        .setView(editText)
                        .setPositiveButton("検索", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                /* 「検索」ボタンを押したときの処理 */
                                String keyword = editText.getText().toString();
                                int errorKind = 0;
                                CommonParam common = CommonParam.getInstance();
                                // An empty keyword gives error kind 1 and shows a message instead
                                // of opening the search screen. Only kind 1 is set in this method.
                                if(keyword.equals("") == true){
                                    errorKind = 1;
                                } else {
                                    try {
                                        // Only the merged tab's prefetch threads are joined before
                                        // the snapshot; category prefetch threads may still be
                                        // running.
                                        for (int i = 0; i < multiNextParseThread.length; i++) {
                                            if (multiNextParseThread[i] != null) {
                                                multiNextParseThread[i].join();
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Log.d("Debug Main", "Multi Join search" + ex.getMessage());
                                    }
                                    // Every list of this instance is saved to CommonParam, so the
                                    // search screen can load them with
                                    // InitHtmlParseForOtherActivity.
                                    common.SaveNewsList(EachRssNewsList, newsList, EachCategoryNewsList, categoryNewsList, favoriteNewsList, historyNewsList);
                                    Intent intent = new Intent(mActivity, SearchActivity.class);
                                    intent.putExtra("keyword", keyword);
                                    // The tab index is sent as a string, so the receiver has to
                                    // parse it back into a number.
                                    intent.putExtra("tab_index", Integer.toString(pageViewModel.getIndex()));
                                    startActivity(intent);
                                }
                                if(errorKind > 0) {
                                    String errorMessage;
                                    switch (errorKind) {
                                        case 1:
                                            errorMessage = "キーワードを入力してください。";
                                            break;
                                        default:
                                            errorMessage = "検索できないワードが含まれています。";
                                            break;
                                    }
                                    new AlertDialog.Builder(mActivity)
                                            .setTitle("検索できません")
                                            .setMessage(errorMessage)
                                            .setPositiveButton("はい", null)
                                            .show();
                                }
                            }
                        })
                        .setNegativeButton("キャンセル", null)
                        .show();
                return true;
            case R.id.navigation_settings: /* 設定 */
                Intent intent = new Intent(mActivity, SettingPreferenceActivity.class);
                startActivity(intent);
                return true;
            case R.id.navigation_review: /* レビュー */
                // Opens the app's store page with ACTION_VIEW, leaving the choice of handling app
                // to the system.
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.obrinia.android");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            case R.id.navigation_help: /* ヘルプ */
                // Opens the help page with ACTION_VIEW.
                uri = Uri.parse("https://help-site.example/obrinia.html");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Applies the current settings every time the fragment resumes, resets the prefetch threshold
     * that a search may have raised to 10, and refreshes this tab's adapter.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        updateNewsSetting(prefs);
        searchThresholdSize = 5;
        NotifyAdapterNewsList(pageViewModel.getIndex());
    }

    /**
     * Reads the favorite and history limits, which are stored as strings with "100" as the
     * default, and passes them to CommonParam. A non-numeric value makes Integer.parseInt throw.
     */
    private void updateNewsSetting(SharedPreferences prefs) {
        /* お気に入り・閲覧履歴の最大件数を設定から反映 */
        int NumOfFavorite = Integer.parseInt(prefs.getString("key_list_num_of_favorite", "100"));
        int NumOfHistory = Integer.parseInt(prefs.getString("key_list_num_of_history", "100"));
        CommonParam common = CommonParam.getInstance();
        common.SetMaxFavoriteNews(NumOfFavorite);
        common.SetMaxHistoryNews(NumOfHistory);
        SharedPreferences.Editor editor = prefs.edit();
        // The entries are read from a snapshot map while removals collect in the editor, so the
        // map is not changed during the loop. commit writes them synchronously on the main thread.
        Map<String, ?> allEntries = prefs.getAll();
        /* "BlogFilter:" で始まるキーを削除する */
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if(entry.getKey().startsWith("BlogFilter:")) {
                editor.remove(entry.getKey());
            }
        }
        editor.commit();
    }

    /**
     * Returns the fragment most recently created by onCreate, or null if none has been created
     * yet.
     */
    public static PlaceholderFragment getInstance() {
        return instance;
    }
}
