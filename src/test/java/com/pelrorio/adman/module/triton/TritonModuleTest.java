/*
 * Checks the Triton module's current ad bundle. After a preload reaches READY, the bundle holds
 * the media type, the click-through URL and the banner list. A second preload has emptied the
 * bundle by the time the LOAD request event is dispatched.
 */
package com.pelrorio.adman.module.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.AdmanTestBase;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.RequestEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TritonModuleTest extends AdmanTestBase {

    @Test
    public void loadClearsProfileAndSuccessFillsIt() {
        Adman adman = new Adman(app, request(8, AdmanRequest.Type.AUDIO));
        TritonModule module = new TritonModule();
        adman.bindModule(module);
        List<AdmanEvent.Type> events = record(adman);

        adman.preload();
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.READY), 5000));
        Bundle ad = module.getCurrentAdBundle();
        assertEquals("audio/mpeg", ad.getString("mime_type"));
        assertEquals(server.baseUrl() + "/landing/t1", ad.getString("video_click_through_url"));
        ArrayList<Bundle> banners = ad.getParcelableArrayList("banners");
        // Three banners are offered; the second one, at index 1, is 640 wide.
        assertEquals(3, banners.size());
        assertEquals(640, banners.get(1).getInt("width"));

        List<Boolean> emptyOnLoad = new ArrayList<>();
        // The listener samples the bundle only on LOAD, before the new response can fill it again.
        adman.getDispatcher().addListener(RequestEvent.TYPE, (RequestEvent.Listener) event -> {
            if (event.getType() == RequestEvent.Type.LOAD)
                emptyOnLoad.add(module.getCurrentAdBundle().isEmpty());
        }, -1);
        adman.preload();
        assertTrue(runUntil(() -> !emptyOnLoad.isEmpty(), 5000));
        assertTrue(emptyOnLoad.get(0));
    }
}
