package app.ad;

import android.view.animation.Animation;

import com.five_corp.ad.FiveAdBounce;

/**
 * Resets FiveAdBounce.animatingOf(bounce) to false when the animation ends; start and repeat need no action.
 */
public class BounceCloseAnimationListener implements Animation.AnimationListener {
    public final FiveAdBounce bounce;

    public BounceCloseAnimationListener(FiveAdBounce bounce) {
        this.bounce = bounce;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        FiveAdBounce.animatingOf(this.bounce).set(false);
    }
}
