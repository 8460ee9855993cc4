package app.ad.error.model.content;

import app.ad.error.model.AdResource;

/**
 * A progress item: the progress image is revealed over the background image as the movie plays.
 */
public class ProgressContent {
    public final AdResource backgroundImage;
    public final AdResource progressImage;

    public ProgressContent(AdResource backgroundImage, AdResource progressImage) {
        this.backgroundImage = backgroundImage;
        this.progressImage = progressImage;
    }
}
