/*
 * Drives the video player module directly against an inflated portrait layout, with no view module
 * involved. The module is built from the layout's player view, blur overlay, play, pause and
 * subtitle buttons, spinner and mic indicator, and is bound to an Adman that plays a video ad. The
 * single test clicks pause and play and checks both the player state and the ControlEvents sent,
 * then toggles subtitles. Finally it preloads both outro images and reads the private blur fields
 * by reflection until both hold bitmaps.
 */
package com.pelrorio.adman.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.pelrorio.adman.Adman;
import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.AdmanTestBase;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.view.video.R;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.player.VideoPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoPlayerModuleTest extends AdmanTestBase {

    @Test
    public void switchesButtonsSendsPlayPauseAndPreloadsBlurredOutros() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The root is inflated with a null parent, so it is never attached to the activity;
        // performClick still reaches the listeners.
        View root = activity.getLayoutInflater().inflate(R.layout.adman_video_portrait, null);
        ImageView play = root.findViewById(R.id.adman_play), pause = root.findViewById(R.id.adman_pause);
        ImageView subtitlesOn = root.findViewById(R.id.adman_subtitles_on), subtitlesOff = root.findViewById(R.id.adman_subtitles_off);
        PlayerView playerView = root.findViewById(R.id.adman_player_view);
        Adman adman = new Adman(app, request(7, AdmanRequest.Type.VIDEO));
        VideoPlayerModule module = new VideoPlayerModule(adman, playerView, root.findViewById(R.id.adman_blur_overlay),
                play, pause, subtitlesOn, subtitlesOff, root.findViewById(R.id.adman_progress), root.findViewById(R.id.adman_mic_active));
        adman.bindModule(module);
        List<ControlEvent.Type> sent = new ArrayList<>();
        // Records, in order, the type of every ControlEvent dispatched.
        adman.getDispatcher().addListener(ControlEvent.TYPE, (ControlEvent.Listener) e -> sent.add(e.getType()), -1);
        adman.start();
        assertTrue(runUntil(() -> adman.isPlaying(), 20000));

        pause.performClick();
        // A click changes the player state at once, so no waiting is needed before this check.
        assertEquals(IAudioPlayer.State.PAUSED, adman.getPlayer().getState());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.INVISIBLE, pause.getVisibility());
        play.performClick();
        assertEquals(IAudioPlayer.State.PLAYING, adman.getPlayer().getState());
        assertEquals(View.VISIBLE, pause.getVisibility());
        // One PAUSE and one RESUME are sent, one for each click.
        assertEquals(Arrays.asList(ControlEvent.Type.PAUSE, ControlEvent.Type.RESUME), sent);

        subtitlesOn.performClick();
        assertEquals(View.VISIBLE, subtitlesOff.getVisibility());
        assertEquals(View.VISIBLE, playerView.getSubtitleView().getVisibility());
        subtitlesOff.performClick();
        assertEquals(View.INVISIBLE, playerView.getSubtitleView().getVisibility());

        VideoPlayer player = (VideoPlayer) adman.getPlayer();
        // The portrait and landscape outros are passed together, and each should end up as a
        // blurred bitmap.
        module.preloadImage(player.getPortraitMedia().outro, player.getLandscapeMedia().outro);
        Field portrait = VideoPlayerModule.class.getDeclaredField("portraitBlur");
        Field landscape = VideoPlayerModule.class.getDeclaredField("landscapeBlur");
        portrait.setAccessible(true);
        landscape.setAccessible(true);
        assertTrue(runUntil(() -> blurred(portrait, module) && blurred(landscape, module), 5000));
        // Two hits on the banner image are expected for the two outro loads.
        assertEquals(2, server.hits("/media/banner.png").size());
    }

    /**
     * Reads a private field by reflection; any value that is not yet a Bitmap, null included,
     * counts as not blurred.
     */
    private static boolean blurred(Field field, Object module) {
        try {
            return field.get(module) instanceof Bitmap;
        } catch (IllegalAccessException e) {
            // Access failures are rethrown as AssertionError, so the runUntil lambda need not
            // declare a checked exception.
            throw new AssertionError(e);
        }
    }
}
