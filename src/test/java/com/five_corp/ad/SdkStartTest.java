package com.five_corp.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ad.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    @Test
    public void initializesThroughServiceLocatorAndCreatesEachPublicAdClass() throws Exception {
        java.lang.reflect.Field instance = ServiceLocator.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceLocator locator = ServiceLocator.initialize(activity, new FiveAdConfig("12345"));
        assertSame(locator, ServiceLocator.getInstance());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(locator.initializationError.get());

        FiveAdInterface[] ads = {
                new FiveAdCustomLayout(activity, "slot-custom", 640),
                new FiveAdInFeed(activity, "slot-feed", 640),
                new FiveAdW320H180(activity, "slot-w320"),
                new FiveAdBounce(activity, "slot-bounce", 640),
                new FiveAdVideoReward(activity, "slot-reward"),
        };
        for (FiveAdInterface ad : ads) {
            assertEquals(FiveAdState.NOT_LOADED, ad.getState());
            assertNotNull(ad.getSlotId());
        }
    }
}
