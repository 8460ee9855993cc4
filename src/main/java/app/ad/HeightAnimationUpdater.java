/*
 * Applies each frame of an animation as the height of the holder's view, and reports any exception
 * instead of throwing it.
 */
package app.ad;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

public class HeightAnimationUpdater implements ValueAnimator.AnimatorUpdateListener {

    public final AdHolder host;
    public final ViewGroup.LayoutParams layoutParams;

    public HeightAnimationUpdater(AdHolder host, ViewGroup.LayoutParams layoutParams) {
        this.host = host;
        this.layoutParams = layoutParams;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        try {
            // The animator must produce Integer values. Any other type throws ClassCastException,
            // which is caught and reported.
            layoutParams.height = (Integer)animation.getAnimatedValue();
            // Setting the params again makes the view lay out at the new height.
            AdHolder.getView(host).setLayoutParams(layoutParams);
        } catch (Throwable e) {
            ErrorReporter.reportException(e);
        }
    }
}
