/*
 * Carries a command, such as pause, skip or a click, through the dispatcher, with an optional
 * target naming which module should act on it. The shared TYPE descriptor routes each one to
 * onControlEvent.
 */
package com.pelrorio.adman.event;

/**
 * A command for Adman or one of its modules; target null means Adman.
 */
public class ControlEvent extends BaseEvent<ControlEvent.Type, ControlEvent.Listener> {

    public static final EventType<Type, ControlEvent, Listener> TYPE = new EventType<Type, ControlEvent, Listener>("control") {
        @Override
        public void callListener(ControlEvent event, Listener listener) {
            listener.onControlEvent(event);
        }
    };

    public enum Type {
        PAUSE, RESUME, SKIP, CLICK, CLICK_POSITIVE, CLICK_NEGATIVE, RESTART, CLOSE
    }

    public enum Modules {
        ADMAN, ADMAN_VOICE
    }

    /**
     * Stays null when the one-argument constructor is used.
     */
    public final Modules target;

    public ControlEvent(Type type) {
        this(type, null);
    }

    public ControlEvent(Type type, Modules target) {
        super(type);
        this.target = target;
    }

    @Override
    public EventType<Type, ControlEvent, Listener> getEventType() {
        return TYPE;
    }

    public interface Listener extends EventListener {
        void onControlEvent(ControlEvent event);
    }
}
