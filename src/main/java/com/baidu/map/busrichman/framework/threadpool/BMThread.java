/*
 * BMThread subclasses Thread to keep process-wide counts. CREATED_NUM is raised only by the
 * (Runnable, String) constructor, which also uses the new value as a name suffix. ALIVE_NUM goes
 * up when run starts and back down when it ends, including when the task throws. A static volatile
 * debug flag can be read and set from any thread.
 */
package com.baidu.map.busrichman.framework.threadpool;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 描述：自定义线程类，方便后续监控
 */
public class BMThread extends Thread {

    /**
     * 创建的线程个数
     */
    private static final AtomicInteger CREATED_NUM = new AtomicInteger();

    /**
     * 当前活着的线程个数
     */
    private static final AtomicInteger ALIVE_NUM = new AtomicInteger();

    /**
     * 默认名字
     */
    public static final String DEFAULT_NAME = "BMThread";

    /**
     * 调试标记
     */
    private static volatile boolean debugFlag = false;

    /**
     * Uses DEFAULT_NAME with no suffix and leaves CREATED_NUM unchanged, so threads built this way
     * are not counted.
     */
    public BMThread(Runnable runnable) {
        super(runnable, DEFAULT_NAME);
    }

    /**
     * @param name 线程名称
     */
    public BMThread(String name) {
        super(name);
    }

    /**
     * 新建线程，名称自动加上唯一数字后缀，方便问题追踪
     */
    public BMThread(Runnable runnable, String name) {
        // The suffix comes from a counter that is never reset, so two threads given "Worker"
        // become "Worker-1" and "Worker-2".
        super(runnable, name + "-" + CREATED_NUM.incrementAndGet());
    }

    /**
     * @return 已创建的线程个数
     */
    public static int getThreadsCreated() {

        return CREATED_NUM.get();
    }

    /**
     * @return 当前活着的线程个数
     */
    public static int getThreadsAlive() {

        return ALIVE_NUM.get();
    }

    public static boolean getDebug() {
        return debugFlag;
    }

    public static void setDebug(boolean debug) {
        debugFlag = debug;
    }

    @Override
    public void run() {

        long startTime = System.nanoTime();

        try {
            ALIVE_NUM.incrementAndGet();
            super.run();
        } finally {
            // Decrementing in finally keeps ALIVE_NUM correct even when the Runnable throws.
            ALIVE_NUM.decrementAndGet();
        }
    }
}
