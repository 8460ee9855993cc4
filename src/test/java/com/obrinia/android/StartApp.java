/*
 * Runs the app's start end to end and prints what it shows rather than asserting anything. A local
 * server is started on ports 80 and 443 from the sites directory, and MainActivity is set up. The
 * tab titles, the banner container, the first tab's articles and finally the banner ad's state are
 * written to standard output. The finally block stops the server even when a wait or a lookup
 * throws.
 */
package com.obrinia.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import standin.StandInServer;

/**
 * The app's start (README): the stand-in server serves the sample sites of stubs/standin/sites,
 * MainActivity starts under Robolectric, and what its first screen shows is printed.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The sites directory comes from the standin.sites system property, and the relative
        // default path is used when the property is unset.
        StandInServer server = new StandInServer(new File(System.getProperty("standin.sites", "stubs/standin/sites"))).start(80, 443);
        try {
            org.robolectric.android.controller.ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            TabLayout tabs = activity.findViewById(R.id.tabs);
            System.out.println("== MainActivity: " + activity.getTitle());
            for (int i = 0; i < tabs.getTabCount(); i++) {
                System.out.println("tab " + (i + 1) + ": " + tabs.getTabAt(i).getText());
            }
            FrameLayout ad = activity.findViewById(R.id.ad_container);
            // Prints how many views the container holds and the class of its first one.
            System.out.println("banner container: " + ad.getChildCount() + " view(s), " + ad.getChildAt(0).getClass().getName());
            ListView list = FeedSites.tabList(activity, 1);
            // Polls up to 300 times, each with 100 ms of looper time and 100 ms of real time, so
            // about 30 s at most; the list is looked up again each round because the tab's view
            // may not exist yet.
            for (int i = 0; i < 300 && (list == null || list.getAdapter() == null || FeedSites.rows(list) == 0); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                list = FeedSites.tabList(activity, 1);
            }
            System.out.println("== tab 1 lists " + FeedSites.rows(list) + " article(s):");
            for (int i = 0; i < FeedSites.rows(list); i++) {
                RssItem item = FeedSites.row(list, i);
                System.out.println(item.getDisplayDate() + "  " + item.getTitle() + "  [" + item.getTopTitle() + "] " + item.getLink());
            }
            // The SDK learns the banner's slot with its first load; the next resume shows the ad.
            controller.pause().resume();
            // The banner is the container's first child, and the ad view is the banner's first
            // child in turn.
            android.view.ViewGroup banner = (android.view.ViewGroup) ad.getChildAt(0);
            // Waits up to 100 rounds of 100 ms for the ad view to reach LOADED, pausing and
            // resuming on every tenth round (i = 9, 19, ...) so that the ad gets a fresh resume
            // about once a second.
            for (int i = 0; i < 100 && !(banner.getChildAt(0) instanceof com.five_corp.ad.FiveAdInterface
                    && ((com.five_corp.ad.FiveAdInterface) banner.getChildAt(0)).getState() == com.five_corp.ad.FiveAdState.LOADED); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                if (i % 10 == 9) controller.pause().resume();
            }
            com.five_corp.ad.FiveAdInterface bannerAd = (com.five_corp.ad.FiveAdInterface) banner.getChildAt(0);
            // Prints the slot id, state and creative type that the ad SDK reports.
            System.out.println("== banner after a resume: SDK ad for slot " + bannerAd.getSlotId() + ", " + bannerAd.getState()
                    + ", " + bannerAd.getCreativeType());
        } finally {
            server.stop();
        }
    }
}
