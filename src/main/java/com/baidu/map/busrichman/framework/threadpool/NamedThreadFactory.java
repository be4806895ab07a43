/*
 * A ThreadFactory that wraps each task in a BMThread named after this factory with a numeric
 * suffix, and can drop the thread to the lowest Android priority.
 */
package com.baidu.map.busrichman.framework.threadpool;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * 描述：自定义一个能生产命名线程的工厂
 */
public class NamedThreadFactory implements ThreadFactory {

    /**
     * 新建线程的名称
     */
    private String name;

    /**
     * 是否将新建线程设置为最低优先级的
     */
    private final boolean lowestThreadProperty;

    public NamedThreadFactory(String name) {
        this(name, false);
    }

    public NamedThreadFactory(String name, boolean lowestThreadProperty) {
        this.name = name;
        this.lowestThreadProperty = lowestThreadProperty;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new BMThread(runnable, name) {

            @Override
            public void run() {
                // Process.setThreadPriority acts on the calling thread, so the change is made
                // inside run on the new thread and not in newThread, which runs on the caller.
                if (lowestThreadProperty) {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                }
                super.run();
            }

        };
    }
}
