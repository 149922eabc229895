/*
 * Tests the generic package's video view bound beside a DefaultAdmanView on one activity. play
 * binds both views and starts playback; shown means a view is attached to a parent. One test
 * checks that a video ad shows only the video view and an audio ad only the audio view. The other
 * test records ControlEvents, plus the spinner and blur-overlay visibilities at BUFFERING and
 * READY, while it toggles subtitles, pauses, plays and then skips.
 */
package com.pelrorio.adman.view.generic.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.android.exoplayer2.ui.PlayerView;
import com.pelrorio.adman.Adman;
import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.AdmanTestBase;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.view.R;
import com.pelrorio.adman.view.generic.DefaultAdmanView;
import com.pelrorio.player.VideoPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultAdmanVideoViewTest extends AdmanTestBase {

    /**
     * The activity is built as an instance field, and JUnit creates a new instance for each test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private DefaultAdmanVideoView view;
    private DefaultAdmanView audio;

    private Adman play(int site, AdmanRequest.Type type) {
        Adman adman = new Adman(app, request(site, type));
        adman.bindModule(view = new DefaultAdmanVideoView(activity));
        adman.bindModule(audio = new DefaultAdmanView(activity));
        adman.start();
        return adman;
    }

    private static boolean shown(View v) {
        // Attachment is checked rather than visibility, because the views are added and removed as
        // whole containers.
        return v != null && v.getParent() != null;
    }

    private View find(int id) {
        return view.getView().findViewById(id);
    }

    @Test
    public void eachViewShowsOnlyItsAdsBesideTheAudioView() {
        Adman adman = play(7, AdmanRequest.Type.VIDEO);
        assertTrue(runUntil(() -> shown(view.getView()), 20000));
        assertFalse(shown(audio.getView()));
        // Skipping ends the video ad before a second Adman plays an audio ad.
        adman.skip();

        play(1, AdmanRequest.Type.AUDIO);
        assertTrue(runUntil(() -> shown(audio.getView()), 20000));
        // An audio ad never builds the video view's container.
        assertNull(view.getView());
    }

    @Test
    public void showsThePlayerWithItsControlsAndClosesAtTheEnd() {
        Adman adman = play(7, AdmanRequest.Type.VIDEO);
        List<String> seen = new ArrayList<>();
        adman.getDispatcher().addListener(ControlEvent.TYPE, (ControlEvent.Listener) e -> seen.add(e.getType().name()), -1);
        adman.getDispatcher().addListener(PlayerEvent.TYPE, (PlayerEvent.Listener) e -> {
            if (e.getType() == PlayerEvent.Type.BUFFERING || e.getType() == PlayerEvent.Type.READY)
                seen.add(e.getType() + ":" + find(R.id.adman_progress).getVisibility() + ":" + find(R.id.adman_blur_overlay).getVisibility());
        }, -1);
        assertTrue(runUntil(() -> shown(view.getView()), 20000));
        PlayerView playerView = (PlayerView) find(R.id.adman_player_view);
        // The player view is given the video player's own ExoPlayer instance.
        assertSame(((VideoPlayer) adman.getPlayer()).getExoPlayer(), playerView.getPlayer());

        find(R.id.adman_subtitles_on).performClick();
        assertEquals(View.VISIBLE, playerView.getSubtitleView().getVisibility());
        find(R.id.adman_subtitles_off).performClick();
        assertEquals(View.INVISIBLE, playerView.getSubtitleView().getVisibility());
        assertEquals(View.VISIBLE, find(R.id.adman_subtitles_on).getVisibility());
        find(R.id.adman_pause).performClick();
        assertEquals(View.VISIBLE, find(R.id.adman_play).getVisibility());
        find(R.id.adman_play).performClick();
        assertEquals(View.VISIBLE, find(R.id.adman_pause).getVisibility());

        View container = view.getView();
        adman.skip();
        assertTrue(runUntil(() -> !shown(container), 5000));
        // Player events and ControlEvents share one list in the order they happen: spinner and
        // overlay visible while buffering, spinner invisible and overlay gone at READY, then the
        // controls.
        assertEquals(Arrays.asList("BUFFERING:0:0", "READY:4:8", "PAUSE", "RESUME", "SKIP"), seen);
    }
}
