/*
 * Runs on the Timer thread and calls PollScheduler.poll on each tick.
 */
package app.ad;

import java.util.TimerTask;

public class PollTimerTask extends TimerTask {
    public final PollScheduler poller;

    public PollTimerTask(PollScheduler poller) {
        this.poller = poller;
    }

    @Override
    public void run() {
        this.poller.poll();
    }
}
