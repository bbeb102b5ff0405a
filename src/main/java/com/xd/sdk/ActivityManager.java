package com.xd.sdk;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The stack of the SDK's own activities (each adds itself in onCreate) above the game's activity,
 * which XDPlatform.setActivity makes the default. References are weak, so a destroyed activity
 * is not kept alive here.
 */
public class ActivityManager {
    private static ActivityManager instance;
    /**
     * Static and weak, so once the game's activity is collected, currentActivity can return null.
     */
    private static WeakReference<Activity> defaultActivity;
    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static synchronized ActivityManager getInstance() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    public static void setDefaultActivity(Activity activity) {
        defaultActivity = new WeakReference<>(activity);
    }

    public synchronized void addActivity(Activity activity) {
        // Cleared references are dropped on each add so dead entries do not pile up.
        prune();
        // No check for duplicates: adding the same activity twice lists it twice.
        activities.add(new WeakReference<>(activity));
    }

    /**
     * The newest SDK activity that is not finishing; without one, the game's activity.
     */
    public synchronized Activity currentActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            // Finishing activities are skipped so a closing SDK screen is not handed out.
            if (activity != null && !activity.isFinishing()) {
                return activity;
            }
        }
        // The game's activity is returned even when it is finishing.
        return defaultActivity == null ? null : defaultActivity.get();
    }

    /**
     * The newest activity of that class in the stack, or null.
     */
    public synchronized Activity fetchActivity(Class<?> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            // The class must match exactly, so subclasses do not count; finishing activities are
            // returned too.
            if (activity != null && activity.getClass().equals(cls)) {
                return activity;
            }
        }
        return null;
    }

    public synchronized boolean isActivityInStack(Activity activity) {
        for (WeakReference<Activity> ref : activities) {
            // Compares by identity; a null argument matches any cleared reference.
            if (ref.get() == activity) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes every activity of that class off the stack and finishes those not finishing yet (the
     * activities call this from their own onDestroy as well).
     */
    public synchronized void finishActivity(Class<?> cls) {
        for (Iterator<WeakReference<Activity>> it = activities.iterator(); it.hasNext(); ) {
            Activity activity = it.next().get();
            if (activity == null) {
                // Removing through the iterator keeps the loop valid.
                it.remove();
            } else if (activity.getClass().equals(cls)) {
                it.remove();
                // Already finishing activities are not finished again, which covers calls made
                // from onDestroy.
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }

    private void prune() {
        for (Iterator<WeakReference<Activity>> it = activities.iterator(); it.hasNext(); ) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
    }
}
