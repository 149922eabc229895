/*
 * Tests VideoPlayer, which wraps ExoPlayer, under Robolectric. The first test runs a full video ad
 * with the voice module through tracking to completion; another shows that a failing media load
 * ends in ERROR. The rest follow the player's states through play, pause, rewind and end on the
 * server's HLS playlist. states and progress are synchronized lists, so the listeners and the test
 * thread can add to and read them at the same time. hls builds a player wired to both lists, and
 * rewind clears states before seeking and then waits for READY. Most tests dispose the player and
 * idle briefly so pending work runs out before the next test.
 */
package com.pelrorio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.SpeechRecognizer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.pelrorio.adman.Adman;
import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.AdmanTestBase;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.voice.AdmanVoice;
import com.pelrorio.vast.model.VASTMedia;

import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VideoPlayerTest extends AdmanTestBase {

    @Test
    public void videoAdPlaysInExoPlayerWithTrackingAndCompletes() {
        Adman adman = new Adman(app, request(7, AdmanRequest.Type.VIDEO));
        adman.bindModule(new AdmanVoice(app));
        List<PlayerEvent.Type> player = new ArrayList<>();
        adman.getDispatcher().addListener(PlayerEvent.TYPE, (PlayerEvent.Listener) e -> player.add(e.getType()), -1);
        List<AdmanEvent.Type> events = record(adman);
        adman.start();

        // The event list is the failure message, so it shows what did come if COMPLETE never
        // arrives within 20 s.
        assertTrue(player.toString(), runUntil(() -> player.contains(PlayerEvent.Type.COMPLETE), 20000));
        // The first three player events must come in the order PREPARE, BUFFERING, READY; PLAYING
        // is only required to appear somewhere.
        assertEquals(Arrays.asList(PlayerEvent.Type.PREPARE, PlayerEvent.Type.BUFFERING, PlayerEvent.Type.READY),
                player.subList(0, 3));
        assertTrue(player.toString(), player.contains(PlayerEvent.Type.PLAYING));
        // The portrait media is an HLS playlist that ExoPlayer loads with its segment; under
        // Robolectric no video decoder exists, so the track is left unselected and the clock plays.
        assertTrue(server.hits("/media/portrait0.ts").size() > 0);
        // No landscape media is requested, so the portrait rendition is the one that was chosen.
        assertTrue(server.hits("/media/landscape").isEmpty());
        ExoPlayer exo = (ExoPlayer) ((VideoPlayer) adman.getPlayer()).getExoPlayer();
        assertTrue(exo.getCurrentTracks().containsType(C.TRACK_TYPE_VIDEO));
        assertFalse(exo.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_VIDEO));
        // Each tracking URL must be hit within 2 s of its check; the event name is the failure
        // message.
        for (String event : new String[]{"impression", "start", "midpoint", "complete"})
            assertTrue(event, server.awaitHit("/track/m1/" + event, 2000));

        // After the video the voice module listens for the answer; none comes, so the ad ends.
        assertTrue(runUntil(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null, 5000));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertTrue(events.toString(), runUntil(() -> events.contains(AdmanEvent.Type.COMPLETED), 5000));
    }

    @Test
    public void mediaThatFailsToLoadEndsInError() {
        VASTMedia media = new VASTMedia(server.baseUrl() + "/media/portrait.mp4", "video/mp4", 720, 1280);
        List<IAudioPlayer.State> states = new ArrayList<>();
        VideoPlayer player = new VideoPlayer(app, media, media, false, true);
        player.setStateListener(states::add);

        assertTrue(states.toString(), runUntil(() -> states.contains(IAudioPlayer.State.ERROR), 10000));
        player.dispose();
        // Idling lets work posted around dispose run before the next test.
        idle(100);
    }

    private final List<IAudioPlayer.State> states = Collections.synchronizedList(new ArrayList<>());
    private final List<Integer> progress = Collections.synchronizedList(new ArrayList<>());

    /**
     * Builds a player on the portrait HLS playlist and adds both listeners right after
     * construction; progress keeps only the position and drops the duration.
     */
    private VideoPlayer hls(boolean autoplay) {
        VASTMedia media = new VASTMedia(server.baseUrl() + "/media/portrait.m3u8", "application/x-mpegURL", 720, 1280);
        VideoPlayer player = new VideoPlayer(app, media, media, false, autoplay);
        player.setStateListener(states::add);
        player.setProgressListener((position, duration) -> progress.add(position));
        return player;
    }

    /** Seeks to the start and waits until ExoPlayer is ready again. */
    private void rewind(VideoPlayer player) {
        // Clearing first makes the READY check below refer to this seek, not to the first
        // preparation.
        states.clear();
        player.rewind();
        assertTrue(states.toString(), runUntil(() -> states.contains(IAudioPlayer.State.READY), 5000));
    }

    @Test
    public void playedByHandKeepsPlayingThroughASeekAndPauses() {
        // Without autoplay the player waits at READY until play is called.
        VideoPlayer player = hls(false);
        assertTrue(runUntil(() -> player.getState() == IAudioPlayer.State.READY, 10000));
        player.play();
        idle(200);
        rewind(player);
        // play was called by hand, so after the seek the player is expected to be PLAYING again.
        assertEquals(IAudioPlayer.State.PLAYING, player.getState());
        player.pause();
        // pause changes the state at once, with no wait.
        assertEquals(IAudioPlayer.State.PAUSED, player.getState());
        player.dispose();
        idle(100);
    }

    @Test
    public void autoplayedAndPausedStaysPausedThroughASeekWithNoProgress() throws InterruptedException {
        VideoPlayer player = hls(true);
        assertTrue(runUntil(() -> player.getState() == IAudioPlayer.State.PLAYING, 10000));
        idle(200);
        // ready again after the seek, the player plays on: one progress schedule stays
        rewind(player);
        assertEquals(IAudioPlayer.State.PLAYING, player.getState());
        player.pause();
        // progress is cleared after pause. The 700 ms of real time plus idling gives any leftover
        // progress schedule time to fire, and none may report.
        progress.clear();
        Thread.sleep(700);
        idle(40);
        assertTrue(progress.toString(), progress.isEmpty());

        rewind(player);
        idle(200);
        // After the second seek the paused player must not resume: its state is not PLAYING, and
        // ExoPlayer's playWhenReady stays false.
        assertNotEquals(IAudioPlayer.State.PLAYING, player.getState());
        assertFalse(player.getExoPlayer().getPlayWhenReady());
        player.dispose();
        idle(100);
    }

    @Test
    public void endedWithNeedToStartRewindsWithoutPlaying() {
        VideoPlayer player = hls(false);
        // setNeedToStart(true) is the case under test: when playback ends the player reports
        // STOPPED and then comes back to READY with playWhenReady false.
        player.setNeedToStart(true);
        assertTrue(runUntil(() -> player.getState() == IAudioPlayer.State.READY, 10000));
        player.play();
        assertTrue(states.toString(), runUntil(() -> states.contains(IAudioPlayer.State.STOPPED), 10000));
        // The 300 ms idle gives the player time after STOPPED to settle back at READY.
        idle(300);
        assertEquals(IAudioPlayer.State.READY, player.getState());
        assertFalse(player.getExoPlayer().getPlayWhenReady());
        player.dispose();
        idle(100);
    }

    @Test
    public void disposedWithinASecondIsNeverPrepared() {
        VideoPlayer player = hls(false);
        // Disposed straight after it is built, the player still has a null state after 1.5 s, so
        // it never reported any state.
        player.dispose();
        idle(1500);
        assertNull(player.getState());
    }
}
