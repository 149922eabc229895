/*
 * Carries one outcome of Adman's request and playback life, a Type value with no payload, to
 * listeners registered under the shared TYPE descriptor, which hands it to onAdmanEvent.
 */
package com.pelrorio.adman.event;

/**
 * What an application hears from Adman: the life of an ad request and its playback.
 */
public class AdmanEvent extends BaseEvent<AdmanEvent.Type, AdmanEvent.Listener> {

    public static final EventType<Type, AdmanEvent, Listener> TYPE = new EventType<Type, AdmanEvent, Listener>("adman") {
        @Override
        public void callListener(AdmanEvent event, Listener listener) {
            listener.onAdmanEvent(event);
        }
    };

    public enum Type {
        /**
         * AdmanActivity treats COMPLETED as success and FAILED or NONE as cancellation.
         */
        PREPARE, NONE, READY, STARTED, ALMOST_COMPLETE, COMPLETED, SKIPPED, FAILED
    }

    public AdmanEvent(Type type) {
        super(type);
    }

    @Override
    public EventType<Type, AdmanEvent, Listener> getEventType() {
        return TYPE;
    }

    public interface Listener extends EventListener {
        void onAdmanEvent(AdmanEvent event);
    }
}
