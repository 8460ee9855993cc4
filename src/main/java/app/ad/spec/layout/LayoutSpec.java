package app.ad.spec.layout;

import com.adkit.sdk.core.model.Hits.HitItem;

import java.util.List;

/**
 * A custom layout: items drawn over the ad and the tap areas, all in layout coordinates of
 * width x height, scaled to the view.
 */
public class LayoutSpec {
    public final int width;
    public final int height;
    /** Sorted in place by z-order before drawing. */
    public final List<LayoutItem> items;
    public final List<HitItem> hitItems;

    public LayoutSpec(int width, int height, List<LayoutItem> items, List<HitItem> hitItems) {
        this.width = width;
        this.height = height;
        this.items = items;
        this.hitItems = hitItems;
    }
}
