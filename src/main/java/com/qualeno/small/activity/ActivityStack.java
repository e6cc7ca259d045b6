/*
 * Keeps one shared list of activities in push order, so other code can reach the newest one or
 * finish all of them; activities are pushed when added and removed when gone.
 */
package com.qualeno.small.activity;

import android.app.Activity;

import java.util.LinkedList;

public class ActivityStack {

    private static ActivityStack instance;
    private static LinkedList<Activity> activities;

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void push(Activity activity) {
        if (activities == null) {
            activities = new LinkedList<>();
        }
        activities.add(activity);
    }

    public void remove(Activity activity) {
        if (activities == null) {
            activities = new LinkedList<>();
        }
        activities.remove(activity);
    }

    /**
     * The newest is the last pushed; push must have run first and the list must not be empty, as
     * getLast throws on an empty list.
     */
    public Activity getTopActivity() {
        return activities.getLast();
    }

    public void finishAll() {
        int size = activities.size();
        for (int i = 0; i < size; i++) {
            if (null != activities.get(i)) {
                activities.get(i).finish();
            }
        }
        activities.clear();
    }
}
