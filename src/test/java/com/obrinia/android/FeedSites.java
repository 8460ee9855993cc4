/*
 * Helpers shared by the Robolectric tests. serve writes host/path files into a temporary folder
 * and starts a StandInServer on ports 80 and 443. rdf and listing build feed XML and listing HTML
 * from flat triples. idleUntil advances the main looper until a condition holds. tab, tabList,
 * rows and row find a tab's fragment and read its ListView. A test usually serves files, starts
 * MainActivity, then calls idleUntil until rows appear.
 */
package com.obrinia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obrinia.android.ui.main.PlaceholderFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Test support: the stand-in server over small sites that a test writes, and waiting for the
 * app's background loads on Robolectric's main looper.
 */
public final class FeedSites {

    private FeedSites() {
    }

    /** Serves the given files: pairs of "host/path" and content. */
    public static StandInServer serve(String... pathsAndContents) throws Exception {
        File folder = Files.createTempDirectory("sites").toFile();
        // Arguments are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException
        // on the last path; ("a.com/index.rdf", text) writes folder/a.com/index.rdf.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            File file = new File(folder, pathsAndContents[i]);
            // The host folder and any subfolders of the path must exist before the file can be
            // written.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return new StandInServer(folder).start(80, 443);
    }

    /** An RDF feed; items are title, link, dc:date triples. */
    static String rdf(String siteTitle, String site, String... items) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rdf:RDF xmlns=\"http://purl.org/rss/1.0/\""
                + " xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<channel><title>" + siteTitle + "</title><link>" + site + "/</link></channel>");
        // The item count must be a multiple of three: ("t", "u", "d") gives one item. Values are
        // inserted unescaped, so text with < or & yields invalid XML.
        for (int i = 0; i < items.length; i += 3) {
            sb.append("<item><title>").append(items[i]).append("</title><link>").append(items[i + 1])
                    .append("</link><dc:date>").append(items[i + 2]).append("</dc:date></item>");
        }
        return sb.append("</rdf:RDF>").toString();
    }

    /** A livedoor-style listing page; items are title, link, ISO date triples. */
    static String listing(String siteTitle, String... items) {
        StringBuilder sb = new StringBuilder("<html><head><title>" + siteTitle + " - blog</title></head><body><section>");
        for (int i = 0; i < items.length; i += 3) {
            // The time element comes before the link, so items[i + 2], the date, is appended ahead
            // of items[i + 1].
            sb.append("<div class=\"article-list\"><h2>").append(items[i]).append("</h2><time datetime=\"")
                    .append(items[i + 2]).append("\"></time><a href=\"").append(items[i + 1]).append("\">more</a></div>");
        }
        return sb.append("</section></body></html>").toString();
    }

    /** Runs the main looper until done, at most 30 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time. Each pass advances the looper by 100 ms and sleeps 50
        // ms of real time so background threads can post their results.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            // Fails the test with "timed out" once 30 s have passed and the condition is still
            // false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // A final idle runs tasks that are already due, so views reflect updates posted just
        // before the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PlaceholderFragment tab(FragmentActivity activity, int index) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Tabs are matched by their section_number argument, which the tests count from 1. A
            // fragment of this type without arguments would throw here.
            if (f instanceof PlaceholderFragment && f.getArguments().getInt("section_number") == index) {
                return (PlaceholderFragment) f;
            }
        }
        return null;
    }

    static ListView tabList(FragmentActivity activity, int index) {
        PlaceholderFragment f = tab(activity, index);
        // Null while the tab is not yet created or its view not yet inflated, so callers poll
        // until it appears.
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.listView);
    }

    /** Article rows of a list, footers left out. */
    static int rows(ListView list) {
        if (list == null) return 0;
        ListAdapter adapter = list.getAdapter();
        // Example: an adapter count of 3 with one footer and no header gives 2 article rows.
        return adapter == null ? 0 : adapter.getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount();
    }

    static RssItem row(ListView list, int position) {
        // The position is an adapter position, so header views count toward it.
        return (RssItem) list.getAdapter().getItem(position);
    }
}
