/*
 * Hands every job to one shared cached pool, whose threads are made on demand, reused once idle
 * and named RatExecutor; they are daemon threads, so they don't keep the process alive.
 */
package com.evnelor.libskfandble;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs reply handlers off the timer thread. A cached pool: a handler may block waiting for the
 * replies of jobs whose handlers run here too.
 */
public class RatExecutor {
    private static final RatExecutor INSTANCE = new RatExecutor();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "RatExecutor");
        t.setDaemon(true);
        return t;
    });

    public static RatExecutor getInstance() {
        return INSTANCE;
    }

    public void submitTask(Runnable task) {
        pool.execute(task);
    }
}
