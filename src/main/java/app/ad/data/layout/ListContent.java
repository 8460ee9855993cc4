package app.ad.data.layout;

import app.ad.error.model.AdResource;

import java.util.List;

/**
 * A slideshow: the images shown one after another every intervalMs, from the start again if loop.
 */
public class ListContent {
    public final List<AdResource> items;
    public final boolean loop;
    public final long intervalMs;

    public ListContent(List<AdResource> items, boolean loop, long intervalMs) {
        this.items = items;
        this.loop = loop;
        this.intervalMs = intervalMs;
    }
}
