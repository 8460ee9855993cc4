/*
 * Drives MainActivity's four tabs against a local server that serves canned RSS, RDF and listing
 * pages keyed by host and path, then reads the rows that the tabs' lists show. Each test builds
 * its sites with the FeedSites helpers, starts the activity, and polls with idleUntil because the
 * feeds load on background threads and reach the lists later. Tabs are counted from 1 in tabList
 * and from 0 in the ViewPager. The server is kept in a field so that the After method stops it
 * even when an assertion fails.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    private static final String A = "http://revuestarlightre.com";
    private static final String B = "http://virtual-youtuber.com";
    private StandInServer server;

    @After
    public void stopServer() {
        // Null when a test, such as the back-key one, never starts a server.
        if (server != null) server.stop();
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void click(ListView list, int position) {
        // Clicks a row through the adapter's own view and id, as a tap would; a position equal to
        // the article count hits the footer below the articles.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    @Test
    public void tabOneMergesAllFeedsNewestFirstAtMostFiftyWithMaskedTitles() throws Exception {
        List<String> a = new ArrayList<>(), b = new ArrayList<>();
        // Thirty items per site, newest first, on 1 to 30 January: site A's at 10:00 and site B's
        // at 12:00, so 60 items in all, with each B item two hours ahead of the A item of the same
        // day.
        for (int i = 30; i >= 1; i--) {
            // Item 30 of site A carries the title that the list must show in masked form.
            a.add(i == 30 ? "おっぱいの話" : "A" + i); a.add(A + "/archives/" + i + ".html"); a.add(String.format("2020-01-%02dT10:00:00+09:00", i));
            b.add("B" + i); b.add(B + "/archives/" + i + ".html"); b.add(String.format("2020-01-%02dT12:00:00+09:00", i));
        }
        server = serve("revuestarlightre.com/index.rdf", rdf("SiteA", A, a.toArray(new String[0])),
                "virtual-youtuber.com/index.rdf", rdf("SiteB", B, b.toArray(new String[0])));
        MainActivity activity = start();
        idleUntil(() -> rows(tabList(activity, 1)) > 0);
        ListView list = tabList(activity, 1);
        // The 60 merged items are cut to 50; B30 (30 Jan 12:00) beats A30 (30 Jan 10:00), and A30
        // comes second in its masked form.
        assertEquals(50, rows(list));
        assertEquals("B30", row(list, 0).getTitle());
        assertEquals("●●●●の話", row(list, 1).getTitle());
        for (int i = 1; i < 50; i++) {
            // Each row must be no newer than the one above it; equal dates would still pass, since
            // only a later date is refused.
            assertFalse(row(list, i).getDate().after(row(list, i - 1).getDate()));
        }
    }

    @Test
    public void tabTwoListsCategoryPagesWithDates() throws Exception {
        // Tab 2 reads site A's category page, not its feed, and that page lists two articles
        // newest first.
        server = serve("revuestarlightre.com/archives/cat_307961.html",
                listing("SiteA", "Cat2", A + "/archives/2.html", "2020-02-02T10:00:00+09:00",
                        "Cat1", A + "/archives/1.html", "2020-02-01T10:00:00+09:00"));
        MainActivity activity = start();
        idleUntil(() -> rows(tabList(activity, 2)) > 0);
        ListView list = tabList(activity, 2);
        assertEquals(2, rows(list));
        assertEquals("Cat2", row(list, 0).getTitle());
        // The date is checked on the rendered row view as text that contains the formatted
        // timestamp, so any prefix or suffix around it does not matter.
        TextView date = list.getAdapter().getView(0, null, list).findViewById(R.id.textView2);
        assertTrue(date.getText().toString(), date.getText().toString().contains("2020-02-02 10:00:00"));
    }

    @Test
    public void feedItemsWithoutAHashInTheirCommentsOrWithoutAnyLinkDoNotLoseTheFeed() throws Exception {
        String h = "https://holosoku.com/archives/";
        // A third site with an RSS 2.0 feed: H3 has a comments URL without '#', H2 has only a link
        // element, and H1 has a comments URL ending in '#comments'.
        server = serve("holosoku.com/feed/index", "<rss version=\"2.0\"><channel><title>SiteH</title><link>https://holosoku.com</link>"
                        + "<item><title>H3</title><comments>" + h + "3</comments><pubDate>Thu, 05 Mar 2020 10:00:00 +0900</pubDate></item>"
                        + "<item><title>H2</title><link>" + h + "2</link><pubDate>Wed, 04 Mar 2020 10:00:00 +0900</pubDate></item>"
                        + "<item><title>H1</title><comments>" + h + "1#comments</comments><pubDate>Tue, 03 Mar 2020 10:00:00 +0900</pubDate></item>"
                        + "</channel></rss>",
                "revuestarlightre.com/index.rdf", rdf("SiteA", A, "a1", A + "/1.html", "2020-03-01T10:00:00+09:00"),
                "revuestarlightre.com/archives/cat_307961.html", listing("SiteA", "c1", A + "/c1.html", "2020-03-01T10:00:00+09:00"));
        MainActivity activity = start();
        idleUntil(() -> rows(tabList(activity, 1)) > 0 && rows(tabList(activity, 2)) > 0);
        for (int tab = 1; tab <= 2; tab++) {
            ListView list = tabList(activity, tab);
            assertEquals(2, rows(list)); // H3 and H1 come first; the feed's H2 has no link and is left out
            // The row links are the comments URLs, with the '#comments' part of H1 dropped; the
            // same two rows are expected on tab 1 and on tab 2.
            assertEquals(h + "3", row(list, 0).getLink());
            assertEquals(h + "1", row(list, 1).getLink());
        }
    }

    @Test
    public void moreFooterLoadsTheNextPageOnTabsOneAndTwo() throws Exception {
        // Site A has two feed items and a second index page, site B has one item, and the category
        // page has one item plus its own second page.
        server = serve("revuestarlightre.com/index.rdf", rdf("SiteA", A, "a3", A + "/3.html", "2020-03-03T10:00:00+09:00",
                        "a2", A + "/2.html", "2020-03-01T10:00:00+09:00"),
                "virtual-youtuber.com/index.rdf", rdf("SiteB", B, "b1", B + "/1.html", "2020-03-02T10:00:00+09:00"),
                "revuestarlightre.com/index?p=2", listing("SiteA", "p2a", A + "/12.html", "2020-02-20T10:00:00+09:00",
                        "p2b", A + "/11.html", "2020-02-19T10:00:00+09:00"),
                "revuestarlightre.com/archives/cat_307961.html", listing("SiteA", "c1", A + "/c1.html", "2020-02-02T10:00:00+09:00"),
                "revuestarlightre.com/archives/cat_307961.html?p=2", listing("SiteA", "c0", A + "/c0.html", "2020-01-02T10:00:00+09:00"));
        MainActivity activity = start();
        idleUntil(() -> rows(tabList(activity, 1)) > 0 && rows(tabList(activity, 2)) > 0);
        ListView list = tabList(activity, 1);
        assertEquals(2, rows(list));
        click(list, 2); // the footer
        // Page 2 of site A brings p2a and p2b, both older than every feed item, so p2b (19 Feb) is
        // the last of the five rows.
        idleUntil(() -> rows(tabList(activity, 1)) > 2);
        assertEquals(5, rows(list));
        assertEquals("p2b", row(list, 4).getTitle());

        ListView category = tabList(activity, 2);
        assertEquals(1, rows(category));
        // With one article, position 1 is the category list's footer; clicking it fetches the
        // category's second page, whose c0 follows c1.
        click(category, 1);
        idleUntil(() -> rows(tabList(activity, 2)) > 1);
        assertEquals("c0", row(category, 1).getTitle());
    }

    /**
     * Takes a snapshot of the MultiParseThread instances still alive, found among all of the JVM's
     * threads; the category reload test uses it to see which loads are still running.
     */
    private static List<Thread> parseThreads() {
        List<Thread> alive = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MultiParseThread && t.isAlive()) alive.add(t);
        }
        return alive;
    }

    @Test
    public void categoryReloadWaitsForTheNextPageLoadsStillRunning() throws Exception {
        // a site on the third row: the second row has no category URL, so its slot is null
        server = serve("virtual-youtuber.com/archives/cat_221603.html", listing("SiteB", "c2", B + "/c2.html", "2020-02-02T10:00:00+09:00"),
                "virtual-youtuber.com/archives/cat_221603.html?p=2", listing("SiteB", "c1", B + "/c1.html", "2020-01-02T10:00:00+09:00"));
        MainActivity activity = start();
        // Waits until the first loads are over, so that any parse thread seen later belongs to the
        // footer load.
        idleUntil(() -> rows(tabList(activity, 2)) > 0 && parseThreads().isEmpty());
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        // The latch ensures that the helper thread owns the BlogFilter monitor before the footer
        // is clicked.
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> { // a slow site: the next page's fetch waits on the blog filter for 3 s
            synchronized (BlogFilter.getInstance()) {
                held.countDown();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
            }
        }).start();
        held.await();
        ListView category = tabList(activity, 2);
        // Position 1 is the footer under the single category article, so this click starts the
        // second-page load.
        click(category, 1);
        idleUntil(() -> rows(category) == 2);
        List<Thread> loading = parseThreads(); // the next page's load, started by the footer
        assertFalse(loading.isEmpty());
        // The update runs on the main thread, and the loop right after it requires every earlier
        // load thread to have ended by the time the click returns.
        shadowOf(activity).clickMenuItem(R.id.action_update);
        for (Thread t : loading) assertFalse(t.isAlive()); // the new load starts once the old one has ended
    }

    @Test
    public void updateMenuReloadsTheList() throws Exception {
        server = serve("revuestarlightre.com/index.rdf", rdf("SiteA", A, "old", A + "/1.html", "2020-03-01T10:00:00+09:00"));
        MainActivity activity = start();
        idleUntil(() -> rows(tabList(activity, 1)) > 0);
        // The first server is stopped before a second one serves the same path with a newer item,
        // so only a reload can bring in "new".
        server.stop();
        server = serve("revuestarlightre.com/index.rdf", rdf("SiteA", A, "new", A + "/2.html", "2020-03-02T10:00:00+09:00"));
        shadowOf(activity).clickMenuItem(R.id.action_update);
        idleUntil(() -> rows(tabList(activity, 1)) > 0 && row(tabList(activity, 1), 0).getTitle().equals("new"));
    }

    @Test
    public void backKeyAsksBeforeLeaving() throws Exception {
        // No server is needed, because this test only uses the leave-confirmation dialog.
        MainActivity activity = start();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A negative answer closes the dialog and leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // A positive answer on a second dialog must finish the activity.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
