/*
 * Tests Adman's controls while an ad is playing. Each test builds its Adman through started, which
 * records events before start and then drives the main looper until STARTED, so the ad is already
 * playing when the test's own calls begin. The shared events field always holds the list for the
 * Adman started most recently. Assertions check three things: the player's state and volume, the
 * AdmanEvent types recorded, and the tracking requests that AdServerStub receives while the test's
 * looper clock advances.
 */
package com.pelrorio.adman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.player.SilencePlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class AdmanControlsTest extends AdmanTestBase {

    /**
     * Each call to started reassigns this field, and so do the direct record calls. After a second
     * Adman is started, the field no longer shows the first Adman's events.
     */
    private List<AdmanEvent.Type> events;

    /**
     * Parameters are set before start so that they apply to this run, and the recorder is attached
     * before start so that the earliest events are not lost. The result comes back only after
     * STARTED has been seen, within 10000 ms of wall time.
     */
    private Adman started(int site, Bundle parameters) {
        Adman adman = new Adman(app, request(site, AdmanRequest.Type.AUDIO));
        adman.setParameters(parameters);
        events = record(adman);
        adman.start();
        // The recorded list is the failure message, so a timeout shows how far the ad got.
        assertTrue(events.toString(), runUntil(() -> events.contains(AdmanEvent.Type.STARTED), 10000));
        return adman;
    }

    /**
     * Once a skip or a reset has happened, getPlayer returns null (the tests assert this), so
     * calling this helper afterwards throws a NullPointerException.
     */
    private static IAudioPlayer.State state(Adman adman) {
        return adman.getPlayer().getState();
    }

    @Test
    public void pausePlayRestartCloseVolumeSkipAndReset() {
        Adman adman = started(1, null);
        adman.pause();
        assertEquals(IAudioPlayer.State.PAUSED, state(adman));
        adman.play();
        assertEquals(IAudioPlayer.State.PLAYING, state(adman));
        // Tracking requests arrive on the server asynchronously, so each check waits up to 2 s for
        // its path to be hit.
        assertTrue(server.awaitHit("/track/a1/pause", 2000));
        assertTrue(server.awaitHit("/track/a1/resume", 2000));

        // Idling 2000 ms moves playback well past 1000 ms. A position below 1000 after only 100 ms
        // more can then only come from RESTART seeking back near the start.
        idle(2000);
        adman.getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.RESTART));
        idle(100);
        assertTrue(adman.getPlayer().getPosition() < 1000);

        adman.pause();
        // Here a CLOSE dispatched right after a pause is expected to leave the player PLAYING, not
        // to end the ad.
        adman.getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLOSE));
        assertEquals(IAudioPlayer.State.PLAYING, state(adman));

        adman.setVolume(0.3f);
        // A delta of 0 demands exact float equality, so the 0.3f volume must come back unchanged.
        assertEquals(0.3f, adman.getPlayer().getVolume(), 0);

        // A skip must produce SKIPPED and never COMPLETED, must send the skip tracking request,
        // and must release the player.
        adman.skip();
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.SKIPPED), 5000));
        assertFalse(events.contains(AdmanEvent.Type.COMPLETED));
        assertTrue(server.awaitHit("/track/a1/skip", 2000));
        assertNull(adman.getPlayer());

        // A second Adman on the same site, used to check that reset clears the player, the current
        // ad and the playing flag.
        Adman other = started(1, null);
        other.reset();
        assertNull(other.getPlayer());
        assertNull(other.getCurrentAd());
        assertFalse(other.isPlaying());
    }

    @Test
    public void audioFocusChangesDriveThePlayer() {
        Adman adman = started(1, null);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting the ad is expected to request transient audio focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);

        // Focus changes are fed in directly. A transient loss pauses, ducking sets the volume to
        // 0.5, and a regained focus resumes playback at volume 1.
        adman.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(IAudioPlayer.State.PAUSED, state(adman));
        adman.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.5f, adman.getPlayer().getVolume(), 0);
        adman.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(IAudioPlayer.State.PLAYING, state(adman));
        assertEquals(1f, adman.getPlayer().getVolume(), 0);
        // A permanent loss ends the ad as a skip, which is confirmed by SKIPPED.
        adman.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.SKIPPED), 5000));

        // With adman.need_audio_focus set to false, no new focus request may be made, so the
        // shadow's last request must still be the same object as before.
        Object lastRequest = shadowOf(audio).getLastAudioFocusRequest();
        Bundle noFocus = new Bundle();
        noFocus.putBoolean("adman.need_audio_focus", false);
        started(1, noFocus);
        assertSame(lastRequest, shadowOf(audio).getLastAudioFocusRequest());
    }

    @Test
    public void openAndUntargetedClickTrackAndOpenTheClickThrough() {
        Adman adman = started(1, null);
        // open is expected to launch an activity whose data is the landing page of ad a1.
        adman.open();
        assertEquals(server.baseUrl() + "/landing/a1", shadowOf(app).getNextStartedActivity().getDataString());
        // A CLICK addressed to the ADMAN_VOICE module must not open anything.
        adman.getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLICK, ControlEvent.Modules.ADMAN_VOICE));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A CLICK with no target module opens an ACTION_VIEW intent.
        adman.getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLICK));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // runUntil returns as soon as the count reaches two, so a click request arriving later
        // would not fail the test.
        assertTrue(runUntil(() -> server.hits("/track/a1/click").size() == 2, 3000));
    }

    /**
     * The listener goes straight onto the dispatcher and is added before start, so it sees every
     * PlayerEvent of the run. Unlike record, the list is not synchronized.
     */
    private List<PlayerEvent.Type> playerEvents(Adman adman) {
        List<PlayerEvent.Type> list = new ArrayList<>();
        adman.getDispatcher().addListener(PlayerEvent.TYPE, (PlayerEvent.Listener) event -> list.add(event.getType()));
        return list;
    }

    @Test
    public void skipOffsetGivesSkippableElseDefaultCloseable() {
        Adman adman = new Adman(app, request(2, AdmanRequest.Type.AUDIO));
        List<PlayerEvent.Type> skippable = playerEvents(adman);
        events = record(adman);
        adman.start();
        // Site 2 serves two ads back to back, and COMPLETED comes only after both.
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.COMPLETED), 20000));
        // b1 has a 2 s skip offset, b2 none: the default 5 s is longer than its 4 s media
        assertEquals(1, skippable.stream().filter(PlayerEvent.Type.SKIPPABLE::equals).count());
        // The second half of the test swaps in 8000 ms media, so the default offset of 5 s now
        // falls inside the ad and ad a1 must report CLOSEABLE exactly once. The provider set here
        // lasts only until the next test's setup.
        assertFalse(skippable.contains(PlayerEvent.Type.CLOSEABLE));

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 50));
        adman = new Adman(app, request(1, AdmanRequest.Type.AUDIO));
        List<PlayerEvent.Type> closeable = playerEvents(adman);
        events = record(adman);
        adman.start();
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.COMPLETED), 20000));
        assertEquals(1, closeable.stream().filter(PlayerEvent.Type.CLOSEABLE::equals).count());
    }

    @Test
    public void silencePlayerPlaysTheAdsDurationWithTracking() {
        Bundle silence = new Bundle();
        // This parameter makes Adman use a SilencePlayer in place of the media player.
        silence.putBoolean("adman.need_silence_player", true);
        Adman adman = started(1, silence);
        assertTrue(adman.getPlayer() instanceof SilencePlayer);
        // Media lasts MEDIA_MS, which is 4000 ms. Completion after more than 9000 ms of clock
        // therefore shows that the silence runs for a length other than the shadowed media's,
        // while the quartile and complete tracking requests are still sent.
        idle(9000);
        assertFalse(events.contains(AdmanEvent.Type.COMPLETED));
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.COMPLETED), 5000));
        assertTrue(server.awaitHit("/track/a1/thirdQuartile", 2000));
        assertTrue(server.awaitHit("/track/a1/complete", 2000));
    }

    @Test
    public void vastValidityHistoryAndCanShow() {
        // Sites 1 and 5 are passed as two requests. Only one VAST ends up in the history, that of
        // ad a1, and both sites together cause a single VAST request.
        Adman adman = new Adman(app, new AdmanRequest[]{request(1, AdmanRequest.Type.AUDIO), request(5, AdmanRequest.Type.AUDIO)});
        events = record(adman);
        adman.preload();
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.READY), 10000));
        assertEquals(1, adman.getVASTHistory().size());
        assertEquals("a1", adman.getVASTHistory().get(0).ads.get(0).id);

        adman.play();
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.STARTED), 5000));
        assertEquals(1, server.hits("/v2/vast/").size());
        adman.reset();

        Bundle lifetime = new Bundle();
        // With a lifetime of 0, a preloaded VAST is stale almost at once. After 500 ms of idling,
        // hasValidVAST is false, and play has to fetch a third VAST.
        lifetime.putLong("adman.vast_lifetime", 0);
        adman.setParameters(lifetime);
        adman.preload();
        assertTrue(runUntil(() -> server.hits("/v2/vast/").size() == 2, 5000));
        idle(500);
        assertFalse(adman.hasValidVAST());
        adman.play();
        assertTrue(runUntil(() -> server.hits("/v2/vast/").size() == 3, 5000));

        // sendCanShow is expected to send one can_show request per site in the request array.
        adman.sendCanShow();
        assertTrue(server.awaitHit("/v2/stat/can_show?site_id=1", 2000));
        assertTrue(server.awaitHit("/v2/stat/can_show?site_id=5", 2000));
    }
}
