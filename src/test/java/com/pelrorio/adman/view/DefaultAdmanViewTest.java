/*
 * Robolectric tests for the default audio ad view. start builds a fresh activity and Adman and
 * binds a DefaultAdmanView, plus an AdmanVoice when the request type has voice set; it then
 * records ViewEvent types and starts playback. Tests poll the activity's view tree by id: shown
 * means present and VISIBLE, and landscape is read from the orientation of the banner's parent
 * LinearLayout. They cover a plain audio ad's controls, banner, progress and links, a skippable
 * ad, the delayed close button, a rebuild after rotation, and the voice layout with its mic
 * indicator.
 */
package com.pelrorio.adman.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.AdmanTestBase;
import com.pelrorio.adman.view.core.AdmanBannerView;
import com.pelrorio.adman.view.generic.DefaultAdmanView;
import com.pelrorio.adman.voice.AdmanVoice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultAdmanViewTest extends AdmanTestBase {

    private Activity activity;
    private Adman adman;
    private AdmanVoice voice;
    /**
     * The list is shared by each test's listener and by the runUntil polls; synchronizedList
     * guards each add and contains call.
     */
    private final List<ViewEvent.Type> viewEvents = Collections.synchronizedList(new ArrayList<>());

    private void start(int site, AdmanRequest.Type type) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adman = new Adman(activity, request(site, type));
        adman.bindModule(new DefaultAdmanView(activity));
        // type.voice decides whether the voice module is bound, and the voice test needs that
        // module to reach READY.
        if (type.voice) {
            voice = new AdmanVoice(activity);
            adman.bindModule(voice);
        }
        adman.getDispatcher().addListener(ViewEvent.TYPE, (ViewEvent.Listener) event -> viewEvents.add(event.getType()));
        adman.start();
    }

    private boolean shown(int id) {
        View view = activity.findViewById(id);
        // A view that is absent counts as not shown, so the checks still hold after the layout is
        // removed.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private boolean landscape() {
        // The banner's parent is HORIZONTAL in the landscape layout and vertical otherwise.
        return ((LinearLayout) activity.findViewById(R.id.adman_banner).getParent()).getOrientation() == LinearLayout.HORIZONTAL;
    }

    @Test
    public void showsAudioAdWithControlsBannerProgressAndLinkThenCloses() {
        start(1, AdmanRequest.Type.AUDIO);
        assertTrue(runUntil(() -> viewEvents.contains(ViewEvent.Type.SHOW), 10000));
        assertFalse(landscape());
        assertEquals("Visit the shop", ((TextView) activity.findViewById(R.id.adman_text)).getText().toString());
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.adman_banner)).getChildAt(0) instanceof AdmanBannerView);
        // A non-skippable ad shows pause and restart while it plays, with play hidden.
        assertTrue(shown(R.id.adman_pause) && shown(R.id.adman_restart) && !shown(R.id.adman_play));

        adman.pause();
        // pause and play go through Adman, and the view swaps the buttons to match.
        assertTrue(runUntil(() -> shown(R.id.adman_play) && !shown(R.id.adman_pause), 10000));
        adman.play();
        assertTrue(runUntil(() -> shown(R.id.adman_pause) && !shown(R.id.adman_play), 10000));
        idle(500);
        // After a short idle, the duration label reads 00:04 and the seek bar's maximum equals
        // MEDIA_MS.
        assertEquals("00:04", ((TextView) activity.findViewById(R.id.adman_duration)).getText().toString());
        assertEquals(MEDIA_MS, ((SeekBar) activity.findViewById(R.id.adman_progress)).getMax());

        activity.findViewById(R.id.adman_text).performClick();
        // Clicking the ad text opens the ad's landing URL.
        assertEquals(server.baseUrl() + "/landing/a1", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.adman_about).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals("https://pelrorio.com", about.getDataString());

        assertTrue(runUntil(() -> viewEvents.contains(ViewEvent.Type.CLOSE), 15000));
        idle(100);
        // After CLOSE the whole layout is removed, so its text view can no longer be found.
        assertNull(activity.findViewById(R.id.adman_text));
    }

    @Test
    public void skippableAdShowsCloseThatSkipsAndNoControls() {
        start(2, AdmanRequest.Type.AUDIO);
        // For site 2 the close button is shown, while pause and restart are not.
        assertTrue(runUntil(() -> shown(R.id.adman_close), 10000));
        assertTrue(!shown(R.id.adman_pause) && !shown(R.id.adman_restart));
        activity.findViewById(R.id.adman_close).performClick();
        // Close acts as a skip: the first ad's skip is tracked and the next ad starts.
        assertTrue(runUntil(() -> server.hits("/track/b1/skip").size() == 1 && !server.hits("/track/b2/start").isEmpty(), 10000));
    }

    @Test
    public void closeShowsOnceTheAdIsCloseableAndClosesTheViewOnly() {
        // The shadow media player reports a 7000 ms duration with a 50 ms preparation delay, so
        // the ad plays long enough for the close button to appear partway through.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7000, 50));
        start(1, AdmanRequest.Type.AUDIO);
        assertTrue(runUntil(() -> viewEvents.contains(ViewEvent.Type.SHOW), 10000));
        // The close button starts hidden and appears once the ad becomes closeable.
        assertFalse(shown(R.id.adman_close));
        assertTrue(runUntil(() -> shown(R.id.adman_close), 10000));

        activity.findViewById(R.id.adman_close).performClick();
        idle(100);
        // Closing removes only the view; playback keeps going.
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertTrue(adman.isPlaying());
    }

    @Test
    public void landscapeLayoutAndRebuildAfterRotation() {
        // The +land qualifier is set before start, so the view is first built in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        start(1, AdmanRequest.Type.AUDIO);
        assertTrue(runUntil(() -> viewEvents.contains(ViewEvent.Type.SHOW), 10000));
        assertTrue(landscape());

        RuntimeEnvironment.setQualifiers("+port");
        ((IAdmanView) adman.getModule(DefaultAdmanView.ID)).rebuild();
        idle(100);
        assertEquals(2, Collections.frequency(viewEvents, ViewEvent.Type.SHOW));
        assertFalse(landscape());
    }

    @Test
    public void voiceAdShowsVoiceLayoutAndMicWhileListening() {
        start(6, AdmanRequest.Type.VOICE);
        assertTrue(runUntil(() -> viewEvents.contains(ViewEvent.Type.SHOW), 10000));
        // The voice layout has a response container, and its mic indicator stays hidden until
        // listening starts.
        assertTrue(activity.findViewById(R.id.adman_response_container) != null && !shown(R.id.adman_mic_active));

        assertTrue(runUntil(() -> voice.getState() == AdmanVoice.State.READY, 15000));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Ready-for-speech shows the mic indicator and the response container without closing the
        // view.
        recognizer.triggerOnReadyForSpeech(new Bundle());
        assertTrue(runUntil(() -> shown(R.id.adman_mic_active) && shown(R.id.adman_response_container), 10000));
        assertFalse(viewEvents.contains(ViewEvent.Type.CLOSE));

        // A no-match error ends the voice exchange, and the view then closes.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertTrue(runUntil(() -> viewEvents.contains(ViewEvent.Type.CLOSE), 10000));
    }
}
