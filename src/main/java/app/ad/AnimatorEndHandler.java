/*
 * When an Animator ends, posts an ActionRunner to the owning AdHolder's handler, so the
 * view-action callback runs on that handler's thread.
 */
package app.ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class AnimatorEndHandler extends AnimatorListenerAdapter {
    public final AdHolder owner;

    public AnimatorEndHandler(final AdHolder owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        AdHolder.getHandler(this.owner).post(new ActionRunner(this));
    }
}
