package app.ad;

/**
 * Marker interface with no members.
 */
public interface ResponseStore {
}
