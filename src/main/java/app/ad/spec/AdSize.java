package app.ad.spec;

/**
 * The creative's size in pixels and its size type. The fixed types come in pairs of a 1x and a 2x
 * size (ordinals 0/1 and 2/3).
 */
public class AdSize {
    public final AdSizeType type;
    public final int width;
    public final int height;

    public enum AdSizeType {
        W320_H180,
        W640_H360,
        W300_H250,
        W600_H500,
        FREE_SIZE
    }

    public AdSize(AdSizeType type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }
}
