/*
 * Posted by PollScheduler to the main handler; when run, it calls refresh on each view in the
 * snapshot list it was given.
 */
package app.ad;

import java.util.List;

/**
 * 受け取ったAdContentViewをまとめて更新する。
 */
public class ListenerNotifier implements Runnable {
    public final List listeners;

    public ListenerNotifier(PollScheduler pollScheduler, List listeners) {
        this.listeners = listeners;
    }

    @Override
    public void run() {
        for (AdContentView element : (List<AdContentView>) this.listeners) {
            element.refresh();
        }
    }
}
