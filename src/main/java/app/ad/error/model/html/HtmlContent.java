package app.ad.error.model.html;

import app.ad.error.model.AdResource;

import java.util.List;

/**
 * An HTML creative: its markup, the viewport size it is written for and the files it refers to as
 * {{resource:name}}.
 */
public class HtmlContent {
    public final int width;
    public final int height;
    public final String html;
    public final List<AdResource> resources;

    public HtmlContent(int width, int height, String html, List<AdResource> resources) {
        this.width = width;
        this.height = height;
        this.html = html;
        this.resources = resources;
    }
}
