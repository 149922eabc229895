/*
 * An event carrying one of four kinds plus either a timestamp or an error, delivered to listeners
 * through a single shared event type.
 */
package com.pelrorio.adman.dtmf;

import com.pelrorio.adman.event.BaseEvent;
import com.pelrorio.adman.event.EventListener;
import com.pelrorio.adman.event.EventType;

public class DTMFEvent extends BaseEvent<DTMFEvent.Type, DTMFEvent.Listener> {

	/**
	 * Shared by every instance via getEventType; callListener hands each event to the listener's
	 * onDTMFEvent.
	 */
	public static final EventType<Type, DTMFEvent, Listener> TYPE = new EventType<Type, DTMFEvent, Listener>("dtmf") {
		@Override
		public void callListener(DTMFEvent event, Listener listener) {
			listener.onDTMFEvent(event);
		}
	};

	public final long timestamp;
	public final Throwable error;

	/**
	 * Timestamp defaults to 0 and error to null.
	 */
	public DTMFEvent(Type type) {
		this(type, 0);
	}

	public DTMFEvent(Type type, long timestamp) {
		super(type);
		this.timestamp = timestamp;
		this.error = null;
	}

	/**
	 * Timestamp is left at 0 when an error is given.
	 */
	public DTMFEvent(Type type, Throwable error) {
		super(type);
		this.timestamp = 0;
		this.error = error;
	}

	@Override
	public EventType<Type, DTMFEvent, Listener> getEventType() {
		return TYPE;
	}

	public static enum Type {
		CONNECTED,
		DTMF_IN,
		DTMF_OUT,
		ERROR
	}

	public static interface Listener extends EventListener {
		public void onDTMFEvent(DTMFEvent event);
	}
}
