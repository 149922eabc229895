/*
 * Shows a full-screen overlay for video ads and keeps it in step with playback, voice-response and
 * ad lifecycle events. Events arrive through the three listener callbacks. They first check that
 * the current ad is a video. They then build the layout bundle once per display cycle in
 * prepareView, attach it to the target container in show, and update buttons, progress labels,
 * subtitles and a blurred outro image. Most view work is posted to the activity's UI thread. The
 * shared fields bundle, mIsPrepared, displaying and stateSuitableVAST carry state between these
 * calls. Helpers that read bundle without a null check assume prepareView has already built it.
 */
package com.pelrorio.adman.view.generic.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.Utils;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.module.BaseAdmanModule;
import com.pelrorio.adman.view.AdmanLayoutType;
import com.pelrorio.adman.view.AdmanViewBind;
import com.pelrorio.adman.view.AdmanViewType;
import com.pelrorio.adman.view.IAdmanView;
import com.pelrorio.adman.view.IAdmanViewBundle;
import com.pelrorio.adman.view.IAdmanViewBundleFactory;
import com.pelrorio.adman.view.ViewEvent;
import com.pelrorio.adman.voice.AdmanVoice;
import com.pelrorio.adman.voice.VoiceEvent;
import com.pelrorio.core.android.net.BitmapLoader;
import com.pelrorio.core.net.ICallback;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.player.VideoPlayer;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTMedia;

import java.lang.ref.WeakReference;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class DefaultAdmanVideoView extends BaseAdmanModule implements IAdmanView, PlayerEvent.Listener,
        VoiceEvent.Listener,
        AdmanEvent.Listener, View.OnClickListener {

    /**
     * Public identifier returned by getId; it has the same value as TAG.
     */
    public static final String ID = DefaultAdmanVideoView.class.getSimpleName();

    private static final String TAG = DefaultAdmanVideoView.class.getSimpleName();

    /**
     * Layout factory created once in the constructor and used by buildViewBundle for every layout
     * build.
     */
    private final IAdmanViewBundleFactory factory;
    /**
     * Container set by the host; when it is null, getTarget falls back to the activity's content
     * view.
     */
    protected ViewGroup target;
    /**
     * Held weakly so this module does not keep the activity alive; every UI step first checks that
     * get() still returns an activity.
     */
    protected WeakReference<Activity> contextRef;
    /**
     * True between a voice START and the next STOP, FAIL or RESPONSE; on STOP it decides whether
     * the voice progress indicator is shown.
     */
    private boolean voiceRunning;
    /**
     * Views of the current layout, replaced each time prepareView runs while mIsPrepared is false,
     * and null until then or after a failed build.
     */
    private IAdmanViewBundle bundle;
    /**
     * Set before building so a second queued show returns early, then set to whether the container
     * was actually added; cleared in close.
     */
    private boolean displaying;
    /**
     * Cached answer to whether the current ad is a video; NONE means not yet computed or no
     * current ad.
     */
    private StateSuitableVAST stateSuitableVAST = StateSuitableVAST.NONE;
    /**
     * Blurred outro images per orientation, loaded asynchronously by preloadBlurImage and assigned
     * only on the main looper.
     */
    private Bitmap portraitBlur;
    private Bitmap landscapeBlur;
    /**
     * Guards prepareView so the bundle is built at most once per display cycle; close resets it
     * only when a container was removed.
     */
    private boolean mIsPrepared;

    private enum StateSuitableVAST {
        NONE, TRUE, FALSE
    }

    public DefaultAdmanVideoView(Activity activity) {
        setActivity(activity);
        this.factory = new DefaultAdmanVideoViewBindFactory();
    }

    @Override
    public IAdmanViewBundleFactory factory() {
        return this.factory;
    }

    /**
     * The new reference is installed before the old one is cleared; clearing a WeakReference does
     * not affect the activity it pointed to.
     */
    public void setActivity(Activity activity) {
        WeakReference<Activity> weakRef = contextRef;
        contextRef = new WeakReference<Activity>(activity);
        if (weakRef != null)
            weakRef.clear();
    }

    @Override
    public EventType[] eventTypes() {
        return new EventType[]{PlayerEvent.TYPE, VoiceEvent.TYPE, AdmanEvent.TYPE};
    }

    /**
     * Runs this module's listeners ahead of the base module priority by an offset of 100.
     */
    @Override
    public int eventPriority() {
        return super.eventPriority() + 100;
    }

    public String getId() {
        return ID;
    }

    @Override
    public View getView() {
        // Root container of the bundle, or null before prepareView has built one.
        return bundle != null ? bundle.get(AdmanViewType.CONTAINER) : null;
    }

    @Override
    public void setTarget(ViewGroup target) {
        this.target = target;
    }

    /**
     * May return null when no target was set and the activity has already been collected.
     */
    @Override
    public ViewGroup getTarget() {
        if (target != null)
            return target;

        Activity context = contextRef.get();
        if (context == null) {
            Log.w(TAG, "Activity is null");
            return null;
        }

        return context.getWindow().getDecorView().findViewById(android.R.id.content);

    }

    /**
     * Entry point, also reached from the first PLAYING event; it does nothing for non-video ads or
     * once the activity is gone.
     */
    @Override
    public void show() {
        Activity context = contextRef.get();
        if (context == null) {
            return;
        }

        if (!isSuitableVAST()) {
            return;
        }
        // Starts a blur download only when neither orientation has a bitmap yet; once either
        // exists, no reload happens here.
        if (portraitBlur == null && landscapeBlur == null) {
            preloadBlurImage();
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This check runs on the UI thread, so when show is queued twice, the second run
                // sees displaying already true and stops.
                if (displaying) {
                    return;
                }

                displaying = true;

                prepareView();
                // PLAYING puts the control buttons into their playing state: PLAY hidden and PAUSE
                // shown.
                setVisibleControlButtons(PlayerEvent.Type.PLAYING);
                // If the container could not be added, displaying returns to false, so a later
                // PLAYING event calls show again.
                displaying = displayContent();

                IAdman adman = getAdman();
                // When the ad is already playing, the view catches up immediately: it attaches the
                // ExoPlayer, fills the progress labels and restores the mic UI if recording is in
                // progress.
                if (adman != null && adman.isPlaying()) {
                    IAudioPlayer player = adman.getPlayer();

                    PlayerView playerView = bundle.get(AdmanViewType.VIDEO_PLAYER_VIEW);
                    if (playerView != null && player instanceof VideoPlayer) {
                        playerView.setPlayer(((VideoPlayer) player).getExoPlayer());
                        // Zoom fills the view and crops the video; the built-in controller is
                        // hidden because the bundle has its own buttons; the last frame stays
                        // visible on a player reset.
                        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                        playerView.setUseController(false);
                        playerView.setKeepContentOnPlayerReset(true);
                    }
                    if (player != null) {
                        processProgressChange(player.getPosition(), player.getDuration());
                    }
                    if (adman.isVoiceRecording()) {
                        processVoiceEvent(VoiceEvent.Type.START);
                    }
                }
            }
        });
    }

    /**
     * Removal is posted to the UI thread, but the CLOSE view event is dispatched at once on the
     * calling thread, whether or not a container was showing.
     */
    @Override
    public void close() {
        Activity context = contextRef.get();
        if (context == null) {
            return;
        }

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View viewContainer = getView();
                if (viewContainer != null) {
                    getTarget().removeView(viewContainer);
                    displaying = false;
                    // Flags are reset only when a container existed, so the next show rebuilds the
                    // layout and adds it again.
                    mIsPrepared = false;
                }
            }
        });

        IAdman adman = getAdman();
        if (adman != null) {
            adman.getDispatcher().dispatch(new ViewEvent(ViewEvent.Type.CLOSE));
        }
    }

    @Override
    public void reset() {
        close();
    }

    /**
     * Restarts playback only for a VideoPlayer; other player types, and a missing adman or player,
     * leave everything unchanged.
     */
    @Override
    public void rebuild() {
        IAdman adman = getAdman();

        if (adman == null) return;

        if (adman.getPlayer() == null) return;

        if (adman.getPlayer() instanceof VideoPlayer) {
            VideoPlayer videoPlayer = (VideoPlayer) adman.getPlayer();

            videoPlayer.restart();
        }
    }

    @Override
    public void onClick(View v) {
        // Finds the bind for the clicked view's id; clicks on views outside the bundle are
        // ignored.
        AdmanViewBind<?> bind = bundle != null ? bundle.getById(v.getId()) : null;

        if (bind != null) {
            AdmanViewType<?> type = bind.type;
            if (type == AdmanViewType.PLAY) {
                // Only a RESUME request is sent here; the buttons change when the resulting PLAY
                // or PLAYING event arrives.
                getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.RESUME));
            } else if (type == AdmanViewType.PAUSE) {
                getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.PAUSE));
                // PAUSE updates the buttons at once instead of waiting for a player event;
                // processPlayerEvent also re-runs prepareView and hides the buffering spinner.
                processPlayerEvent(PlayerEvent.Type.PAUSE);
            } else if (type == AdmanViewType.SUBTITLE_ON) {
                enableSubTitles(true);
            } else if (type == AdmanViewType.SUBTITLE_OFF) {
                enableSubTitles(false);
            } else if (type == AdmanViewType.ABOUT) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pelrorio.com"));
                Context context = contextRef.get();
                if (context != null) {
                    context.startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        // PREPARE and READY refresh the video check for the new ad. A finished, skipped or failed
        // ad closes the view unless the voice module is ready or processing, so a voice response
        // can still use it.
        switch (event.getType()) {
            case PREPARE:
            case READY:
                updateStateSuitableVAST();
                break;
            case SKIPPED:
            case FAILED:
            case COMPLETED:
                if (!isVoiceActive()) {
                    close();
                }
                break;
        }
    }

    @Override
    public void onPlayerEvent(PlayerEvent event) {
        processPlayerEvent(event.getType());
    }

    @Override
    public void onVoiceEvent(VoiceEvent event) {
        processVoiceEvent(event.getType());
    }

    /**
     * Takes whole seconds and formats them as mm:ss without capping minutes, e.g. 125 gives
     * "02:05" and 3725 gives "62:05".
     */
    protected String formatTime(int time) {
        int mm = time / 60;
        int ss = time % 60;
        return (mm < 10 ? "0" : "") + mm + ":" + (ss < 10 ? "0" : "") + ss;
    }

    /**
     * Every event from a video ad first queues prepareView plus hiding the spinner, then queues
     * its type-specific work; both go through runOnUiThread, so they keep that order.
     */
    private void processPlayerEvent(PlayerEvent.Type type) {
        Log.d(TAG, "PlayerEvent: " + type + "; stateSuitableVAST: " + stateSuitableVAST);

        if (!isSuitableVAST()) {
            return;
        }

        Activity context = contextRef.get();
        if (context != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    prepareView();
                    showProgress(false);
                }
            });
        }

        switch (type) {
            // After a clip ends, the blurred outro image is shown when the video player has a
            // further transition, and hidden otherwise.
            case COMPLETE:
                context = contextRef.get();
                if (context == null) {
                    return;
                }
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //we can show additional frame
                        IAudioPlayer player = getAdman().getPlayer();
                        if (player instanceof VideoPlayer) {
                            if (((VideoPlayer) player).hasNextTransition()) {
                                showBlur();
                            } else {
                                hideBlur();
                            }
                        }
                    }
                });
                break;
            // Disables the controls and shows the spinner and blur; this is queued after the
            // general showProgress(false), so the spinner stays visible.
            case BUFFERING:
                context = contextRef.get();
                if (context == null) {
                    return;
                }

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enableControls(false);
                        showProgress(true);
                        showBlur();
                    }
                });
                break;
            // Re-enables the controls and restores the 148 dp subtitle margin that showBlur had
            // set to 0.
            case READY:
                context = contextRef.get();
                if (context == null) {
                    return;
                }

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enableControls(true);
                        setSubtitleMargin(148);
                        hideBlur();
                    }
                });
                break;

            // Reads position and duration straight from the player on the calling thread; only the
            // label updates are posted to the UI thread.
            case PROGRESS:
                IAudioPlayer player = getAdman().getPlayer();
                if (player != null) {
                    processProgressChange(player.getPosition(), player.getDuration());
                }
                break;
            case PAUSE:
                context = contextRef.get();
                if (context == null) {
                    return;
                }

                context.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                setVisibleControlButtons(PlayerEvent.Type.PAUSE);
                            }
                        });
                break;
            case PLAY:
                context = contextRef.get();
                if (context == null) {
                    return;
                }

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setVisibleControlButtons(PlayerEvent.Type.PLAY);
                    }
                });
                break;
            // The first PLAYING event opens the overlay through show; later ones only refresh the
            // buttons.
            case PLAYING:
                if (!displaying) {
                    show();
                } else {
                    context = contextRef.get();
                    if (context == null) {
                        return;
                    }

                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setVisibleControlButtons(PlayerEvent.Type.PLAY);
                        }
                    });
                }
                break;
            // Builds the layout early and starts the blur downloads, even if bitmaps from an
            // earlier ad are still held.
            case PREPARE:
                context = contextRef.get();
                if (context == null) {
                    return;
                }
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        prepareView();
                        preloadBlurImage();
                    }
                });
                break;
        }
    }

    /**
     * Unlike the player handlers, this changes view visibility on the caller's thread without
     * posting to the UI thread.
     */
    private void processVoiceEvent(VoiceEvent.Type type) {
        Log.d(TAG, "Voice Event: " + type + "; stateSuitableVAST: " + stateSuitableVAST);

        if (!isSuitableVAST())
            return;

        switch (type) {
            case FAIL:
            case RESPONSE:
                setVisible(View.INVISIBLE,
                        AdmanViewType.VOICE_CONTAINER,
                        AdmanViewType.VOICE_PROGRESS,
                        AdmanViewType.VOICE_MIC);
                voiceRunning = false;
                break;
            case START:
                setVisible(View.VISIBLE,
                        AdmanViewType.VOICE_CONTAINER,
                        AdmanViewType.VOICE_MIC);
                voiceRunning = true;
                break;
            case STOP:
                // The progress indicator appears only if a START was seen; the voice container and
                // mic are hidden in either case.
                if (voiceRunning) {
                    setVisible(View.VISIBLE,
                            AdmanViewType.VOICE_PROGRESS);
                    voiceRunning = false;
                }

                setVisible(View.INVISIBLE,
                        AdmanViewType.VOICE_CONTAINER,
                        AdmanViewType.VOICE_MIC);
                break;
        }
    }

    /**
     * Looks up the module registered under "voice"; with no such module, voice never counts as
     * active.
     */
    private boolean isVoiceActive() {
        AdmanVoice voice = getAdman().getModuleAs("voice", AdmanVoice.class);

        if (voice == null)
            return false;

        AdmanVoice.State state = voice.getState();
        return state == AdmanVoice.State.READY || state == AdmanVoice.State.PROCESS;
    }

    /**
     * Types missing from the layout are skipped, so one call works across portrait, landscape and
     * voice layouts.
     */
    private void setVisible(int visibility, AdmanViewType<?>... types) {
        if (bundle == null)
            return;

        for (AdmanViewType<?> type : types) {
            if (!bundle.contains(type))
                continue;

            bundle.get(type).setVisibility(visibility);
        }
    }

    /**
     * Position and total are in milliseconds; the seek bar uses them directly and the labels use
     * whole seconds. With total 30000 and position 12500: left is 17500/1000 = 17, giving "00:17",
     * time is "00:12" and duration is "00:30".
     */
    private void processProgressChange(final int position, final int total) {
        Activity context = contextRef.get();
        if (context == null) {
            return;
        }

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int secondsLeft = (total - position) / 1000;

                if (bundle == null)
                    return;

                if (bundle.contains(AdmanViewType.LEFT)) {
                    bundle.get(AdmanViewType.LEFT).setText(formatTime(secondsLeft));
                }
                if (bundle.contains(AdmanViewType.PROGRESS)) {
                    SeekBar progress = bundle.get(AdmanViewType.PROGRESS);
                    progress.setMax(total);
                    progress.setProgress(position);
                }
                if (bundle.contains(AdmanViewType.TIME)) {
                    bundle.get(AdmanViewType.TIME).setText(formatTime(position / 1000));
                }
                if (bundle.contains(AdmanViewType.DURATION)) {
                    bundle.get(AdmanViewType.DURATION).setText(formatTime(total / 1000));
                }
            }
        });
    }

    /**
     * No adman or no current ad gives NONE; otherwise TRUE or FALSE depending on whether the
     * inline ad is a video.
     */
    private void updateStateSuitableVAST() {
        IAdman adman = getAdman();
        VASTInline vastInline = (adman == null) ? null : adman.getCurrentAd();
        if (vastInline == null) {
            stateSuitableVAST = StateSuitableVAST.NONE;
        } else {
            stateSuitableVAST = vastInline.isVideo() ? StateSuitableVAST.TRUE : StateSuitableVAST.FALSE;
        }
    }

    /**
     * Computes the check lazily only from NONE; TRUE or FALSE stays until the next PREPARE or
     * READY event recomputes it.
     */
    private boolean isSuitableVAST() {
        if (stateSuitableVAST == StateSuitableVAST.NONE) {
            updateStateSuitableVAST();
        }
        return stateSuitableVAST == StateSuitableVAST.TRUE;
    }

    /**
     * Voice ads get the VOICE layout whatever the orientation; other ads get the layout for the
     * orientation at build time. A rotation does not rebuild while mIsPrepared is true.
     */
    private IAdmanViewBundle buildViewBundle(VASTInline vast) {
        Activity context = contextRef.get();
        if (context == null) {
            Log.i(TAG, "Activity is null");
            return null;
        }
        if (vast != null && vast.isVoice()) {
            return factory().build(AdmanLayoutType.VOICE, context);
        }

        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return factory().build(AdmanLayoutType.PORTRAIT, context);
        } else {
            return factory().build(AdmanLayoutType.LANDSCAPE, context);
        }
    }

    /**
     * On a failed build the bundle becomes null and mIsPrepared stays false, so the next caller
     * tries again.
     */
    private void prepareView() {
        if (mIsPrepared) return;

        VASTInline vast = getAdman().getCurrentAd();

        bundle = buildViewBundle(vast);

        if (bundle == null) {
            Log.e(TAG, "Layout has not built");
            return;
        }

        AdmanViewType<?>[] buttons = new AdmanViewType[]{
                AdmanViewType.PLAY,
                AdmanViewType.PAUSE,
                AdmanViewType.SUBTITLE_OFF,
                AdmanViewType.SUBTITLE_ON
        };
        // Only these four buttons are wired to onClick here, and only those present in the chosen
        // layout.
        for (AdmanViewType<?> item : buttons) {
            if (bundle.contains(item))
                bundle.get(item).setOnClickListener(this);
        }

        mIsPrepared = true;
    }

    /**
     * Adds the container at match-parent size and dispatches SHOW only when it was added; a null
     * target returns false without logging.
     */
    private boolean displayContent() {
        boolean isAdd = false;
        ViewGroup target = getTarget();

        if (target != null) {
            View viewContainer = getView();
            if (viewContainer != null) {
                target.addView(viewContainer,
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        ));
                isAdd = true;

                getAdman().getDispatcher().dispatch(new ViewEvent(ViewEvent.Type.SHOW));
            } else {
                Log.e(TAG, "View container not found");
            }
        }

        return isAdd;
    }

    /**
     * PLAYING and PLAY give the same state; any other type leaves the buttons unchanged.
     */
    private void setVisibleControlButtons(PlayerEvent.Type type) {
        if (bundle == null) {
            Log.w(TAG, "Bundle  not found");
            return;
        }

        if (type == PlayerEvent.Type.PLAYING) {
            if (bundle.contains(AdmanViewType.PLAY))
                bundle.get(AdmanViewType.PLAY).setVisibility(View.INVISIBLE);

            if (bundle.contains(AdmanViewType.PAUSE))
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.VISIBLE);
        } else if (type == PlayerEvent.Type.PLAY) {
            if (bundle.contains(AdmanViewType.PLAY))
                bundle.get(AdmanViewType.PLAY).setVisibility(View.INVISIBLE);

            if (bundle.contains(AdmanViewType.PAUSE))
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.VISIBLE);
        } else if (type == PlayerEvent.Type.PAUSE) {
            if (bundle.contains(AdmanViewType.PLAY))
                bundle.get(AdmanViewType.PLAY).setVisibility(View.VISIBLE);

            if (bundle.contains(AdmanViewType.PAUSE))
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Swaps which subtitle toggle is visible, hides the blur overlay, and shows or hides the
     * player's subtitle view; the margin is reapplied only when enabling.
     */
    public void enableSubTitles(boolean enabled) {
        Log.d(TAG, "enableSubTitles: " + enabled);
        if (enabled) {
            if (bundle.contains(AdmanViewType.SUBTITLE_ON))
                bundle.get(AdmanViewType.SUBTITLE_ON).setVisibility(View.INVISIBLE);
            if (bundle.contains(AdmanViewType.SUBTITLE_OFF))
                bundle.get(AdmanViewType.SUBTITLE_OFF).setVisibility(View.VISIBLE);
        } else {
            if (bundle.contains(AdmanViewType.SUBTITLE_ON))
                bundle.get(AdmanViewType.SUBTITLE_ON).setVisibility(View.VISIBLE);
            if (bundle.contains(AdmanViewType.SUBTITLE_OFF))
                bundle.get(AdmanViewType.SUBTITLE_OFF).setVisibility(View.INVISIBLE);
        }
        if (bundle.contains(AdmanViewType.BLUR_OVERLAY)) {
            bundle.get(AdmanViewType.BLUR_OVERLAY).setVisibility(View.INVISIBLE);
        }
        if (bundle.contains(AdmanViewType.VIDEO_PLAYER_VIEW)) {
            PlayerView playerView = bundle.get(AdmanViewType.VIDEO_PLAYER_VIEW);
            if (enabled) {
                setSubtitleMargin(148);
            }
            playerView.getSubtitleView().setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Also fixes subtitle text at 18 dp and side margins at 32 dp; the cast requires the subtitle
     * view's layout params to be FrameLayout.LayoutParams.
     */
    public void setSubtitleMargin(int margin) {
        Log.d(TAG, "setSubtitleMargin: " + margin);
        if (bundle.contains(AdmanViewType.VIDEO_PLAYER_VIEW)) {
            PlayerView playerView = bundle.get(AdmanViewType.VIDEO_PLAYER_VIEW);
            playerView.getSubtitleView().setFixedTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            FrameLayout.LayoutParams subLp = (FrameLayout.LayoutParams) playerView.getSubtitleView().getLayoutParams();
            subLp.bottomMargin = (int) convertDpToPx(margin);
            subLp.leftMargin = (int) convertDpToPx(32);
            subLp.rightMargin = (int) convertDpToPx(32);
            playerView.getSubtitleView().setLayoutParams(subLp);
        }
    }

    /**
     * Dropping the subtitle margin to 0 moves subtitles to the bottom while the overlay covers the
     * video. The bitmap is picked by the current orientation and may still be null if its download
     * has not finished.
     */
    public void showBlur() {
        Log.d(TAG, "showBlur, portraitBlur: " + portraitBlur + "; landscapeBlur: " + landscapeBlur);
        setSubtitleMargin(0);
        if (bundle.contains(AdmanViewType.BLUR_OVERLAY)) {
            if (Utils.isPortraitOrientation(getAdman().getContext())) {
                bundle.get(AdmanViewType.BLUR_OVERLAY).setImageBitmap(portraitBlur);
            } else {
                bundle.get(AdmanViewType.BLUR_OVERLAY).setImageBitmap(landscapeBlur);
            }
            bundle.get(AdmanViewType.BLUR_OVERLAY).setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE removes the overlay from layout, unlike the INVISIBLE used in enableSubTitles.
     */
    public void hideBlur() {
        Log.d(TAG, "hideBlur");
        if (bundle.contains(AdmanViewType.BLUR_OVERLAY)) {
            bundle.get(AdmanViewType.BLUR_OVERLAY).setVisibility(View.GONE);
        }
    }

    private void showProgress(boolean display) {
        if (bundle.contains(AdmanViewType.VIDEO_PROGRESS)) {
            bundle.get(AdmanViewType.VIDEO_PROGRESS).setVisibility(display ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Only enabled state changes; visibility is left to setVisibleControlButtons.
     */
    private void enableControls(boolean enable) {
        if (bundle.contains(AdmanViewType.PLAY)) {
            bundle.get(AdmanViewType.PLAY).setEnabled(enable);
        }
        if (bundle.contains(AdmanViewType.PAUSE)) {
            bundle.get(AdmanViewType.PAUSE).setEnabled(enable);
        }
        if (bundle.contains(AdmanViewType.SUBTITLE_ON)) {
            bundle.get(AdmanViewType.SUBTITLE_ON).setEnabled(enable);
        }
        if (bundle.contains(AdmanViewType.SUBTITLE_OFF)) {
            bundle.get(AdmanViewType.SUBTITLE_OFF).setEnabled(enable);
        }
    }

    /**
     * Scales by densityDpi/160, e.g. at 480 dpi 148 dp becomes 444 px; without a player view it
     * returns 0, so every margin collapses to 0.
     */
    public float convertDpToPx(int dp) {
        PlayerView playerView = bundle.get(AdmanViewType.VIDEO_PLAYER_VIEW);
        if (playerView == null) {
            return 0;
        }
        DisplayMetrics displayMetrics = playerView.getContext().getResources().getDisplayMetrics();
        float px = dp * (displayMetrics.densityDpi / 160f);
        return px;
    }

    /**
     * Reads the outro image URLs of the video player's portrait and landscape media and downloads
     * each one separately. Each download is blurred with radius 100 and sampling 1 in the
     * callback, and the result is stored for showBlur. Non-video players leave both URLs null, so
     * nothing loads.
     */
    public void preloadBlurImage() {
        String portraitImageUrl = null;
        String landscapeImageUrl = null;
        IAdman adman = getAdman();
        IAudioPlayer player = adman != null ? adman.getPlayer() : null;
        if (player != null && player instanceof VideoPlayer) {
            VASTMedia portraitVASTMedia = ((VideoPlayer) player).getPortraitMedia();
            VASTMedia landscapeVASTMedia = ((VideoPlayer) player).getLandscapeMedia();
            portraitImageUrl = portraitVASTMedia == null ? null : portraitVASTMedia.outro;
            landscapeImageUrl = landscapeVASTMedia == null ? null : landscapeVASTMedia.outro;
        }
        Log.d(TAG, "preloadImage: " + portraitImageUrl + ", " + landscapeImageUrl);
        if (portraitImageUrl != null) {
            new BitmapLoader().GET(portraitImageUrl, new ICallback<Bitmap>() {
                @Override
                public void onSuccess(Bitmap data) {
                    Log.d(TAG, "Load image success");

                    // If the context is gone, the blur step is skipped and the downloaded bitmap
                    // is left as it is.
                    if (getAdman().getContext() == null)
                        return;

                    final Bitmap bitmap = new BlurTransformation(getAdman().getContext(), 100, 1).transform(data);
                    // Once the blurred copy exists, the downloaded source bitmap is recycled.
                    if (data != null && !data.isRecycled()) {
                        data.recycle();
                    }

                    // Assigned on the main looper, the same thread on which showBlur reads the
                    // field.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (portraitBlur != null && !portraitBlur.isRecycled()) {
                                portraitBlur = null;
                            }
                            portraitBlur = bitmap;
                        }
                    });
                }

                @Override
                public void onFail(Throwable throwable) {
                    Log.e(TAG, "Load image failed", throwable);
                }
            });
        }
        // Same steps as the portrait branch, writing landscapeBlur instead.
        if (landscapeImageUrl != null) {
            new BitmapLoader().GET(landscapeImageUrl, new ICallback<Bitmap>() {
                @Override
                public void onSuccess(Bitmap data) {
                    Log.d(TAG, "Load image success");

                    if (getAdman().getContext() == null)
                        return;

                    final Bitmap bitmap = new BlurTransformation(getAdman().getContext(), 100, 1).transform(data);
                    if (data != null && !data.isRecycled()) {
                        data.recycle();
                    }

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (landscapeBlur != null && !landscapeBlur.isRecycled()) {
                                landscapeBlur = null;
                            }
                            landscapeBlur = bitmap;
                        }
                    });
                }

                @Override
                public void onFail(Throwable throwable) {
                    Log.e(TAG, "Load image failed", throwable);
                }
            });
        }
    }
}
