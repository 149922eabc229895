/*
 * Robolectric tests for the Triton ad view, covering its banner, its video surface and how it is
 * chosen beside a default audio view. Each play call builds an Adman for a site and ad type, binds
 * any extra modules first, then the Triton module and the view, and starts playback until STARTED
 * is recorded. Each test then reads the view's container and its banner or surface, dispatches
 * player events, clicks, and checks the test server for tracking hits and the activity for started
 * intents. play overwrites the adman, view and events fields, so a test can play twice, as the
 * last one does with a fresh activity.
 */
package com.pelrorio.adman.module.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.AdmanTestBase;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.module.IAdmanModule;
import com.pelrorio.adman.variable.SwitchingAdmanView.StateSuitableVAST;
import com.pelrorio.adman.view.generic.DefaultAdmanView;
import com.tritondigital.ads.SyncBannerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

public class DefaultAdsViewTest extends AdmanTestBase {

    private Activity activity;
    private Adman adman;
    private DefaultAdsView view;
    private List<AdmanEvent.Type> events;

    @Before
    public void setUpActivity() {
        // A new activity for each test gives every test an empty android.R.id.content frame whose
        // children the tests count.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Binds the other modules, then the Triton module and view, and starts; returns once the ad plays. */
    private void play(int site, AdmanRequest.Type type, IAdmanModule... others) {
        adman = new Adman(activity, request(site, type));
        for (IAdmanModule module : others)
            adman.bindModule(module);
        // The extra modules are bound ahead of the Triton module and view; the last test asks
        // stateModuleVASTView about this view's ID.
        adman.bindModule(new TritonModule());
        view = new DefaultAdsView(activity);
        adman.bindModule(view);
        // Recording begins before start(), so events dispatched early in playback are not lost.
        events = record(adman);
        adman.start();
        // Polls for up to 5000 ms until STARTED; the 100 ms idle afterwards lets posted UI work
        // run, so the container is attached before the checks.
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.STARTED), 5000));
        idle(100);
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void bannerAdShowsLargestBannerThatFitsAndClosesAtEnd() {
        play(8, AdmanRequest.Type.AUDIO);
        // The view's container is attached straight to the activity's content frame.
        assertSame(content(), view.getView().getParent());
        SyncBannerView banner = view.getView().findViewById(R.id.adman_triton_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // the screen is 320x470: 300x250 fits, 640x640 and 728x90 do not
        assertEquals(300, banner.getLayoutParams().width);
        assertEquals(250, banner.getLayoutParams().height);
        // The banner image arrives asynchronously, so the test polls until a drawable is set.
        assertTrue(runUntil(() -> banner.getDrawable() != null, 5000));
        // a repeated PLAYING keeps the one container shown
        adman.getDispatcher().dispatch(new PlayerEvent(PlayerEvent.Type.PLAYING));
        idle(100);
        assertEquals(1, content().getChildCount());

        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.COMPLETED), 10000));
        idle(100);
        // On COMPLETED the container is detached and the content frame is left with no children.
        assertNull(view.getView().getParent());
        assertEquals(0, content().getChildCount());
    }

    /**
     * With 240x320 dp, even the 300-wide banner no longer fits the width, so the view falls back
     * to the 640x640 size.
     */
    @Test
    @Config(qualifiers = "w240dp-h320dp")
    public void bannerFallsBackTo640WhenNothingFitsTheScreen() {
        play(8, AdmanRequest.Type.AUDIO);
        SyncBannerView banner = view.getView().findViewById(R.id.adman_triton_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(640, banner.getLayoutParams().width);
        assertEquals(640, banner.getLayoutParams().height);
    }

    @Test
    public void videoAdShowsSurfaceAndClickTracksAndOpensClickThrough() {
        play(8, AdmanRequest.Type.VIDEO);
        SurfaceView surface = view.getView().findViewById(R.id.adman_triton_video);
        assertEquals(View.VISIBLE, surface.getVisibility());
        SurfaceHolder holder = surface.getHolder();
        // The callbacks are copied before they are fired because firing them adds one more
        // callback to the holder, which the check below counts.
        List<SurfaceHolder.Callback> callbacks = new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks());
        for (SurfaceHolder.Callback callback : callbacks)
            callback.surfaceCreated(holder);
        // the player's video went to the surface: the player now listens to its holder too
        assertEquals(callbacks.size() + 1, shadowOf(surface).getFakeSurfaceHolder().getCallbacks().size());

        surface.performClick();
        // A click on the surface sends the click tracking request and opens the click-through URL
        // in an ACTION_VIEW intent.
        assertTrue(server.awaitHit("/track/t2/click", 3000));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.baseUrl() + "/landing/t2", opened.getDataString());

        // Unbinding the view also detaches its container.
        adman.unbindModule(view);
        idle(100);
        assertNull(view.getView().getParent());
    }

    @Test
    public void besideDefaultAudioViewChosenForTritonAdOnly() {
        DefaultAdmanView audioView = new DefaultAdmanView(activity);
        play(8, AdmanRequest.Type.AUDIO, audioView);
        // With site 8, the Triton view reports itself suitable even with a default audio view
        // bound, and its container is shown.
        assertEquals(StateSuitableVAST.TRUE, adman.stateModuleVASTView(DefaultAdsView.ID));
        assertSame(content(), view.getView().getParent());

        // A new activity and audio view give the second run its own content frame; play then
        // replaces adman, view and events.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        audioView = new DefaultAdmanView(activity);
        play(1, AdmanRequest.Type.AUDIO, audioView);
        assertNotEquals(StateSuitableVAST.TRUE, adman.stateModuleVASTView(DefaultAdsView.ID));
        // With site 1, the Triton view never builds a container, so getView stays null and the
        // default audio view is shown instead.
        assertNull(view.getView());
        assertSame(content(), audioView.getView().getParent());
    }
}
