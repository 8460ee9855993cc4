package app.ad;

/**
 * The full-screen players an ad holder's view belongs to.
 */
public class AdViews implements AdHolder.Callback {
    public final FullScreenAdController owner;

    public AdViews(FullScreenAdController owner) {
        this.owner = owner;
    }
}
