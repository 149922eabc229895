package com.pelrorio.adman.voice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.pelrorio.adman.ActionUtil;
import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.ModuleEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.module.BaseAdmanModule;
import com.pelrorio.core.android.ActionIntentStorage;
import com.pelrorio.core.android.AdmanBroadcastReceiver;
import com.pelrorio.core.android.UiThread;
import com.pelrorio.vast.VASTExtension;
import com.pelrorio.vast.model.VASTInline;

import java.util.List;
import java.util.Locale;

/**
 * Voice module: when a voice (or video) ad has played, it listens for the answer with the
 * platform's SpeechRecognizer, matches it against the ad's "positive" and "negative" words, opens
 * the "positiveUrl" on a positive answer, then ends the ad. The view's positive and negative
 * buttons give the answer without listening.
 */
public class AdmanVoice extends BaseAdmanModule implements PlayerEvent.Listener, ControlEvent.Listener,
        RecognitionListener {

    private static final String TAG = "AdmanVoice";

    public static final String ID = "voice";

    /**
     * NONE: no answer is awaited. READY: the recogniser listens. PROCESS: the speech has ended and
     * the answer is being handled.
     */
    public enum State {
        NONE, READY, PROCESS
    }

    private final Context context;
    private State state = State.NONE;
    private SpeechRecognizer recognizer;
    private boolean recording;
    private boolean sendBroadcast;
    private VoiceBroadcastControl receiverControl;

    public AdmanVoice(Context context) {
        this.context = context;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public EventType[] eventTypes() {
        return new EventType[]{PlayerEvent.TYPE, ControlEvent.TYPE};
    }

    public State getState() {
        return state;
    }

    @Override
    public void onPlayerEvent(PlayerEvent event) {
        if (event.getType() != PlayerEvent.Type.COMPLETE)
            return;

        // Adman hears COMPLETE first: a skipped ad is already ended and reset there (no longer
        // playing), so only an ad that played to its end is still current here.
        IAdman adman = getAdman();
        if (isAnswerAd(adman.getCurrentAd()) && adman.isPlaying() && state == State.NONE) {
            state = State.READY;
            UiThread.run(new Runnable() {
                @Override
                public void run() {
                    listen();
                }
            });
        }
    }

    @Override
    public void onControlEvent(ControlEvent event) {
        if (!isAnswerAd(getAdman().getCurrentAd()))
            return;

        switch (event.getType()) {
            case CLICK:
                // The banner of a voice ad is aimed at this module: a tap is a yes.
                if (event.target == ControlEvent.Modules.ADMAN_VOICE)
                    answer(true);
                break;
            case CLICK_POSITIVE:
                answer(true);
                break;
            case CLICK_NEGATIVE:
                answer(false);
                break;
        }
    }

    /**
     * Voice and video ads: Adman leaves their end to this module (see Adman.onPlayerEvent).
     */
    private static boolean isAnswerAd(VASTInline ad) {
        return ad != null && (ad.isVoice() || ad.isVideo());
    }

    private void listen() {
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(this);

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        recognizer.startListening(intent);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        recording = true;
        getAdman().getDispatcher().dispatch(new ModuleEvent(ModuleEvent.Type.RECORD_START, TAG));
        sendVoiceEvent(VoiceEvent.Type.START);
    }

    @Override
    public void onEndOfSpeech() {
        state = State.PROCESS;
        stopRecording();
        sendVoiceEvent(VoiceEvent.Type.STOP);
    }

    @Override
    public void onResults(Bundle results) {
        state = State.PROCESS;
        sendVoiceEvent(VoiceEvent.Type.RESPONSE);

        List<String> texts = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        VASTInline ad = getAdman().getCurrentAd();
        if (texts != null && ad != null) {
            // Guesses come best first; within one, a "no" outweighs a "yes".
            for (String text : texts) {
                if (says(text, ad.extensions.get("negative"))) {
                    answer(false);
                    return;
                }
                if (says(text, ad.extensions.get("positive"))) {
                    answer(true);
                    return;
                }
            }
        }

        Log.d(TAG, "No answer in " + texts);
        sendVoiceEvent(VoiceEvent.Type.FAIL);
        complete();
    }

    @Override
    public void onError(int error) {
        Log.w(TAG, "Recognizer error " + error);
        sendVoiceEvent(VoiceEvent.Type.FAIL);
        complete();
    }

    /**
     * Runs the action of the answer and ends the ad. Only a positive answer opens anything: the
     * ad's positiveUrl, kept in ActionIntentStorage while no activity is displayed.
     */
    private void answer(boolean positive) {
        VASTInline ad = getAdman().getCurrentAd();
        VASTExtension url = ad == null ? null : ad.extensions.get("positiveUrl");
        Log.d(TAG, "Answer: " + (positive ? "positive" : "negative"));

        if (positive && url != null && url.value != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.value.trim()));
            if (ActionIntentStorage.needStorage())
                ActionIntentStorage.add(intent);
            else
                ActionUtil.startActivityWithFirst(context, intent);
        }
        complete();
    }

    private void complete() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        stopRecording();
        state = State.NONE;
        getAdman().getDispatcher().dispatch(new ModuleEvent(ModuleEvent.Type.ADMAN_COMPLETE, TAG));
    }

    private void stopRecording() {
        if (recording) {
            recording = false;
            getAdman().getDispatcher().dispatch(new ModuleEvent(ModuleEvent.Type.RECORD_STOP, TAG));
        }
    }

    /**
     * True when the text holds one of the comma-separated words or phrases as whole words.
     */
    private static boolean says(String text, VASTExtension words) {
        if (text == null || words == null || words.value == null)
            return false;

        String said = " " + normalize(text) + " ";
        for (String word : words.value.split(",")) {
            String expected = normalize(word);
            if (!expected.isEmpty() && said.contains(" " + expected + " "))
                return true;
        }
        return false;
    }

    private static String normalize(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    private void sendVoiceEvent(VoiceEvent.Type type) {
        getAdman().getDispatcher().dispatch(new VoiceEvent(type));

        if (sendBroadcast) {
            Intent intent = new Intent(AdmanBroadcastReceiver.getActionWithFlavor(context, AdmanBroadcastReceiver.FILTER_VOICE));
            intent.setPackage(context.getPackageName());
            intent.putExtra(AdmanBroadcastReceiver.NAME_SENDER, AdmanBroadcastReceiver.MODULE_ADMAN_VOICE);
            intent.putExtra(AdmanBroadcastReceiver.NAME_TYPE, type);
            context.sendBroadcast(intent);
        }
    }

    // The other recogniser callbacks are not needed.
    @Override
    public void onBeginningOfSpeech() { }
    @Override
    public void onRmsChanged(float rmsdB) { }
    @Override
    public void onBufferReceived(byte[] buffer) { }
    @Override
    public void onPartialResults(Bundle partialResults) { }
    @Override
    public void onEvent(int eventType, Bundle params) { }

    //
    // Broadcast
    //

    /**
     * Voice events also go out as broadcasts, and control events aimed at "adman_voice" are taken
     * in. Calling it again first tears down the receiver from the previous call.
     */
    public void initBroadcast() {
        if (receiverControl != null)
            doneBroadcast();

        sendBroadcast = true;
        receiverControl = new VoiceBroadcastControl(context);
        receiverControl.init();
    }

    public void doneBroadcast() {
        sendBroadcast = false;
        if (receiverControl != null) {
            receiverControl.done();
            receiverControl = null;
        }
    }

    class VoiceBroadcastControl extends AdmanBroadcastReceiver {
        VoiceBroadcastControl(Context context) {
            super(context, FILTER_CONTROL, MODULE_ADMAN_VOICE);
        }

        @Override
        public void processReceive(Context context, Intent intent) {
            ControlEvent.Type type = intent != null && intent.hasExtra(NAME_TYPE) ? (ControlEvent.Type) intent.getSerializableExtra(NAME_TYPE) : null;
            // Untargeted commands already reach Adman through its own receiver.
            if (type == null || getAdman() == null || !MODULE_ADMAN_VOICE.equals(intent.getStringExtra(NAME_TARGET)))
                return;

            // Dispatched, so that Adman handles play, pause and skip of the voice ad and this
            // module its answers.
            getAdman().getDispatcher().dispatch(new ControlEvent(type, ControlEvent.Modules.ADMAN_VOICE));
        }
    }
}
