/*
 * Wraps one MediaPlayer in a state machine (null, PREPARE, READY, PLAYING, PAUSED, STOPPED, ERROR)
 * and reports changes, progress and completion to optional listeners. The constructor sets up the
 * player and starts preparation on a new thread; prepareAsync ends in onPrepared, which sets READY
 * and plays when autoplay is set, and a timer sets ERROR if the state is still PREPARE after
 * timeoutPrepare seconds. Entering PLAYING starts a one-second progress loop on a Handler. Control
 * methods act only in states that allow them; preparation runs once, from the constructor, and
 * after stop or an error needPrepare keeps toStart from doing anything.
 */
package com.pelrorio.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer implements IAudioPlayer,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final String TAG = "Adman." + AudioPlayer.class.getSimpleName();

    private static final boolean customPrepare = true;

    /**
     * Media player instance
     */
    protected MediaPlayer mediaPlayer;

    protected Context context;
    private String url;
    private boolean autoplay;
    private int streamType;
    private StateListener stateListener;
    private ProgressListener progressListener;
    private CompleteListener completeListener;
    /**
     * Null until prepare runs; changeState reports only real changes, so setting the same state
     * twice notifies once.
     */
    private State state;
    private float volume;
    private Handler handler;
    /**
     * In seconds; 5 gives a 5000 ms prepare timeout.
     */
    private int timeoutPrepare;
    private boolean needToStart = false;
    /**
     * Set by stop and onError, when the MediaPlayer can no longer be restarted without preparing.
     */
    private boolean needPrepare = false;
    private String name;
    private String tag_name;

    /**
     * Notification stream, no autoplay and no listeners.
     */
    public static AudioPlayer createNotification(Context context, String url) {

        return new AudioPlayer(context, url, false, AudioManager.STREAM_NOTIFICATION, null, null, null);
    }

    /**
     * Player initialization
     *
     * @param context Application context
     * @param url     Mp3 url address
     */
    public AudioPlayer(Context context, String url, final boolean autoplay) {
        this(context, url, autoplay, AudioManager.STREAM_MUSIC, null, null, null);
    }

    public AudioPlayer(Context context,
                       final String url, final boolean autoplay, final int streamType,
                       final StateListener stateListener,
                       final ProgressListener progressListener,
                       final CompleteListener completeListener) {

        this.context = context;
        this.url = url;
        this.autoplay = autoplay;
        this.streamType = streamType;
        this.stateListener = stateListener;
        this.progressListener = progressListener;
        this.completeListener = completeListener;

        // Starting from null makes the first change to PREPARE a real change that gets reported.
        this.state = null;
        this.volume = 1.0f;
        this.timeoutPrepare = 5;

        this.mediaPlayer = new MediaPlayer();
        if (null == mediaPlayer) {
            changeState(State.ERROR);
        } else {
            setAudioAttributes();
            this.mediaPlayer.setVolume(volume, volume);
            // Callbacks are registered before preparation starts, so onPrepared and onError always
            // reach this object.
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);
        }

        // The constructor returns before the data source is set, so right after construction state
        // may still be null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                prepare();
            }
        }).start();
    }

    /**
     * On API 21 and later every stream other than notification gets music attributes, while older
     * devices get streamType as passed; STREAM_ALARM, for example, becomes music attributes on 21+
     * but the alarm stream below that.
     */
    private void setAudioAttributes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttrs = streamType == AudioManager.STREAM_NOTIFICATION ?
                    new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build() :
                    new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();

            mediaPlayer.setAudioAttributes(audioAttrs);
        } else {
            mediaPlayer.setAudioStreamType(streamType);
        }
    }

    public void setName(String value) {
        name = value;
        // A null or empty name logs under TAG; "x" logs under TAG + ".x".
        tag_name = null == value || value.isEmpty() ? TAG : TAG + "." + value;
    }

    public void setNeedToStart(boolean value) {
        needToStart = value;
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setCompleteListener(CompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        this.mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public boolean isDispatchEnabled() {
        return false;
    }

    @Override
    public void setDispatchEnabled(boolean enabled) {

    }

    /**
     * Any state other than PAUSED or READY is ignored without a report.
     */
    @Override
    public void play() {
        Log.d(tag_name, "play, state: " + state);
        if (state == State.PAUSED || state == State.READY) {
            mediaPlayer.start();
            changeState(State.PLAYING);
        }
    }

    public void toStart(boolean needPlay) {

        // Seeking is not attempted while preparing, after an error, or once stop() has left
        // MediaPlayer in need of a new prepare.
        if (state == State.ERROR || state == State.PREPARE || needPrepare)
            return;

        // READY is set before seeking so that play() accepts the state; with needPlay false the
        // player is left READY at position 0.
        changeState(State.READY);

        mediaPlayer.seekTo(0);

        if (needPlay)
            play();
    }

    @Override
    public void pause() {
        if (state == State.PLAYING) {
            mediaPlayer.pause();
            changeState(State.PAUSED);
        }
    }

    @Override
    public void resume() {
        play();
    }

    @Override
    public void rewind() {
        // Seeks without changing state, so a paused player stays paused at the start.
        if (state == State.PLAYING || state == State.PAUSED) mediaPlayer.seekTo(0);
    }

    /**
     * A MediaPlayer that has been stopped must be prepared again before start, which is why
     * needPrepare is set here.
     */
    @Override
    public void stop() {
        if (state == State.PLAYING || state == State.PAUSED) {
            mediaPlayer.stop();
            needPrepare = true;
            changeState(State.STOPPED);
        }
    }

    /**
     * Reports STOPPED and then completion even when called directly rather than from MediaPlayer.
     */
    @Override
    public void complete() {
        changeState(State.STOPPED);
        if (completeListener != null) {
            completeListener.onComplete();
        }
    }

    @Override
    public void dispose() {
        // Listeners are cleared first, so the stop that follows reports nothing.
        stateListener = null;
        progressListener = null;
        completeListener = null;

        stop();

        if (null != mediaPlayer) {
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.reset();
            mediaPlayer.release();
            // Dropping the reference lets a prepare thread that has not yet read the field return
            // without touching a released player.
            mediaPlayer = null;
        }
    }

    /**
     * onChangeState runs while this.state still holds the old value; listeners are told only after
     * the field is updated.
     */
    protected void changeState(State state) {
        Log.d(tag_name, "changeState: " + state);
        if (this.state != state) {
            onChangeState(this.state, state);
            this.state = state;

            if (stateListener != null) {
                stateListener.onStateChange(state);
            }
        }
    }

    private void prepare() {
        Log.d(tag_name, "prepare, url: " + url);
        changeState(State.PREPARE);

        try {
            // dispose() may already have released and dropped the player.
            MediaPlayer player = this.mediaPlayer;
            if (null == player)
                return;
            player.setDataSource(url);
            // start preparing the media player in asynchronous mode
            player.prepareAsync();

            // fail if preparation takes too long
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    // One shot: its thread ends with it.
                    timer.cancel();
                    // The state is checked when the timer fires: if onPrepared or onError has
                    // already changed it, the timeout does nothing.
                    if (state == State.PREPARE) {
                        if (null != mediaPlayer) {
                            mediaPlayer.reset();
                        }

                        Log.e(tag_name, "MediaPlayer timeout for prepare, url: " + url);
                        changeState(State.ERROR);
                    }
                }
            }, (timeoutPrepare * 1000));

        } catch (IOException e) {
            Log.e(tag_name, "Fail to prepare mp3", e);
            changeState(State.ERROR);
        } catch (IllegalStateException e) {
            Log.e(tag_name, "Fail to prepare mp3", e);
            changeState(State.ERROR);
        }
    }

    /**
     * Re-posts itself every 1000 ms while the player is playing; the first run that finds it not
     * playing (pause, stop, end) does nothing and the loop ends. Positions and durations are in
     * milliseconds as MediaPlayer reports them.
     */
    private void startPlayProgressUpdater() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            Runnable notification = new Runnable() {
                public void run() {
                    startPlayProgressUpdater();
                }
            };

            if (handler == null) {
                // The Handler uses the looper of the thread that first enters PLAYING, and later
                // updates are posted there.
                handler = new Handler();
            }

            // Only one update stays pending, so a pause and play within a second do not start a
            // second chain.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(notification, 1000);

            onChangeProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());

            if (progressListener != null) {
                progressListener.onProgressChange(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            }
        }
    }

    /**
     * Internal handler for state changing
     * and internal logic via observer
     */
    protected void onChangeState(State prevState, State nextState) {
        // Only PLAYING has internal handling here; subclasses can override to react to other
        // transitions.
        switch (nextState) {
            case PLAYING:
                startPlayProgressUpdater();
                break;
        }
    }

    /**
     * Internal handler for progress changing.
     * and internal logic via observer
     */
    protected void onChangeProgress(int position, int duration) {
    }

    public void onPrepared(MediaPlayer player) {
        changeState(State.READY);
        if (autoplay) play();
    }

    /**
     * With needToStart set, after completion is reported toStart moves STOPPED back to READY at
     * position 0 without playing, since completion does not set needPrepare.
     */
    public void onCompletion(MediaPlayer mp) {
        complete();
        if (needToStart)
            toStart(false);
    }

    /**
     * Returning false has MediaPlayer also call onCompletion, so ERROR turns into STOPPED and the
     * complete listener runs; toStart then returns at once because needPrepare is set.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(tag_name, String.format("onError, url: %s", url));
        needPrepare = true;
        changeState(State.ERROR);
        return false;
    }
}
