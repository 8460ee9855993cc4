package app.ad.error.data;

import app.ad.error.model.AdResource;

/**
 * What an overlay button shows: a text label (kind 0) or an image (kind 1).
 */
public class ActionSpec {
    public final Kind kind;
    public final AdResource resource;
    public final TextSpec text;

    public enum Kind {
        TEXT,
        IMAGE
    }

    public ActionSpec(Kind kind, AdResource resource, TextSpec text) {
        this.kind = kind;
        this.resource = resource;
        this.text = text;
    }
}
