package com.baidu.map.busrichman.framework.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The single executor's queue has no capacity limit, so tasks never wait for room but do wait
 * behind a slow one.
 */
public class BMExecutorsManager {

    /**
     * One worker, so tasks run one after another in the order given.
     */
    public static final ExecutorService SINGLE_EXECUTOR_SERVICE = new BMThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("BMSingleExecutor"));
}
