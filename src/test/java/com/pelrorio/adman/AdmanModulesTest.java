/*
 * Tests how modules bound to Adman work with it. ViewModule listens for ModuleEvents, and on each
 * new ad it reads the view state Adman holds for its id, then reports whether it suits that ad.
 * When several modules suit the same ad, priority decides which one gets TRUE. Further tests check
 * three more things: a module bound under an existing id replaces the older one, AdmanVariable
 * values are added to the VAST request's query, and AdmanId.merge combines two ids field by field.
 */
package com.pelrorio.adman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.ModuleEvent;
import com.pelrorio.adman.module.BaseAdmanModule;
import com.pelrorio.adman.variable.AdmanVariable;
import com.pelrorio.adman.variable.SwitchingAdmanView.StateSuitableVAST;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdmanModulesTest extends AdmanTestBase {

    /** A view module as the view modules report themselves: suitable for the ads whose id it names. */
    static class ViewModule extends BaseAdmanModule implements ModuleEvent.Listener {
        final String id;
        /**
         * This single value serves both as the dispatcher priority of the listener and as the
         * priority reported to setModuleVASTView.
         */
        final int priority;
        /**
         * A null adId means the module suits every ad.
         */
        final String adId;
        /**
         * The states read from Adman, in the order they were read, in the form the test compares
         * as a string.
         */
        final List<StateSuitableVAST> states = new ArrayList<>();

        ViewModule(String id, int priority, String adId) {
            this.id = id;
            this.priority = priority;
            this.adId = adId;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public int eventPriority() {
            return priority;
        }

        @Override
        public EventType[] eventTypes() {
            return new EventType[]{ModuleEvent.TYPE};
        }

        @Override
        public void onModuleEvent(ModuleEvent event) {
            // The state is read before reporting so that it shows what Adman holds for a new ad
            // before this module has spoken (the test expects null). The report is true when the
            // ad's id matches adId, or when adId is null.
            if (event.getType() == ModuleEvent.Type.UPDATE_CURRENT_AD) {
                states.add(getAdman().stateModuleVASTView(id));
                getAdman().setModuleVASTView(id, priority, event.ad.id.equals(adId) || adId == null);
            }
            // ADMAN_START comes after every module has reported, so this second read shows the
            // outcome Adman chose.
            if (event.getType() == ModuleEvent.Type.ADMAN_START)
                states.add(getAdman().stateModuleVASTView(id));
        }
    }

    @Test
    public void viewModulesGetTheirStateForEachNewAd() {
        Adman adman = new Adman(app, request(2, AdmanRequest.Type.AUDIO));
        ViewModule any = new ViewModule("any", 1, null);
        ViewModule second = new ViewModule("second", 5, "b2");
        adman.bindModule(any);
        adman.bindModule(second);
        List<AdmanEvent.Type> events = record(adman);
        adman.start();
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.COMPLETED), 20000));

        // per ad: the state before reporting (cleared), then the one at start
        assertEquals("[null, TRUE, null, FALSE]", any.states.toString());
        // Trace of the outcome. For b1, only any suits the ad, so any gets TRUE and second gets
        // NONE. For b2 both suit it, and second's priority of 5 beats 1, so second gets TRUE and
        // any gets FALSE.
        assertEquals("[null, NONE, null, TRUE]", second.states.toString());
    }

    @Test
    public void sameIdReplacesTheModuleAndVariablesReachTheRequest() {
        // Site 5 yields no ad, so the test waits for NONE. Only the request's query matters here.
        Adman adman = new Adman(app, new AdmanRequest.Builder().setSiteId(5).setZoneId(9).build());
        ViewModule first = new ViewModule("view", 1, null);
        adman.bindModule(first);
        ViewModule replacement = new ViewModule("view", 1, null);
        adman.bindModule(replacement);
        // Binding a module whose id is already bound detaches the older module and makes the new
        // one the module returned for that id.
        assertNull(first.getAdman());
        assertSame(replacement, adman.getModule("view"));

        Map<String, String> values = new HashMap<>();
        values.put("genre", "rock");
        values.put("zone_id", "3");
        adman.bindModule(new AdmanVariable(values));
        // This value is put into the map after binding, yet the test expects it in the request's
        // query.
        values.put("mood", "calm");
        List<AdmanEvent.Type> events = record(adman);
        adman.start();
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.NONE), 10000));
        String hit = server.hits("/v2/vast/5").get(0);
        assertTrue(hit, hit.contains("genre=rock") && hit.contains("mood=calm"));
        // A limit of -1 keeps trailing empty pieces, so pieces minus one is the exact count. One
        // zone_id with value 3 means the variable replaced the builder's 9 instead of being added
        // alongside it.
        assertEquals(hit, 1, hit.split("zone_id=", -1).length - 1);
        assertTrue(hit, hit.contains("zone_id=3"));
    }

    @Test
    public void mergeKeepsTheOtherIdsFields() {
        // Merging takes the fields that are set in the argument and keeps the rest. Site 5 and
        // player 7 survive, zone 3 is added, and a later merge with site 9 overrides site 5.
        AdmanId merged = AdmanId.siteAndPlayerId(5, 7).merge(AdmanId.zoneId(3));
        assertEquals(Integer.valueOf(5), merged.siteId);
        assertEquals(Integer.valueOf(3), merged.zoneId);
        assertEquals(Integer.valueOf(7), merged.playerId);
        assertEquals(Integer.valueOf(9), merged.merge(AdmanId.siteId(9)).siteId);
    }
}
