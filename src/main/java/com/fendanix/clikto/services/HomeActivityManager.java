package com.fendanix.clikto.services;

import com.fendanix.clikto.activities.HomeActivity;

import java.lang.ref.WeakReference;

/**
 * Lazily created singleton with no locking. The weak reference lets a finished HomeActivity be
 * garbage collected.
 */
public class HomeActivityManager {
    private static HomeActivityManager instance;
    private WeakReference<HomeActivity> homeActivityRef;

    private HomeActivityManager() {}

    public static HomeActivityManager getInstance() {
        if (instance == null) {
            instance = new HomeActivityManager();
        }
        return instance;
    }

    public void setHomeActivity(HomeActivity activity) {
        homeActivityRef = new WeakReference<>(activity);
    }

    public HomeActivity getHomeActivity() {
        // Returns null before any activity is set or after the activity has been collected.
        return homeActivityRef != null ? homeActivityRef.get() : null;
    }
}
