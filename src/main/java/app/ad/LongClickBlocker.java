/*
 * Returning true from onLongClick marks each long press as handled, so the view's own long-click
 * handling does not run.
 */
package app.ad;

import android.view.View;

import com.five_corp.ad.FiveAdInFeed;

/**
 * 長押しを消費して無効にするリスナー。
 */
public class LongClickBlocker implements View.OnLongClickListener {
    public LongClickBlocker(FiveAdInFeed feed) {
    }

    @Override
    public boolean onLongClick(View v) {
        // ロングタップを無効にする
        return true;
    }
}
