/*
 * Models a phone lock-state event that carries an Android Context; one shared TYPE descriptor
 * hands each instance to a Listener's onInsideEvent.
 */
package com.pelrorio.adman.event;

import android.content.Context;

public class InsideEvent extends BaseEvent<InsideEvent.Type, InsideEvent.Listener> {

    /**
     * Every instance returns this same descriptor from getEventType, so dispatch calls
     * onInsideEvent for it.
     */
    public static final EventType<Type, InsideEvent, Listener> TYPE = new EventType<Type, InsideEvent, Listener>("inside") {
        @Override
        public void callListener(InsideEvent event, Listener listener) {
            listener.onInsideEvent(event);
        }
    };

    public enum Type {
        PHONE_UNLOCKED,
        PHONE_LOCKED
    }

    /**
     * Held as passed in, with no null check, for listeners to read through getContext.
     */
    private final Context context;

    public InsideEvent(Type type, Context context) {
        super(type);
        this.context = context;
    }

    @Override
    public EventType<InsideEvent.Type, InsideEvent, InsideEvent.Listener> getEventType() {
        return TYPE;
    }

    public Context getContext() {
        return context;
    }

    public interface Listener extends EventListener {
        void onInsideEvent(InsideEvent event);
    }
}
