/*
 * Swallows long presses: returning true marks each one handled, so nothing else runs.
 */
package app.ad;

import android.view.View;

/** 長押しイベントを無視するためのリスナ。 */
public final class LongClickConsumer implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(final View v) {
        return true;
    }
}
