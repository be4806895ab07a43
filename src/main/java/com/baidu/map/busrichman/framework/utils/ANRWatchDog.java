/*
 * A daemon singleton thread that watches the main thread: getInstance creates it, addANRListener
 * registers callbacks, and Thread.start begins the loop in run. mTickPending is shared between
 * this thread, which sets it before posting, and the main thread, which clears it in mTicker. The
 * local flag reported keeps one stall from being reported again on every 5-second round.
 */
package com.baidu.map.busrichman.framework.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Posts a tick to the main thread and checks after a timeout whether it ran. A tick still waiting
 * means the main thread is stalled: its stack is reported once to the listeners, and a new tick is
 * posted only after the main thread has caught up.
 */
public class ANRWatchDog extends Thread {

    public interface ANRListener {
        void onAnrHappened(String dump);
    }

    private static final long TIMEOUT_MS = 5000;
    /**
     * Created lazily under the class lock so only one watchdog exists; Thread.start throws if
     * called twice on this instance.
     */
    private static ANRWatchDog sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * CopyOnWriteArrayList lets listeners be added from other threads while run iterates over them
     * without locking.
     */
    private final List<ANRListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * volatile so the watchdog thread sees the main thread clearing it in mTicker.
     */
    private volatile boolean mTickPending;
    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            mTickPending = false;
        }
    };

    public static synchronized ANRWatchDog getInstance() {
        if (sInstance == null) {
            sInstance = new ANRWatchDog();
        }
        return sInstance;
    }

    private ANRWatchDog() {
        super("ANRWatchDog");
        // A daemon thread does not on its own keep the process alive.
        setDaemon(true);
    }

    public void addANRListener(ANRListener listener) {
        // Adding the same listener twice is ignored, so it is called once per stall.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void run() {
        boolean reported = false;
        while (!isInterrupted()) {
            // A new tick is posted only after the previous one has run, so a blocked main thread
            // does not pile up ticks in its queue.
            if (!mTickPending) {
                mTickPending = true;
                // Reset here because the main thread has caught up, so the next stall gets
                // reported.
                reported = false;
                mMainHandler.post(mTicker);
            }
            try {
                Thread.sleep(TIMEOUT_MS);
            } catch (InterruptedException e) {
                // Interrupting the thread ends the loop; sleep clears the interrupt flag when it
                // throws, so returning here is what stops the thread.
                return;
            }
            // Main thread blocked from 0 to 12 s: at 5 s the tick is pending and the dump goes
            // out; at 10 s it is still pending but reported is true, so nothing is sent; the tick
            // runs at 12 s, the 15 s check finds it cleared, and the next round posts a new tick.
            if (mTickPending && !reported) {
                reported = true;
                String dump = mainThreadDump();
                for (ANRListener listener : mListeners) {
                    // Listeners are called on the watchdog thread, since the main thread is the
                    // one that is blocked.
                    listener.onAnrHappened(dump);
                }
            }
        }
    }

    /**
     * The stack is read while the main thread may still be moving, so it shows where that thread
     * was at that instant.
     */
    private static String mainThreadDump() {
        Thread main = Looper.getMainLooper().getThread();
        StringBuilder sb = new StringBuilder("ANR: main thread blocked for more than ")
                .append(TIMEOUT_MS).append(" ms\n").append(main).append(" state=").append(main.getState()).append('\n');
        for (StackTraceElement element : main.getStackTrace()) {
            sb.append("\tat ").append(element).append('\n');
        }
        return sb.toString();
    }
}
