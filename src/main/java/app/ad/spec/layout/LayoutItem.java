package app.ad.spec.layout;

/**
 * One drawn item of a custom layout: its content, its box, its z-order (order) and the
 * condition under which it shows (null: always).
 */
public class LayoutItem {
    public final ItemContent content;
    public final int x;
    public final int y;
    /** The z-order; higher items are drawn above lower ones. */
    public final int order;
    public final int width;
    public final int height;
    public final ItemCondition condition;

    public LayoutItem(ItemContent content, int x, int y, int order, int width, int height, ItemCondition condition) {
        this.content = content;
        this.x = x;
        this.y = y;
        this.order = order;
        this.width = width;
        this.height = height;
        this.condition = condition;
    }
}
