/*
 * run executes the subclass's work and reports any Throwable to ErrorReporter instead of letting
 * it propagate.
 */
package app.ad;

public abstract class SafeTask implements Runnable {
    public abstract void execute() throws Exception;

    @Override
    public final void run() {
        try {
            execute();
        } catch (Throwable e) {
            ErrorReporter.reportException(e);
        }
    }
}
