/*
 * Returns the current wall-clock time in milliseconds since the epoch.
 */
package a.b.a.a.result;

public class Clock {
    public long now() {
        return System.currentTimeMillis();
    }
}
