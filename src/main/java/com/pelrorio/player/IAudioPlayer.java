package com.pelrorio.player;

import android.media.MediaPlayer;

/**
 * Common face of the ad players: state, progress in milliseconds and playback controls.
 */
public interface IAudioPlayer {

    enum State {
        PREPARE,
        READY,
        BUFFERING,
        PLAYING,
        PAUSED,
        STOPPED,
        ERROR
    }

    interface StateListener {
        void onStateChange(State state);
    }

    interface ProgressListener {
        void onProgressChange(int position, int duration);
    }

    interface CompleteListener {
        void onComplete();
    }

    /**
     * The platform player behind this one, or null where there is none.
     */
    MediaPlayer getMediaPlayer();

    State getState();

    int getPosition();

    int getDuration();

    float getVolume();

    void setVolume(float volume);

    boolean isDispatchEnabled();

    void setDispatchEnabled(boolean enabled);

    void play();

    void pause();

    void resume();

    void rewind();

    void stop();

    void complete();

    void dispose();
}
