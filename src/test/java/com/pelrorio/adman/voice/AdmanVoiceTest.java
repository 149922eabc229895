/*
 * Robolectric tests for the voice module, each run through a full voice ad. Before each test the
 * static intent storage is cleared and an activity controller is set up; AdmanVoice gets its
 * broadcast receiver and is bound, and both voice events and Adman events are recorded. listening
 * starts the ad, waits until the module is READY before the ad completes, and returns the shadow
 * recogniser, which the test drives with results, errors or end of speech. Tests check the
 * recorded voice events, the URL opened, tracking hits and voice broadcasts, answers given by
 * control events or broadcasts, the wait for a resumed activity, skipping, and a denied microphone
 * permission.
 */
package com.pelrorio.adman.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.AdmanTestBase;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.core.android.ActionIntentStorage;
import com.pelrorio.core.android.AdmanBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class AdmanVoiceTest extends AdmanTestBase {

    private ActivityController<Activity> activity;
    private Adman adman;
    private AdmanVoice voice;
    private List<AdmanEvent.Type> events;
    private final List<VoiceEvent.Type> voiceEvents = new ArrayList<>();

    @Before
    public void bindVoice() throws Exception {
        // The storage is static: a fresh one follows this test's application.
        java.lang.reflect.Field storage = ActionIntentStorage.class.getDeclaredField("storage");
        storage.setAccessible(true);
        // Setting the field to null leaves the storage to be built again on its next use.
        storage.set(null, null);

        activity = Robolectric.buildActivity(Activity.class).setup();
        adman = new Adman(activity.get(), request(6, AdmanRequest.Type.VOICE));
        voice = new AdmanVoice(activity.get());
        voice.initBroadcast();
        adman.bindModule(voice);
        adman.getDispatcher().addListener(VoiceEvent.TYPE, (VoiceEvent.Listener) e -> voiceEvents.add(e.getType()));
        events = record(adman);
    }

    /** Plays the voice ad to its end; returns the recogniser once it listens. */
    private ShadowSpeechRecognizer listening() {
        adman.start();
        assertTrue(events.toString(), runUntil(() -> voice.getState() == AdmanVoice.State.READY, 20000));
        // The module reaches READY while the ad has not yet completed, so listening happens before
        // COMPLETED.
        assertFalse(events.contains(AdmanEvent.Type.COMPLETED));
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle said(String text) {
        Bundle results = new Bundle();
        // The recogniser's result list holds a single candidate string.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return results;
    }

    private void assertCompleted() {
        assertTrue(events.toString(), runUntil(() -> events.contains(AdmanEvent.Type.COMPLETED), 5000));
        // After completion the module is back in state NONE.
        assertEquals(AdmanVoice.State.NONE, voice.getState());
    }

    @Test
    public void positiveAnswerOpensThePositiveUrlThenTheAdCompletes() {
        ShadowSpeechRecognizer recognizer = listening();
        recognizer.triggerOnReadyForSpeech(new Bundle());
        idle(20);
        // Voice recording is reported between ready-for-speech and end of speech; after end of
        // speech the module waits in PROCESS for results.
        assertTrue(adman.isVoiceRecording());
        recognizer.triggerOnEndOfSpeech();
        idle(20);
        assertFalse(adman.isVoiceRecording());
        assertEquals(AdmanVoice.State.PROCESS, voice.getState());
        recognizer.triggerOnResults(said("Sure, tell me more"));

        assertCompleted();
        // START, STOP and then RESPONSE are dispatched, and the positive phrase opens the positive
        // landing URL.
        assertEquals(Arrays.asList(VoiceEvent.Type.START, VoiceEvent.Type.STOP, VoiceEvent.Type.RESPONSE), voiceEvents);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.baseUrl() + "/landing/v1/positive", opened.getDataString());
        assertTrue(server.awaitHit("/track/v1/complete", 2000));
        // Each voice event is also broadcast on FILTER_VOICE, with its type in the type extra and
        // in the same order.
        List<Object> broadcast = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> AdmanBroadcastReceiver.FILTER_VOICE.equals(i.getAction()))
                .map(i -> i.getSerializableExtra("type")).collect(Collectors.toList());
        assertEquals(new ArrayList<Object>(voiceEvents), broadcast);
    }

    @Test
    public void negativeAnswerOpensNothing() {
        // Results delivered without ready-for-speech or end of speech give only RESPONSE, and the
        // negative phrase opens nothing.
        listening().triggerOnResults(said("no thanks"));

        assertCompleted();
        assertEquals(Arrays.asList(VoiceEvent.Type.RESPONSE), voiceEvents);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noUsableAnswerFailsAndTheAdStillCompletes() {
        // A recognition error gives FAIL, and the ad still completes.
        listening().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertCompleted();
        assertEquals(Arrays.asList(VoiceEvent.Type.FAIL), voiceEvents);

        // The lists are cleared so that the second listening call, which starts a new ad on the
        // same Adman, is checked on its own.
        events.clear();
        voiceEvents.clear();
        listening().triggerOnResults(said("maybe later"));
        assertCompleted();
        // An answer that matches neither side gives RESPONSE and then FAIL, and opens nothing.
        assertEquals(Arrays.asList(VoiceEvent.Type.RESPONSE, VoiceEvent.Type.FAIL), voiceEvents);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void buttonsAnswerWithoutListening() {
        adman.start();
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.STARTED), 10000));
        // A CLICK_NEGATIVE control event answers without any speech and completes the ad.
        adman.getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLICK_NEGATIVE));
        assertCompleted();
        assertNull(shadowOf(app).getNextStartedActivity());

        events.clear();
        adman.start();
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.STARTED), 10000));
        // The same answer can also arrive as a FILTER_CONTROL broadcast, limited to the app's
        // package, with type and target extras.
        Intent click = new Intent(AdmanBroadcastReceiver.FILTER_CONTROL).setPackage(app.getPackageName())
                .putExtra("type", ControlEvent.Type.CLICK_POSITIVE).putExtra("target", "adman_voice");
        app.sendBroadcast(click);
        assertCompleted();
        assertEquals(server.baseUrl() + "/landing/v1/positive", shadowOf(app).getNextStartedActivity().getDataString());
        // No recogniser was ever created and no voice event was sent.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertTrue(voiceEvents.isEmpty());
    }

    @Test
    public void positiveIntentWaitsUntilAnActivityResumes() throws InterruptedException {
        ShadowSpeechRecognizer recognizer = listening();
        // The storage sees no activity displayed from the second stop on. ON_RESUMED is set on a
        // timer thread, so the second stop waits for it.
        activity.pause().stop().restart().resume();
        Thread.sleep(300);
        activity.pause().stop();
        // With the activity stopped, a positive answer completes the ad but opens nothing yet.
        recognizer.triggerOnResults(said("yes"));
        assertCompleted();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the activity resumes, the stored intent is started; the test polls for it.
        activity.restart().resume();
        assertTrue(runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        assertEquals(server.baseUrl() + "/landing/v1/positive", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void skippedVoiceAdEndsWithoutListening() {
        adman.start();
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.STARTED), 10000));
        adman.skip();
        assertTrue(events.toString(), runUntil(() -> events.contains(AdmanEvent.Type.SKIPPED), 5000));
        // Skipping during playback ends the ad without a recogniser ever being created.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(AdmanVoice.State.NONE, voice.getState());
    }

    @Test
    public void voiceAdWithoutRecordAudioFails() {
        // With RECORD_AUDIO denied, the voice ad fails and never reaches STARTED.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        adman.start();
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.FAILED), 10000));
        assertFalse(events.contains(AdmanEvent.Type.STARTED));
    }
}
