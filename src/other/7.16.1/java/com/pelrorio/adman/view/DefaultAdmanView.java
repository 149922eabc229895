/*
 * Shows an ad view that switches to a voice layout when the current ad is a voice ad, and sends
 * taps on its positive and negative response buttons to the "voice" module as actions. Voice
 * events show or hide the response container and the progress indicator, and voiceRunning carries
 * state from START to STOP. Tapping the close view first runs the base click handling, then adds
 * an overlay to the target view, which close() removes again.
 */
package com.pelrorio.adman.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.voice.AdmanVoice;
import com.pelrorio.adman.voice.VoiceEvent;
import com.pelrorio.vast.model.VASTInline;

public class DefaultAdmanView extends BaseAdmanView implements VoiceEvent.Listener {

    protected View overlay;
    private boolean voiceRunning;

    public DefaultAdmanView(Context context) {
        super(context);
    }

    public EventType[] eventTypes() {
        return new EventType[] {PlayerEvent.TYPE, VoiceEvent.TYPE};
    }

    protected void defineIds() {
        landscapeLayoutId = R.layout.adman_landscape;
        portraitLayoutId = R.layout.adman_portrait;
        bannerViewId = R.id.adman_banner;
        restartViewId = R.id.adman_restart;
        playViewId = R.id.adman_play;
        pauseViewId = R.id.adman_pause;
        leftViewId = R.id.adman_left;
        closeViewId = R.id.adman_close;
    }

    @Override
    protected int getLayoutId() {
        // There is no current ad before one is loaded, so the null check lets that case fall
        // through to the base layout choice.
        VASTInline ad = getAdman().getCurrentAd();
        if(ad != null && ad.isVoice()) {
            return R.layout.adman_voice_portrait;
        }
        return super.getLayoutId();
    }

    @Override
    protected void prepareView() {
        super.prepareView();

        // The lookup gives null when the inflated layout has no such view, so listeners are
        // attached only where the buttons exist.
        View positiveButton = view.findViewById(R.id.adman_response_positive);
        if(positiveButton != null) {
            positiveButton.setOnClickListener(this);
        }

        View negativeButton = view.findViewById(R.id.adman_response_negative);
        if(negativeButton != null) {
            negativeButton.setOnClickListener(this);
        }
    }

    protected void showOverlay() {
        // Because of this guard, repeated close taps add only one overlay.
        if(overlay == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            overlay = inflater.inflate(R.layout.adman_overlay, null, false);
            getTarget().addView(overlay);
        }
    }

    protected void hideOverlay() {
        if(overlay != null) {
            getTarget().removeView(overlay);
            // Clearing the field lets a later showOverlay inflate and add a new overlay.
            overlay = null;
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.adman_response_positive) {
            // The cast assumes the module registered as "voice" is an AdmanVoice.
            AdmanVoice voice = (AdmanVoice) getAdman().getModule("voice");
            voice.runAction("positive");
        } else if(v.getId() == R.id.adman_response_negative) {
            AdmanVoice voice = (AdmanVoice) getAdman().getModule("voice");
            voice.runAction("negative");
        } else {
            super.onClick(v);

            if(v.getId() == closeViewId) {
                showOverlay();
            }
        }
    }

    @Override
    public void close() {
        // The base close runs before the overlay is removed from the target.
        super.close();
        hideOverlay();
    }

    @Override
    public void onVoiceEvent(VoiceEvent event) {
        switch (event.getType()) {
            case START:
                view.findViewById(R.id.adman_response_container).setVisibility(View.VISIBLE);
                this.voiceRunning = true;
                break;
            case STOP:
                // Progress is shown only after a START, so a STOP with no START leaves the
                // progress view as it was.
                if (this.voiceRunning) {
                    view.findViewById(R.id.adman_voice_progress).setVisibility(View.VISIBLE);
                    this.voiceRunning = false;
                }
                view.findViewById(R.id.adman_response_container).setVisibility(View.INVISIBLE);
                break;
            case RESPONSE:
            // A response and a failure both end the interaction, so both views are hidden and the
            // flag is cleared.
            case FAIL:
                view.findViewById(R.id.adman_response_container).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.adman_voice_progress).setVisibility(View.INVISIBLE);
                this.voiceRunning = false;
                break;
        }
    }
}
