/*
 * Animator listener that tells the held AdHolder its animation finished. Any Throwable from that
 * call goes to ErrorReporter rather than being thrown back into the animator.
 */
package app.ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class AnimatorEndListener extends AnimatorListenerAdapter {
    public final AdHolder host;

    public AnimatorEndListener(AdHolder adHolder) {
        this.host = adHolder;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        try {
            AdHolder.onAnimationFinished(host);
        } catch (Throwable throwable) {
            ErrorReporter.reportException(throwable);
        }
    }
}
