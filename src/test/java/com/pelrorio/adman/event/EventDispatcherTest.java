/*
 * Unit tests for EventDispatcher and EventProcessor, run with neither Robolectric nor a server.
 * They check that listeners are called by descending priority and only for their own event type,
 * that a removed listener is no longer called, that each module's events reach their fields
 * intact, and that a chain of processors runs each link once in the order bound.
 */
package com.pelrorio.adman.event;

import static org.junit.Assert.assertEquals;

import com.pelrorio.adman.dtmf.DTMFEvent;
import com.pelrorio.adman.module.wphrase.WphraseEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventDispatcherTest {

    /**
     * JUnit creates a new instance for every test method, so each test starts with an empty
     * dispatcher and an empty calls list.
     */
    private final EventDispatcher dispatcher = new EventDispatcher();
    private final List<String> calls = new ArrayList<>();

    @Test
    public void higherPriorityIsCalledFirstAndRemovedListenersNoMore() {
        AdmanEvent.Listener low = event -> calls.add("low " + event.getType());
        dispatcher.addListener(AdmanEvent.TYPE, low, 1);
        dispatcher.addListener(AdmanEvent.TYPE, (AdmanEvent.Listener) event -> calls.add("high " + event.getType()), 10);
        dispatcher.addListener(AdmanEvent.TYPE, (AdmanEvent.Listener) event -> calls.add("default " + event.getType()));
        // This listener has the highest priority but is never called, because only AdmanEvents are
        // dispatched.
        dispatcher.addListener(PlayerEvent.TYPE, (PlayerEvent.Listener) event -> calls.add("player"), 100);

        dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.READY));
        dispatcher.removeListener(AdmanEvent.TYPE, low);
        dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.NONE));

        // The expected order shows that priority 10 runs before 1 and that the listener added
        // without a priority runs after both. After removal, low drops out.
        assertEquals(Arrays.asList("high READY", "low READY", "default READY", "high NONE", "default NONE"), calls);
    }

    @Test
    public void moduleEventsReachTheirListeners() {
        dispatcher.addListener(DTMFEvent.TYPE, (DTMFEvent.Listener) event -> calls.add("dtmf " + event.getType() + " " + event.timestamp));
        dispatcher.addListener(WphraseEvent.TYPE, (WphraseEvent.Listener) event -> calls.add("wphrase " + event.getType() + " " + event.isSender("rec") + " " + event.message));
        dispatcher.addListener(InsideEvent.TYPE, (InsideEvent.Listener) event -> calls.add("inside " + event.getType()));

        dispatcher.dispatch(new DTMFEvent(DTMFEvent.Type.DTMF_IN, 42));
        dispatcher.dispatch(new WphraseEvent(WphraseEvent.Type.START_DETECT, "rec", "hi"));
        dispatcher.dispatch(new InsideEvent(InsideEvent.Type.PHONE_UNLOCKED, null));

        // Each listener reads its event's own fields: the DTMF timestamp, the Wphrase sender check
        // and message, and a null payload for the InsideEvent.
        assertEquals(Arrays.asList("dtmf DTMF_IN 42", "wphrase START_DETECT true hi", "inside PHONE_UNLOCKED"), calls);
    }

    /**
     * A link records its name and then calls complete. The test expects complete to be what starts
     * the next link.
     */
    private EventProcessor link(final String name) {
        return new EventProcessor() {
            @Override
            public void start() {
                calls.add(name);
                complete();
            }
        };
    }

    @Test
    public void processorChainRunsEachLinkOnceInOrder() {
        IEventProcessor head = link("a");
        // Each bind extends the chain from whatever the previous bind returned, which gives a, b,
        // an empty link and c. The empty link adds nothing to calls but must still pass control on
        // to c.
        head.bind(link("b")).bind(EventProcessor.buildEmpty()).bind(link("c"));

        head.start();

        assertEquals(Arrays.asList("a", "b", "c"), calls);
    }
}
