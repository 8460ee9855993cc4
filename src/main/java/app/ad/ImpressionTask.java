package app.ad;

import android.view.View;

public class ImpressionTask extends SafeTask {
    public final AnimatorEndPoster host;

    public ImpressionTask(AnimatorEndPoster animatorEndPoster) {
        this.host = animatorEndPoster;
    }

    @Override
    public void execute() {
        // The touch callback must be a CloseDialogCallback, or the cast below throws. It receives
        // the owner's view and data.
        AdHolder.TouchCallback touchCallback = AdHolder.getTouchCallback(host.owner);
        View viewVar = AdHolder.getView(host.owner);
        Object dataVar = AdHolder.getContent(host.owner);
        ((CloseDialogCallback)touchCallback).onViewAction(viewVar, dataVar);
    }
}
