/*
 * When an Animator ends, posts an ImpressionTask onto the owning AdHolder's handler instead of
 * running it inside the animation callback.
 */
package app.ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class AnimatorEndPoster extends AnimatorListenerAdapter {
    public final AdHolder owner;

    public AnimatorEndPoster(final AdHolder owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        AdHolder.getHandler(this.owner).post(new ImpressionTask(this));
    }
}
