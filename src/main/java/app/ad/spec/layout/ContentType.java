package app.ad.spec.layout;

/**
 * Kind of a custom layout item's content.
 */
public enum ContentType {
    TEXT,
    IMAGE,
    MOVIE,
    HTML,
    LIST,
    PROGRESS,
    COUNTDOWN,
    SCROLL
}
