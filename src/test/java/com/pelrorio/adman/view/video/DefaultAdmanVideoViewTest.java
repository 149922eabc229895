/*
 * Tests the video view of the view.video package beside a DefaultAdmanView. play binds both views
 * to a new Adman, stores it in the shared field, records each ControlEvent as type and target, and
 * starts playback. The tests cover which view shows for video and for audio ads, and that this
 * view and the generic package's video view keep separate module IDs. They also cover the spinner
 * and blur overlay while buffering, the subtitle, playback and click controls with their tracking
 * hits, and a rebuild after rotation that reloads the landscape media at the same position.
 */
package com.pelrorio.adman.view.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.google.android.exoplayer2.ui.PlayerView;
import com.pelrorio.adman.Adman;
import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.AdmanTestBase;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.view.generic.DefaultAdmanView;
import com.pelrorio.adman.view.video.generic.DefaultAdmanVideoView;
import com.pelrorio.player.VideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultAdmanVideoViewTest extends AdmanTestBase {

    private Activity activity;
    private Adman adman;
    private DefaultAdmanVideoView view;
    private DefaultAdmanView audio;
    /**
     * JUnit creates a new instance for each test, so each test gets its own list, shared by every
     * play call within it.
     */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Adman play(int site, AdmanRequest.Type type) {
        adman = new Adman(app, request(site, type));
        adman.bindModule(view = new DefaultAdmanVideoView(activity));
        adman.bindModule(audio = new DefaultAdmanView(activity));
        // The target is appended so that a click on the player view can be told apart: its target
        // reads ADMAN, while the button controls show null.
        adman.getDispatcher().addListener(ControlEvent.TYPE, (ControlEvent.Listener) e -> seen.add(e.getType() + ":" + e.target), -1);
        adman.start();
        return adman;
    }

    private boolean shown(View v) {
        return v != null && v.getParent() != null;
    }

    private View find(int id) {
        return view.getView().findViewById(id);
    }

    @Test
    public void eachViewShowsOnlyItsAdsBesideTheAudioView() {
        play(7, AdmanRequest.Type.VIDEO);
        assertTrue(runUntil(() -> shown(view.getView()), 20000));
        assertFalse(shown(audio.getView()));
        adman.skip();

        play(1, AdmanRequest.Type.AUDIO);
        assertTrue(runUntil(() -> shown(audio.getView()), 20000));
        assertNull(view.getView());
    }

    @Test
    public void keepsItsOwnIdBesideTheVideoViewOfTheViewPackage() {
        adman = new Adman(app, request(7, AdmanRequest.Type.VIDEO));
        com.pelrorio.adman.view.generic.video.DefaultAdmanVideoView other =
                new com.pelrorio.adman.view.generic.video.DefaultAdmanVideoView(activity);
        adman.bindModule(other);
        adman.bindModule(view = new DefaultAdmanVideoView(activity));
        // Both modules are bound together and each is returned under its own ID, so neither
        // replaces the other.
        assertSame(other, adman.getModule(com.pelrorio.adman.view.generic.video.DefaultAdmanVideoView.ID));
        assertSame(view, adman.getModule(DefaultAdmanVideoView.ID));
    }

    @Test
    public void layoutHoldsThePlayerAndBufferingShowsSpinnerAndBlur() {
        List<String> overlay = new ArrayList<>();
        // This listener is added after start returns and still records the first BUFFERING, so
        // buffering comes after start returns.
        play(7, AdmanRequest.Type.VIDEO).getDispatcher().addListener(PlayerEvent.TYPE, (PlayerEvent.Listener) e -> {
            if (e.getType() == PlayerEvent.Type.BUFFERING || e.getType() == PlayerEvent.Type.READY)
                overlay.add(e.getType() + ":" + find(R.id.adman_progress).getVisibility() + ":" + find(R.id.adman_blur_overlay).getVisibility());
        }, -1);

        assertTrue(runUntil(() -> shown(view.getView()), 20000));
        // While buffering, the spinner and overlay are VISIBLE (0); at READY the spinner is
        // INVISIBLE (4) and the overlay GONE (8).
        assertEquals(Arrays.asList("BUFFERING:0:0", "READY:4:8"), overlay);
        PlayerView playerView = (PlayerView) find(R.id.adman_player_view);
        assertSame(((VideoPlayer) adman.getPlayer()).getExoPlayer(), playerView.getPlayer());
    }

    @Test
    public void controlsSwitchSubtitlesAndPlaybackClickAndClose() {
        play(7, AdmanRequest.Type.VIDEO);
        assertTrue(runUntil(() -> shown(view.getView()), 20000));
        PlayerView playerView = (PlayerView) find(R.id.adman_player_view);

        find(R.id.adman_subtitles_on).performClick();
        // The subtitle buttons swap: on hides itself and off appears.
        assertEquals(View.VISIBLE, find(R.id.adman_subtitles_off).getVisibility());
        assertEquals(View.INVISIBLE, find(R.id.adman_subtitles_on).getVisibility());
        assertEquals(View.VISIBLE, playerView.getSubtitleView().getVisibility());
        find(R.id.adman_subtitles_off).performClick();
        assertEquals(View.VISIBLE, find(R.id.adman_subtitles_on).getVisibility());
        assertEquals(View.INVISIBLE, playerView.getSubtitleView().getVisibility());

        find(R.id.adman_pause).performClick();
        assertEquals(View.VISIBLE, find(R.id.adman_play).getVisibility());
        find(R.id.adman_play).performClick();
        assertEquals(View.VISIBLE, find(R.id.adman_pause).getVisibility());
        assertEquals(View.INVISIBLE, find(R.id.adman_play).getVisibility());
        // Clicking the player view pauses the ad and tracks a click, so both the m1 pause and m1
        // click URLs are hit.
        playerView.performClick();
        assertTrue(server.awaitHit("/track/m1/pause", 2000) && server.awaitHit("/track/m1/click", 2000));

        View container = view.getView();
        adman.skip();
        assertTrue(runUntil(() -> !shown(container), 5000));
        // The player-view click adds only CLICK with target ADMAN; its pause does not appear as a
        // separate ControlEvent.
        assertEquals(Arrays.asList("PAUSE:null", "RESUME:null", "CLICK:ADMAN", "SKIP:null"), seen);
    }

    @Test
    public void rebuildRestartsAtItsPositionInTheOtherOrientationsMedia() {
        play(7, AdmanRequest.Type.VIDEO);
        // Waits until at least 300 ms have played, so the position to keep is not zero.
        assertTrue(runUntil(() -> shown(view.getView()) && adman.getPlayer().getPosition() >= 300, 20000));
        // Pausing stops the position from moving between reading it and checking it after the
        // rebuild.
        adman.pause();
        int position = adman.getPlayer().getPosition();

        // Rotating the default display by 90 degrees makes the rebuild take the landscape media.
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        view.rebuild();
        // The rebuild loads the landscape playlist and resumes from the saved position.
        assertTrue(server.awaitHit("/media/landscape.m3u8", 2000));
        assertEquals(position, adman.getPlayer().getPosition());
    }
}
