/*
 * Runs Adman through its main lifecycle against AdServerStub: start, preload followed by play, two
 * ads in one response, empty and failing responses, VAST bytes supplied directly, and the metadata
 * bundle. Every run records AdmanEvent types before starting and compares them with the order
 * PLAYED expects. It also checks which requests reach the server, both the VAST query and the
 * tracking and stat requests.
 */
package com.pelrorio.adman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.pelrorio.adman.event.AdmanEvent;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class AdmanTest extends AdmanTestBase {

    /**
     * The full event order for one ad played to its end. Runs that skip loading compare against a
     * slice of it.
     */
    private static final AdmanEvent.Type[] PLAYED = {
            AdmanEvent.Type.PREPARE, AdmanEvent.Type.READY, AdmanEvent.Type.STARTED,
            AdmanEvent.Type.ALMOST_COMPLETE, AdmanEvent.Type.COMPLETED};

    /**
     * The recorder is attached before start. The wait is up to 20000 ms of wall time while the
     * looper clock advances.
     */
    private List<AdmanEvent.Type> startAndWait(Adman adman, AdmanEvent.Type last) {
        List<AdmanEvent.Type> events = record(adman);
        adman.start();
        assertTrue(events.toString(), runUntil(() -> events.contains(last), 20000));
        return events;
    }

    @Test
    public void startPlaysTheAdWithItsTrackingAndStatistics() {
        Adman adman = new Adman(app, new AdmanRequest.Builder().setSiteId(1).setZoneId(9).build());
        List<AdmanEvent.Type> events = startAndWait(adman, AdmanEvent.Type.COMPLETED);

        assertEquals(Arrays.asList(PLAYED), events);
        String vast = server.hits("/v2/vast/").get(0);
        // The query must begin with type and zone_id in this order, followed by a device_id whose
        // value is not checked.
        assertTrue(vast, vast.startsWith("/v2/vast/1?type=audio&zone_id=9&device_id="));
        // Each quartile and progress event of ad a1 must send its own tracking request.
        for (String event : new String[]{"impression", "creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"})
            assertTrue(event, server.awaitHit("/track/a1/" + event, 2000));
        assertTrue(server.awaitHit("/track/a1/creativeView", 2000));
        // Loading also sends a load stat carrying the site and the zone.
        assertTrue(server.awaitHit("/v2/stat/load?site_id=1&zone_id=9", 2000));
    }

    @Test
    public void twoAdsPlayBackToBackBeforeCompleted() {
        // Both ads play, which gives two STARTED events but only a single COMPLETED, and the
        // complete tracking request goes out for each ad.
        List<AdmanEvent.Type> events = startAndWait(new Adman(app, request(2, AdmanRequest.Type.AUDIO)), AdmanEvent.Type.COMPLETED);

        assertEquals(2, events.stream().filter(AdmanEvent.Type.STARTED::equals).count());
        assertEquals(1, events.stream().filter(AdmanEvent.Type.COMPLETED::equals).count());
        assertTrue(server.awaitHit("/track/b1/complete", 2000));
        assertTrue(server.awaitHit("/track/b2/complete", 2000));
    }

    @Test
    public void preloadThenPlayPlaysTheLoadedAd() {
        Adman adman = new Adman(app, request(1, AdmanRequest.Type.AUDIO));
        List<AdmanEvent.Type> events = record(adman);
        adman.preload();
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.READY), 10000));
        // The extra 500 ms shows that preload stops at READY and does not start playing by itself.
        idle(500);
        assertEquals(Arrays.asList(AdmanEvent.Type.PREPARE, AdmanEvent.Type.READY), events);
        assertTrue(adman.hasValidVAST());

        adman.play();
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.COMPLETED), 20000));
        assertEquals(Arrays.asList(PLAYED), events);
        // play reuses the preloaded VAST, so the server sees one VAST request in total.
        assertEquals(1, server.hits("/v2/vast/").size());
    }

    @Test
    public void playRightAfterStartLoadsOnce() {
        Adman adman = new Adman(app, request(1, AdmanRequest.Type.AUDIO));
        List<AdmanEvent.Type> events = record(adman);
        adman.start();
        // A play call made while start is still loading must not start a second load.
        adman.play();
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.COMPLETED), 20000));
        assertEquals(Arrays.asList(PLAYED), events);
        assertEquals(1, server.hits("/v2/vast/").size());
    }

    @Test
    public void emptyVastGivesNoneAndErrorsGiveFailed() {
        // Site 5 is expected to yield NONE, while sites 4 and 3 yield FAILED. In each case PREPARE
        // comes first.
        assertEquals(Arrays.asList(AdmanEvent.Type.PREPARE, AdmanEvent.Type.NONE),
                startAndWait(new Adman(app, request(5, AdmanRequest.Type.AUDIO)), AdmanEvent.Type.NONE));
        assertEquals(Arrays.asList(AdmanEvent.Type.PREPARE, AdmanEvent.Type.FAILED),
                startAndWait(new Adman(app, request(4, AdmanRequest.Type.AUDIO)), AdmanEvent.Type.FAILED));
        assertEquals(Arrays.asList(AdmanEvent.Type.PREPARE, AdmanEvent.Type.FAILED),
                startAndWait(new Adman(app, request(3, AdmanRequest.Type.AUDIO)), AdmanEvent.Type.FAILED));
    }

    @Test
    public void setVastBytesPlaysGivenVastWithoutRequest() throws Exception {
        // The path is relative to the working directory. Replacing ${BASE} points every URL in the
        // XML at this server.
        String xml = new String(Files.readAllBytes(Paths.get("stubs/adserver/data/ads/1/audio.xml")), StandardCharsets.UTF_8)
                .replace("${BASE}", server.baseUrl());
        Adman adman = new Adman(app, request(1, AdmanRequest.Type.AUDIO));
        List<AdmanEvent.Type> events = record(adman);

        // The truncated XML fails before any looper step, so FAILED is already recorded when the
        // assertion runs.
        adman.setVASTBytes("<VAST><Ad>".getBytes(StandardCharsets.UTF_8), true);
        assertEquals(Arrays.asList(AdmanEvent.Type.FAILED), events);

        // The list is cleared so that the second run is compared on its own.
        events.clear();
        adman.setVASTBytes(xml.getBytes(StandardCharsets.UTF_8), true);
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.COMPLETED), 20000));
        // Without a load there is no PREPARE, so the expected events are PLAYED from READY to
        // COMPLETED.
        assertEquals(Arrays.asList(PLAYED).subList(1, 5), events);
        assertTrue(server.hits("/v2/vast/").isEmpty());
        // getVASTBytes returns exactly the bytes that were given, and no VAST request was made.
        assertArrayEquals(xml.getBytes(StandardCharsets.UTF_8), adman.getVASTBytes());
    }

    @Test
    public void metadataDescribesTheCurrentAd() {
        Adman adman = new Adman(app, request(1, AdmanRequest.Type.AUDIO));
        List<AdmanEvent.Type> events = record(adman);
        adman.preload();
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.READY), 10000));

        Bundle metadata = adman.getMetadata();
        assertEquals("a1", metadata.getString("adman.vast.ID"));
        assertEquals("audio", metadata.getString("adman.vast.TYPE"));
        assertEquals("Pelrorio", metadata.getString("adman.vast.AD_SYSTEM"));
        // The title and album art use the standard MediaMetadata key strings, and the other keys
        // use the adman.vast prefix.
        assertEquals("Visit the shop", metadata.getString("android.media.metadata.TITLE"));
        assertEquals(server.baseUrl() + "/media/banner.png", metadata.getString("android.media.metadata.ALBUM_ART_URI"));
        assertEquals(server.baseUrl() + "/landing/a1", metadata.getString("adman.vast.CLICK_THROUGH"));

        adman.reset();
        // After a reset, getMetadata still returns a Bundle, but without the ad's ID.
        assertNull(adman.getMetadata().getString("adman.vast.ID"));
    }
}
