/*
 * A ThreadPoolExecutor that counts finished tasks and sums their run time in nanoseconds.
 * beforeExecute stores a start time on the worker thread, and afterExecute, which runs on that
 * same worker, reads it back and adds the elapsed time to totalTime.
 */
package com.baidu.map.busrichman.framework.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 描述：继承ThreadPoolExecutor，同时监控任务的数量和耗时
 */
public class BMThreadPoolExecutor extends ThreadPoolExecutor {

    private final AtomicLong tasksNum;
    /**
     * 记录执行任务耗时
     */
    private final AtomicLong totalTime;
    /**
     * Thread-local because several workers run tasks at once, and each worker's before and after
     * hooks must share their own start time.
     */
    private final ThreadLocal<Long> startTime;

    public static final String TAG = ("BMThreadPoolExecutor");

    public BMThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        startTime = new ThreadLocal<>();
        tasksNum = new AtomicLong();
        totalTime = new AtomicLong();
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        startTime.set(System.nanoTime());
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        try {
            long endTime = System.nanoTime();
            // This relies on beforeExecute having run on this worker first. A task that threw is
            // counted and timed too, since this runs whatever t is.
            long taskTime = endTime - startTime.get();
            tasksNum.incrementAndGet();
            totalTime.addAndGet(taskTime);
        } finally {
            // In finally, so the base hook still runs if the bookkeeping above throws.
            super.afterExecute(r, t);
        }
    }

    @Override
    protected void terminated() {
        try {
            if (tasksNum != null) {
                tasksNum.get();
            }
        } finally {
            super.terminated();
        }
    }
}
