/*
 * Holds the Triton ad parsed from the latest ad request response so that views can read it. A LOAD
 * request event clears the previous ad, so nothing stale is returned while a request is in flight.
 * A SUCCESS event replaces it with the response bytes, and getCurrentAdBundle returns the
 * profile's parsed ad.
 */
package com.pelrorio.adman.module.triton;

import android.os.Bundle;

import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.RequestEvent;
import com.pelrorio.adman.module.BaseAdmanModule;

public class TritonModule extends BaseAdmanModule implements RequestEvent.Listener {

    /**
     * Module id.
     */
    public static final String ID = TritonModule.class.getSimpleName();
    private static final String TAG = "TritonModule";

    private VASTProfileTriton profileTriton;

    public TritonModule() {
        profileTriton = new VASTProfileTriton();
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public EventType[] eventTypes() {
        // Only request events are needed to track the ad's lifecycle.
        return new EventType[]{RequestEvent.TYPE};
    }

    @Override
    public void onRequestEvent(RequestEvent event) {
        switch (event.getType()) {
            case LOAD:
                profileTriton.clear();

                break;
            case SUCCESS: {
                // Clears before updating so that no data from the previous response mixes with the
                // new bytes.
                profileTriton.clear();
                profileTriton.updateBytes(event.byteArray);
            }
            break;
        }
    }

    public Bundle getCurrentAdBundle() {
        return profileTriton != null ? profileTriton.getAd() : null;
    }
}
