/*
 * Runs once a resize animation has ended. It reads the holder's touch callback, resets the holder,
 * then closes the callback's owner. The cast requires the callback to be a CloseDialogCallback.
 */
package app.ad;

public class PostedAnimationTask extends SafeTask {
    public final ViewResizeAnimatorListener owner;

    public PostedAnimationTask(ViewResizeAnimatorListener owner) {
        this.owner = owner;
    }

    @Override
    public void execute() {
        AdHolder.TouchCallback touchCallback = AdHolder.getTouchCallback(owner.host);
        AdHolder.getView(owner.host);
        AdHolder.reset(owner.host);
        ((CloseDialogCallback)touchCallback).owner.close();
    }
}
