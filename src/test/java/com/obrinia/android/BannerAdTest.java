/*
 * Checks that the banner in MainActivity shows the ad the SDK loads for its slot and reacts to the
 * SDK's callbacks, by reading the messages logged under the "ADGListener" tag. A StandInServer
 * serves files from stubs/standin/sites, and the SDK is reset so its first request fails with no
 * ad. The test waits until slot configs arrive and checks that no retry follows, then expects a
 * pause/resume cycle to load an ad. It then taps the ad, checks its visibility across pause and
 * resume, and checks that destroying the activity empties the banner.
 */
package com.obrinia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.five_corp.ad.AdSites;
import com.five_corp.ad.FiveAdCustomLayout;
import com.five_corp.ad.FiveAdState;
import com.socdm.d.adgeneration.ADG;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import app.ad.ServiceLocator;
import standin.StandInServer;

/** Job 10: MainActivity's banner (the ADG stand-in) shows the ad that the SDK loads for its slot. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

    @Test
    public void bannerShowsTheSdkAdOfItsSlotAndFollowsItsCallbacks() throws Exception {
        StandInServer server = new StandInServer(new File("stubs/standin/sites")).start(80, 443);
        try {
            // Clears the SDK's state so the first request is made without slot configs, which is
            // what produces the single failure message checked below.
            AdSites.resetSdk();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            FrameLayout container = controller.get().findViewById(R.id.ad_container);
            ADG adg = (ADG) container.getChildAt(0);
            // The fresh SDK does not know the slot yet: NO_AD, on which the app does not retry.
            FeedSites.idleUntil(() -> messages().contains("Failed to receive an ad."));
            // Waits for the config fetch to fill slotConfigs; the sleep and the always-true
            // idleUntil then run the looper once more, so a late retry would show up as a second
            // failure message.
            FeedSites.idleUntil(() -> !ServiceLocator.getInstance().adInitializer.stateManager.snapshot.slotConfigs.isEmpty());
            Thread.sleep(500);
            FeedSites.idleUntil(() -> true);
            assertEquals(1, Collections.frequency(messages(), "Failed to receive an ad."));
            assertTrue(server.requests().stream().anyMatch(r -> r.url.startsWith("https://ad-server.example/v1/ads?app=obrinia&")));

            // Now that the slot is known, the pause/resume cycle must lead to a fresh load, since
            // the next wait expects a received message.
            controller.pause().resume();
            FeedSites.idleUntil(() -> messages().contains("Received an ad."));
            FiveAdCustomLayout ad = (FiveAdCustomLayout) adg.getChildAt(0);
            assertEquals("YOUR_ADG_LOCATION_ID", ad.getSlotId());
            assertEquals(FiveAdState.LOADED, ad.getState());
            FeedSites.idleUntil(() -> ad.getHeight() > 0);

            long t = SystemClock.uptimeMillis();
            // A down and an up 50 ms later at the same point (10, 10) form a tap, which the ad
            // must report through the click callback.
            ad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            ad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
            FeedSites.idleUntil(() -> messages().contains("Did click ad."));

            controller.pause();
            assertEquals(View.INVISIBLE, ad.getVisibility());
            controller.resume();
            assertEquals(View.VISIBLE, ad.getVisibility());
            // Destroying the activity must remove the ad view from the banner.
            controller.pause().stop().destroy();
            assertEquals(0, adg.getChildCount());
        } finally {
            server.stop();
        }
    }

    /**
     * Messages come back in the order they were logged, and ShadowLog is never cleared here, so
     * the list grows across the test and the checks use contains or counts.
     */
    private static List<String> messages() {
        List<String> list = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADGListener")) {
            list.add(item.msg);
        }
        return list;
    }
}
