package app.ad.error.model;

/**
 * Whether the movie is cached whole before playing or only its first bytes.
 */
public enum PlayerType {
    FULL_CACHE_PLAYER,
    PARTIAL_CACHE_PLAYER
}
