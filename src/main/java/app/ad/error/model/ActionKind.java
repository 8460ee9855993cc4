package app.ad.error.model;

/**
 * What a tap on the movie does: nothing, pause/resume, redirect, or show the overlay elements.
 */
public enum ActionKind {
    NONE,
    PAUSE_RESUME,
    REDIRECT,
    DISPLAY_ELEMENTS
}
