/*
 * Describes a start-detect or stop-detect event with a recognizer tag and an optional message. The
 * shared TYPE instance delivers each event by calling the listener's onWphraseEvent, and
 * getEventType returns that same instance.
 */
package com.pelrorio.adman.module.wphrase;

import com.pelrorio.adman.event.BaseEvent;
import com.pelrorio.adman.event.EventListener;
import com.pelrorio.adman.event.EventType;

public class WphraseEvent extends BaseEvent<WphraseEvent.Type, WphraseEvent.Listener> {

    public interface Listener extends EventListener {
        void onWphraseEvent( WphraseEvent event );
    }

    public enum Type {
        START_DETECT, STOP_DETECT
    }

    public static final EventType<Type, WphraseEvent, Listener> TYPE = new EventType<Type, WphraseEvent, Listener>( "ModuleWphrase" ) {
        @Override
        public void callListener( WphraseEvent event, Listener listener ) {
            listener.onWphraseEvent( event );
        }
    };

    /**
     * Null when the event comes from the two-argument constructor.
     */
    public final String message;

    public WphraseEvent(Type type, String recognizerTag ) {
       // Delegates with a null message, so both constructors reach the same super call.
       this(type, recognizerTag, null);
    }

    public WphraseEvent(Type type, String recognizerTag, String message ) {
        super( type, recognizerTag );
        this.message = message;
    }

    @Override
    public EventType<Type, WphraseEvent, Listener> getEventType() {
        // Returns the static instance rather than a new one, so every event shares one type
        // object.
        return WphraseEvent.TYPE;
    }
}
