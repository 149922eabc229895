/*
 * Carries one activity lifecycle change, resumed or stopped, together with the Activity it
 * concerns, through an EventDispatcher. The shared TYPE descriptor is the dispatcher's key and
 * routes each event to onActivityEvent.
 */
package com.pelrorio.adman.event;

import android.app.Activity;

/**
 * Lifecycle of the application's activities as ActivityLifecycleEvent sees them.
 */
public class ActivityEvent extends BaseEvent<ActivityEvent.Type, ActivityEvent.Listener> {

    /**
     * Single descriptor for every ActivityEvent; listeners register under it and getEventType
     * returns it.
     */
    public static final EventType<Type, ActivityEvent, Listener> TYPE = new EventType<Type, ActivityEvent, Listener>("activity") {
        @Override
        public void callListener(ActivityEvent event, Listener listener) {
            listener.onActivityEvent(event);
        }
    };

    public enum Type {
        ON_RESUMED, ON_STOPPED
    }

    private final Activity activity;

    public ActivityEvent(Type type, Activity activity) {
        super(type);
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public EventType<Type, ActivityEvent, Listener> getEventType() {
        return TYPE;
    }

    public interface Listener extends EventListener {
        void onActivityEvent(ActivityEvent event);
    }
}
