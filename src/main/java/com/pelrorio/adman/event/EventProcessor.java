/*
 * Chains processors so that complete on one starts the next; bind returns the successor, letting
 * a.bind(b).bind(c) build a chain in order.
 */
package com.pelrorio.adman.event;

public abstract class EventProcessor implements IEventProcessor {

    private IEventProcessor next;

    @Override
    public IEventProcessor bind(IEventProcessor next) {
        if(next != null) {
            this.next = next;
            return next;
        } else {
            // A null argument keeps any earlier link.
            return this;
        }
    }

    @Override
    public void complete() {
        if(next != null) {
            next.start();
        }
    }

    public static IEventProcessor buildEmpty() {
        return new EventProcessor() {
            @Override
            public void start() {
                complete();
            }
        };
    }

}
