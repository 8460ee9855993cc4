package app.ad;

/**
 * Starts the poster's animation on the poster's view when run.
 */
public class StartAnimationTask extends SafeTask {
    public final AnimationEndPoster holder;

    public StartAnimationTask(AnimationEndPoster animationEndPosterVar) {
        this.holder = animationEndPosterVar;
    }

    @Override
    public void execute() {
        AnimationEndPoster animationEndPosterVar = this.holder;
        animationEndPosterVar.view.startAnimation(animationEndPosterVar.animation);
    }
}
