/*
 * Follows every activity of the application through callbacks registered on the application
 * context and turns them into ON_RESUMED and ON_STOPPED events on its own dispatcher, plus a
 * display flag that callers poll. Lifecycle callbacks update eventActivity, while the events and
 * the flag are set on Timer threads, which read eventActivity when they fire. A resume schedules
 * ON_RESUMED; a stop of the tracked activity cancels any pending one before deciding on
 * ON_STOPPED.
 */
package com.pelrorio.core.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.pelrorio.adman.event.ActivityEvent;
import com.pelrorio.adman.event.EventDispatcher;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracks the latest resumed activity. Dispatches ON_RESUMED after a delay and ON_STOPPED when that
 * activity stops. The display flag starts true.
 */
public class ActivityLifecycleEvent implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "Adman." + ActivityLifecycleEvent.class.getSimpleName();

    private Timer mActivityTimer;
    private TimerTask mActivityTimerTask;
    private long timer_interval = 0L;
    private final long MAX_ACTIVITY_TIME_MS = 2000L;
    public boolean isDisplay = true;
    public boolean wasStopped = false;

    public final EventDispatcher dispatcher = new EventDispatcher();
    private Activity eventActivity;

    public EventDispatcher getDispatcher() {
        return dispatcher;
    }

    public boolean isDisplay() {
        return isDisplay;
    }

    public Activity getActivity() {
        return eventActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        Log.d(TAG, "onCreated: " + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

        Log.d(TAG, "onStarted: " + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {

        Log.d(TAG, "onResume: " + activity);
        // A pause records its activity, so resuming the same one (paused A, resumed A) dispatches
        // with no delay, while resuming a different one (A paused, B resumed) waits 2000 ms.
        timer_interval = eventActivity == activity ? 0L : MAX_ACTIVITY_TIME_MS;

        eventActivity = activity;
        startActivityTimer();
    }

    @Override
    public void onActivityPaused(Activity activity) {

        // Recording the paused activity is what the next resume compares against.
        eventActivity = activity;
        Log.d(TAG, "onPaused: " + activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {

        Log.d(TAG, "onStopped: " + activity);
        // The stop of an activity left for another one that has already resumed changes nothing.
        if (eventActivity == activity)
            stopActivityTimer();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        // A destroyed activity that is no longer tracked leaves eventActivity unchanged.
        if (eventActivity == activity)
            eventActivity = null;
        Log.d(TAG, "onDestroyed: " + activity);
    }

    /**
     * Each call creates and registers a new tracker; it returns null when registration throws
     * IllegalArgumentException.
     */
    public static ActivityLifecycleEvent init(Context context) {

        ActivityLifecycleEvent event = null;

        try {
            event = new ActivityLifecycleEvent();
            Application contextApp = (Application) context.getApplicationContext();
            contextApp.registerActivityLifecycleCallbacks(event);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            event = null;
        }

        return event;
    }

    /**
     * Cancelling the previous timer first means quick successive resumes dispatch only the last
     * ON_RESUMED.
     */
    public void startActivityTimer() {
        if (mActivityTimer != null) mActivityTimer.cancel();
        mActivityTimer = new Timer();
        mActivityTimerTask = new TimerTask() {
            public void run() {
                isDisplay = true;
                dispatcher.dispatch(new ActivityEvent(ActivityEvent.Type.ON_RESUMED, eventActivity));
            }
        };
        mActivityTimer.schedule(mActivityTimerTask, timer_interval);
    }

    /**
     * Cancelling both drops an ON_RESUMED that has not fired yet, so stopping within 2000 ms of a
     * resume sends none.
     */
    public void stopActivityTimer() {
        if (mActivityTimerTask != null) mActivityTimerTask.cancel();
        if (mActivityTimer != null) mActivityTimer.cancel();

        // The first stop of the current activity only sets wasStopped. From the second on, every
        // such stop clears isDisplay and dispatches ON_STOPPED, since the flag is never reset.
        if (wasStopped) {
            isDisplay = false;
            dispatcher.dispatch(new ActivityEvent(ActivityEvent.Type.ON_STOPPED, eventActivity));
        } else {
            wasStopped = true;
        }
    }

}
