/*
 * Keeps an ordered list of listeners with priorities for each EventType and delivers each event to
 * the list for its type. addListener and removeListener change the lists under the dispatcher's
 * lock. dispatch only copies the list under the lock and calls the listeners outside it, so a slow
 * or re-entrant listener does not hold the lock.
 */
package com.pelrorio.adman.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listeners per event type; a higher priority is called first, equal priorities in the order
 * they were added.
 */
public class EventDispatcher {

    public static final int DEFAULT_PRIORITY = 0;

    private static class Entry {
        final EventListener listener;
        final int priority;

        Entry(EventListener listener, int priority) {
            this.listener = listener;
            this.priority = priority;
        }
    }

    private final Map<EventType, List<Entry>> listeners = new HashMap<>();

    public void addListener(EventType type, EventListener listener) {
        addListener(type, listener, DEFAULT_PRIORITY);
    }

    /**
     * Re-adding a listener first removes its old entry, so it appears once with the new priority.
     * The new entry goes after every entry whose priority is greater or equal: adding priority 5
     * to [10, 5, 0] lands between the 5 and the 0.
     */
    public synchronized void addListener(EventType type, EventListener listener, int priority) {
        removeListener(type, listener);
        List<Entry> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        int index = 0;
        while (index < list.size() && list.get(index).priority >= priority)
            index++;
        list.add(index, new Entry(listener, priority));
    }

    public synchronized void removeListener(EventType type, EventListener listener) {
        List<Entry> list = listeners.get(type);
        if (list == null)
            return;
        for (int i = 0; i < list.size(); i++) {
            // Matches by identity, not equals.
            if (list.get(i).listener == listener) {
                list.remove(i);
                return;
            }
        }
    }

    /**
     * Calls the listeners registered when the dispatch starts, so a listener may add or remove
     * listeners while it runs.
     */
    @SuppressWarnings("unchecked")
    public void dispatch(BaseEvent event) {
        EventType type = event.getEventType();
        List<Entry> copy;
        synchronized (this) {
            List<Entry> list = listeners.get(type);
            if (list == null)
                return;
            copy = new ArrayList<>(list);
        }
        for (Entry entry : copy)
            type.callListener(event, entry.listener);
    }
}
