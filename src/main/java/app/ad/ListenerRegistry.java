package app.ad;

import java.util.HashMap;
import java.util.Map;

/**
 * The listener holder of each slot.
 */
public class ListenerRegistry {
    public final Map<String, AdListenerHolder> holders = new HashMap<>();

    public ListenerRegistry() {
    }
}
