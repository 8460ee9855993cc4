package app.ad;

import android.app.Dialog;
import android.content.Context;

import com.five_corp.ad.FiveAdFormat;

public class AdBackPressDialog extends Dialog {

    public final FullScreenAdController owner;

    public AdBackPressDialog(FullScreenAdController parent, Context context, int themeResId) {
        super(context, themeResId);
        this.owner = parent;
    }

    @Override
    public void onBackPressed() {

        try {
            // a video reward ad can only be closed with the back key once it has finished
            if (FullScreenAdController.getAdRequest(owner).format != FiveAdFormat.VIDEO_REWARD
                    || FullScreenAdController.getAdHost(owner).isFinished()) {
                owner.close();
            }
        } catch (Throwable e) {
            Logger.reportException(e);
        }
    }
}
