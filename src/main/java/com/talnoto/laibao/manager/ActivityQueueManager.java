/*
 * Keeps a process-wide list of soft references to activities so that all of them can be finished
 * at once. push adds an activity, finishAll finishes each one still held and empties the list, and
 * clean empties the list without finishing anything.
 */
package com.talnoto.laibao.manager;

import android.app.Activity;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class ActivityQueueManager {
    private static ActivityQueueManager sManager;
    /**
     * Soft references let the collector reclaim an activity under memory pressure. Such entries
     * then return null, and finishAll skips them.
     */
    private List<SoftReference<Activity>> mSoftReferenceList = new ArrayList<>();

    public static ActivityQueueManager getInstance() {
        if (sManager == null) {
            sManager = new ActivityQueueManager();
        }

        return sManager;
    }

    private ActivityQueueManager() {
        super();
    }

    public void push(Activity activity) {
        SoftReference<Activity> activitySoftReference = new SoftReference<>(activity);
        mSoftReferenceList.add(activitySoftReference);
    }

    public void finishAll() {
        for (SoftReference<Activity> activitySoftReference : mSoftReferenceList) {
            if (activitySoftReference.get() != null) {
                activitySoftReference.get().finish();
                activitySoftReference.clear();
            }
        }
        mSoftReferenceList.clear();
    }

    public void clean() {
        mSoftReferenceList.clear();
    }
}
