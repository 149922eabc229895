/*
 * Plays a VAST video ad through ExoPlayer, choosing the portrait or landscape media URL from the
 * device's current orientation, and reports progress through a state machine of PREPARE, READY,
 * PLAYING, PAUSED, BUFFERING, STOPPED and ERROR. The constructor builds the player with an
 * SD-capped adaptive track selector and posts the first prepare() to the main looper one second
 * later; init() and restart() call prepare() directly. ExoPlayer events pass through
 * PlayerEventListener into onPrepared, onCompletion and onError, which move the state and notify
 * the registered listeners. While playing, a Timer task posts a progress sample every 500 ms to a
 * Handler, and dispose() releases the player, the timer and the listeners on the main thread.
 */
package com.pelrorio.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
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
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.pelrorio.adman.Utils;
import com.pelrorio.vast.model.VASTMedia;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements IAudioPlayer over ExoPlayer; the MediaPlayer-style callbacks below are driven by
 * ExoPlayer events and always receive a null player, and getMediaPlayer() returns null.
 */
public class VideoPlayer implements IAudioPlayer {
    protected Context context;
    protected ExoPlayer exoPlayer;
    private final DefaultTrackSelector mTrackSelector;          //适用于Exoplayer
    private static final String TAG = "Adman." + VideoPlayer.class.getSimpleName();

    private int streamType;
    private boolean autoplay;
    /**
     * Starts as null, so the first changeState(PREPARE) always counts as a change and reaches the
     * listener.
     */
    private State state;
    private float volume;
    /**
     * When set, onCompletion rewinds to zero without playing, leaving the player READY for another
     * play().
     */
    private boolean needToStart = false;

    private long duration;
    private int timeoutPrepare;
    /**
     * Progress interval in milliseconds used by startScheduler.
     */
    private long period = 500;

    private String name;
    /**
     * Stays null until setName() is called; only the prepare failure log and the disposed log in
     * onPrepared use it as their tag.
     */
    private String tag_name;

    private long playerPosition;
    /**
     * Millisecond offset that prepare() seeks to before preparing; init() resets it to 0 and
     * restart() sets it to the current position.
     */
    private int position;

    private VASTMedia portrait;
    private VASTMedia landscape;
    private boolean hasNext;
    private StateListener stateListener;
    private ProgressListener progressListener;
    private CompleteListener completeListener;


    /**
     * One Timer serves every play/pause cycle; each cycle only swaps tTask, and dispose() cancels
     * and drops the timer.
     */
    Timer timer;
    TimerTask tTask;
    private Handler handler;

    /**
     * Uses the music stream and no listeners; listeners can be attached later through the setters.
     */
    public VideoPlayer(Context context, VASTMedia portrait, VASTMedia landscape, boolean hasNext, boolean autoplay) {
        this(context, portrait, landscape, hasNext, autoplay, AudioManager.STREAM_MUSIC, null, null, null);
    }

    public VideoPlayer(Context context, VASTMedia portrait, VASTMedia landscape,
                       boolean hasNext, boolean autoplay,
                       int streamType,
                       StateListener stateListener,
                       ProgressListener progressListener,
                       CompleteListener completeListener) {
        this.context = context;
        this.autoplay = autoplay;
        this.streamType = streamType;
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
        // Caps the adaptive video selection at SD size before the player is built.
        mTrackSelector.setParameters(
                mTrackSelector.buildUponParameters().setMaxVideoSizeSd());
        exoPlayer = new ExoPlayer.Builder(context)
                .setTrackSelector(mTrackSelector)
                .setLoadControl(loadControl)
                .build();
        exoPlayer.addListener(new PlayerEventListener());
        // onPrepared reads this flag back, so with autoplay the first READY leads straight into
        // play().
        exoPlayer.setPlayWhenReady(autoplay);

        timer = new Timer();
        // The 1000 ms delay means listeners and a name set right after construction are already in
        // place when PREPARE is reported.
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
     * Swaps in new media and prepares again from 0 ms, with no delay, unlike the constructor.
     */
    public void init(VASTMedia portrait, VASTMedia landscape, boolean hasNext) {
        this.portrait = portrait;
        this.landscape = landscape;
        this.hasNext = hasNext;
        this.position = 0;

        prepare();
    }

    /**
     * Keeps the playhead: at 12,345 ms, prepare() seeks the new source to 12345. Because
     * getMediaUrl() reads orientation again, this can switch between portrait and landscape media.
     */
    public void restart() {
        position = getPosition();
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
        // For example "main" gives "Adman.VideoPlayer.main", while null or "" gives the plain TAG.
        this.tag_name = (value == null || value.isEmpty()) ? TAG : (TAG + "." + value);
    }

    public Player getExoPlayer() {
        return exoPlayer;
    }

    public void setNeedToStart(boolean value) {
        this.needToStart = value;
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
        // ExoPlayer's millisecond position, narrowed from long to int.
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
        // Stored so getVolume() returns the last requested value without querying ExoPlayer.
        this.volume = volume;
        exoPlayer.setVolume(volume);
    }



    /**
     * Dispatch is not supported: the getter is fixed to false and the setter does nothing.
     */
    @Override
    public boolean isDispatchEnabled() {
        return false;
    }

    @Override
    public void setDispatchEnabled(boolean dispatchEnabled) {
    }

    private String getMediaUrl() {
        // Orientation is read on each call, so prepare() and the error log use the orientation
        // current at that moment; both media objects must be non-null.
        return (Utils.isPortraitOrientation(context)) ? portrait.url : landscape.url;
    }

    @Override
    public void play() {
        Log.d(TAG, "play, state: " + state);

        // Only READY or PAUSED can start playback; in other states the call is ignored, and during
        // PREPARE autoplay takes over through onPrepared. changeState comes first, so entering
        // PLAYING sends an immediate progress sample before the timer starts.
        if (state == State.PAUSED || state == State.READY) {
            changeState(State.PLAYING);
            exoPlayer.play();
            startScheduler();
        }
    }

    public void toStart(boolean needPlay) {
        Log.d(TAG, "toStart: " + needPlay);

        // ERROR and PREPARE are skipped because there is no prepared media to seek in.
        if (this.state != State.ERROR && this.state != State.PREPARE) {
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
        stopScheduler();

        // The progress task stops even when the state is not PLAYING, so a stray task cannot
        // outlive a pause.
        if (this.state == State.PLAYING) {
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

        // Seeks only; the PLAYING or PAUSED state and the progress task are left as they are.
        if (state == State.PLAYING || state == State.PAUSED) {
            exoPlayer.seekTo(0);
        }
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop");
        stopScheduler();

        // Entering STOPPED here is what keeps the later IDLE event from being reported as an
        // error.
        if (state == State.PLAYING || state == State.PAUSED) {
            exoPlayer.stop();
            changeState(State.STOPPED);
        }
    }

    @Override
    public void complete() {
        Log.d(TAG, "complete");
        stopScheduler();

        // Forces STOPPED from any state; onCompletion calls this when ExoPlayer reaches
        // STATE_ENDED.
        changeState(State.STOPPED);
        if (completeListener != null) {
            completeListener.onComplete();
        }
    }


    @Override
    public void dispose() {
        Log.d(TAG, "dispose");

        // Runs on the main looper, where the delayed prepare and onPrepared also run. Listeners
        // are cleared first, so the stop() below reports nothing to callers; the null checks
        // elsewhere rely on exoPlayer being nulled here.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                stateListener = null;
                progressListener = null;
                completeListener = null;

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
        // Setting the same state again does nothing. onChangeState sees the old state before the
        // field changes, and the listener sees the new one after. For example, BUFFERING to READY
        // fires both, while READY to READY fires neither.
        if (this.state != state) {
            onChangeState(this.state, state);

            this.state = state;
            if (stateListener != null) {
                stateListener.onStateChange(state);
            }
        }
    }

    /**
     * Only the last path segment is checked, so ".../master.m3u8?x=1" gives "master.m3u8" and an
     * HLS source, and ".../clip.mp4" gives a progressive one. Both factories retry failed loads at
     * least 3 times. Chunkless preparation lets HLS prepare from playlist data without fetching
     * segments first.
     */
    private MediaSource buildMediaSource(String url) {
        Uri uri = Uri.parse(url);
        DataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        if (uri.getLastPathSegment().contains("m3u8")) {
            DefaultHlsExtractorFactory defaultHlsExtractorFactory = new DefaultHlsExtractorFactory();
            return new HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3))
                    .setExtractorFactory(defaultHlsExtractorFactory)
                    .createMediaSource(MediaItem.fromUri(url));
        } else {
            return new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3))
                    .createMediaSource(MediaItem.fromUri(url));
        }
    }

    /**
     * PREPARE is reported before the source is built. READY arrives later through
     * PlayerEventListener, and only IllegalStateException is turned into ERROR here.
     */
    private void prepare() {
        String url = getMediaUrl();
        Log.d(TAG, "prepare, url: " + url);
        changeState(State.PREPARE);

        try {
            MediaSource mediaSource = buildMediaSource(url);
            exoPlayer.setMediaSource(mediaSource);

            exoPlayer.seekTo(position);
            exoPlayer.prepare();
        } catch (IllegalStateException e) {
            Log.e(tag_name, "Fail to prepare mp3", e);
            changeState(State.ERROR);
        }
    }

    /**
     * Sends one progress sample, first to the subclass hook and then to the listener; the timer
     * task repeats this every period.
     */
    private void startPlayProgressUpdater() {
        Log.d(TAG, "startPlayProgressUpdater");
        if (exoPlayer != null) {
            onChangeProgress((int) exoPlayer.getCurrentPosition(), (int) exoPlayer.getDuration());
        }

        if (progressListener != null && exoPlayer != null) {
            progressListener.onProgressChange((int) exoPlayer.getCurrentPosition(), (int) exoPlayer.getDuration());
        }
    }

    /**
     * Subclass hook that runs before the new state is stored; entering PLAYING sends an immediate
     * progress sample.
     */
    protected void onChangeState(State fromState, State nextState) {
        Log.d(TAG, "state: " + nextState);
        if (nextState == State.PLAYING) {
            startPlayProgressUpdater();
        }
    }

    /**
     * Empty by default; subclasses receive every progress sample here.
     */
    protected void onChangeProgress(int currentPosition, int duration) {
    }

    private class PlayerEventListener implements Player.Listener {
        public void onEvents(@NonNull Player player, Player.Events events) {
            Log.i(TAG, "onEvents, events: " + events);
            // A playback error also moves ExoPlayer to STATE_IDLE, so an error arriving in the
            // same batch as a state change is still reported through the IDLE branch.
            if (events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)) {
                int playbackState = player.getPlaybackState();
                doPlaybackStateChanged(playbackState);
            } else if (events.contains(Player.EVENT_PLAYER_ERROR)) {
                PlaybackException e = player.getPlayerError();
                doPlayerError(e);
            }
        }

        public void doPlaybackStateChanged(int playbackState) {
            Log.d(TAG, "onPlaybackStateChanged: " + playbackState);
            // READY arrives after first preparation and again after every buffering stall or seek,
            // so the text override and onPrepared run each time.
            if (playbackState == Player.STATE_READY) {
                DefaultTrackSelector.Parameters.Builder parametersBuilder = mTrackSelector.buildUponParameters();

                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                        if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                            // Force selection of the last track of the last group for this renderer
                            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(i);
                            if (trackGroupArray != null) {
                                // Example: groups of lengths 2 and 3 end with lastGroup 1 and
                                // lastTrack 2. Empty groups are skipped, and if every group is
                                // empty the values stay -1 and no override is set.
                                int lastGroup = -1;
                                int lastTrack = -1;
                                for (int j = 0; j < trackGroupArray.length; j++) {
                                    TrackGroup trackGroup = trackGroupArray.get(j);
                                    for (int k = 0; k < trackGroup.length; k++) {
                                        lastGroup = j;
                                        lastTrack = k;
                                    }
                                }
                                if (lastGroup != -1) {
                                    // Any earlier override for this renderer is removed and the
                                    // renderer is enabled, so the new override takes effect.
                                    parametersBuilder.clearSelectionOverride(i, trackGroupArray);
                                    parametersBuilder.setRendererDisabled(i, false);
                                    DefaultTrackSelector.SelectionOverride selectionOverride =
                                            new DefaultTrackSelector.SelectionOverride(lastGroup,  lastTrack);
                                    parametersBuilder.setSelectionOverride(i, trackGroupArray, selectionOverride);
                                    mTrackSelector.setParameters(parametersBuilder.build());
                                }
                            }
                        }
                    }
                }
                onPrepared(null);
            } else if (playbackState == Player.STATE_BUFFERING) {
                // The progress task keeps running while buffering, so listeners go on receiving
                // samples at the same position.
                changeState(State.BUFFERING);
            } else if (playbackState == Player.STATE_ENDED) {
                onCompletion(null);
            } else if (playbackState == Player.STATE_IDLE && state != State.STOPPED) {
                // IDLE is treated as a failure, unless stop() has put ExoPlayer there.
                onError(null, 0, 0);
            }
        }

        public void doPlayerError(@NonNull PlaybackException e) {
            Log.d(TAG, "onPlayerError: " + e.getLocalizedMessage());
            e.printStackTrace();
            onError(null, 0, 0);
        }
    }


    /**
     * The argument is ignored. After dispose() this returns early, so a late READY cannot restart
     * a released player.
     */
    public void onPrepared(MediaPlayer player) {
        if (exoPlayer == null) {
            Log.d(tag_name, "VideoPlayer has been disposed");
            return;
        }

        changeState(State.READY);
        // ExoPlayer is to play when autoplay asked for it or play() has started it and no pause
        // followed, so a stall or seek mid-playback goes back to PLAYING.
        if (exoPlayer.getPlayWhenReady()) {
            play();
        }
    }

    /**
     * complete() sets STOPPED first, so with needToStart the rewind in toStart() is allowed and
     * leaves the state READY.
     */
    public void onCompletion(MediaPlayer player) {
        complete();

        if (needToStart) {
            toStart(false);
        }
    }

    /**
     * The arguments are ignored and it always returns false. In ERROR, play() and toStart() do
     * nothing until prepare() runs again.
     */
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.e(TAG, String.format("onError, url: %s", getMediaUrl()));

        stopScheduler();
        changeState(State.ERROR);
        return false;
    }

    // region Audio progress scheduler methods

    private void startScheduler() {
        // A Handler created this way is bound to the looper of the thread that first calls play();
        // progress samples posted from the timer thread run there.
        if (handler == null) {
            handler = new Handler();
        }

        // A task left from an earlier play() would keep firing beside the new one.
        stopScheduler();
        tTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> startPlayProgressUpdater());
            }
        };

        // A delay of 0 and a period of 500 ms give a sample at once and then about every half
        // second, so a 30 s ad yields about 60 samples.
        timer.scheduleAtFixedRate(tTask, 0, period);
    }

    /**
     * Only the task is cancelled; the Timer thread stays alive for the next startScheduler.
     */
    private void stopScheduler() {
        if (tTask != null) {
            tTask.cancel();
            tTask = null;
        }
    }

    // endregion
}
