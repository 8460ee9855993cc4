/*
 * Checks the SDK's files across restarts. Each test starts a server through AdSites, builds a
 * Robolectric activity and starts the SDK. It lets fetch() wait until a response and its image are
 * on disk, then starts the SDK again and inspects the folders under getFilesDir() and the restored
 * state manager. A write counts as finished only once its completion marker exists ("_SUCCESS" in
 * the ad folder, ".success" in the resource folder), so the tests wait on markers rather than on
 * the data files. The server and activity fields are shared with fetch() and stopServer(); a test
 * that stops its server part way sets the field to null so the stop is not repeated.
 */
package com.five_corp.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.obrinia.android.FeedSites;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import a.b.a.a.file.FileStore;
import app.ad.Logger;
import app.ad.RequestFactory;
import app.ad.ResponseFileStore;
import app.ad.ServiceLocator;
import app.ad.model.MediaConfig;
import com.adkit.sdk.core.ConfigSnapshot;
import standin.StandInServer;

/** Jobs 1, 6 and 8 (cache): storage at start, restore on the next start, kept pins, removed ads, the saved sound setting, stale files, failed storage. */
@RunWith(RobolectricTestRunner.class)
public class AdStorageTest {
    /**
     * Every ad and slot config in these tests uses the custom layout format.
     */
    private static final FiveAdFormat CL = FiveAdFormat.CUSTOM_LAYOUT;
    private StandInServer server;
    private Activity activity;

    @After
    public void stopServer() {
        // Tests that never start a server leave the field null.
        if (server != null) server.stop();
    }

    @Test
    public void startPreparesStorageAndTheNextStartRestoresAdsAndConfig() throws Exception {
        server = AdSites.serveAds("slot-1", CL, AdSites.imageAd(42, "slot-1", CL));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdSites.startSdk(activity);
        // At the first start each of the two folders gets an sdk.version file holding the SDK's
        // own version string.
        assertEquals("20200423", text(new File(activity.getFilesDir(), "com.example_vendor/sdk.version")));
        assertEquals("20200423", text(new File(activity.getFilesDir(), "org.example.sdkcache/sdk.version")));
        // Both folders are made at this start; other apps may not write to them.
        for (String folder : new String[] {"com.example_vendor", "org.example.sdkcache"}) {
            assertFalse(Files.getPosixFilePermissions(new File(activity.getFilesDir(), folder).toPath())
                    .contains(PosixFilePermission.OTHERS_WRITE));
        }
        // Stores the response for ad 42 and its image before the stored files are altered.
        fetch();
        // A stored ad that has expired by the next start is dropped then.
        File ads = new File(activity.getFilesDir(), "org.example.sdkcache");
        // A second stored response, for ad 43, is written by hand with its "exp" value replaced by
        // 1000, a time long past, and with the empty _SUCCESS marker that the SDK also writes
        // after its own responses.
        Files.write(new File(ads, "43-1.response.json").toPath(),
                AdSites.imageAd(43, "slot-1", CL).replaceFirst("\"exp\":\\d+", "\"exp\":1000").getBytes());
        Files.write(new File(ads, "43-1.response.json_SUCCESS").toPath(), new byte[0]);

        // With no server the restart can only use what is on disk; the null keeps stopServer()
        // from stopping it twice.
        server.stop();
        server = null;
        ServiceLocator restarted = AdSites.startSdk(activity);
        assertFalse(new File(ads, "43-1.response.json").exists());
        // The slot config came back from storage, since no server answered this start.
        assertEquals("slot-1", restarted.adInitializer.stateManager.snapshot.slotConfigs.get(0).slotId);
        // Ad 42 loads from storage alone, and its listener hears only load.
        assertEquals("[load]", AdSites.load(new FiveAdCustomLayout(activity, "slot-1", 640), new AdSites.Events()).toString());
    }

    @Test
    public void aPinFromAnEarlierResponseIsStillStoredAfterTheNextResponse() throws Exception {
        String ad = AdSites.imageAd(42, "slot-1", CL);
        // The first response gives ad 42 a next playable time (1000, long past); the second gives none.
        server = AdSites.serve(AdSites.ADS, AdSites.response(AdSites.mediaConfig("slot-1", CL), ad)
                        .replaceFirst("\\{", "{\"cc\":[{\"op\":0,\"cid\":42,\"crid\":1,\"v\":1000}],"),
                AdSites.BEACON, "", AdSites.HOST + "/res/42.png", AdSites.png());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdSites.startSdk(activity);
        fetch();
        server.stop();
        server = AdSites.serveAds("slot-1", CL, ad);
        // The second start restores the saved state from disk.
        RequestFactory store = AdSites.startSdk(activity).adInitializer.stateManager;
        // Noted before the load so the wait below can tell a new save from the restored one.
        long restoredAt = store.lastSaveTime;
        // This load fetches the second response, the one without "cc", and the SDK saves its state
        // again.
        AdSites.load(new FiveAdCustomLayout(activity, "slot-1", 640), new AdSites.Events());
        // Waits until a new save time is set and the adcfg file named with that time has its
        // _SUCCESS marker, so the next start reads the finished save.
        FeedSites.idleUntil(() -> store.lastSaveTime != restoredAt && new File(activity.getFilesDir(),
                "org.example.sdkcache/adcfg-" + store.lastSaveTime + ".json_SUCCESS").exists());
        // A third start finds the pin value 1000 from the first response still stored, although
        // the second response carried none.
        assertEquals("[1000]", AdSites.startSdk(activity).adInitializer.stateManager.state.pinned.values().toString());
    }

    @Test
    public void anAdKeptUntilItsImpressionStaysGoneOnTheNextStart() throws Exception {
        // "lt":1 is put before the ad's "imp" key; with it the ad is kept only until its
        // impression.
        server = AdSites.serveAds("slot-1", CL, AdSites.imageAd(42, "slot-1", CL).replace("\"imp\"", "\"lt\":1,\"imp\""));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first SDK's locator is kept so its state manager can be watched after the
        // impression.
        ServiceLocator locator = AdSites.startSdk(activity);
        fetch();
        // No server from here on: a fetch after the impression cannot bring the ad back.
        server.stop();
        server = null;
        FiveAdCustomLayout ad = new FiveAdCustomLayout(activity, "slot-1", 640);
        assertEquals("[load]", AdSites.load(ad, new AdSites.Events()).toString());
        // Putting the ad on screen gives it its impression.
        activity.setContentView(ad);
        // Waits until the first SDK has removed the ad from its state manager.
        FeedSites.idleUntil(() -> locator.adInitializer.stateManager.getAllKeys().isEmpty());
        // A new start reads storage and finds no ad, so the removal was also saved.
        assertTrue(AdSites.startSdk(activity).adInitializer.stateManager.getAllKeys().isEmpty());
    }

    @Test
    public void soundToggleIsSavedAndReadBackOnTheNextStart() throws Exception {
        // The ad's layout hit area toggles the sound (hit type 4).
        server = AdSites.serveAds("slot-1", CL, AdSites.imageAd(42, "slot-1", CL).replace("\"hit\":[{\"t\":2", "\"hit\":[{\"t\":4"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceLocator locator = AdSites.startSdk(activity);
        fetch();
        // Sound is off before the tap.
        assertFalse(locator.isSoundEnabled());
        FiveAdCustomLayout ad = new FiveAdCustomLayout(activity, "slot-1", 640);
        assertEquals("[load]", AdSites.load(ad, new AdSites.Events()).toString());
        activity.setContentView(ad);
        // Waits for layout so the tap at (10, 10) lands inside the ad view.
        FeedSites.idleUntil(() -> ad.getHeight() > 0);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make one tap on the hit area.
        ad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // The tap flips the setting at once.
        assertTrue(locator.isSoundEnabled());
        File saved = new File(activity.getFilesDir(), "org.example.sdkcache/user_config.txt");
        // The setting file is read only after its _SUCCESS marker appears, so its write is
        // finished.
        FeedSites.idleUntil(() -> new File(saved.getPath() + "_SUCCESS").exists());
        // The file holds one line of key, colon and value.
        assertEquals("soundEnabled:ENABLED\n", text(saved));

        ServiceLocator restarted = AdSites.startSdk(activity);
        // The new SDK read the setting back from the file.
        assertTrue(restarted.isSoundEnabled());
        // Only requests made after this count come into the search below.
        int before = server.requests().size();
        // The first SDK may still be storing its post-impression fetch, so the load is tried again as show does.
        AdSites.show(activity, new AdSites.Events(), a -> new FiveAdCustomLayout(a, "slot-1", 640));
        // The next ad plays with the restored setting: its load beacon carries sound=1.
        FeedSites.idleUntil(() -> server.requests().subList(before, server.requests().size()).stream()
                .anyMatch(r -> r.url.contains("/v1/beacon?") && r.url.contains("&bt=1&") && r.url.contains("&sound=1&")));
    }

    @Test
    public void anotherSdkVersionWipesStorageButTheSoundSetting() throws Exception {
        // The two folders are made by hand before any start, so the first start finds files left
        // by an older version.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        File cache = new File(activity.getFilesDir(), "com.example_vendor");
        File ads = new File(activity.getFilesDir(), "org.example.sdkcache");
        cache.mkdirs();
        ads.mkdirs();
        // Path and content pairs. Each folder's sdk.version holds an older version string, and
        // each data file, including a stored response and the saved sound setting, is followed by
        // its empty completion marker.
        String[] files = {"com.example_vendor/sdk.version", "20190101", "com.example_vendor/res-6.a_png.png", "x",
                "com.example_vendor/res-6.a_png.png.success", "", "org.example.sdkcache/sdk.version", "20190101",
                "org.example.sdkcache/sdk.version_SUCCESS", "", "org.example.sdkcache/42-1.response.json",
                AdSites.imageAd(42, "slot-1", CL), "org.example.sdkcache/42-1.response.json_SUCCESS", "",
                "org.example.sdkcache/user_config.txt", "soundEnabled:ENABLED\n", "org.example.sdkcache/user_config.txt_SUCCESS", ""};
        // Steps by two so files[i] is a path and files[i + 1] its content.
        for (int i = 0; i < files.length; i += 2) {
            Files.write(new File(activity.getFilesDir(), files[i]).toPath(), files[i + 1].getBytes());
        }
        ServiceLocator locator = AdSites.startSdk(activity);
        // Only sdk.version is left in the resource folder: the cached image and its marker are
        // gone.
        assertEquals("[sdk.version]", java.util.Arrays.toString(cache.list()));
        assertEquals("20200423", text(new File(cache, "sdk.version")));
        // The stored response is gone from the ad folder, which is stamped with the current
        // version too.
        assertFalse(new File(ads, "42-1.response.json").exists());
        assertEquals("20200423", text(new File(ads, "sdk.version")));
        // The sound setting survives the wipe.
        assertTrue(locator.isSoundEnabled());
        // No ads are restored.
        assertTrue(locator.adInitializer.stateManager.getAllKeys().isEmpty());
    }

    @Test
    public void staleCacheFilesAreRemoved() throws Exception {
        server = AdSites.serveAds("slot-1", CL, AdSites.imageAd(42, "slot-1", CL));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        File cache = new File(activity.getFilesDir(), "com.example_vendor");
        cache.mkdirs();
        // One cached resource with its marker, one marker whose file is missing, and one file
        // whose name is of no known kind.
        String[] names = {"sdk.version", "res-6.old_png.png", "res-6.old_png.png.success", "res-6.orphan_png.png.success", "junk.tmp"};
        for (String name : names) {
            // sdk.version gets the current version string so this start does not take the
            // other-version path that wipes the folder.
            Files.write(new File(cache, name).toPath(), (name.equals("sdk.version") ? "20200423" : "x").getBytes());
        }
        // At start: a completion marker without its file and a file of no known kind go.
        AdSites.startSdk(activity);
        assertFalse(new File(cache, "res-6.orphan_png.png.success").exists() || new File(cache, "junk.tmp").exists());
        // The old resource keeps its marker at start, since its file is there.
        assertTrue(new File(cache, "res-6.old_png.png.success").exists());
        // After the first ad response: a cached resource that no ad uses goes with its marker.
        fetch();
        // The removal comes after the response arrives, off the test's thread, so the test waits
        // for it.
        FeedSites.idleUntil(() -> !new File(cache, "res-6.old_png.png").exists());
        assertFalse(new File(cache, "res-6.old_png.png.success").exists());
        assertTrue(new File(cache, "res-6.https___ad_server_example_res_42_png.png").exists());
    }

    @Test
    public void listingOrWritingInAFolderNotMadeGivesAnError() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This folder is never created.
        File notMade = new File(activity.getFilesDir(), "not-made");
        // Listing a missing folder reports failure through the result's succeeded flag rather than
        // by an exception.
        assertFalse(new FileStore(notMade, new Logger()).listNames().succeeded);
        // A started SDK supplies a real MediaConfig, needed only to build the ConfigSnapshot
        // below.
        MediaConfig mediaConfig = AdSites.startSdk(activity).adInitializer.stateManager.snapshot;
        // Saving a config into the missing folder fails the same way.
        assertFalse(new ResponseFileStore(notMade).saveConfig(new ConfigSnapshot(new HashMap<>(), new HashMap<>(), mediaConfig), 1).succeeded);
    }

    /** The first load of a fresh SDK fetches the slot's ads; waits until they and their images are stored. */
    private void fetch() throws Exception {
        // On a fresh SDK this load starts the fetch of the slot's ads.
        AdSites.load(new FiveAdCustomLayout(activity, "slot-1", 640), new AdSites.Events());
        // Both markers are needed: the image's ".success" in the resource folder and the
        // response's "_SUCCESS" in the ad folder.
        FeedSites.idleUntil(() -> new File(activity.getFilesDir(),
                "com.example_vendor/res-6.https___ad_server_example_res_42_png.png.success").exists()
                && new File(activity.getFilesDir(), "org.example.sdkcache/42-1.response.json_SUCCESS").exists());
    }

    private static String text(File file) throws Exception {
        // Reads the whole file as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
