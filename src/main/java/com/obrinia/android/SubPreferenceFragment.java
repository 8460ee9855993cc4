/*
 * Builds the blog filter screen in code from BlogFilter's combined list of seen and hidden blogs.
 * Each check box change becomes an add to or remove from BlogFilter's hidden list, which
 * BlogFilter then saves to its preferences.
 */
package com.obrinia.android;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import java.util.Map;

/**
 * The blog filter screen: one check box per blog seen, checked while the blog is hidden. The
 * "BlogFilter:" keys only hold this screen's state; PlaceholderFragment drops them on resume.
 */
public class SubPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    public SubPreferenceFragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        BlogFilter blogFilter = BlogFilter.getInstance();
        for (Map.Entry<String, String> blog : blogFilter.GetBlogList().entrySet()) {
            CheckBoxPreference preference = new CheckBoxPreference(context);
            preference.setKey("BlogFilter:" + blog.getKey());
            // A blog with no title is shown by its host, and the host is always the summary.
            preference.setTitle(blog.getValue().equals("") ? blog.getKey() : blog.getValue());
            preference.setSummary(blog.getKey());
            preference.setOnPreferenceChangeListener(this);
            screen.addPreference(preference);
            // Passing an empty title makes the check match by host alone, since IsBlockBlogUrl
            // never matches an empty title.
            preference.setChecked(blogFilter.IsBlockBlogUrl(blog.getKey(), ""));
        }
        setPreferenceScreen(screen);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Recovers the host by stripping the key prefix set in onCreate; for example,
        // BlogFilter:example.com gives example.com.
        String host = preference.getKey().substring("BlogFilter:".length());
        if ((Boolean) newValue) {
            // The title is looked up again from the combined list, so the hidden entry keeps the
            // name shown on screen. A null result is stored as an empty title by AddBlockBlogList.
            BlogFilter.getInstance().AddBlockBlogList(host, BlogFilter.getInstance().GetBlogList().get(host));
        } else {
            BlogFilter.getInstance().RemoveBlockBlogList(host);
        }
        // Returning true lets the check box take the new state.
        return true;
    }

    static public SubPreferenceFragment newInstance() {
        return new SubPreferenceFragment();
    }
}
