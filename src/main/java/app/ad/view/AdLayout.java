package app.ad.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The layer of an AdContentView that holds the ad's own views. Every child gets the current child
 * layout params, so the whole ad is scaled and cropped alike.
 */
public class AdLayout extends FrameLayout {
    public FrameLayout.LayoutParams childLayoutParams;

    public AdLayout(Context context, FrameLayout.LayoutParams childLayoutParams) {
        super(context);
        this.childLayoutParams = childLayoutParams;
    }

    @Override
    public void addView(View child) {
        super.addView(child, childLayoutParams);
    }
}
