/*
 * Finishes a height animation on the ad holder's view. On end it restores full opacity and zero
 * translation and pins the height to the target. It then posts a PostedAnimationTask to the
 * holder's handler, which resets the holder and closes its dialog. Exceptions are reported rather
 * than rethrown.
 */
package app.ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewGroup;

public class ViewResizeAnimatorListener extends AnimatorListenerAdapter {
    public final AdHolder host;
    public final ViewGroup.LayoutParams layoutParams;
    public final int targetHeight;

    public ViewResizeAnimatorListener(AdHolder host, ViewGroup.LayoutParams layoutParams, int targetHeight) {
        this.host = host;
        this.layoutParams = layoutParams;
        this.targetHeight = targetHeight;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        try {
            AdHolder.getView(host).setAlpha(1f);
            AdHolder.getView(host).setTranslationX(0);
            AdHolder.getView(host).setTranslationY(0);
            // Fixes the final height at targetHeight, whatever value the last animated frame set.
            layoutParams.height = targetHeight;
            AdHolder.getView(host).setLayoutParams(layoutParams);
            // Posting defers the reset and close until after this callback has returned.
            AdHolder.getHandler(host).post(new PostedAnimationTask(this));
        } catch (Throwable e) {
            ErrorReporter.reportException(e);
        }
    }
}
