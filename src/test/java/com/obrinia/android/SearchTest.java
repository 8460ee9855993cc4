/*
 * Tests the search flow: the search menu item opens a keyword dialog on MainActivity, which starts
 * SearchActivity with the keyword and the current tab in its intent, and that activity lists the
 * matching articles. The search helper fills the dialog's EditText and presses OK. The tests then
 * build SearchActivity from the captured intent themselves, since Robolectric only records the
 * start. Footer clicks on the search list load older index pages, and favourites and history saved
 * in shared preferences feed the search from tabs 3 and 4.
 */
package com.obrinia.android;

import static com.obrinia.android.FeedSites.idleUntil;
import static com.obrinia.android.FeedSites.listing;
import static com.obrinia.android.FeedSites.rdf;
import static com.obrinia.android.FeedSites.row;
import static com.obrinia.android.FeedSites.rows;
import static com.obrinia.android.FeedSites.serve;
import static com.obrinia.android.FeedSites.tabList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static final String A = "http://revuestarlightre.com";
    private StandInServer server;

    @After
    public void stopServer() {
        // Every test here starts a server, so the field is always set by the time this runs.
        server.stop();
    }

    /**
     * Opens the search dialog, types the keyword and confirms; idling the main looper lets the
     * click's posted work, such as starting SearchActivity or showing an error dialog, run before
     * the caller checks.
     */
    private static AlertDialog search(MainActivity activity, String keyword) {
        shadowOf(activity).clickMenuItem(R.id.navigation_search);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = editText(dialog.getWindow().getDecorView());
        input.setText(keyword);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Searches a view tree depth-first for its first EditText and returns null when there is none;
     * the test finds the dialog's input this way rather than by an id.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void keywordOpensSearchWithTheTabsMatchesAndItsFooterSearchesOlderArticles() throws Exception {
        // Pages 1 and 2 each hold one title with the keyword and one without, and page 3 holds one
        // more match.
        server = serve("revuestarlightre.com/index.rdf", rdf("SiteA", A, "歌枠まとめ", A + "/3.html", "2020-03-03T10:00:00+09:00",
                        "雑談まとめ", A + "/2.html", "2020-03-02T10:00:00+09:00"),
                "revuestarlightre.com/index?p=2", listing("SiteA", "古い歌枠", A + "/12.html", "2020-02-20T10:00:00+09:00",
                        "古い雑談", A + "/11.html", "2020-02-19T10:00:00+09:00"),
                "revuestarlightre.com/index?p=3", listing("SiteA", "もっと古い歌枠", A + "/10.html", "2020-02-10T10:00:00+09:00"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> rows(tabList(activity, 1)) > 0);

        search(activity, "歌枠");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("歌枠", intent.getStringExtra("keyword"));
        // The tab index travels as a string, and a search from the first tab passes "1".
        assertEquals("1", intent.getStringExtra("tab_index"));

        SearchActivity searchActivity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ListView list = searchActivity.findViewById(R.id.listView);
        // the matches of the list and of the page read ahead
        assertEquals(2, rows(list));
        assertEquals("歌枠まとめ", row(list, 0).getTitle());
        assertEquals("古い歌枠", row(list, 1).getTitle());

        // Position 2 is the footer below the two matches; clicking it searches page 3, whose one
        // match becomes row 2.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, -1);
        idleUntil(list::isEnabled); // the footer load enables the list once its rows and text are back
        assertEquals("もっと古い歌枠", row(list, 2).getTitle());
        // After the load, the footer still offers a further search of older articles.
        assertEquals("更に古い記事を検索", ((TextView) searchActivity.findViewById(R.id.footerView)).getText().toString());
    }

    @Test
    public void theFooterLoadChangesTheRowsOnlyOnTheMainThread() throws Exception {
        // Page 2 has no match, so the first footer load must read on to page 3 to find the next
        // one.
        server = serve("revuestarlightre.com/index.rdf", rdf("SiteA", A, "歌枠まとめ", A + "/3.html", "2020-03-03T10:00:00+09:00"),
                "revuestarlightre.com/index?p=2", listing("SiteA", "雑談", A + "/12.html", "2020-02-20T10:00:00+09:00"),
                "revuestarlightre.com/index?p=3", listing("SiteA", "古い歌枠", A + "/10.html", "2020-02-10T10:00:00+09:00"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> rows(tabList(activity, 1)) > 0);
        search(activity, "歌枠");
        SearchActivity searchActivity = Robolectric.buildActivity(SearchActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = searchActivity.findViewById(R.id.listView);
        // At first only page 1's title matches, so the footer sits at position 1.
        assertEquals(1, rows(list));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, -1);
        // Joining the load thread ensures the background work is done while its result may still
        // be waiting on the main looper.
        searchActivity.multiJoinThread.join();
        // the list lays out (or scrolls) before the load's rows reach the main thread
        list.layout(0, 0, 480, 800);
        // Still one row: the layout pass must not see rows added off the main thread.
        assertEquals(1, rows(list));
        // Idling the main looper lets the posted update add page 3's match and enable the list.
        idleUntil(list::isEnabled);
        assertEquals("古い歌枠", row(list, 1).getTitle());
    }

    @Test
    public void anEmptyKeywordIsRefused() throws Exception {
        // A feed is served so that the first tab has rows before the search starts.
        server = serve("revuestarlightre.com/index.rdf", rdf("SiteA", A, "歌枠まとめ", A + "/3.html", "2020-03-03T10:00:00+09:00"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> rows(tabList(activity, 1)) > 0);
        search(activity, "");
        // With an empty keyword no activity starts, and the latest dialog is the error message.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("キーワードを入力してください。", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void longPressInAFavouritesOrHistorySearchDeletesThatArticle() throws Exception {
        server = serve("revuestarlightre.com/index.rdf", rdf("SiteA", A, "歌枠まとめ", A + "/3.html", "2020-03-03T10:00:00+09:00"));
        // Two saved articles, in the JSON form kept in the DataStore preferences, are written
        // before the activity starts so that it loads them as both favourites and history.
        String saved = "[{\"title\":\"歌枠A\",\"link\":\"" + A + "/1.html\"},{\"title\":\"雑談B\",\"link\":\"" + A + "/2.html\"}]";
        RuntimeEnvironment.getApplication().getSharedPreferences("DataStore", Context.MODE_PRIVATE).edit()
                .putString("SaveFavoriteNewsList", "{\"favoriteNewsList\":" + saved + "}")
                .putString("SaveHistoryNewsList", "{\"historyNewsList\":" + saved + "}").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> rows(tabList(activity, 1)) > 0);
        // Tabs 3 and 4 are ViewPager items 2 and 3, and each search runs from one of them.
        for (int tab = 3; tab <= 4; tab++) {
            ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(tab - 1);
            shadowOf(Looper.getMainLooper()).idle();
            // Only the second saved article contains the keyword, so it becomes row 0 of the
            // search.
            search(activity, "雑談");
            SearchActivity searchActivity = Robolectric.buildActivity(SearchActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            ListView list = searchActivity.findViewById(R.id.listView);
            // The long-click listener is called directly with row 0's view.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            // The message names the article and the list it will leave: favourites for tab 3,
            // history for tab 4.
            assertEquals("「雑談B」\nを" + (tab == 3 ? "お気に入り" : "閲覧履歴") + "から削除しますか？",
                    ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The singleton's list must keep only the first saved article.
            java.util.List<RssItem> left = tab == 3 ? CommonParam.getInstance().GetFavoriteNewsList() : CommonParam.getInstance().GetHistoryNewsList();
            assertEquals(1, left.size());
            assertEquals("歌枠A", left.get(0).getTitle());
        }
    }
}
