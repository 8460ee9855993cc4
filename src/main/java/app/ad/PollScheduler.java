/*
 * Keeps weak references to content views. While any views are registered, a Timer calls poll every
 * 200 ms; each tick snapshots the views under the lock and posts one ListenerNotifier to the main
 * looper to refresh them. An empty snapshot stops the timer, and the next addPoller starts a new
 * one.
 */
package app.ad;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;

import a.b.a.a.result.WeakList;

/**
 * 登録したAdContentViewを一定間隔でメインスレッドから更新するクラス。
 */
public class PollScheduler {

    public final WeakList<AdContentView> pollers;

    public final Object lock = new Object();

    public Timer timer;
    public final long intervalMillis;
    public final Handler handler;

    public PollScheduler() {
        this.handler = new Handler(Looper.getMainLooper());
        this.intervalMillis = 200;
        this.pollers = new WeakList<>();
        this.timer = null;
    }

    /**
     * AdContentViewを登録し、タイマーが動いていなければ開始する。
     */
    public void addPoller(AdContentView player) {
        synchronized (lock) {
            // Registration is by identity, so adding the same view twice keeps a single entry.
            for (AdContentView poller : pollers.toList()) {
                if (poller == player) {
                    return;
                }
            }
            pollers.refs.add(new WeakReference<>(player));
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new PollTimerTask(this), intervalMillis, intervalMillis);
            }
        }
    }

    /**
     * タイマーから呼ばれ、登録済みのAdContentViewをメインスレッドで更新する。登録がなければタイマーを止める。
     */
    public final void poll() {
        List list;
        synchronized (lock) {
            list = pollers.toList();
            if (timer != null && list.isEmpty()) {
                // A cancelled Timer cannot be scheduled again, so it is dropped and addPoller
                // creates a fresh one.
                timer.cancel();
                timer = null;
            }
        }
        if (!list.isEmpty()) {
            handler.post(new ListenerNotifier(this, list));
        }
    }
}
