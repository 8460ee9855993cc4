/*
 * Checks how settings shape MainActivity's lists: the maximum counts for favourites and history,
 * the settings screen's titles and summaries, and the blog filter sub-screen that removes a site
 * from the feeds. Preferences go through the default SharedPreferences, and pausing then resuming
 * makes the activity read them again. BlogFilter and CommonParam are singletons reached through
 * getInstance, so the state they keep can outlive a single test.
 */
package com.obrinia.android;

import static com.obrinia.android.FeedSites.idleUntil;
import static com.obrinia.android.FeedSites.rdf;
import static com.obrinia.android.FeedSites.rows;
import static com.obrinia.android.FeedSites.serve;
import static com.obrinia.android.FeedSites.tabList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String A = "http://revuestarlightre.com";
    private static final String B = "http://virtual-youtuber.com";
    private StandInServer server;

    @After
    public void stopServer() {
        // Undoes the block on site B that the settings test sets, so that later tests still see
        // its feed.
        BlogFilter.getInstance().RemoveBlockBlogList(B);
        if (server != null) server.stop();
    }

    @Test
    public void maximumCountsTrimTheLists() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main.get());
        // Favourites are capped at 1 and history at 0; the values are strings, as the list
        // preferences store them.
        prefs.edit().putString("key_list_num_of_favorite", "1").putString("key_list_num_of_history", "0").commit();
        // Pausing and resuming lets the running activity apply the new caps.
        main.pause().resume();
        List<RssItem> favourites = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            RssItem item = new RssItem();
            item.setLink(A + "/" + i + ".html");
            favourites.add(item);
        }
        CommonParam common = CommonParam.getInstance();
        // Three favourites go in, and the cap of 1 leaves one.
        common.UpdateFavoriteNewsList(favourites, main.get().getSharedPreferences("DataStore", 0));
        assertEquals(1, common.GetFavoriteNewsList().size());
        // Adding one article to history through tab 1 still leaves the list empty under a cap of
        // 0.
        FeedSites.tab(main.get(), 1).AddHistoryNewsList(favourites.get(0));
        assertEquals(0, common.GetHistoryNewsList().size());
        // Clears the caps and resumes again so the defaults are back for the rest of the run.
        prefs.edit().clear().commit();
        main.pause().resume();
    }

    @Test
    public void settingsScreenShowsTheChoicesAndOpensTheBlogFilter() throws Exception {
        server = serve("revuestarlightre.com/index.rdf", rdf("SiteA", A, "a1", A + "/1.html", "2020-03-01T10:00:00+09:00"),
                "virtual-youtuber.com/index.rdf", rdf("SiteB", B, "b1", B + "/1.html", "2020-03-02T10:00:00+09:00"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> rows(tabList(main, 1)) > 0);
        // Site B's item (2 Mar) is newer than site A's (1 Mar), so it leads tab 1 before any
        // filter applies.
        assertEquals("b1", FeedSites.row(tabList(main, 1), 0).getTitle());

        shadowOf(main).clickMenuItem(R.id.navigation_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingPreferenceActivity.class.getName(), intent.getComponent().getClassName());
        SettingPreferenceActivity settings = Robolectric.buildActivity(SettingPreferenceActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The titles carry the current values: 100 favourites by default and the automatic
        // fast-display choice.
        assertEquals("お気に入り保存件数：100件", fragment.findPreference("key_list_num_of_favorite").getTitle().toString());
        assertEquals("高速表示設定：自動", fragment.findPreference("key_list_setting_javascript").getTitle().toString());
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("key_list_num_of_history", "0").commit();
        // Storing a history count of 0 rewrites that summary at once, with no other call.
        assertEquals("閲覧履歴を保存しません", fragment.findPreference("key_list_num_of_history").getSummary().toString());

        Preference blogFilter = fragment.findPreference("blog_filter_setting");
        // Calling the click listener opens the blog filter screen; the looper and the pending
        // transactions are run so that the new fragment is in place.
        blogFilter.getOnPreferenceClickListener().onPreferenceClick(blogFilter);
        shadowOf(Looper.getMainLooper()).idle();
        settings.getFragmentManager().executePendingTransactions();
        PreferenceFragment sub = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = sub.getPreferenceScreen();
        // Each site gets a checkbox keyed by "BlogFilter:" and its host, titled with the feed's
        // title, here SiteB.
        CheckBoxPreference siteB = (CheckBoxPreference) screen.findPreference("BlogFilter:virtual-youtuber.com");
        assertEquals("SiteB", siteB.getTitle().toString());
        assertFalse(siteB.isChecked());
        // Passing true to the change listener blocks site B's feed URL in the filter.
        siteB.getOnPreferenceChangeListener().onPreferenceChange(siteB, true);
        assertTrue(BlogFilter.getInstance().IsBlockBlogUrl(B + "/index.rdf", ""));

        // Back returns to the main settings fragment.
        settings.onBackPressed();
        settings.getFragmentManager().executePendingTransactions();
        assertTrue(settings.getFragmentManager().findFragmentById(android.R.id.content) instanceof SettingPreferenceFragment);

        // With site B blocked, the reload leaves site A's a1 on top.
        shadowOf(main).clickMenuItem(R.id.action_update);
        idleUntil(() -> rows(tabList(main, 1)) > 0 && FeedSites.row(tabList(main, 1), 0).getTitle().equals("a1"));
    }
}
