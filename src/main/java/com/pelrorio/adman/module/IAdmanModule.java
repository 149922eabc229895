/*
 * Contract for a module that listens, at a given priority, to chosen event types and can be bound
 * to and unbound from an IAdman.
 */
package com.pelrorio.adman.module;

import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.EventListener;
import com.pelrorio.adman.event.EventType;

public interface IAdmanModule extends EventListener {
    String getId();
    int eventPriority();
    void bind(IAdman adman);
    void unbind();
    EventType[] eventTypes();
}
