/*
 * Wraps a fixed-size thread pool used for recognition work, with 2 × available processors + 1
 * threads (9 on a 4-core device), an unbounded queue and numbered max-priority threads.
 */
package com.calnefen.recokit.script.iink;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecoExecutor {

    private int threadCount = 0;

    /**
     * synchronized keeps the counter increment atomic, so each new thread gets a distinct number
     * in its name.
     */
    private final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public synchronized Thread newThread(Runnable r) {
            threadCount++;
            Thread thread = new Thread(r, "write_reco_worker_thread_" + threadCount);
            thread.setPriority(Thread.MAX_PRIORITY);
            return thread;
        }
    };

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            computePoolSize(),
            computePoolSize(),
            0L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(),
            threadFactory
    );

    RecoExecutor() {

    }

    protected int computePoolSize() {
        return 2 * Runtime.getRuntime().availableProcessors() + 1;
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    /**
     * shutdownNow interrupts running tasks and discards queued ones.
     */
    public void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
