package app.ad.error.data;

import app.ad.error.model.AdItem;

/**
 * One candidate item of a slot and its selection weight.
 */
public class AdTag {
    public final AdItem item;
    public final double weight;

    public AdTag(AdItem item, double weight) {
        this.item = item;
        this.weight = weight;
    }
}
