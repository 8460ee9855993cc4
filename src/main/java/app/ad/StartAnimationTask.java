/*
 * SafeTask that, when executed, starts the poster's stored animation on its stored view.
 */
package app.ad;

public class StartAnimationTask extends SafeTask {
    public final AnimationEndPoster holder;

    public StartAnimationTask(AnimationEndPoster poster) {
        this.holder = poster;
    }

    @Override
    public void execute() {
        this.holder.view.startAnimation(this.holder.animation);
    }
}
