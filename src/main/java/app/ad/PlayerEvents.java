package app.ad;

/**
 * Click handler of a player view: receives the view the event happened on.
 */
public interface PlayerEvents extends AdClickHandler {
    void onPlayerEvent(AdContentView contentView);
}
