/*
 * Process-wide singleton keeping a list of live activities: callers add and remove them, and
 * exitApp finishes each one not already finishing, then empties the list. Adding ignores null and
 * duplicates, so the count reflects distinct activities.
 */
package com.example.zuizhongban.util;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity 栈管理
 */
public class AppActivityManager {
    private static AppActivityManager instance;
    private final List<Activity> activityStack = new ArrayList<>();

    private AppActivityManager() {
    }

    /**
     * synchronized so concurrent first calls share one instance.
     */
    public static synchronized AppActivityManager getInstance() {
        if (instance == null) {
            instance = new AppActivityManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        if (activity != null && !activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * 关闭所有Activity，退出应用
     */
    public void exitApp() {
        Log.d("AppActivityManager", "关闭所有Activity，数量: " + activityStack.size());
        // Loops over a copy so the list can change during the loop without breaking iteration.
        for (Activity activity : new ArrayList<>(activityStack)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityStack.clear();
    }

    public int getActivityCount() {
        return activityStack.size();
    }
}
