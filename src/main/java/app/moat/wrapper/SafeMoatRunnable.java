/*
 * Runs a MoatAction and hands any exception or error from run to the action's onError; exceptions
 * thrown by onError itself are not caught.
 */
package app.moat.wrapper;

public final class SafeMoatRunnable implements Runnable {

	public final MoatBridge.MoatAction action;
	public final String label;
	public SafeMoatRunnable(MoatBridge.MoatAction action, String label) {
		this.action = action;
		this.label = label;
	}

	@Override
	public void run() {
		try {
			action.run();
		} catch (MoatException e) {
			action.onError(e);
		} catch (Throwable t) {
			action.onError(t);
		}

	}
}
