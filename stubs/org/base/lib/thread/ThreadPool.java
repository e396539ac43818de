// Stand-in for the maker's base-library background executor. One class for all the names the code used:
// org.base.lib.thread.ThreadPool, org.common.lib.thread.ThreadPool, org.base.util.thread.ThreadPool,
// org.common.util.thread.ThreadPool, org.base.core.thread.TaskExecutor, org.common.base.thread.TaskExecutor,
// org.common.sdk.task.TaskRunner and the obfuscated org.a.a.d.b_2 (callers point here).
// Runs fire-and-forget tasks on a bounded pool of daemon threads.
package org.base.lib.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPool {
    private static final ThreadPool INSTANCE = new ThreadPool();

    private final ThreadPoolExecutor executor;

    private ThreadPool() {
        final AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "pool-" + count.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    }
                });
        executor.allowCoreThreadTimeOut(true);
    }

    public static ThreadPool getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
