/*
 * Holds one process-wide stack of activities that addActivity fills and finishAllActivity drains,
 * finishing each one not already finishing in the order it was added, then emptying the stack.
 */
package com.evrinix.recovery;

import android.app.Activity;

import java.util.Stack;

/**
 * 管理应用中打开的Activity，强制更新时可一次关闭全部
 */
public class AppManager {
    private static final AppManager instance = new AppManager();
    private final Stack<Activity> activityStack = new Stack<>();

    public static AppManager getAppManager() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void finishAllActivity() {
        for (Activity activity : activityStack) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityStack.clear();
    }
}
