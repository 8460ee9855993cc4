package com.five_corp.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewParent;

import com.obrinia.android.FeedSites;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ad.AdLayoutView2;
import standin.StandInServer;

/** Job 5: full screen is entered and closed; a rewarded video is shown, viewed through and closed. */
@RunWith(RobolectricTestRunner.class)
public class AdFullScreenTest {

    private static final String SLOT = "slot-full";

    /** An image ad whose tap enters full screen (hit FULL_SCREEN) and whose back press closes it (sub player CLOSE). */
    private static String fullScreenAd(int cid) {
        return AdSites.imageAd(cid, SLOT, FiveAdFormat.CUSTOM_LAYOUT).replace("\"hit\":[{\"t\":2", "\"hit\":[{\"t\":3")
                .replace("\"cl\":", "\"cr\":{\"main\":{\"t\":0,\"ly\":{\"te\":false}},\"sub\":{\"t\":1}},\"cl\":");
    }

    private static boolean within(View view, View ancestor) {
        for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tapEntersFullScreenAndBackClosesIt() throws Exception {
        StandInServer server = AdSites.serveAds(SLOT, FiveAdFormat.CUSTOM_LAYOUT, fullScreenAd(44));
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdShowTest.Events events = new AdShowTest.Events();
            FiveAdCustomLayout ad = AdShowTest.loadShown(activity, events, a -> new FiveAdCustomLayout(a, SLOT, 640));
            AdShowTest.tap(ad);
            AdShowTest.awaitRequest(server, "/v1/beacon?", "bt=14&", "item=44-1");
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            View player = AdLayoutView2.getContentView((AdLayoutView2) ad.getChildAt(0));
            assertFalse(within(player, ad));
            dialog.onBackPressed();
            AdShowTest.awaitRequest(server, "/v1/beacon?", "bt=15&", "item=44-1");
            assertFalse(dialog.isShowing());
            assertTrue(within(player, ad));
        } finally {
            server.stop();
        }
    }
}
