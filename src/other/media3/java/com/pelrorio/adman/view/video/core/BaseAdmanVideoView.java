/*
 * Shows a video ad's on-screen layer while the ad player runs, and keeps that layer in step with
 * player, voice, ad and module events. Player events build the view bundle lazily through
 * prepareView(), attach it to the target through show() and displayContent(), and then drive
 * buttons, progress text, the buffering spinner and a blurred outro overlay. Every UI change is
 * posted through the Activity's runOnUiThread, while the flags displaying, mIsPrepared, closeable
 * and voiceRunning carry state between events. The module reacts only while the current ad is
 * judged suitable, which the adman host records per module id and updateStateSuitableVAST()
 * caches. close() detaches the layer and resets the flags, so a later PLAYING event can rebuild
 * and attach it again.
 */
package com.pelrorio.adman.view.video.core;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.Utils;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.ModuleEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.module.BaseAdmanModule;
import com.pelrorio.adman.variable.SwitchingAdmanView;
import com.pelrorio.adman.view.AdmanLayoutType;
import com.pelrorio.adman.view.AdmanViewBind;
import com.pelrorio.adman.view.AdmanViewType;
import com.pelrorio.adman.view.IAdmanView;
import com.pelrorio.adman.view.IAdmanViewBundle;
import com.pelrorio.adman.view.ViewEvent;
import com.pelrorio.adman.view.video.AdmanViewTypeExt;
import com.pelrorio.adman.voice.AdmanVoice;
import com.pelrorio.adman.voice.VoiceEvent;
import com.pelrorio.core.android.net.BitmapLoader;
import com.pelrorio.core.net.ICallback;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.player.VideoPlayer;
import com.pelrorio.vast.AdSelector;
import com.pelrorio.vast.VASTExtension;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTMedia;
import com.pelrorio.vast.model.VASTSkipOffset;

import java.lang.ref.WeakReference;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public abstract class BaseAdmanVideoView
        extends BaseAdmanModule
        implements IAdmanView, PlayerEvent.Listener, VoiceEvent.Listener, AdmanEvent.Listener, ModuleEvent.Listener, View.OnClickListener {

    /**
     * Returned by getId() and used as the key under which the adman host stores this module's ad
     * suitability.
     */
    public static final String ID = BaseAdmanVideoView.class.getSimpleName();

    private static final String TAG = BaseAdmanVideoView.class.getSimpleName();

    /**
     * Views of the layout built for the current ad, looked up by AdmanViewType; null until
     * prepareView() has built a layout.
     */
    private IAdmanViewBundle bundle;
    /**
     * closeable is true after a CLOSEABLE player event and false after SKIPPABLE; displaying is
     * true while the container is attached to the target; voiceRunning is true between a voice
     * START and the following STOP, RESPONSE or FAIL.
     */
    private boolean closeable, displaying, voiceRunning;
    /**
     * Set from the ad's "controls" extension in buildViewBundle(); when false, the play, pause,
     * subtitle and close buttons stay hidden.
     */
    private boolean needControlButtons = false;
    /**
     * Skip offset of the current ad; once progress passes it, the close button is shown.
     */
    private VASTSkipOffset offset;
    protected ViewGroup target;
    /**
     * Held weakly so this module does not keep a destroyed Activity alive; every UI step first
     * checks that it still resolves.
     */
    protected WeakReference<Activity> contextRef;

    /**
     * Blurred outro images for each orientation, filled asynchronously by preloadBlurImage() and
     * shown by showBlur(); either may still be null.
     */
    private Bitmap portraitBlur;
    private Bitmap landscapeBlur;
    /**
     * True once prepareView() has built the bundle and bound its listeners; close() clears it so
     * the next prepare builds a new layout.
     */
    private boolean mIsPrepared;


    /**
     * Cached answer to whether the current ad is a video ad for this module; NONE means not known
     * yet, and isSuitableVAST() then asks again.
     */
    private SwitchingAdmanView.StateSuitableVAST stateSuitableVAST = SwitchingAdmanView.StateSuitableVAST.NONE;

    public BaseAdmanVideoView(Activity activity) {
        setActivity(activity);
    }

    /**
     * The new reference is installed before the old one is cleared, so contextRef never points at
     * a cleared reference. Clearing the old WeakReference affects only that reference object, not
     * the Activity.
     */
    public void setActivity(Activity activity) {
        WeakReference<Activity> weakRef = contextRef;

        contextRef = new WeakReference<>(activity);
        if (weakRef != null) {
            weakRef.clear();
        }
    }

    @Override
    public EventType[] eventTypes() {
        // These are the four event types handled by onPlayerEvent, onVoiceEvent, onAdmanEvent and
        // onModuleEvent.
        return new EventType[]{PlayerEvent.TYPE, VoiceEvent.TYPE, AdmanEvent.TYPE, ModuleEvent.TYPE};
    }

    @Override
    public String getId() {
        return ID;
    }

    /**
     * After binding, suitability is worked out at once from the host's current ad, so later events
     * can test it without waiting for a module event.
     */
    @Override
    public void bind(IAdman adman) {
        super.bind(adman);

        updateStateSuitableVAST(null);
    }

    /**
     * The view is closed while the adman is still bound, so close() can still dispatch its CLOSE
     * ViewEvent through the host.
     */
    @Override
    public void unbind() {
        close();
        super.unbind();
    }

    @Override
    @Nullable
    public View getView() {
        // The CONTAINER view is the root of the built layout; this is null before the first
        // prepareView().
        return (null != bundle) ? bundle.get(AdmanViewType.CONTAINER) : null;
    }

    @Override
    public void setTarget(ViewGroup view) {
        this.target = view;
    }

    /**
     * Without an explicit target, the view attaches to the Activity's android.R.id.content frame,
     * which covers the whole window content.
     */
    @Override
    @Nullable
    public ViewGroup getTarget() {
        if (null != target) return target;

        Activity context = contextRef.get();
        if (null == context) {
            Log.w(TAG, "Activity is null");
            return null;
        }

        return context
                .getWindow()
                .getDecorView()
                .findViewById(android.R.id.content);
    }

    /**
     * Shows the layer only when an Activity is present and the ad is suitable. Blur images are
     * requested on the first show, or again while neither orientation has loaded. The UI step
     * prepares the view, attaches it, wires the player surface, then syncs the buttons and
     * progress with the player's current state.
     */
    @Override
    @OptIn(markerClass = UnstableApi.class)
    public void show() {
        Activity context = contextRef.get();
        if (null == context) return;

        if (!isSuitableVAST()) return;

        // Loading is skipped once either blur is present, so each show() does not start new
        // downloads.
        if (portraitBlur == null && landscapeBlur == null) {
            preloadBlurImage();
        }

        // displaying is set before prepareView() so that repeated show() calls from PLAYING events
        // do nothing while one is pending. It is then overwritten with the result of
        // displayContent(), or cleared while nothing plays, so a failed attach (no target or
        // container) or an early show lets the next PLAYING event retry.
        context.runOnUiThread(() -> {
            if (displaying) return;

            displaying = true;
            prepareView();

            // An ad that is not playing yet leaves displaying false, so the next PLAYING event
            // calls show() again and attaches the view then.
            IAdman adman = getAdman();
            if (adman == null || !adman.isPlaying()) {
                displaying = false;
                return;
            }

            displaying = displayContent();

            IAudioPlayer player = adman.getPlayer();

            PlayerView videoPlayerView = bundle.get(AdmanViewTypeExt.VIDEO_PLAYER_VIEW);
            if (videoPlayerView != null && player instanceof VideoPlayer) {
                // Worked case: an ad with landscape media only, shown in portrait, gives
                // FIT_WIDTH, so the view's height becomes WRAP_CONTENT and the video fills the
                // width with its own height. Portrait-only media in landscape gives FIT_HEIGHT and
                // a wrapped width instead.
                int resize_mode = getResizeMode();

                ViewGroup.LayoutParams params = null;
                final boolean portrait = Utils.isPortraitOrientation(adman.getContext());

                if (portrait) {
                    if (resize_mode == AspectRatioFrameLayout.RESIZE_MODE_FIT_WIDTH) {
                        params = videoPlayerView.getLayoutParams();
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                } else {
                    if (resize_mode == AspectRatioFrameLayout.RESIZE_MODE_FIT_HEIGHT) {
                        params = videoPlayerView.getLayoutParams();
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }

                if (null != params) videoPlayerView.setLayoutParams(params);

                // The Media3 PlayerView renders the ExoPlayer owned by VideoPlayer. Its built-in
                // controller is turned off because this layout supplies its own buttons, and the
                // last frame is kept on player reset.
                videoPlayerView.setPlayer(((VideoPlayer) player).getExoPlayer());
                videoPlayerView.setResizeMode(resize_mode);
                videoPlayerView.setUseController(false);
                videoPlayerView.setKeepContentOnPlayerReset(true);
                videoPlayerView.setOnClickListener(this::doClick);
            }

            // Events that fired before the view existed are not replayed, so the button state and
            // progress are read straight from the player here.
            if (null != player) {
                boolean playing = (player.getState() == IAudioPlayer.State.PLAYING);

                setVisibleControlButtons(playing ? PlayerEvent.Type.PLAY : PlayerEvent.Type.PAUSE);

                int position = player.getPosition();
                int duration = player.getDuration();
                processProgressChange(position, duration);
            }

            // A voice recording that began before the view was shown still gets its microphone UI,
            // by replaying START.
            if (adman.isVoiceRecording())
                processVoiceEvent(VoiceEvent.Type.START);
        });
    }

    /**
     * Removal runs on the UI thread, but the CLOSE ViewEvent is dispatched at once on the calling
     * thread, so listeners may receive it before the view has actually left the target. The flags
     * are reset only when a container exists.
     */
    @Override
    public void close() {
        Activity context = contextRef.get();
        if (null == context) return;
        context.runOnUiThread(() -> {
            View view = getView();
            if (null != view) {
                getTarget()
                        .removeView(view);
                displaying = false;
                mIsPrepared = false;
            }
        });

        IAdman adman = getAdman();
        if (null != adman) adman
                .getDispatcher()
                .dispatch(new ViewEvent(ViewEvent.Type.CLOSE));
    }

    @Override
    public void reset() {
        close();
    }

    /**
     * Only a VideoPlayer can be restarted; any other player type is left alone.
     */
    @Override
    public void rebuild() {
        IAdman adman = getAdman();
        if (adman == null || adman.getPlayer() == null) return;

        if (adman.getPlayer() instanceof VideoPlayer) {
            ((VideoPlayer) adman.getPlayer()).restart();
        }
    }

    /**
     * Sends a click-through request to the voice module for voice ads and to the main adman module
     * for the rest. Nothing is sent when there is no current ad.
     */
    private void doClick(View view) {
        VASTInline adVAST = getCurrentAd();
        if (adVAST == null) return;

        boolean isVoice = adVAST.isVoice();

        ControlEvent.Modules modules = isVoice
                ? ControlEvent.Modules.ADMAN_VOICE
                : ControlEvent.Modules.ADMAN;

        getAdman()
                .getDispatcher()
                .dispatch(new ControlEvent(ControlEvent.Type.CLICK, modules));
    }


    /**
     * Maps the clicked view's id back to its binding in the bundle, so only views that belong to
     * the current layout are handled.
     */
    public void onClick(View view) {
        AdmanViewBind<?> bind = (bundle != null) ? bundle.getById(view.getId()) : null;
        if (null == bind) return;

        AdmanViewType<?> type = bind.type;

        if (type == AdmanViewType.PLAY) {
            getAdman()
                    .getDispatcher()
                    .dispatch(new ControlEvent(ControlEvent.Type.RESUME));
        } else if (type == AdmanViewType.PAUSE) {
            // Besides asking the player to pause, the buttons switch to the paused state at once
            // instead of waiting for the player's PAUSE event.
            getAdman()
                    .getDispatcher()
                    .dispatch(new ControlEvent(ControlEvent.Type.PAUSE));
            processPlayerEvent(PlayerEvent.Type.PAUSE);
        } else if (type == AdmanViewTypeExt.SUBTITLE_ON) {
            enableSubTitles(true);
        } else if (type == AdmanViewTypeExt.SUBTITLE_OFF) {
            enableSubTitles(false);
        } else if (type == AdmanViewType.ABOUT) {
            doClick(view);
        } else if (type == AdmanViewType.CLOSE) {
            // When the ad is closeable, the button only removes the layer and resumes a paused
            // player. Otherwise it is a skip button: the blur overlay is shown and a SKIP control
            // event is dispatched.
            if (closeable) {
                close();

                IAudioPlayer player = getAdman()
                        .getPlayer();

                if (null != player && player.getState() == IAudioPlayer.State.PAUSED) {
                    player.resume();
                }
            } else {
                showBlur();
                getAdman()
                        .getDispatcher()
                        .dispatch(new ControlEvent(ControlEvent.Type.SKIP));
            }
        } else {
            // Any other bound view, such as the ABOUT button, acts as a click-through.
            doClick(view);
        }
    }


    @Override
    public void onAdmanEvent(@NonNull AdmanEvent event) {
        switch (event.getType()) {
            // PREPARE and READY fire for a new ad, so suitability is worked out again for it.
            case PREPARE:
            case READY:
                updateStateSuitableVAST(null);
                break;
            case COMPLETED:
            case SKIPPED:
            case FAILED:
                // While the voice module is READY or PROCESS, the layer stays up after the ad ends
                // so the voice interaction can finish on screen.
                if (!isVoiceActive())
                    close();
                break;
        }
    }

    @Override
    public void onPlayerEvent(@NonNull PlayerEvent event) {
        processPlayerEvent(event.getType());
    }

    @Override
    public void onVoiceEvent(@NonNull VoiceEvent event) {
        processVoiceEvent(event.getType());
    }

    @Override
    public void onModuleEvent(@NonNull ModuleEvent event) {
        Log.d(TAG, "ModuleEvent: " + event);
        switch (event.getType()) {
            case UPDATE_CURRENT_AD:
                // The event's ad is used, rather than the host's current ad, when the host has no
                // stored state for this module.
                updateStateSuitableVAST(event.ad);
                break;
        }
    }

    /**
     * Wraps the ad in a new AdSelector so its media can be picked by orientation; returns null for
     * a null ad.
     */
    @Nullable
    private AdSelector getSelector(VASTInline adVAST) {
        if (adVAST == null) return null;
        final AdSelector selector = new AdSelector();
        selector.ad = adVAST;
        return selector;
    }

    /**
     * Picks how the video fills the view. ZOOM is used unless exactly one orientation has media;
     * in that case the media is fitted by width in portrait or by height in landscape, and a
     * mismatched orientation crops with ZOOM.
     */
    @OptIn(markerClass = UnstableApi.class)
    private int getResizeMode() {
        final AdSelector selector = getSelector(getCurrentAd());
        final VASTMedia portrait = (selector != null) ? selector.getMedia(true, true) : null,
                landscape = (selector != null) ? selector.getMedia(false, true) : null;
        // The selector's reference to the ad is dropped once both media have been read.
        if (selector != null) {
            selector.ad = null;
        }

        // The test holds only when exactly one of the two is null. Both null, or both the same
        // media object, fall through to ZOOM.
        if (portrait != landscape && (portrait == null || landscape == null)) {
            final Activity context = contextRef.get();
            if (context != null) {
                int orientation = context.getResources().getConfiguration().orientation;

                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    return landscape != null ? AspectRatioFrameLayout.RESIZE_MODE_FIT_WIDTH : AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
                } else {
                    return portrait != null ? AspectRatioFrameLayout.RESIZE_MODE_FIT_HEIGHT : AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
                }
            }
        }
        return AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
    }

    /**
     * Format 0 prints the plain number, for example 7 gives "7". Format 1 pads to two digits, so 7
     * gives "07". Any other format treats the value as seconds and gives mm:ss, so 125 becomes
     * mm=2, ss=5 and prints "02:05".
     */
    protected String formatTime(int time, int format) {
        if (format == 0) return "" + time;
        if (format == 1) return (time < 10 ? "0" : "") + time;

        int mm = (time / 60), ss = (time % 60);
        return (mm < 10 ? "0" : "") + mm +
                ":" +
                (ss < 10 ? "0" : "") + ss;
    }

    protected String formatTime(int time) {
        return formatTime(time, 0);
    }

    /**
     * Every event first makes sure the layout exists and hides the buffering spinner. These posts
     * run in order, so a BUFFERING event shows the spinner again right after this hide.
     */
    private void processPlayerEvent(PlayerEvent.Type type) {
        if (!isSuitableVAST()) return;

        Activity context = contextRef.get();
        if (null != context) {
            context.runOnUiThread(() -> {
                prepareView();

                showProgress(false);
            });
        }

        switch (type) {
            case PREPARE:
                context = contextRef.get();
                if (null == context) return;

                // A new media item is starting, so the view is prepared and the outro blur images
                // are requested for it.
                context.runOnUiThread(() -> {
                    prepareView();

                    preloadBlurImage();
                });

                break;
            case BUFFERING:
                context = contextRef.get();
                if (null == context) return;

                context.runOnUiThread(() -> {
                    // While buffering, the controls are disabled and the blur overlay covers the
                    // video until READY hides it again.
                    enableControls(false);
                    showProgress(true);

                    showBlur();
                });
                break;

            case READY:
                context = contextRef.get();
                if (null == context) return;

                context.runOnUiThread(() -> {
                    enableControls(true);
                    // The bottom margin is given in dp and converted by setSubtitleMargin();
                    // showBlur() resets it to 0.
                    setSubtitleMargin(148);
                    hideBlur();
                });
                break;

            case PLAYING:
                // The first PLAYING event attaches the layer through show(); later ones only sync
                // the play and pause buttons.
                if (displaying) {
                    context = contextRef.get();
                    if (null == context) return;
                    context.runOnUiThread(() -> setVisibleControlButtons(PlayerEvent.Type.PLAY));
                } else {
                    show();
                }
                break;

            case PLAY:
                context = contextRef.get();
                if (null == context) return;
                context.runOnUiThread(() -> setVisibleControlButtons(PlayerEvent.Type.PLAY));
                break;

            case PAUSE:
                context = contextRef.get();
                if (null == context) return;
                context.runOnUiThread(() -> setVisibleControlButtons(PlayerEvent.Type.PAUSE));
                break;

            case PROGRESS:
                // Progress is not handled on the UI thread here, because processProgressChange()
                // posts its own UI work.
                IAudioPlayer player = getAdman().getPlayer();
                if (null != player) {
                    processProgressChange(player.getPosition(), player.getDuration());
                }
                break;

            case COMPLETE:
                context = contextRef.get();
                if (null == context) return;
                context.runOnUiThread(() -> {
                    IAudioPlayer currentPlayer = getAdman().getPlayer();
                    if (currentPlayer instanceof VideoPlayer) {
                        // When another media item follows, the blur overlay covers the gap between
                        // them; after the last item it is hidden.
                        if (((VideoPlayer) currentPlayer).hasNextTransition()) {
                            showBlur();
                        } else {
                            hideBlur();
                        }
                    }
                });
                break;

            case CLOSEABLE:
            case SKIPPABLE:
                // CLOSEABLE hides the close button and makes its click a plain close. SKIPPABLE
                // shows it and makes its click a skip.
                closeable = (type == PlayerEvent.Type.CLOSEABLE);
                setVisibleCloseButtons(!closeable);
                break;
        }
    }

    /**
     * Keeps the voice UI in step with recording: START shows the container and microphone and
     * hides the close button. STOP switches to the progress indicator if a recording was running.
     * RESPONSE and FAIL hide all voice views.
     */
    private void processVoiceEvent(VoiceEvent.Type type) {
        if (!isSuitableVAST()) return;

        switch (type) {
            case START:
                setVisibleCloseButtons(false);
                setVisible(View.VISIBLE, AdmanViewType.VOICE_CONTAINER, AdmanViewType.VOICE_MIC);
                voiceRunning = true;
                break;
            case STOP:
                if (voiceRunning) {
                    setVisible(View.VISIBLE, AdmanViewType.VOICE_PROGRESS);
                    voiceRunning = false;
                }

                setVisible(View.INVISIBLE, AdmanViewType.VOICE_CONTAINER, AdmanViewType.VOICE_MIC);
                break;
            case RESPONSE:
            case FAIL:
                setVisible(View.INVISIBLE, AdmanViewType.VOICE_CONTAINER, AdmanViewType.VOICE_PROGRESS, AdmanViewType.VOICE_MIC);
                voiceRunning = false;
                break;
        }
    }

    /**
     * Voice is active only when a module registered as "voice" exists and is READY or PROCESS;
     * without that module the answer is false.
     */
    private boolean isVoiceActive() {
        AdmanVoice voiceModule = getAdman()
                .getModuleAs("voice", AdmanVoice.class);
        if (null == voiceModule) return false;
        AdmanVoice.State state = voiceModule.getState();
        return (state == AdmanVoice.State.READY || state == AdmanVoice.State.PROCESS);
    }

    /**
     * Types missing from the current layout are skipped, and nothing happens before a bundle
     * exists.
     */
    private void setVisible(int visibility, AdmanViewType<?>... types) {
        if (bundle == null) return;
        for (AdmanViewType<?> type : types) {
            if (bundle.contains(type)) {
                bundle
                        .get(type)
                        .setVisibility(visibility);
            }
        }
    }

    /**
     * position and duration are in milliseconds. Worked example: duration 30000 and position 12500
     * give left = 17500 / 1000 = 17, so LEFT shows "17", TIME shows "12" and DURATION shows "30".
     * The SeekBar works in raw milliseconds.
     */
    private void processProgressChange(final int position, final int duration) {
        Activity context = contextRef.get();
        if (null == context) return;
        context.runOnUiThread(() -> {
            int left = (duration - position) / 1000;
            if (bundle == null) return;
            if (bundle.contains(AdmanViewType.LEFT)) {
                TextView view = bundle.get(AdmanViewType.LEFT);
                view.setText(formatTime(left));
            }
            if (bundle.contains(AdmanViewType.PROGRESS)) {
                SeekBar view = bundle.get(AdmanViewType.PROGRESS);
                view.setMax(duration);
                view.setProgress(position);
            }
            if (bundle.contains(AdmanViewType.TIME)) {
                TextView view = bundle.get(AdmanViewType.TIME);
                view.setText(formatTime(position / 1000));
            }
            if (bundle.contains(AdmanViewType.DURATION)) {
                TextView view = bundle.get(AdmanViewType.DURATION);
                view.setText(formatTime(duration / 1000));
            }

            // The check repeats on every progress tick, so the close button is shown again on each
            // tick once the skip offset is reached.
            if (offset != null && VASTSkipOffset.eventHappened(offset, position, duration)) {
                setVisibleCloseButtons(true);
            }
        });
    }

    /**
     * The host's stored state for this module id wins. Without it, the state is derived from the
     * given ad, or else from the host's current ad, via isVideo(), and then recorded with the host
     * under this module's priority. If no ad is found either way, the cache falls back to NONE.
     */
    private void updateStateSuitableVAST(@Nullable VASTInline adVAST) {
        Log.d(TAG, "updateStateSuitableVAST");

        IAdman adman = getAdman();
        SwitchingAdmanView.StateSuitableVAST stateAdmanView = (null != adman) ? adman.stateModuleVASTView(getId()) : null;
        if (null == stateAdmanView) {
            adVAST = (null != adVAST) ? adVAST : ((null != adman) ? adman.getCurrentAd() : null);
            if (null != adVAST) {
                boolean value = adVAST.isVideo();
                stateAdmanView = (value) ? SwitchingAdmanView.StateSuitableVAST.TRUE : SwitchingAdmanView.StateSuitableVAST.FALSE;

                if (null != adman) {
                    adman.setModuleVASTView(getId(), eventPriority(), value);
                }
            }
        }

        stateSuitableVAST = (null != stateAdmanView) ? stateAdmanView : SwitchingAdmanView.StateSuitableVAST.NONE;
        Log.d(TAG, "updateStateSuitableVAST, stateSuitableVAST: " + stateSuitableVAST + "; from adman: " + stateAdmanView);
    }

    /**
     * A NONE state is looked up again on each call, so the module starts reacting as soon as an ad
     * becomes known.
     */
    private boolean isSuitableVAST() {
        if (stateSuitableVAST == SwitchingAdmanView.StateSuitableVAST.NONE) {
            updateStateSuitableVAST(null);
        }

        return stateSuitableVAST == SwitchingAdmanView.StateSuitableVAST.TRUE;
    }

    /**
     * Besides choosing a layout, this records the ad's skip offset and whether it asks for control
     * buttons. Only a "controls" extension value that parses to 1 turns the buttons on; with no
     * extension they stay off.
     */
    private IAdmanViewBundle buildViewBundle(VASTInline adVAST) {
        Activity context = contextRef.get();
        if (null == context) {
            Log.i(TAG, "Activity is null");
            return null;
        }

        offset = (null != adVAST) ? adVAST.skipoffset : null;

        needControlButtons = false;
        if (null != adVAST && null != adVAST.extensions) {
            VASTExtension controls = adVAST.extensions.containsKey("controls") ? adVAST.extensions.get("controls") : null;
            if (null != controls) {
                needControlButtons = 1 == Integer.parseInt(controls.value);
            }
        }

        // Voice ads always get the voice layout, whatever the orientation.
        if (null != adVAST && adVAST.isVoice()) {
            return factory().build(AdmanLayoutType.VOICE, context);
        }

        // The orientation is read once at build time; because prepareView() skips rebuilding while
        // prepared, rotation keeps this layout until close() resets mIsPrepared.
        int orientation = context
                .getResources()
                .getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return factory().build(AdmanLayoutType.PORTRAIT, context);
        } else {
            return factory().build(AdmanLayoutType.LANDSCAPE, context);
        }
    }

    /**
     * Builds the layout at most once per display. If the build fails, mIsPrepared stays false, so
     * the next event tries again.
     */
    private void prepareView() {
        if (mIsPrepared) {
            return;
        }
        bundle = buildViewBundle(getCurrentAd());
        if (bundle == null) {
            Log.e(TAG, "Layout has not built");
            return;
        }

        // The close button starts hidden whether or not controls are enabled; skip-offset
        // progress, a SKIPPABLE event or the end of voice input shows it later.
        if (bundle.contains(AdmanViewType.CLOSE)) {
            bundle.get(AdmanViewType.CLOSE).setVisibility(View.GONE);
        }

        hideVisibleControlButtons();

        // Only these five views get this class as click listener; the player surface is wired to
        // doClick() separately in show().
        AdmanViewType<?>[] bindTypes = new AdmanViewType[]{
                AdmanViewType.PLAY, AdmanViewType.PAUSE, AdmanViewTypeExt.SUBTITLE_OFF, AdmanViewTypeExt.SUBTITLE_ON, AdmanViewType.CLOSE
        };

        for (AdmanViewType<?> type : bindTypes) {
            if (bundle.contains(type)) {
                bundle
                        .get(type)
                        .setOnClickListener(this);
            }
        }

        mIsPrepared = true;
    }

    /**
     * Attaches the container at full size to the target and reports SHOW. Returns false when there
     * is no target or no container, which leaves displaying false in show() so a later PLAYING
     * event can retry.
     */
    private boolean displayContent() {
        boolean result = false;

        ViewGroup target = getTarget();

        if (null != target) {
            View view = getView();

            if (null == view) {
                Log.e(TAG, "View container not found");
            } else {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                target.addView(view, params);

                result = true;

                getAdman()
                        .getDispatcher()
                        .dispatch(new ViewEvent(ViewEvent.Type.SHOW));
            }
        }

        return result;
    }

    @Nullable
    private VASTInline getCurrentAd() {
        IAdman adman = getAdman();
        return (adman != null) ? adman.getCurrentAd() : null;
    }

    /**
     * With controls requested, the buttons keep the visibility given by the layout; otherwise all
     * of them are hidden.
     */
    private void hideVisibleControlButtons() {
        if (needControlButtons) {
            return;
        }

        if (null != bundle) {
            if (bundle.contains(AdmanViewType.CLOSE)) {
                bundle.get(AdmanViewType.CLOSE).setVisibility(View.GONE);
            }

            if (bundle.contains(AdmanViewType.PLAY)) {
                bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);
            }

            if (bundle.contains(AdmanViewType.PAUSE)) {
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.GONE);
            }

            if (bundle.contains(AdmanViewTypeExt.SUBTITLE_OFF)) {
                bundle.get(AdmanViewTypeExt.SUBTITLE_OFF).setVisibility(View.GONE);
            }

            if (bundle.contains(AdmanViewTypeExt.SUBTITLE_ON)) {
                bundle.get(AdmanViewTypeExt.SUBTITLE_ON).setVisibility(View.GONE);
            }
        }
    }

    /**
     * PLAYING and PLAY both show pause and hide play, while PAUSE does the reverse; any other type
     * changes nothing. INVISIBLE keeps each button's space, so the layout does not shift when they
     * swap.
     */
    private void setVisibleControlButtons(PlayerEvent.Type type) {
        if (!needControlButtons) {
            return;
        }

        if (null == bundle) {
            Log.w(TAG, "Bundle  not found");
            return;
        }

        if (type == PlayerEvent.Type.PLAYING) {
            if (bundle.contains(AdmanViewType.PLAY)) {
                bundle.get(AdmanViewType.PLAY).setVisibility(View.INVISIBLE);
            }

            if (bundle.contains(AdmanViewType.PAUSE)) {
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.VISIBLE);
            }
        } else if (type == PlayerEvent.Type.PLAY) {
            if (bundle.contains(AdmanViewType.PLAY)) {
                bundle.get(AdmanViewType.PLAY).setVisibility(View.INVISIBLE);
            }

            if (bundle.contains(AdmanViewType.PAUSE)) {
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.VISIBLE);
            }
        } else if (type == PlayerEvent.Type.PAUSE) {
            if (bundle.contains(AdmanViewType.PLAY)) {
                bundle.get(AdmanViewType.PLAY).setVisibility(View.VISIBLE);
            }

            if (bundle.contains(AdmanViewType.PAUSE)) {
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A visible close button is brought to the front so it stays above the player view and the
     * blur overlay inside the same parent.
     */
    private void setVisibleCloseButtons(boolean visible) {
        if ((bundle != null) && bundle.contains(AdmanViewType.CLOSE)) {
            View view = bundle.get(AdmanViewType.CLOSE);
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                view.bringToFront();
            }
        }
    }

    @OptIn(markerClass = UnstableApi.class)
    public void enableSubTitles(boolean enable) {
        Log.d(TAG, "enableSubTitles: " + enable);

        if (enable) {
            if (bundle.contains(AdmanViewTypeExt.SUBTITLE_ON)) {
                bundle.get(AdmanViewTypeExt.SUBTITLE_ON).setVisibility(View.INVISIBLE);
            }

            if (bundle.contains(AdmanViewTypeExt.SUBTITLE_OFF)) {
                bundle.get(AdmanViewTypeExt.SUBTITLE_OFF).setVisibility(View.VISIBLE);
            }
        } else {
            if (bundle.contains(AdmanViewTypeExt.SUBTITLE_ON)) {
                bundle.get(AdmanViewTypeExt.SUBTITLE_ON).setVisibility(View.VISIBLE);
            }

            if (bundle.contains(AdmanViewTypeExt.SUBTITLE_OFF)) {
                bundle.get(AdmanViewTypeExt.SUBTITLE_OFF).setVisibility(View.INVISIBLE);
            }
        }

        if (bundle.contains(AdmanViewTypeExt.BLUR_OVERLAY)) {
            bundle.get(AdmanViewTypeExt.BLUR_OVERLAY).setVisibility(View.INVISIBLE);
        }

        if (bundle.contains(AdmanViewTypeExt.VIDEO_PLAYER_VIEW)) {
            PlayerView playerView = bundle.get(AdmanViewTypeExt.VIDEO_PLAYER_VIEW);
            if (enable) {
                setSubtitleMargin(148);
            }
            if (playerView.getSubtitleView() != null) {
                playerView.getSubtitleView().setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    @OptIn(markerClass = UnstableApi.class)
    public void setSubtitleMargin(int bottom) {
        Log.d(TAG, "setSubtitleMargin: " + bottom);

        if (bundle.contains(AdmanViewTypeExt.VIDEO_PLAYER_VIEW)) {
            PlayerView playerView = bundle.get(AdmanViewTypeExt.VIDEO_PLAYER_VIEW);

            SubtitleView subtitleView = playerView.getSubtitleView();
            if (subtitleView != null) {
                subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) subtitleView.getLayoutParams();
                params.bottomMargin = (int) convertDpToPx(bottom);
                params.leftMargin = (int) convertDpToPx(32);
                params.rightMargin = (int) convertDpToPx(32);
                subtitleView.setLayoutParams(params);
            }
        }
    }

    /**
     * Before the overlay appears, the subtitle margin drops to 0. The bitmap for the current
     * orientation is used, and one that has not loaded yet leaves the overlay visible with no
     * image.
     */
    public void showBlur() {
        Log.d(TAG, "showBlur, portraitBlur: " + portraitBlur + "; landscapeBlur: " + landscapeBlur);
        setSubtitleMargin(0);

        if (bundle.contains(AdmanViewTypeExt.BLUR_OVERLAY)) {
            if (Utils.isPortraitOrientation(getAdman().getContext())) {
                bundle.get(AdmanViewTypeExt.BLUR_OVERLAY).setImageBitmap(portraitBlur);
            } else {
                bundle.get(AdmanViewTypeExt.BLUR_OVERLAY).setImageBitmap(landscapeBlur);
            }
            bundle.get(AdmanViewTypeExt.BLUR_OVERLAY).setVisibility(View.VISIBLE);
        }
    }

    public void hideBlur() {
        Log.d(TAG, "hideBlur");
        if (bundle.contains(AdmanViewTypeExt.BLUR_OVERLAY)) {
            bundle.get(AdmanViewTypeExt.BLUR_OVERLAY).setVisibility(View.GONE);
        }
    }

    private void showProgress(boolean visible) {
        if (bundle.contains(AdmanViewTypeExt.VIDEO_PROGRESS)) {
            bundle.get(AdmanViewTypeExt.VIDEO_PROGRESS).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void enableControls(boolean enabled) {
        if (bundle.contains(AdmanViewType.PLAY)) {
            bundle.get(AdmanViewType.PLAY).setEnabled(enabled);
        }

        if (bundle.contains(AdmanViewType.PAUSE)) {
            bundle.get(AdmanViewType.PAUSE).setEnabled(enabled);
        }

        if (bundle.contains(AdmanViewTypeExt.SUBTITLE_ON)) {
            bundle.get(AdmanViewTypeExt.SUBTITLE_ON).setEnabled(enabled);
        }

        if (bundle.contains(AdmanViewTypeExt.SUBTITLE_OFF)) {
            bundle.get(AdmanViewTypeExt.SUBTITLE_OFF).setEnabled(enabled);
        }
    }

    /**
     * Scales by densityDpi / 160. For example, at 480 dpi the factor is 3, so 32 dp becomes 96 px.
     * Without a player view it returns 0, so every margin collapses to zero.
     */
    public float convertDpToPx(int dp) {
        PlayerView playerView = bundle.get(AdmanViewTypeExt.VIDEO_PLAYER_VIEW);
        if (playerView == null) return 0f;
        return dp * (playerView.getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Reads the outro image URL of the VideoPlayer's portrait and landscape media and loads each
     * one separately. A failed load only logs, so the field keeps its earlier bitmap or stays
     * null. Any other player type loads nothing.
     */
    public void preloadBlurImage() {
        IAdman adman = getAdman();
        IAudioPlayer player = adman != null ? adman.getPlayer() : null;
        String outImagePortrait = null;
        String outImageLandscape = null;
        if (player != null && player instanceof VideoPlayer) {
            VASTMedia portraitVideo = ((VideoPlayer) player).getPortraitMedia();
            VASTMedia landscapeVideo = ((VideoPlayer) player).getLandscapeMedia();

            outImagePortrait = portraitVideo == null ? null : portraitVideo.outro;
            outImageLandscape = landscapeVideo == null ? null : landscapeVideo.outro;
        }
        Log.d(TAG, "preloadImage: " + outImagePortrait + ", " + outImageLandscape);

        if (outImagePortrait != null) {
            BitmapLoader loader = new BitmapLoader();
            loader.GET(outImagePortrait, new ICallback<Bitmap>() {
                @Override
                public void onSuccess(@NonNull Bitmap bitmap) {
                    Log.d(TAG, "Load image success");
                    if (getAdman().getContext() == null) return;
                    // The blur runs in the loader's callback, and the source bitmap is recycled
                    // once the blurred copy exists.
                    Bitmap blurImage = new BlurTransformation(getAdman().getContext(), 100, 1).transform(bitmap);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    // The field is written on the main looper, the same thread on which showBlur()
                    // reads it through the UI posts.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (portraitBlur != null && !portraitBlur.isRecycled()) {
                            portraitBlur = null;
                        }
                        portraitBlur = blurImage;
                    });
                }

                @Override
                public void onFail(@NonNull Throwable t) {
                    Log.e(TAG, "Load image failed", t);
                }
            });
        }

        if (outImageLandscape != null) {
            BitmapLoader loader = new BitmapLoader();
            loader.GET(outImageLandscape, new ICallback<Bitmap>() {
                @Override
                public void onSuccess(@NonNull Bitmap bitmap) {
                    Log.d(TAG, "Load image success");
                    if (getAdman().getContext() == null) return;
                    Bitmap blurImage = new BlurTransformation(getAdman().getContext(), 100, 1).transform(bitmap);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    // As in the portrait branch, the blurred image is stored from the main looper
                    // so showBlur() sees it on the UI thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (landscapeBlur != null && !landscapeBlur.isRecycled()) {
                            landscapeBlur = null;
                        }
                        landscapeBlur = blurImage;
                    });
                }

                @Override
                public void onFail(@NonNull Throwable t) {
                    Log.e(TAG, "Load image failed", t);
                }
            });
        }
    }
}
