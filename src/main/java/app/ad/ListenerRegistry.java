package app.ad;

/**
 * The listener holder of each slot.
 */
public class ListenerRegistry {
    public ListenerRegistry() {
    }
}
