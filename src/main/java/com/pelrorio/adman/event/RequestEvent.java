/*
 * Carries one ad request through its life on the dispatcher: the request it concerns and, for a
 * successful load, the parsed ads and the raw response bytes. The shared TYPE descriptor routes
 * each one to onRequestEvent.
 */
package com.pelrorio.adman.event;

import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.vast.model.VASTAd;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ad request: LOAD before it is sent (modules may add or replace query parameters), then its
 * outcome.
 */
public class RequestEvent extends BaseEvent<RequestEvent.Type, RequestEvent.Listener> {

    public static final EventType<Type, RequestEvent, Listener> TYPE = new EventType<Type, RequestEvent, Listener>("request") {
        @Override
        public void callListener(RequestEvent event, Listener listener) {
            listener.onRequestEvent(event);
        }
    };

    public enum Type {
        LOAD, SUCCESS, NONE, FAILED
    }

    public final AdmanRequest request;
    public final List<VASTAd> ads;
    public final byte[] byteArray;
    /**
     * A new map is made for each event, and it stays mutable even though the fields are final. A
     * LinkedHashMap keeps insertion order, so AdmanSource walks the parameters in the order they
     * were put.
     */
    public final Map<String, String> params = new LinkedHashMap<>();

    public RequestEvent(AdmanRequest request, Type type) {
        this(request, type, null, null);
    }

    public RequestEvent(AdmanRequest request, Type type, List<VASTAd> ads, byte[] byteArray) {
        super(type);
        this.request = request;
        this.ads = ads;
        this.byteArray = byteArray;
    }

    @Override
    public EventType<Type, RequestEvent, Listener> getEventType() {
        return TYPE;
    }

    public interface Listener extends EventListener {
        void onRequestEvent(RequestEvent event);
    }
}
