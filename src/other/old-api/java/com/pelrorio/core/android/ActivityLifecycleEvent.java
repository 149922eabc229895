/*
 * Registered as the application's lifecycle callbacks by init(), it turns activity transitions
 * into ActivityEvents on its own dispatcher. Each resume cancels any pending ON_RESUMED and
 * schedules a new one, so quick switches between activities yield a single event. The delay
 * shrinks with each resume and resets when the last displayed activity stops. ON_RESUMED is
 * dispatched from a Timer thread, while ON_STOPPED is dispatched directly inside the stop
 * callback. isDisplay() combines the counter with a process-importance fallback.
 */
package com.pelrorio.core.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.pelrorio.adman.event.ActivityEvent;
import com.pelrorio.adman.event.EventDispatcher;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts resumed activities minus paused ones. It dispatches ON_RESUMED after a delay and
 * ON_STOPPED on every stop.
 */
public class ActivityLifecycleEvent implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "Adman." + ActivityLifecycleEvent.class.getSimpleName();
    private static final boolean LOG_DEBUG = true;

    /**
     * Starting delay, restored whenever the last displayed activity stops.
     */
    private final long ACTIVITY_TIME_MS = 1500L;
    private final long LESS_TIME_INTERVAL_MS = 500L;

    private Timer mActivityTimer;
    private TimerTask mActivityTimerTask;
    private long timer_interval = ACTIVITY_TIME_MS;
    /**
     * A value of zero when a stop arrives means no activity remains displayed, which resets the
     * timer state.
     */
    private int nDisplay = 0;
    private boolean wasOnEvent = false;
    private boolean wasOffEvent = false;
    private int appState = -1;
    /**
     * Weak, so holding the last activity does not keep it from being collected.
     */
    private WeakReference<Activity> eventActivity = null;

    public final EventDispatcher dispatcher = new EventDispatcher();

    public ActivityLifecycleEvent() {

    }

    public EventDispatcher getDispatcher() {
        return dispatcher;
    }

    public boolean isDisplay() {
        // Before any stop this reports displayed. After a stop, the counter is trusted if a resume
        // was ever seen. Otherwise the process state sampled at the stop decides, and 0
        // (foreground) or 1 (visible) counts as displayed.
        return ((wasOffEvent) ?
                ((wasOnEvent) ? (nDisplay > 0) : (appState > -1)) : true);
    }

    public Activity getActivity() {
        return (eventActivity == null) ? null : eventActivity.get();
    }

    // Activity Lifecycle Callback
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        eventActivity = new WeakReference<Activity>(activity);
        if (LOG_DEBUG) {
            Log.d(TAG, "onCreated: " + activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        eventActivity = new WeakReference<Activity>(activity);
        if (LOG_DEBUG) {
            Log.d(TAG, "onStarted: " + activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (LOG_DEBUG) {
            Log.d(TAG, String.format("onResume + (%d):  %s ", nDisplay, activity));
        }
        wasOnEvent = true;
        // Shrinks the delay before scheduling: 1500 becomes 1000 ms on the first resume and 500 on
        // the second, and from the third on, 0 is clamped back to 500.
        timer_interval -= LESS_TIME_INTERVAL_MS;
        timer_interval = (timer_interval < LESS_TIME_INTERVAL_MS) ? LESS_TIME_INTERVAL_MS : timer_interval;
        nDisplay++;
        startActivityTimer(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (LOG_DEBUG) {
            Log.d(TAG, String.format("onPaused + (%d):  %s ", nDisplay, activity));
        }
        nDisplay--;
        // The count is clamped because pauses can arrive for activities whose resume was never
        // counted.
        nDisplay = (nDisplay < 0) ? 0 : nDisplay;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (LOG_DEBUG) {
            Log.d(TAG, String.format("onStopped + (%d):  %s ", nDisplay, activity));
        }
        wasOffEvent = true;
        if (!wasOnEvent) {
            // When no resume has been seen the counter says nothing, so the process importance is
            // sampled instead.
            appState = getAppProcessState(activity.getApplicationContext());
        }
        stopActivityTimer(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (LOG_DEBUG) {
            Log.d(TAG, String.format("onDestroyed + (%d):  %s ", nDisplay, activity));
        }
    }
    // Private methods

    private void startActivityTimer(final Activity activity) {
        eventActivity = new WeakReference<Activity>(activity);
        // A cancelled Timer cannot schedule again, so each resume replaces both the Timer and its
        // task, which leaves at most one ON_RESUMED pending.
        clearTimer();
        mActivityTimer = new Timer();
        mActivityTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not on the main thread.
                dispatcher.dispatch(new ActivityEvent(ActivityEvent.Type.ON_RESUMED, activity));
            }
        };
        mActivityTimer.schedule(mActivityTimerTask, timer_interval);        // ms
    }

    private void stopActivityTimer(final Activity activity) {
        // Pauses come before stops, so the count is already reduced here. Only when it reaches
        // zero is the pending ON_RESUMED cancelled and the delay reset.
        if (nDisplay == 0) {
            eventActivity = null;
            timer_interval = ACTIVITY_TIME_MS;
            clearTimer();
        }
        dispatcher.dispatch(new ActivityEvent(ActivityEvent.Type.ON_STOPPED, activity));
    }

    private void clearTimer() {
        if (LOG_DEBUG) {
            Log.d(TAG, String.format("clearTimer, n: (%d)", nDisplay));
        }
        if (mActivityTimerTask != null) {
            mActivityTimerTask.cancel();
            mActivityTimerTask = null;
        }
        if (mActivityTimer != null) {
            mActivityTimer.cancel();
            mActivityTimer = null;
        }
    }

    // static methods
    public static ActivityLifecycleEvent init(Context context) {
        // Returns null when registration throws IllegalArgumentException; the cast assumes the
        // application context is an Application.
        ActivityLifecycleEvent receiver;
        try {
            receiver = new ActivityLifecycleEvent();
            android.app.Application contextApp = (android.app.Application) context.getApplicationContext();
            contextApp.registerActivityLifecycleCallbacks(receiver);
        } catch (IllegalArgumentException e) {
            if (LOG_DEBUG) {
                Log.e(TAG, e.toString());
            }
            receiver = null;
        }
        return receiver;
    }

    public static void done(Context context, ActivityLifecycleEvent receiver) {
        try {
            android.app.Application contextApp = (android.app.Application) context.getApplicationContext();
            // Pairs with init(); an IllegalArgumentException from unregistering is only logged.
            contextApp.unregisterActivityLifecycleCallbacks(receiver);
        } catch (IllegalArgumentException e) {
            if (LOG_DEBUG) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Returns 1 if a process with the package's name is IMPORTANCE_VISIBLE, 0 if one is only
     * IMPORTANCE_FOREGROUND, and -1 otherwise or when the list is null. A visible match wins over
     * a foreground one.
     */
    public static int getAppProcessState(Context context) {
        int state = -1;
        android.app.ActivityManager activityManager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return state;
        }
        final String packageName = context.getPackageName();
        for (android.app.ActivityManager.RunningAppProcessInfo iProcess : appProcesses) {
            String processName = iProcess.processName;
            if (processName.equals(packageName)) {
                if (iProcess.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    state = 1;
                }
                if (iProcess.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    state = (state < 0) ? 0 : state;
                }
            }
        }
        return state;
    }
}
