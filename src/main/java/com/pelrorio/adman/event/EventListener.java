package com.pelrorio.adman.event;

/**
 * Marker for every event listener; each event type declares its own listener interface.
 */
public interface EventListener {
}
