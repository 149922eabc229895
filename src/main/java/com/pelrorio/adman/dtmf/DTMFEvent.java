/*
 * Defines events carrying DTMF state: a connection, an incoming or outgoing tone, or an error,
 * with either a timestamp or a throwable. The shared TYPE descriptor, named "dtmf", delivers each
 * event to a listener's onDTMFEvent.
 */
package com.pelrorio.adman.dtmf;

import com.pelrorio.adman.event.BaseEvent;
import com.pelrorio.adman.event.EventListener;
import com.pelrorio.adman.event.EventType;

public class DTMFEvent extends BaseEvent<DTMFEvent.Type, DTMFEvent.Listener> {
    public static final EventType<Type, DTMFEvent, Listener> TYPE = new EventType<Type, DTMFEvent, Listener>("dtmf") {
        @Override
        public void callListener(DTMFEvent event, Listener listener) {
            listener.onDTMFEvent(event);
        }
    };

    public final long timestamp;
    public final Throwable error;

    public enum Type {
        CONNECTED,
        DTMF_IN,
        DTMF_OUT,
        ERROR
    }

    public DTMFEvent(Type type) {
        // Uses timestamp 0, so this matches an event explicitly stamped at zero.
        this(type, 0);
    }

    public DTMFEvent(Type type, long timestamp) {
        super(type);

        this.timestamp = timestamp;
        this.error = null;
    }

    public DTMFEvent(Type type, Throwable throwable) {
        super(type);

        // Error events always have timestamp 0; the other constructors leave error null.
        this.timestamp = 0;
        this.error = throwable;
    }

    @Override
    public EventType<Type, DTMFEvent, Listener> getEventType() {
        return TYPE;
    }

    public interface Listener extends EventListener {
        void onDTMFEvent(DTMFEvent event);
    }
}
