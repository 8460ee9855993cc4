/*
 * Starts MainActivity under Robolectric and checks its tab strip: exactly four tabs, each showing
 * the text of the matching tab_text string resource, in order.
 */
package com.obrinia.android;

import static org.junit.Assert.assertEquals;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsFourTitledTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        int[] titles = {R.string.tab_text_1, R.string.tab_text_2, R.string.tab_text_3, R.string.tab_text_4};
        for (int i = 0; i < 4; i++) {
            // The expected text comes from the activity's own resources, so the check follows
            // whichever resource values Robolectric loads.
            assertEquals(activity.getString(titles[i]), tabs.getTabAt(i).getText().toString());
        }
    }
}
