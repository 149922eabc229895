package com.pelrorio.adman.event;

/**
 * Descriptor shared by all events of one kind; it knows how to hand an event to its listener.
 */
public abstract class EventType<T, E extends BaseEvent<T, L>, L extends EventListener> {

    public final String name;

    public EventType(String name) {
        this.name = name;
    }

    public abstract void callListener(E event, L listener);

    @Override
    public String toString() {
        return name;
    }
}
