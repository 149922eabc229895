/*
 * Carries player state changes and progress ticks through the dispatcher, with an optional sender
 * name; the shared TYPE descriptor routes each one to onPlayerEvent. It carries no position or
 * duration, only the Type value.
 */
package com.pelrorio.adman.event;

/**
 * Player state and progress as Adman reports them to its modules.
 */
public class PlayerEvent extends BaseEvent<PlayerEvent.Type, PlayerEvent.Listener> {

    public static final EventType<Type, PlayerEvent, Listener> TYPE = new EventType<Type, PlayerEvent, Listener>("player") {
        @Override
        public void callListener(PlayerEvent event, Listener listener) {
            listener.onPlayerEvent(event);
        }
    };

    public enum Type {
        PREPARE, READY, BUFFERING, PLAYING, PLAY, PAUSE, PROGRESS, SKIPPABLE, CLOSEABLE, COMPLETE, FAILED
    }

    /**
     * Sender stays null with this form.
     */
    public PlayerEvent(Type type) {
        super(type);
    }

    public PlayerEvent(Type type, String sender) {
        super(type, sender);
    }

    @Override
    public EventType<Type, PlayerEvent, Listener> getEventType() {
        return TYPE;
    }

    public interface Listener extends EventListener {
        void onPlayerEvent(PlayerEvent event);
    }
}
