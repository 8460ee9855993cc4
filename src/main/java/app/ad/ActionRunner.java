/*
 * Runs once an Animator finishes: it fetches the touch callback, ad view and content from the
 * AdHolder reached through the AnimatorEndHandler, and reports the view action to that callback.
 */
package app.ad;

import android.view.View;

/**
 * アニメーション終了後にアクション通知を行う
 */
public class ActionRunner extends SafeTask {
    public final AnimatorEndHandler owner;

    public ActionRunner(final AnimatorEndHandler owner) {
        this.owner = owner;
    }

    @Override
    public void execute() {
        final AdHolder.TouchCallback touchCallback = AdHolder.getTouchCallback(this.owner.owner);
        final View adView = AdHolder.getView(this.owner.owner);
        final Object content = AdHolder.getContent(this.owner.owner);
        touchCallback.onViewAction(adView, content);
    }
}
