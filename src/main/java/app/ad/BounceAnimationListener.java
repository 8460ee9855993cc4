/*
 * Animation listener that resets the bounce's animating flag to false when the animation ends;
 * start and repeat events are ignored.
 */
package app.ad;

import android.view.animation.Animation;

import com.five_corp.ad.FiveAdBounce;

public class BounceAnimationListener implements Animation.AnimationListener {
    public final FiveAdBounce bounce;

    public BounceAnimationListener(FiveAdBounce bounce) {
        this.bounce = bounce;
    }
    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        FiveAdBounce.animatingOf(bounce).set(false);
    }
}
