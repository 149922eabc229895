/*
 * Runs the AudioPlayer with a VASTDispatcher attached: the player's state changes, progress ticks,
 * completion and rewind are forwarded to the dispatcher. A null dispatcher plays the ad without
 * any tracking.
 */
package com.pelrorio.vast;

import android.content.Context;
import android.media.AudioManager;

import com.pelrorio.player.AudioPlayer;

/**
 * Plays an audio ad through MediaPlayer and sends its VAST tracking.
 */
public class VASTPlayer extends AudioPlayer {

    private final VASTDispatcher dispatcher;

    public VASTPlayer(Context context, String url, VASTDispatcher dispatcher, boolean autoplay, StateListener stateListener,
                      ProgressListener progressListener, CompleteListener completeListener) {
        super(context, url, autoplay, AudioManager.STREAM_MUSIC, stateListener, progressListener, completeListener);
        this.dispatcher = dispatcher;
    }

    @Override
    protected void onChangeState(State prevState, State nextState) {
        // The superclass handling runs before the dispatcher sees the change.
        super.onChangeState(prevState, nextState);
        if (dispatcher != null)
            dispatcher.onStateChange(prevState, nextState);
    }

    @Override
    protected void onChangeProgress(int position, int duration) {
        if (dispatcher != null)
            dispatcher.onProgress(position, duration);
    }

    @Override
    public void complete() {
        // Quartiles and complete are sent before the superclass completes the player.
        if (dispatcher != null)
            dispatcher.onComplete();
        super.complete();
    }

    @Override
    public void rewind() {
        // rewind is sent after the superclass has rewound, and on every call.
        super.rewind();
        if (dispatcher != null)
            dispatcher.dispatch(com.pelrorio.vast.model.VASTEvent.rewind);
    }
}
