/*
 * Checked exception wrapping the cause of a failed reflective SDK call.
 */
package app.moat.wrapper;

public class MoatException extends Exception {
	public MoatException(Throwable e) {
		super(e);
	}
}
