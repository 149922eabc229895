/*
 * Adds a fixed set of string parameters to each LOAD request: on that event all entries are copied
 * into the request's params, replacing any values with the same name, while other request event
 * types are ignored.
 */
package com.pelrorio.adman.variable;

import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.RequestEvent;
import com.pelrorio.adman.module.BaseAdmanModule;

import java.util.HashMap;
import java.util.Map;

public class AdmanVariable extends BaseAdmanModule implements RequestEvent.Listener {
    public static final String ID = "variable";

    final public Map<String, String> values;

    public AdmanVariable(Map<String, String> values) {
        // The map is stored by reference, so later changes by the caller reach subsequent
        // requests.
        this.values = values;
    }

    public AdmanVariable() {
        this(new HashMap<String, String>());
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public void onRequestEvent(RequestEvent event) {
        switch (event.getType()) {
            case LOAD:
                event.params.putAll(values);
                break;
            default:
                break;
        }
    }

    @Override
    public EventType[] eventTypes() {
        return new EventType[] { RequestEvent.TYPE };
    }
}
