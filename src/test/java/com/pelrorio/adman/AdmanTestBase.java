package com.pelrorio.adman;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.stubs.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up: the stand-in ad server with the "adman.server" setting pointing at it, every
 * media URL known to the shadowed MediaPlayer, and a clock that tests drive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdmanTestBase {

    /** Length of every media file as the shadowed MediaPlayer plays it. */
    protected static final int MEDIA_MS = 4000;

    protected AdServerStub server;
    protected Application app;

    @Before
    public void startServer() {
        server = AdServerStub.start();
        System.setProperty("adman.server", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 50));
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("adman.server");
    }

    protected static AdmanRequest request(int siteId, AdmanRequest.Type type) {
        return new AdmanRequest.Builder().setSiteId(siteId).setType(type).build();
    }

    /** Collects the AdmanEvent types that reach a listener, in order. */
    protected static List<AdmanEvent.Type> record(IAdman adman) {
        List<AdmanEvent.Type> events = Collections.synchronizedList(new ArrayList<>());
        adman.addListener(event -> events.add(event.getType()));
        return events;
    }

    /** Moves the main looper's clock in small steps until the condition holds; false on timeout. */
    protected static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean())
                return true;
            step();
        }
        return condition.getAsBoolean();
    }

    /** Moves the main looper's clock by ms. */
    protected static void idle(long ms) {
        for (long t = 0; t < ms; t += 20)
            step();
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
