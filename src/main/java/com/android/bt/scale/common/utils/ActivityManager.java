/*
 * Keeps one app-wide stack of open activities, so they can be closed one at a time, all at once,
 * or together with the whole process. The single instance is created lazily in a synchronized
 * getter. Activities are expected to be added when they open; finishActivity and finishAllActivity
 * then both remove and finish them.
 */
package com.android.bt.scale.common.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 界面管理类：记录打开的界面，用于统一关闭和退出应用
 */
public class ActivityManager {
    private static ActivityManager instance;
    /**
     * Holds strong references, so an activity stays reachable until finishActivity or
     * finishAllActivity takes it out.
     */
    private final Stack<Activity> activityStack = new Stack<>();

    private ActivityManager() {
    }

    public static synchronized ActivityManager getAppManager() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    /**
     * 添加界面到堆栈
     */
    public void addActivity(Activity activity) {
        // The same activity added twice appears twice in the stack, and remove in finishActivity
        // takes out only the first copy.
        activityStack.add(activity);
    }

    /**
     * 从堆栈移除并结束指定的界面
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            // Skips finish for an activity that is already closing.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * 结束所有界面
     */
    public void finishAllActivity() {
        // A copy is walked, because finishing an activity can call back into finishActivity.
        for (Activity activity : new ArrayList<>(activityStack)) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared after the loop, so the stack is empty even when some activities were already
        // finishing and were skipped.
        activityStack.clear();
    }

    /**
     * 退出应用程序
     */
    public void appExit() {
        finishAllActivity();
        // Kills the process straight after requesting the finishes. Activity teardown scheduled to
        // run later may not get to run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
