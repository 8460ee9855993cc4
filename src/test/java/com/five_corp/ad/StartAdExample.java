package com.five_corp.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import app.ad.ServiceLocator;
import standin.StandInServer;

/**
 * The ad SDK's example (README): the stand-in server serves the sample ad data of
 * stubs/standin/sites/ad-server.example, and a host activity configures and starts the SDK, loads
 * an ad for its slot and shows it in its layout; what happens is printed.
 * Run: mvn -q test -Dtest=StartAdExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartAdExample {

    /** A host activity: starts the SDK, then loads and shows a custom layout ad 320 px wide. */
    public static class ExampleActivity extends Activity implements FiveAdListener {
        static final String SLOT = "YOUR_ADG_LOCATION_ID";
        FrameLayout container;
        FiveAdCustomLayout ad;
        boolean shown;
        private int tries;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            container = new FrameLayout(this);
            setContentView(container);
            ServiceLocator.initialize(this, new FiveAdConfig("12345"));
            load();
        }

        void load() {
            container.removeAllViews();
            ad = new FiveAdCustomLayout(this, SLOT, 320);
            ad.setListener(this);
            container.addView(ad);
            ad.loadAdAsync();
        }

        public void onFiveAdLoad(FiveAdInterface ad) {
            System.out.println("onFiveAdLoad: " + ad.getSlotId() + " " + ad.getCreativeType());
        }

        /** The first load of a new install fetches the ads; until they are stored, loads end here: try again. */
        public void onFiveAdError(FiveAdInterface ad, ErrorCode code) {
            System.out.println("onFiveAdError: " + code + (++tries < 10 ? ", loading again" : ""));
            if (tries < 10) {
                new Handler(Looper.getMainLooper()).postDelayed(this::load, 500);
            }
        }

        public void onFiveAdImpressionImage(FiveAdInterface ad) {
            shown = true;
            System.out.println("onFiveAdImpressionImage: the ad is on screen");
        }

        public void onFiveAdClick(FiveAdInterface ad) { System.out.println("onFiveAdClick"); }
        public void onFiveAdClose(FiveAdInterface ad) { System.out.println("onFiveAdClose"); }
        public void onFiveAdStart(FiveAdInterface ad) { System.out.println("onFiveAdStart"); }
        public void onFiveAdPause(FiveAdInterface ad) { }
        public void onFiveAdResume(FiveAdInterface ad) { }
        public void onFiveAdViewThrough(FiveAdInterface ad) { System.out.println("onFiveAdViewThrough"); }
        public void onFiveAdReplay(FiveAdInterface ad) { }
        public void onFiveAdStall(FiveAdInterface ad) { }
        public void onFiveAdRecover(FiveAdInterface ad) { }
    }

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(new File(System.getProperty("standin.sites", "stubs/standin/sites"))).start(80, 443);
        try {
            AdSites.resetSdk();
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            for (int i = 0; i < 300 && !activity.shown; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== ad " + activity.ad.getState() + ", " + activity.ad.getWidth() + "x" + activity.ad.getHeight()
                    + " px in the activity's layout");
            System.out.println("== requests the ad server got:");
            synchronized (server.requests()) {
                for (StandInServer.Request r : server.requests()) {
                    String beacon = r.url.replaceAll(".*[?&](bt=\\d+).*|.*", "$1");
                    System.out.println(r.method + " " + r.url.replaceAll("\\?.*", "") + " " + beacon);
                }
            }
        } finally {
            server.stop();
        }
    }
}
