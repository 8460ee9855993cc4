/*
 * Declares no methods; it is an empty interface.
 */
package app.ad;

public interface TaskQueue {
}
