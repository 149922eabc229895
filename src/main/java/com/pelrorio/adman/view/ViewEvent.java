/*
 * Carries a SHOW or CLOSE signal from a view module. The single static TYPE, with id "view", is
 * what the dispatcher uses to deliver each such event to Listener.onViewEvent through
 * callListener.
 */
package com.pelrorio.adman.view;

import com.pelrorio.adman.event.BaseEvent;
import com.pelrorio.adman.event.EventListener;
import com.pelrorio.adman.event.EventType;

/**
 * A view module showed or closed its layout.
 */
public class ViewEvent extends BaseEvent<ViewEvent.Type, ViewEvent.Listener> {

    public static final EventType<Type, ViewEvent, Listener> TYPE = new EventType<Type, ViewEvent, Listener>("view") {
        @Override
        public void callListener(ViewEvent event, Listener listener) {
            listener.onViewEvent(event);
        }
    };

    public enum Type {
        SHOW, CLOSE
    }

    public ViewEvent(Type type) {
        super(type);
    }

    @Override
    public EventType<Type, ViewEvent, Listener> getEventType() {
        // Every instance returns the same static key, so all view events reach the same listeners.
        return TYPE;
    }

    public interface Listener extends EventListener {
        void onViewEvent(ViewEvent event);
    }
}
