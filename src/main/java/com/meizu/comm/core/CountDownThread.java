/*
 * Runs an Android CountDownTimer tied to its own handler thread and relays each tick and the
 * finish to a listener on the main thread. Nothing happens until start() is called, because the
 * timer is built and started in onLooperPrepared. When the countdown ends the thread quits itself,
 * while quit and quitSafely cancel a running timer before stopping the looper.
 */
package com.meizu.comm.core;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class CountDownThread extends HandlerThread {

    public interface CountDownListener {

        void onTick(long millisUntilFinished);

        void onFinish();
    }

    private long intervalMillis;
    private long totalMillis;
    private CountDownListener listener;
    private volatile boolean started = false;
    private volatile boolean finished = false;
    private Handler handler;
    private CountDownTimer timer;

    public CountDownThread(long totalMillis, long intervalMillis, CountDownListener listener) {
        super("T-CountDownTimer");
        // Main-looper handler, so listener callbacks run on the UI thread rather than on this
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.totalMillis = totalMillis;
        this.intervalMillis = intervalMillis;
        this.listener = listener;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        timer = new CountDownTimer(totalMillis, intervalMillis) {
            @Override
            public void onTick(final long millisUntilFinished) {
                CountDownThread.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onTick(millisUntilFinished);
                        }
                    }
                });
            }

            @Override
            public void onFinish() {
                // Set first, so a later quit or quitSafely does not cancel a timer that has
                // already run out.
                finished = true;
                CountDownThread.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFinish();
                        }
                    }
                });
                // Calls HandlerThread.quit directly, bypassing this class's quit override; the
                // finish runnable is already queued on the main handler, so it still runs.
                CountDownThread.super.quit();
            }
        };
        timer.start();
    }

    @Override
    public boolean quit() {
        if (!finished) {
            if (timer != null) {
                timer.cancel();
            }
        }
        return super.quit();
    }

    @Override
    public boolean quitSafely() {
        if (!finished && timer != null) {
            timer.cancel();
        }
        return super.quitSafely();
    }
}
