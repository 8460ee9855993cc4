/*
 * SafeTask holding an AnimatorEndPoster. On execute it reads the touch callback, view and content
 * of the poster's owner through AdHolder's static accessors.
 */
package app.ad;

public class ImpressionTask extends SafeTask {
    public final AnimatorEndPoster host;

    public ImpressionTask(AnimatorEndPoster animatorEndPoster) {
        this.host = animatorEndPoster;
    }

    @Override
    public void execute() {
        // The touch callback receives the owner's view and data.
        AdHolder.TouchCallback touchCallback = AdHolder.getTouchCallback(host.owner);
        touchCallback.onViewAction(AdHolder.getView(host.owner), AdHolder.getContent(host.owner));
    }
}
