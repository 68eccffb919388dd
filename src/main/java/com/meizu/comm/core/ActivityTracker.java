package com.meizu.comm.core;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity that last showed an ad, without holding it alive.
 */
public class ActivityTracker {

    private static final ActivityTracker INSTANCE = new ActivityTracker();

    private WeakReference<Activity> activityRef;

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }
}
