/*
 * Base for background requests tagged with a RequestType: execute runs doRequest and stores its
 * result as the done flag, which other threads read through the synchronized accessors.
 */
package app.ad;

public abstract class AsyncRequestTask extends SafeTask {
    public final RequestType requestType;
    public final long timeoutMillis;
    public final int retryCount;
    public boolean done = false;

    enum RequestType {
        AdRequest, AdBeaconRequest, ErrorBeaconRequest, MediaUserAttributeRequest, VastBeaconRequest, SaveUserConfig
    }

    public AsyncRequestTask(RequestType requestType, long timeoutMillis, int retryCount) {
        this.requestType = requestType;
        this.timeoutMillis = timeoutMillis;
        this.retryCount = retryCount;
    }

    public AsyncRequestTask(RequestType requestType) {
        this.requestType = requestType;
        // The one-argument form leaves timeoutMillis and retryCount at 0.
        this.timeoutMillis = 0;
        this.retryCount = 0;
    }

    @Override
    public final void execute() throws Exception {
        // If doRequest throws, done keeps its old value and SafeTask.run reports the exception.
        setDone(doRequest());
    }

    public abstract boolean doRequest() throws Exception;

    public synchronized void setDone(boolean done) {
        this.done = done;
    }

    public synchronized boolean isDone() {
        return this.done;
    }
}
