/*
 * A main-looper Handler drives the player. The constructor posts the PREPARE and READY step, and
 * play() posts the tick, which reschedules itself until the end; pause, stop, complete and dispose
 * remove it. Position is computed from elapsed uptime rather than counted per tick, so getPosition
 * is exact between ticks. Subclasses observe transitions and progress through the two protected
 * hooks.
 */
package com.pelrorio.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Plays nothing for a given duration in ms, with the states, progress and completion of a real
 * player. It runs on the main thread: PREPARE and READY are reported right after construction,
 * progress every second while playing.
 */
public class SilencePlayer implements IAudioPlayer {

    private static final int TICK_MS = 1000;

    protected final int duration;
    private final boolean autoplay;
    private StateListener stateListener;
    private ProgressListener progressListener;
    private CompleteListener completeListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private State state;
    private float volume = 1.0f;
    private int position;
    /**
     * This is the uptime in ms when position was last advanced; it only counts while PLAYING.
     */
    private long resumedAt;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updatePosition();
            onChangeProgress(position, duration);
            if (progressListener != null)
                progressListener.onProgressChange(position, duration);
            if (position >= duration)
                complete();
            else
                handler.postDelayed(this, Math.min(TICK_MS, duration - position));
        }
    };

    public SilencePlayer(int duration, boolean autoplay, StateListener stateListener,
                         ProgressListener progressListener, CompleteListener completeListener) {
        this.duration = duration;
        this.autoplay = autoplay;
        this.stateListener = stateListener;
        this.progressListener = progressListener;
        this.completeListener = completeListener;

        // The step is posted rather than run in place, so READY and autoplay happen after the
        // constructor has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                changeState(State.PREPARE);
                changeState(State.READY);
                if (SilencePlayer.this.autoplay)
                    play();
            }
        });
    }

    private void updatePosition() {
        if (state == State.PLAYING) {
            long now = SystemClock.uptimeMillis();
            // Elapsed uptime is added and clamped at duration, e.g. position 1000, resumedAt 5000
            // and now 5800 give 1800; moving resumedAt to now keeps an interval from being counted
            // twice.
            position = (int) Math.min(duration, position + now - resumedAt);
            resumedAt = now;
        }
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        return null;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public int getPosition() {
        updatePosition();
        return position;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
    }

    @Override
    public boolean isDispatchEnabled() {
        return false;
    }

    @Override
    public void setDispatchEnabled(boolean enabled) {
    }

    @Override
    public void play() {
        if (state == State.READY || state == State.PAUSED) {
            // The baseline is set before entering PLAYING, so the first tick measures from this
            // moment.
            resumedAt = SystemClock.uptimeMillis();
            changeState(State.PLAYING);
            handler.post(tick);
        }
    }

    @Override
    public void pause() {
        if (state == State.PLAYING) {
            // This saves the elapsed time before leaving PLAYING, after which updatePosition no
            // longer advances.
            updatePosition();
            handler.removeCallbacks(tick);
            changeState(State.PAUSED);
        }
    }

    @Override
    public void resume() {
        play();
    }

    @Override
    public void rewind() {
        if (state == State.PLAYING || state == State.PAUSED) {
            position = 0;
            resumedAt = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void stop() {
        if (state == State.PLAYING || state == State.PAUSED) {
            handler.removeCallbacks(tick);
            changeState(State.STOPPED);
        }
    }

    @Override
    public void complete() {
        // Unlike stop(), this works from any state, and the listener is called even when the
        // player was already STOPPED.
        handler.removeCallbacks(tick);
        changeState(State.STOPPED);
        if (completeListener != null)
            completeListener.onComplete();
    }

    @Override
    public void dispose() {
        // The listeners are cleared first, so the STOPPED transition from stop() is not reported.
        stateListener = null;
        progressListener = null;
        completeListener = null;
        stop();
        // This also drops the constructor's pending READY step if it has not run yet.
        handler.removeCallbacksAndMessages(null);
    }

    protected void changeState(State state) {
        // A repeated state is dropped, and the hook sees the old state before the field changes.
        if (this.state != state) {
            onChangeState(this.state, state);
            this.state = state;
            if (stateListener != null)
                stateListener.onStateChange(state);
        }
    }

    protected void onChangeState(State prevState, State nextState) {
    }

    protected void onChangeProgress(int position, int duration) {
    }
}
