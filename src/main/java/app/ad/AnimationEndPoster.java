/*
 * Listens to a view Animation and ignores its start and repeat. When the animation ends, it posts
 * a StartAnimationTask built from this listener onto the handler, so that task gets the handler,
 * view and animation kept here.
 */
package app.ad;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

public final class AnimationEndPoster implements Animation.AnimationListener {
    public final Handler handler;
    public final View view;
    public final Animation animation;

    public AnimationEndPoster(final Handler handler, final View view, final Animation animation) {
        this.handler = handler;
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void onAnimationStart(Animation animation) { }

    @Override
    public void onAnimationRepeat(Animation animation) { }

    @Override
    public void onAnimationEnd(Animation animation) {
        handler.post(new StartAnimationTask(this));
    }
}
