package com.meizu.comm.core;

import android.os.Handler;
import android.os.Looper;

public class MainThreadExecutor {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Runs at once when called on the main thread, else posts to it.
     */
    public static void execute(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            HANDLER.post(task);
        }
    }

    public static void post(Runnable task) {
        HANDLER.post(task);
    }
}
