package com.pelrorio.adman.module;

import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.EventType;

/**
 * A module bound to one IAdman: bind registers it on the adman's dispatcher for each of its
 * eventTypes() at eventPriority(), unbind removes it again.
 */
public abstract class BaseAdmanModule implements IAdmanModule {

    public static final int DEFAULT_PRIORITY = 0;

    private IAdman adman;

    public IAdman getAdman() {
        return adman;
    }

    @Override
    public int eventPriority() {
        return DEFAULT_PRIORITY;
    }

    @Override
    public void bind(IAdman adman) {
        this.adman = adman;
        for (EventType type : eventTypes())
            adman.getDispatcher().addListener(type, this, eventPriority());
    }

    /**
     * Drops what the module holds for the current ad; nothing by default. Views close here.
     */
    public void reset() {
    }

    @Override
    public void unbind() {
        if (adman == null)
            return;
        for (EventType type : eventTypes())
            adman.getDispatcher().removeListener(type, this);
        adman = null;
    }
}
