package app.ad.error.model;

import app.ad.spec.layout.LayoutSpec;

/**
 * The inline layouts of a full-screen creative: markup and layout.
 */
public class VideoInfo {
    public final LayoutSpec markup;
    public final LayoutSpec layout;

    public VideoInfo(LayoutSpec markup, LayoutSpec layout) {
        this.markup = markup;
        this.layout = layout;
    }
}
