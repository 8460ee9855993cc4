package com.obrinia.android.ui.main;

import androidx.lifecycle.ViewModel;

/**
 * Holds the tab index (1 to 4) of its PlaceholderFragment.
 */
public class PageViewModel extends ViewModel {

    private int mIndex;

    public void setIndex(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }
}
