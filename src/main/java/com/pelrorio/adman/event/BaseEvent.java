package com.pelrorio.adman.event;

/**
 * An event of one EventType with a value of its Type enum and an optional sender name.
 */
public abstract class BaseEvent<T, L extends EventListener> {

    private final T type;
    public final String sender;

    public BaseEvent(T type) {
        this(type, null);
    }

    public BaseEvent(T type, String sender) {
        this.type = type;
        this.sender = sender;
    }

    public T getType() {
        return type;
    }

    public boolean isSender(String name) {
        return sender != null && sender.equals(name);
    }

    public abstract EventType<T, ?, L> getEventType();

    @Override
    public String toString() {
        return getEventType() + ":" + type + (sender == null ? "" : " from " + sender);
    }
}
