/*
 * Set the registry maps the network event to: connect, disconnect and the track event class, which
 * is itself a registry key with its own set.
 */
package app.media.mp4.decoder;

import java.util.HashSet;

public class NetworkEventClasses extends HashSet<Class<? extends PlayerEvents.Event>> {
    public NetworkEventClasses(EventRegistry reference) {
        super();
        this.add(PlayerEvents.ConnectEvent.class);
        this.add(PlayerEvents.DisconnectEvent.class);
        this.add(PlayerEvents.TrackEvent.class);
    }
}
