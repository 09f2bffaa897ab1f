/*
 * Keeps a list of Activities that add and remove themselves; removeAllActivity finishes each one
 * and empties the list.
 */
package com.prinorix.xintongyun;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's open screens, so that all of them can be finished at once to leave the app.
 */
public class AppManager {
    private static final AppManager instance = new AppManager();
    private final List<Activity> activities = new ArrayList<>();

    public static AppManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void removeAllActivity() {
        // Iterates a copy, so an Activity that calls removeActivity while finishing doesn't change
        // the list mid-loop.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
