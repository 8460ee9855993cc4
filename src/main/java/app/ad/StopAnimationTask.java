/*
 * SafeTask that, when executed, detaches the listener's view from its parent through
 * ViewUtils.removeFromParent.
 */
package app.ad;

public class StopAnimationTask extends SafeTask {
    public final ViewAnimationListener holder;

    public StopAnimationTask(ViewAnimationListener viewAnimationListener) {
        this.holder = viewAnimationListener;
    }

    @Override
    public void execute() {
        ViewUtils.removeFromParent(holder.view);
    }
}
