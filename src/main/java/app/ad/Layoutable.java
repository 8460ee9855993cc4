package app.ad;

/**
 * A view that an AdContentView can be moved into by AdViewAttacher.
 */
public interface Layoutable {
}
