/*
 * Drives a VideoPlayer with portrait and landscape media and a VASTDispatcher attached: state
 * changes, progress, completion and rewind are passed on so the ad's VAST tracking goes out while
 * it plays. Either media comes from the selector and may differ by orientation; a null dispatcher
 * plays without tracking.
 */
package com.pelrorio.vast;

import android.content.Context;
import android.media.AudioManager;

import com.pelrorio.player.VideoPlayer;
import com.pelrorio.vast.model.VASTMedia;

/**
 * Plays a video ad through VideoPlayer (ExoPlayer) and sends its VAST tracking.
 */
public class VASTVideoPlayer extends VideoPlayer {

    private final VASTDispatcher dispatcher;

    public VASTVideoPlayer(Context context, VASTMedia portrait, VASTMedia landscape, boolean hasNext, VASTDispatcher dispatcher,
                           boolean autoplay, StateListener stateListener,
                           ProgressListener progressListener, CompleteListener completeListener) {
        super(context, portrait, landscape, hasNext, autoplay, AudioManager.STREAM_MUSIC, stateListener, progressListener, completeListener);
        this.dispatcher = dispatcher;
    }

    @Override
    protected void onChangeState(State prevState, State nextState) {
        // Superclass state handling runs before tracking.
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
        if (dispatcher != null)
            dispatcher.onComplete();
        super.complete();
    }

    @Override
    public void rewind() {
        // The rewind event goes out after the superclass rewinds.
        super.rewind();
        if (dispatcher != null)
            dispatcher.dispatch(com.pelrorio.vast.model.VASTEvent.rewind);
    }
}
