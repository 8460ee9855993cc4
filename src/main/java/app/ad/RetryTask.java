/*
 * Wraps a failed request so it can be rescheduled with a new due time and retry count, while
 * doRequest still runs the wrapped task.
 */
package app.ad;

public class RetryTask extends AsyncRequestTask {
    public final AsyncRequestTask task;

    public RetryTask(final TaskWorker taskWorker, final AsyncRequestTask.RequestType requestType, long timeoutMillis, int retryCount, AsyncRequestTask task) {
        super(requestType, timeoutMillis, retryCount);
        this.task = task;
    }

    @Override
    public boolean doRequest() throws Exception {
        return task.doRequest();
    }
}
