/*
 * Steps link with bind; complete on one starts the linked next step.
 */
package com.pelrorio.adman.event;

public interface IEventProcessor {

    public IEventProcessor bind(IEventProcessor next);

    public void start();
    public void complete();

}
