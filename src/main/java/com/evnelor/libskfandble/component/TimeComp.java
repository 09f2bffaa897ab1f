/*
 * Holds at most one daemon Timer: startTimeOut cancels it and schedules the listener once after
 * ms, and cancelTimeOut drops it. Both are synchronized on the instance, so a start and a cancel
 * from different threads leave no stray Timer.
 */
package com.evnelor.libskfandble.component;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One pending timeout: each start replaces the one before. The listener runs on a thread of its
 * own (a new Timer per start), so a listener that blocks doesn't hold up a later one.
 */
public class TimeComp {
    public interface DoListener {
        void doSomeThing();
    }

    private Timer timer;

    public synchronized void startTimeOut(final DoListener listener, int ms) {
        cancelTimeOut();
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                listener.doSomeThing();
            }
        }, ms);
    }

    public synchronized void cancelTimeOut() {
        if (timer != null) {
            // Cancelling a Timer whose task has already started doesn't stop that run; it only
            // prevents one still pending.
            timer.cancel();
            timer = null;
        }
    }
}
