/*
 * Plays an HLS video stream through ExoPlayer, choosing the portrait or landscape VAST media by
 * the device orientation each time it prepares, and turns ExoPlayer callbacks into its own State
 * values and listener calls. The constructor builds the player with adaptive track selection
 * capped at SD video size and prepares one second later on the main looper; init and restart
 * prepare again. When ExoPlayer becomes ready, onPrepared moves to READY and calls play() if
 * ExoPlayer is set to play; reaching the end runs complete(). While playing, a Timer task posts a
 * progress report every period milliseconds, and dispose() releases everything on the main thread.
 */
package com.pelrorio.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.pelrorio.adman.Utils;
import com.pelrorio.vast.model.VASTMedia;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

public class VideoPlayer implements IAudioPlayer, Player.Listener {
    private static final String TAG = "Adman." + VideoPlayer.class.getSimpleName();
    protected Context context;
    protected ExoPlayer exoPlayer;
    
    /**
     * Shared by the constructor, which caps video at SD, and onPlaybackStateChanged, which adds
     * text overrides on top of that cap.
     */
    private final DefaultTrackSelector mTrackSelector;
    private VASTMedia portrait;
    private VASTMedia landscape;
    private boolean hasNext;
    /**
     * Start offset that prepare() seeks to: init() sets it to 0, and restart() sets it to the
     * current playback position.
     */
    private int position;
    
    private long duration;
    private long playerPosition;
    /**
     * Milliseconds between progress ticks in startScheduler.
     */
    private long period = 500;

    private StateListener stateListener;
    private CompleteListener completeListener;
    private ProgressListener progressListener;
    private Handler handler;
    /**
     * Stays null until the first changeState call; toStart accepts null because it only rejects
     * ERROR and PREPARE.
     */
    private State state;
    private float volume;
    
    private boolean autoplay;
    private int streamType;
    private int timeoutPrepare;
    /**
     * When true, onCompletion seeks back to 0 and leaves the player paused in READY.
     */
    private boolean needToStart = false;
    private String name;
    private String tag_name;

    /**
     * A single Timer lives as long as the player; stopScheduler cancels only the task, and
     * dispose() cancels the Timer itself.
     */
    Timer timer;
    TimerTask tTask;

    /**
     * Uses STREAM_MUSIC and starts with no listeners; the listeners can be set later through the
     * setters.
     */
    public VideoPlayer(Context context, VASTMedia portrait, VASTMedia landscape, boolean hasNext, boolean autoplay) {
        this(context, portrait, landscape, hasNext, autoplay, AudioManager.STREAM_MUSIC, null, null, null);
    }

    public VideoPlayer(Context context, VASTMedia portrait, VASTMedia landscape, boolean hasNext, boolean autoplay, int stream, StateListener stateListener, ProgressListener progressListener, CompleteListener completeListener) {
        this.context = context;

        this.autoplay = autoplay;
        this.streamType = stream;
        this.stateListener = stateListener;
        this.progressListener = progressListener;
        this.completeListener = completeListener;
        
        this.portrait = portrait;
        this.landscape = landscape;
        this.hasNext = hasNext;

        this.state = null;
        this.volume = 1.0f;
        this.timeoutPrepare = 5;
        
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

        mTrackSelector = new DefaultTrackSelector(context, videoTrackSelectionFactory);
        
        LoadControl loadControl = new DefaultLoadControl();
        
        // The new parameters are built from the current ones, so only the maximum video size
        // changes to SD.
        mTrackSelector.setParameters(
                mTrackSelector
                        .buildUponParameters()
                        .setMaxVideoSizeSd());
        
        exoPlayer =
                new SimpleExoPlayer.Builder(context)
                        .setTrackSelector(mTrackSelector)
                        .setLoadControl(loadControl)
                        .build();
        
        // Registers this object so ExoPlayer's ready, buffering, ended and error events reach the
        // callbacks below.
        exoPlayer.addListener(this);

        // onPrepared later reads this flag to decide whether to start playback.
        exoPlayer.setPlayWhenReady(autoplay);
        timer = new Timer();

        // Prepares once, one second after construction, on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // dispose() within that second has already released the player.
                if (exoPlayer != null)
                    prepare();
            }
        }, 1000);
    }
    
    /**
     * Swaps in new media, resets the start offset to 0 and prepares again at once.
     */
    public void init(VASTMedia portrait, VASTMedia landscape, boolean hasNext) {
        this.portrait = portrait;
        this.landscape = landscape;
        this.hasNext = hasNext;
        this.position = 0;
        prepare();
    }
    
    /**
     * Keeps the current position so the new prepare resumes there; because getMediaUrl runs again,
     * a rotation since the last prepare switches to the other media.
     */
    public void restart() {
        this.position = getPosition();
        stopScheduler();
        prepare();
    }
    
    public VASTMedia getPortraitMedia() {
        return portrait;
    }
    
    public VASTMedia getLandscapeMedia() {
        return landscape;
    }
    
    public boolean hasNextTransition() {
        return hasNext;
    }
    
    public void setName(String value) {
        this.name = value;
        // For example, "main" gives "Adman.VideoPlayer.main", while null or "" gives plain TAG.
        this.tag_name = (value == null || value.isEmpty()) ? TAG : TAG + "." + value;
    }

    public Player getExoPlayer() {
        return exoPlayer;
    }

    public void setNeedToStart(boolean value) {
        this.needToStart = value;
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        // Playback goes through ExoPlayer only, so there is no MediaPlayer to return.
        return null;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public int getPosition() {
        // ExoPlayer's long millisecond values are narrowed to int here and in getDuration.
        return (int) exoPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return (int) exoPlayer.getDuration();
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
        // The value is kept so getVolume returns what was set, and it is also applied to ExoPlayer
        // at once.
        this.volume = volume;
        exoPlayer.setVolume(volume);
    }

    @Override
    public boolean isDispatchEnabled() {
        // Dispatch is always reported as off, and the setter below ignores its argument.
        return false;
    }

    @Override
    public void setDispatchEnabled(boolean isEnabled) {

    }

    /**
     * Orientation is read at call time, so each prepare() and each error log uses the media for
     * the current orientation.
     */
    private String getMediaUrl() {
        if (Utils.isPortraitOrientation(this.context)) {
            return portrait.url;
        } else {
            return landscape.url;
        }
    }

    @Override
    public void play() {
        Log.d(TAG, "play, state: " + state);
        // Only READY or PAUSED can start playback; PREPARE, BUFFERING, STOPPED and ERROR are
        // ignored. Setting PLAYING first makes onChangeState send one immediate progress report
        // before the scheduler starts.
        if (state == State.PAUSED || state == State.READY) {
            changeState(State.PLAYING);
            exoPlayer.play();
            startScheduler();
        }
    }

    public void toStart(boolean needPlay) {
        Log.d(TAG, "toStart: " + needPlay);
        // Ignored while preparing or after an error, because there is no usable media position to
        // rewind to.
        if (state != State.ERROR && state != State.PREPARE) {
            // READY is set before seeking so that the play() call below passes its state check.
            changeState(State.READY);
            // The seek alone must not restart a player that ended while playing.
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.seekTo(0);
            if (needPlay) {
                play();
            }
        }
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause");
        // The ticks stop in every state, but ExoPlayer is paused only when it was PLAYING.
        stopScheduler();
        if (state == State.PLAYING) {
            exoPlayer.pause();
            changeState(State.PAUSED);
        }
    }

    @Override
    public void resume() {
        Log.d(TAG, "resume");
        play();
    }

    @Override
    public void rewind() {
        Log.d(TAG, "rewind");
        // Seeks only in PLAYING or PAUSED; the state itself does not change.
        if (state == State.PLAYING || state == State.PAUSED) {
            exoPlayer.seekTo(0);
        }
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop");
        stopScheduler();
        // After ExoPlayer.stop() the media has to be prepared again (through restart or init)
        // before it can play.
        if (state == State.PLAYING || state == State.PAUSED) {
            exoPlayer.stop();
            changeState(State.STOPPED);
        }
    }

    @Override
    public void complete() {
        Log.d(TAG, "complete");
        // Marks the state STOPPED and notifies the listener without stopping ExoPlayer itself.
        stopScheduler();
        changeState(State.STOPPED);

        if (completeListener != null) {
             completeListener.onComplete();
        }
    }

    @Override
    public void dispose() {
        Log.d(TAG, "dispose");
        // All teardown runs on the main thread. Listeners are cleared first so that stop()'s state
        // change reaches nobody.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                stateListener = null;
                progressListener = null;
                completeListener = null;

                // stop() runs before the release because it still calls into exoPlayer.
                stop();
                if (exoPlayer != null) {
                    exoPlayer.release();
                    exoPlayer = null;
                }
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            }
        });
    }

    protected void changeState(State state) {
        Log.d(TAG, "changeState: " + state);

        // Repeated calls with the same state do nothing. onChangeState sees the previous and new
        // state before the field is updated, and the listener hears about it afterwards.
        if (this.state != state) {
            onChangeState(this.state, state);

            this.state = state;
            if (stateListener != null) {
                stateListener.onStateChange(state);
            }
        }
    }

    private void prepare() {
        String url = getMediaUrl();
        Log.d(TAG, "prepare, url: " + url);
        // PREPARE makes toStart ignore calls until onPrepared moves the state to READY.
        changeState(State.PREPARE);

        try {
            // A new HTTP data source and HLS source are built on every prepare, from whatever URL
            // the current orientation selects.
            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
            DefaultHlsExtractorFactory defaultHlsExtractorFactory = new DefaultHlsExtractorFactory();

            MediaSource hlsMediaSource =
                    new HlsMediaSource.Factory(dataSourceFactory)
                            .setAllowChunklessPreparation(true)
                            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3))
                            .setExtractorFactory(defaultHlsExtractorFactory)
                            .createMediaSource(MediaItem.fromUri(url));
            exoPlayer.setMediaSource(hlsMediaSource);
            // Seeking before prepare() makes playback start at the stored offset.
            exoPlayer.seekTo(position);
            exoPlayer.prepare();

        } catch (IllegalStateException e) {
            Log.e(this.tag_name, "Fail to prepare mp3", e);
            changeState(State.ERROR);
        }
    }

    /**
     * Calls the subclass hook and then the listener with the current position and duration; the
     * null checks cover a tick that runs after dispose() has released the player.
     */
    private void startPlayProgressUpdater() {
        Log.d(TAG, "startPlayProgressUpdater");
        if (exoPlayer != null) {
            onChangeProgress((int) exoPlayer.getCurrentPosition(), (int)exoPlayer.getDuration());
        }
        if (progressListener != null && exoPlayer != null) {
            progressListener.onProgressChange((int) exoPlayer.getCurrentPosition(), (int)exoPlayer.getDuration());
        }
    }
    
    protected void onChangeState(State prev, State current) {
        Log.d(TAG, "state: " + current);
        // Entering PLAYING sends one progress report at once, before the first timer tick.
        if (current == State.PLAYING) {
            startPlayProgressUpdater();
        }
    }
    
    /**
     * Left empty so subclasses can react to progress; it is called on every tick, even when no
     * listener is set.
     */
    protected void onChangeProgress(int position, int duration) {
    }
    
    /**
     * ExoPlayer reports STATE_READY again after every buffering stall and seek, so this block
     * re-runs text track selection and moves the state back to READY each time, and while ExoPlayer
     * is to play it calls play() again.
     */
    public void onPlaybackStateChanged(int state) {
        Log.d(TAG, "onPlaybackStateChanged: " + state);

        if (state == Player.STATE_READY) {
            // The builder starts from the current parameters, so the SD cap survives the text
            // overrides.
            DefaultTrackSelector.Parameters.Builder builder = mTrackSelector.buildUponParameters();

            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
            // The mapped track info is null until ExoPlayer has chosen tracks once.
            if (mappedTrackInfo != null) {
                for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                    if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                        TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(i);
                        if (trackGroupArray != null) {

                            // Picks the last track of the last group
                            int selectedGroupIndex = -1;
                            int selectedTrackIndex = -1;
                            // Groups without tracks leave the indices unchanged; with group sizes
                            // [2, 0] the result is group 0, track 1.
                            for (int j = 0; j < trackGroupArray.length; j++) {
                                TrackGroup trackGroup = trackGroupArray.get(j);

                                for (int k = 0; k < trackGroup.length; k++) {
                                    selectedGroupIndex = j;
                                    selectedTrackIndex = k;
                                }
                            }

                            // If no text track exists the parameters are left untouched.
                            if (selectedGroupIndex != -1) {
                                // The old override is cleared and the renderer re-enabled before
                                // the new override is set, because a previous READY may have left
                                // either in place.
                                builder.clearSelectionOverride(i, trackGroupArray);

                                builder.setRendererDisabled(i, false);

                                DefaultTrackSelector.SelectionOverride sOverride = new DefaultTrackSelector.SelectionOverride(selectedGroupIndex, selectedTrackIndex);
                                builder.setSelectionOverride(i, trackGroupArray, sOverride);

                                // The builder accumulates, so each text renderer applies all
                                // overrides set so far.
                                mTrackSelector.setParameters(builder.build());
                            }
                        }
                    }
                }
            }

            // Runs on every READY, including after a seek or a stall.
            this.onPrepared(null);
        } else if (state == Player.STATE_BUFFERING) {
            // BUFFERING is not a state play() accepts, so playback resumes only through
            // onPrepared's READY step.
            changeState(State.BUFFERING);
        } else if (state == Player.STATE_ENDED) {
            this.onCompletion(null);
        }
    }

    public void onPlayerError(@NonNull PlaybackException error) {
        Log.d(TAG, "onPlayerError: " + error.getLocalizedMessage());
        error.printStackTrace();

        // Every playback error leads to ERROR through onError, and the codes passed are always 0.
        this.onError(null, 0, 0);
    }

    public void onCues(@NotNull List<Cue> cues) {
        Log.d(TAG, "onCues");
        for (Cue cue: cues) {
            // Cues are only logged and never shown.
            Log.d(TAG, "cue: " + cue.text);
        }

    }

    public void onMetadata(@NotNull Metadata metadata) {

    }

    public void onPrepared(MediaPlayer mp) {
        // A mid-play stall therefore notifies the listener of PLAYING, BUFFERING, READY and
        // PLAYING in turn.
        changeState(State.READY);

        // ExoPlayer is to play when autoplay asked for it or play() has started it and no pause
        // followed, so a stall or seek mid-playback goes back to PLAYING.
        if (exoPlayer.getPlayWhenReady()) {
            this.play();
        }
    }

    public void onCompletion(MediaPlayer mp) {
        // complete() sets STOPPED first, which lets toStart below pass its state check and move to
        // READY at position 0 without playing.
        complete();

        if (needToStart) {
            toStart(false);
        }
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, String.format("onError, url: %s", getMediaUrl()));
        stopScheduler();
        changeState(State.ERROR);
        // Returns false in every case, after stopping the ticks and entering ERROR.
        return false;
    }

    private void startScheduler() {
        if (handler == null) {
            // new Handler() binds to the looper of the thread that first calls play(), so each
            // progress report runs on that thread and not on the Timer's thread.
            handler = new Handler();
        }
        // A task left from an earlier play() would keep firing beside the new one.
        stopScheduler();
        tTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startPlayProgressUpdater();
                    }
                });
            }
        };

        // The first tick fires at once, then every 500 ms by default, at a fixed rate.
        timer.scheduleAtFixedRate(tTask, 0, period);
    }

    private void stopScheduler() {
        if(tTask != null) {
            // Only the task is cancelled, so the Timer can schedule a new task on the next play().
            tTask.cancel();
            tTask = null;
        }
    }
}
