/*
 * Before each test, the favourite and history lists in CommonParam are cleared, two RDF feeds and
 * one listing page are served, MainActivity is started, and the test waits for tab 1 to fill.
 * Helpers build row views straight from the adapter, simulate taps and long presses, and pick a
 * dialog item or press its positive button, idling the main looper after each step so dialogs and
 * list updates take effect. The tests check the intents started, the row text colours, the
 * contents of tab 3 (favourites) and tab 4 (history), and the hidden-blog setting saved in
 * SharedPreferences.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Opening articles, favourites, history and hiding a blog, from the lists of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ListActionsTest {

    private static final String A = "http://revuestarlightre.com";
    private static final String B = "http://virtual-youtuber.com";
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void serveTwoFeeds() throws Exception {
        // CommonParam is a singleton that lives across tests, so entries left by one test would
        // otherwise show up in the next.
        CommonParam.getInstance().GetFavoriteNewsList().clear();
        CommonParam.getInstance().GetHistoryNewsList().clear();
        // Tab 1 shows a2, b1, a1 in that order, newest date first (03-03, 03-02, 03-01), so row 1
        // is always b1. The listing page supplies c1 for tab 2.
        server = serve("revuestarlightre.com/index.rdf", rdf("SiteA", A, "a2", A + "/2.html", "2020-03-03T10:00:00+09:00",
                        "a1", A + "/1.html", "2020-03-01T10:00:00+09:00"),
                "virtual-youtuber.com/index.rdf", rdf("SiteB", B, "b1", B + "/1.html", "2020-03-02T10:00:00+09:00"),
                "revuestarlightre.com/archives/cat_307961.html", listing("SiteA", "c1", A + "/archives/1.html", "2020-02-01T10:00:00+09:00"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> rows(tabList(activity, 1)) > 0);
    }

    @After
    public void stopServer() {
        // BlogFilter is also a singleton, so the blog hidden in one test is shown again here
        // before the next test runs.
        BlogFilter.getInstance().RemoveBlockBlogList(B);
        server.stop();
    }

    private static View view(ListView list, int position) {
        // Passing a null convertView builds a fresh row, so its colour reflects the adapter's
        // current state rather than a recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    private static int color(ListView list, int position) {
        return ((TextView) view(list, position).findViewById(R.id.textView)).getCurrentTextColor();
    }

    private static void click(ListView list, int position) {
        // Goes through the list's OnItemClickListener exactly as a tap would, with the row's id
        // from the adapter.
        list.performItemClick(view(list, position), position, list.getAdapter().getItemId(position));
    }

    private static void longClick(ListView list, int position) {
        // Calls the long-click listener directly; this throws if the list has none set.
        list.getOnItemLongClickListener().onItemLongClick(list, view(list, position), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void chooseItem(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index into the dialog's list: in these tests 0 toggles the favourite and 1 hides the
        // blog.
        dialog.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void showTab(int index) throws InterruptedException {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(index - 1);
        idleUntil(() -> tabList(activity, index) != null && tabList(activity, index).getAdapter() != null);
    }

    @Test
    public void tappingAnArticleOpensItAndAddsItToHistory() throws Exception {
        ListView list = tabList(activity, 1);
        click(list, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("a2", started.getStringExtra("title"));
        assertEquals(A + "/2.html", started.getStringExtra("link"));
        // The opened article turns gray while untouched rows stay black.
        assertEquals(Color.GRAY, color(list, 0));
        assertEquals(Color.BLACK, color(list, 1));
        showTab(4);
        assertEquals("a2", row(tabList(activity, 4), 0).getTitle());
    }

    @Test
    public void longPressAddsAndRemovesAFavourite() throws Exception {
        ListView list = tabList(activity, 1);
        longClick(list, 1);
        chooseItem(0);
        confirm();
        // A favourite row turns blue; removing the favourite below turns it back to black.
        assertEquals(Color.BLUE, color(list, 1));
        showTab(3);
        assertEquals(1, rows(tabList(activity, 3)));
        assertEquals("b1", row(tabList(activity, 3), 0).getTitle());

        longClick(list, 1);
        chooseItem(0);
        confirm();
        assertEquals(Color.BLACK, color(list, 1));
        assertTrue(CommonParam.getInstance().GetFavoriteNewsList().isEmpty());
    }

    @Test
    public void aFavouriteAddedOnTabTwoShowsOnTabThreeLoadedBesideIt() throws Exception {
        showTab(2);
        idleUntil(() -> rows(tabList(activity, 2)) > 0);
        ListView favourites = tabList(activity, 3);
        // Tab 3 already exists beside tab 2 but has no rows; the same ListView object must update
        // once the favourite is added.
        assertEquals(0, favourites.getAdapter().getCount());
        longClick(tabList(activity, 2), 0);
        chooseItem(0);
        confirm();
        showTab(3);
        assertEquals(1, favourites.getCount());
        assertEquals("c1", row(favourites, 0).getTitle());
    }

    @Test
    public void hidingABlogLeavesItsArticlesOutFromTheNextReloadAndIsSaved() throws Exception {
        ListView list = tabList(activity, 1);
        assertEquals("b1", row(list, 1).getTitle());
        longClick(list, 1);
        chooseItem(1);
        confirm();
        // The hidden blog's host is stored in the "DataStore" preferences under
        // "SaveBlockBlogList".
        assertTrue(activity.getSharedPreferences("DataStore", Context.MODE_PRIVATE).getString("SaveBlockBlogList", "").contains("virtual-youtuber.com"));

        shadowOf(activity).clickMenuItem(R.id.action_update);
        // After the reload, b1 is left out, so only SiteA's two articles remain, newest first.
        idleUntil(() -> rows(tabList(activity, 1)) == 2);
        assertEquals("a2", row(tabList(activity, 1), 0).getTitle());
        assertEquals("a1", row(tabList(activity, 1), 1).getTitle());
    }

    @Test
    public void favouritesAndHistoryDeleteOneByLongPressAndAllByMenu() throws Exception {
        ListView list = tabList(activity, 1);
        // Opens a2 and b1 into history, then adds both as favourites.
        click(list, 0);
        click(list, 1);
        longClick(list, 0);
        chooseItem(0);
        confirm();
        longClick(list, 1);
        chooseItem(0);
        confirm();

        showTab(4);
        ListView history = tabList(activity, 4);
        assertEquals(2, rows(history));
        // Long press on a history row goes straight to a confirm dialog, with no item list. Since
        // a2 remains afterwards, row 0 was b1, the article opened last.
        longClick(history, 0);
        confirm();
        assertEquals(1, rows(tabList(activity, 4)));
        assertEquals("a2", row(tabList(activity, 4), 0).getTitle());
        // Clearing all history from the menu also asks for confirmation before the list empties.
        shadowOf(activity).clickMenuItem(R.id.navigation_all_history_clear);
        confirm();
        assertEquals(0, rows(tabList(activity, 4)));

        showTab(3);
        ListView favourites = tabList(activity, 3);
        assertEquals(2, rows(favourites));
        longClick(favourites, 0);
        confirm();
        assertEquals(1, rows(tabList(activity, 3)));
        // Clearing all favourites must empty both the shown list and CommonParam's stored list.
        shadowOf(activity).clickMenuItem(R.id.navigation_all_favorite_clear);
        confirm();
        assertEquals(0, rows(tabList(activity, 3)));
        assertTrue(CommonParam.getInstance().GetFavoriteNewsList().isEmpty());
    }
}
