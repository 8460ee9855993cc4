/*
 * Animation listener that removes its view once the animation ends, by posting a StopAnimationTask
 * to the given handler. The removal therefore runs after the end callback returns instead of
 * inside it. Start and repeat events are ignored.
 */
package app.ad;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

public final class ViewAnimationListener implements Animation.AnimationListener {
    public final Handler handler;
    public final View view;

    public ViewAnimationListener(Handler handler, View view) {
        this.handler = handler;
        this.view = view;
    }

    // Animation.AnimationListener implementation
    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        handler.post(new StopAnimationTask(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}
}
