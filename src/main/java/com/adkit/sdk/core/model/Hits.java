package com.adkit.sdk.core.model;

import app.ad.error.model.layout.HitType;
import app.ad.spec.layout.ItemCondition;

/**
 * Tap areas of a custom layout.
 */
public class Hits {

    /**
     * One tap area in layout coordinates. Where areas overlap, the higher order wins. url is used by
     * OPEN_URL only.
     */
    public static class HitItem {
        public final HitType type;
        public final int x;
        public final int y;
        public final int order;
        public final int width;
        public final int height;
        public final ItemCondition condition;
        public final String url;

        public HitItem(HitType type, int x, int y, int order, int width, int height, ItemCondition condition, String url) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.order = order;
            this.width = width;
            this.height = height;
            this.condition = condition;
            this.url = url;
        }
    }
}
