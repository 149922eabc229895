package com.pelrorio.adman.voice;

import com.pelrorio.adman.event.BaseEvent;
import com.pelrorio.adman.event.EventListener;
import com.pelrorio.adman.event.EventType;

/**
 * Listening for the answer to a voice ad: START and STOP of the recogniser, then RESPONSE or FAIL.
 */
public class VoiceEvent extends BaseEvent<VoiceEvent.Type, VoiceEvent.Listener> {

    public static final EventType<Type, VoiceEvent, Listener> TYPE = new EventType<Type, VoiceEvent, Listener>("voice") {
        @Override
        public void callListener(VoiceEvent event, Listener listener) {
            listener.onVoiceEvent(event);
        }
    };

    public enum Type {
        START, STOP, RESPONSE, FAIL
    }

    public VoiceEvent(Type type) {
        super(type);
    }

    @Override
    public EventType<Type, VoiceEvent, Listener> getEventType() {
        return TYPE;
    }

    public interface Listener extends EventListener {
        void onVoiceEvent(VoiceEvent event);
    }
}
