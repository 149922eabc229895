/*
 * Drives a SilencePlayer of the given duration with a VASTDispatcher attached, so an ad gets
 * impression, quartile, pause, resume, complete and rewind tracking without audio being played. A
 * null dispatcher leaves only the silent playback.
 */
package com.pelrorio.vast;

import com.pelrorio.player.SilencePlayer;

/**
 * A silence player for an ad's duration that sends the ad's tracking as if it played.
 */
public class VASTPlayerSilence extends SilencePlayer {

    private final VASTDispatcher dispatcher;

    public VASTPlayerSilence(int duration, VASTDispatcher dispatcher, boolean autoplay, StateListener stateListener,
                             ProgressListener progressListener, CompleteListener completeListener) {
        super(duration, autoplay, stateListener, progressListener, completeListener);
        this.dispatcher = dispatcher;
    }

    @Override
    protected void onChangeState(State prevState, State nextState) {
        // The superclass handles the state change first, then tracking follows.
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
        // Tracking for completion goes out before super.complete runs.
        if (dispatcher != null)
            dispatcher.onComplete();
        super.complete();
    }

    @Override
    public void rewind() {
        super.rewind();
        if (dispatcher != null)
            dispatcher.dispatch(com.pelrorio.vast.model.VASTEvent.rewind);
    }
}
