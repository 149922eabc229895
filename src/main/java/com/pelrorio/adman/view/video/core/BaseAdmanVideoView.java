/*
 * Abstract ad module that shows a video ad overlay inside an Activity and keeps it in step with
 * player, voice, ad and module events dispatched through the bound IAdman. Each event handler
 * first checks a cached tri-state that says whether the current ad suits this view, then posts its
 * view work to the UI thread through the weakly held Activity. The view bundle is built once per
 * display by prepareView, from a voice, portrait or landscape layout. show adds its container to
 * the target, and close removes it and clears the displaying and prepared flags. Blurred outro
 * images are loaded per orientation and shown as an overlay while buffering, or when another
 * transition follows completion.
 */
package com.pelrorio.adman.view.video.core;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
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
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTMedia;

import java.lang.ref.WeakReference;

import jp.wasabeef.picasso.transformations.BlurTransformation;

/**
 * Listens to four event families, each routed to a handler below, and also serves as the click
 * listener for the control buttons registered in prepareView.
 */
public abstract  class BaseAdmanVideoView extends BaseAdmanModule  implements IAdmanView, PlayerEvent.Listener, VoiceEvent.Listener, AdmanEvent.Listener, ModuleEvent.Listener, View.OnClickListener {
    /**
     * Module id used by getId and as the key for this view's entry in the adman's per-module VAST
     * view state.
     */
    public final static String ID = BaseAdmanVideoView.class.getSimpleName();
    private final static String TAG = BaseAdmanVideoView.class.getSimpleName();

    /**
     * Held weakly so the module does not keep the Activity alive; every UI step reads it again and
     * gives up when it has been cleared.
     */
    protected WeakReference<Activity> contextRef;
    /**
     * Explicit container for the overlay; when null, getTarget falls back to the Activity's
     * content view.
     */
    protected ViewGroup target;

    /**
     * Set by prepareView and null until then, or when the layout could not be built; several
     * helpers below dereference it without a null check and rely on being called after a prepare.
     */
    private IAdmanViewBundle bundle;
    /**
     * Guards show against adding the container twice; it is set on the UI thread and cleared by
     * close only when a container was actually removed.
     */
    private boolean displaying;
    /**
     * True between a voice START and the following STOP, RESPONSE or FAIL, so that STOP shows the
     * voice progress only after recognition had started.
     */
    private boolean voiceRunning;

    /**
     * Written on the main looper by the preloadBlurImage callbacks and read by showBlur; each
     * stays null until its orientation's image has loaded.
     */
    private Bitmap portraitBlur, landscapeBlur;
    /**
     * Makes prepareView run once per display; close resets it so the next show builds a fresh
     * bundle for the current orientation.
     */
    private boolean mIsPrepared;

    /**
     * NONE means not yet resolved and is recomputed lazily by isSuitableVAST; only TRUE lets show
     * and the event handlers act.
     */
    private SwitchingAdmanView.StateSuitableVAST stateSuitableVAST = SwitchingAdmanView.StateSuitableVAST.NONE;

    public BaseAdmanVideoView(Activity context) {
        setActivity(context);
    }

    /**
     * The new reference is stored before the old one is cleared, so contextRef is never null;
     * clearing affects only the old WeakReference object, not the Activity.
     */
    public void setActivity(Activity activity) {
        WeakReference<Activity> ref = contextRef;
        contextRef = new WeakReference<Activity>(activity);
        if (ref != null) {
            ref.clear();
        }
    }

    @Override
    public EventType[] eventTypes() {
        // One type per listener interface this class implements, so the dispatcher delivers to
        // onPlayerEvent, onVoiceEvent, onAdmanEvent and onModuleEvent.
        return new EventType[]{
                PlayerEvent.TYPE,
                VoiceEvent.TYPE,
                AdmanEvent.TYPE,
                ModuleEvent.TYPE
        };
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public void bind(IAdman adman) {
        super.bind(adman);
        // Resolves suitability as soon as an adman is available, so this view registers its state
        // with the adman early.
        updateStateSuitableVAST(null);
    }

    @Override
    public void unbind() {
        // close runs before super.unbind so that getAdman still returns the adman and the CLOSE
        // ViewEvent can be dispatched.
        close();
        super.unbind();
    }

    @Override
    public View getView() {
        // The CONTAINER view is the unit that displayContent adds to the target and close removes
        // from it.
        return bundle != null ? bundle.get(AdmanViewType.CONTAINER) : null;
    }

    @Override
    public void setTarget(ViewGroup target) {
        this.target = target;
    }

    @Override
    public ViewGroup getTarget() {
        if (target != null)
            return target;

        // With no explicit target, the overlay goes into the Activity's android.R.id.content view;
        // null is returned once the Activity has been collected.
        Activity context = contextRef.get();
        if (context == null) {
            Log.w(TAG, "Activity is null");
            return null;
        }
        return context.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    @Override
    public void show() {
        final Activity context = contextRef.get();
        if (context == null) {
            return;
        }

        // Ads not judged suitable are left alone, so nothing is built or shown for them.
        if (!isSuitableVAST())
            return;

        // Loading starts only when both bitmaps are missing; if just one orientation loaded
        // earlier, show does not retry the other.
        if (portraitBlur == null && landscapeBlur == null) {
            preloadBlurImage();
        }

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is raised before the view is built and then replaced by the result of
                // displayContent, so a failed add leaves it false and a later show can try again.
                if (!displaying) {
                    displaying = true;
                    prepareView();
                    setVisibleControlButtons(PlayerEvent.Type.PLAYING);
                    displaying = displayContent();


                    // When the overlay appears mid-playback, it attaches the ExoPlayer, draws the
                    // current progress and restores the voice state at once instead of waiting for
                    // the next event.
                    IAdman adman = getAdman();
                    if (adman != null && adman.isPlaying()) {
                        IAudioPlayer player = adman.getPlayer();
                        PlayerView videoView = bundle.get(AdmanViewTypeExt.VIDEO_PLAYER_VIEW);
                        if (videoView != null && player instanceof VideoPlayer) {
                            videoView.setPlayer(((VideoPlayer) player).getExoPlayer());
                            // Zoom fills the container and crops the video, the built-in
                            // controller is off because the layout supplies its own buttons, and
                            // the last frame stays visible across a player reset.
                            videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                            videoView.setUseController(false);
                            videoView.setKeepContentOnPlayerReset(true);
                            // A tap on the video surface becomes an ad click through doClick.
                            videoView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    doClick(v);
                                }
                            });
                        }
                        if (player != null) {
                            // Uses the live player position and duration so the time labels are
                            // correct immediately.
                            processProgressChange(player.getPosition(), player.getDuration());
                        }
                        if (adman.isVoiceRecording()) {
                            processVoiceEvent(VoiceEvent.Type.START);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void close() {
        Activity context = contextRef.get();
        if (context == null) {
            return;
        }

        // Removal is posted to the UI thread, but the CLOSE event below is dispatched right away,
        // so listeners may receive CLOSE before the view has left the screen, and also when
        // nothing was displayed.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View viewContainer = getView();
                if (viewContainer != null) {
                    getTarget().removeView(viewContainer);
                    displaying = false;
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
        // Resetting this view means the same as closing it.
        close();
    }

    @Override
    public void rebuild() {
        // Only a VideoPlayer can be restarted; with any other player or no adman this does
        // nothing.
        IAdman adman = getAdman();
        if (adman != null &&
                adman.getPlayer() != null && adman.getPlayer() instanceof VideoPlayer) {
            ((VideoPlayer)adman.getPlayer()).restart();
        }
    }

    private void doClick(View view) {
        IAdman adman = getAdman();
        if (adman == null) {
            return;
        }
        VASTInline ad = adman.getCurrentAd();

        // Clicks on voice ads go to the voice module, all others to the main ad module.
        Boolean isVoice = ad != null && ad.isVoice();
        ControlEvent.Modules target = isVoice ? ControlEvent.Modules.ADMAN_VOICE : ControlEvent.Modules.ADMAN;
        adman.getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLICK, target));
    }

    @Override
    public void onClick(View view) {
        // Maps the clicked view back to its bundle type by id; ids not in the bundle are ignored.
        AdmanViewBind<?> bind = bundle != null ? bundle.getById(view.getId()) : null;
        if (bind == null)
            return;

        AdmanViewType<?> type = bind.type;

        if (type == AdmanViewType.PLAY) {
            // Only RESUME is sent here; the buttons flip later, when the player reports PLAY or
            // PLAYING.
            getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.RESUME));

        } else if (type == AdmanViewType.PAUSE) {
            getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.PAUSE));
            // Pause updates the buttons at once, without waiting for the player's PAUSE event.
            processPlayerEvent(PlayerEvent.Type.PAUSE);

        } else if (type == AdmanViewTypeExt.SUBTITLE_ON) {
            enableSubTitles(true);

        } else if (type == AdmanViewTypeExt.SUBTITLE_OFF) {
            enableSubTitles(false);

        } else if (type == AdmanViewType.ABOUT) {
            // Within this class only the four control types get this listener, so these branches
            // run only for views registered by other code; both treat the tap as an ad click.
            doClick(view);

        } else {
            doClick(view);
        }
    }

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        // PREPARE and READY resolve suitability again for the new ad. End states close the overlay
        // unless the voice module is still listening or processing, which keeps the voice UI on
        // screen.
        switch (event.getType()) {
            case PREPARE:
            case READY:
                updateStateSuitableVAST(null);
                break;
            case COMPLETED:
            case SKIPPED:
            case FAILED:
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

    @Override
    public void onModuleEvent(ModuleEvent event) {
        Log.d(TAG, "ModuleEvent: " + event);
        switch (event.getType()) {
            case UPDATE_CURRENT_AD:
                // Passes the new ad explicitly, so suitability is judged on it rather than on
                // whatever getCurrentAd returns at this moment.
                updateStateSuitableVAST(event.ad);
                break;
        }
    }

    /**
     * Converts seconds to zero-padded mm:ss without wrapping minutes: 125 gives 2 and 5, so
     * "02:05", and 3600 gives "60:00".
     */
    protected String formatTime(int sec) {
        int mm = sec / 60;
        int ss = sec % 60;
        return (mm < 10 ? "0" : "") + mm + ":" + (ss < 10 ? "0" : "") + ss;
    }

    /**
     * Every event first ensures the bundle exists and hides the spinner, then applies the
     * type-specific step; all these posts run in order on the UI thread.
     */
    private void processPlayerEvent(PlayerEvent.Type type) {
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
            // Loads the blur images on the UI thread; the loader callbacks still store the results
            // through a main-looper handler.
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
            // The generic step above hides the spinner first, but this task is posted later, so
            // the spinner ends up visible, with controls disabled and the blur shown.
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
            // Re-enables the controls and restores the 148 dp subtitle margin that showBlur set to
            // 0.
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
            // The first PLAYING event that arrives while nothing is displayed makes the overlay
            // appear through show, which then sets the buttons itself.
            case PLAYING:
                if (displaying) {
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
                } else {
                    show();
                }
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
            case PAUSE:
                context = contextRef.get();
                if (context == null) {
                    return;
                }
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setVisibleControlButtons(PlayerEvent.Type.PAUSE);
                    }
                });
                break;
            case PROGRESS:
                // Progress is read from the player, not from the event, so the labels always match
                // the player's own clock.
                IAudioPlayer player = getAdman().getPlayer();

                if (player != null) {
                    processProgressChange(player.getPosition(), player.getDuration());
                }

                break;
            // Keeps the blur up when another transition follows and hides it otherwise; with a
            // non-video player the overlay is left unchanged.
            case COMPLETE:
                context = contextRef.get();
                if (context == null) {
                    return;
                }
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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
        }
    }

    /**
     * Runs on the caller's thread, not posted; show calls it from the UI thread. START reveals the
     * mic, STOP swaps to the progress view only after a START, and RESPONSE or FAIL hide all three
     * views.
     */
    private void processVoiceEvent(VoiceEvent.Type type) {
        if (!isSuitableVAST()) {
            return;
        }

        switch (type) {
            case START:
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

    private boolean isVoiceActive() {
        // The voice module is looked up under the "voice" key; it counts as active only in the
        // READY or PROCESS state, and a missing module counts as inactive.
        AdmanVoice voice = getAdman().getModuleAs("voice", AdmanVoice.class);
        if (voice == null) {
            return false;
        }
        AdmanVoice.State state = voice.getState();
        return state == AdmanVoice.State.READY || state == AdmanVoice.State.PROCESS;
    }

    /**
     * A no-op with no bundle; types missing from the current layout are skipped, so one method
     * serves every layout.
     */
    private void setVisible(int visibility, AdmanViewType<?>... types) {
        if (bundle == null)
            return;

        for (AdmanViewType<?> type : types) {
            if (bundle.contains(type)) {
                bundle.get(type).setVisibility(visibility);
            }
        }
    }

    /**
     * Times are in milliseconds and integer division truncates. For total 30000 and position
     * 12500, LEFT shows 17500/1000 = 17 as "00:17", TIME shows "00:12", DURATION shows "00:30",
     * and the SeekBar gets max 30000 and progress 12500.
     */
    private void processProgressChange(int position, int total) {
        Activity context = contextRef.get();
        if (context == null) {
            return;
        }

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int secondsLeft = (total - position) / 1000;
                if (bundle == null) {
                    return;
                }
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
     * Starts from NONE. If the adman already holds a state for this id, that state is adopted.
     * Otherwise the passed ad, or else the current ad, decides via isVideo, and the result is
     * registered with this module's priority. A video ad gives TRUE; a non-video ad is registered
     * as false but leaves the cache at NONE, so the next isSuitableVAST call runs this again. With
     * no ad at all, the cache stays NONE.
     */
    private void updateStateSuitableVAST(VASTInline adVAST) {
        Log.d(TAG, "updateStateSuitableVAST");
        stateSuitableVAST = SwitchingAdmanView.StateSuitableVAST.NONE;
        IAdman adman = getAdman();
        SwitchingAdmanView.StateSuitableVAST stateAdmanView = adman == null ? null : adman.stateModuleVASTView(getId());
        VASTInline vastAd = adman == null ? null : adman.getCurrentAd();

        if (vastAd != null || adVAST != null) {
            if (stateAdmanView == null) {
                boolean isSuitable = adVAST != null ? adVAST.isVideo() : vastAd.isVideo();
                if (adman != null) {
                    adman.setModuleVASTView(getId(), eventPriority(), isSuitable);
                    if (isSuitable) {
                        stateSuitableVAST = SwitchingAdmanView.StateSuitableVAST.TRUE;
                    }
                }
            } else {
                stateSuitableVAST = stateAdmanView;
            }
        }

        Log.d(TAG, "updateStateSuitableVAST, stateSuitableVAST: " + stateSuitableVAST + "; from adman: " + stateAdmanView);
    }

    /**
     * Resolves lazily, so a cache left at NONE by an earlier call is recomputed on each check.
     */
    private boolean isSuitableVAST() {
        if (stateSuitableVAST == SwitchingAdmanView.StateSuitableVAST.NONE) {
            updateStateSuitableVAST(null);
        }

        return stateSuitableVAST == SwitchingAdmanView.StateSuitableVAST.TRUE;
    }

    private IAdmanViewBundle buildViewBundle(VASTInline ad) {
        Activity context = contextRef.get();
        if (context == null) {
            Log.i(TAG, "Activity is null");
            return null;
        }

        // Voice ads get the voice layout whatever the orientation.
        if (ad != null && ad.isVoice()) {
            return factory().build(AdmanLayoutType.VOICE, context);
        }

        // Orientation is read only at build time; a bundle built in portrait stays in use until
        // close clears mIsPrepared.
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return factory().build(AdmanLayoutType.PORTRAIT, context);
        } else {
            return factory().build(AdmanLayoutType.LANDSCAPE, context);
        }
    }

    /**
     * Replaces the bundle only on the first call after construction or close. If the build fails,
     * bundle becomes null and mIsPrepared stays false, so the next call tries again.
     */
    private void prepareView() {
        if (mIsPrepared) {
            return;
        }

        VASTInline ad = getAdman().getCurrentAd();

        bundle = buildViewBundle(ad);
        if (bundle == null) {
            Log.e(TAG, "Layout has not built");
            return;
        }

        // Only these four control types get the shared onClick listener.
        AdmanViewType<?>[] toClick = {AdmanViewType.PLAY, AdmanViewType.PAUSE, AdmanViewTypeExt.SUBTITLE_OFF, AdmanViewTypeExt.SUBTITLE_ON};

        for (AdmanViewType<?> type : toClick) {
            if (bundle.contains(type)) {
                bundle.get(type).setOnClickListener(this);
            }
        }

        mIsPrepared = true;
    }

    /**
     * Fills the target with the container and dispatches SHOW only when the add succeeded; a null
     * target returns false without logging.
     */
    private boolean displayContent() {
        boolean success = false;
        ViewGroup target = getTarget();

        if (target != null) {
            View viewContainer = getView();
            if (viewContainer != null) {
                target.addView(viewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                success = true;
                getAdman().getDispatcher().dispatch(new ViewEvent(ViewEvent.Type.SHOW));
            } else {
                Log.e(TAG, "View container not found");
            }
        }
        return success;
    }

    /**
     * PLAYING and PLAY give the same state: pause visible, play hidden. PAUSE reverses it, and any
     * other type changes nothing.
     */
    private void setVisibleControlButtons(PlayerEvent.Type type) {
        if (bundle == null) {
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
     * Each button shows the action available next, so enabling subtitles hides ON and shows OFF.
     * The blur overlay is hidden either way, and the 148 dp margin is applied only when enabling.
     */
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
            PlayerView videoView = bundle.get(AdmanViewTypeExt.VIDEO_PLAYER_VIEW);
            if (enable) {
                setSubtitleMargin(148);
            }
            videoView.getSubtitleView().setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Fixes the subtitle text at 18 dp with 32 dp side margins and a bottom margin of value dp.
     * For example, 148 dp at 320 dpi becomes a 296 px bottom margin.
     */
    public void setSubtitleMargin(int value) {
        Log.d(TAG, "setSubtitleMargin: " + value);
        if (bundle.contains(AdmanViewTypeExt.VIDEO_PLAYER_VIEW)) {
            PlayerView videoView = bundle.get(AdmanViewTypeExt.VIDEO_PLAYER_VIEW);

            videoView.getSubtitleView().setFixedTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getSubtitleView().getLayoutParams();
            params.bottomMargin = (int) convertDpToPx(value);
            params.leftMargin = (int) convertDpToPx(32);
            params.rightMargin = (int) convertDpToPx(32);
            videoView.getSubtitleView().setLayoutParams(params);
        }
    }

    /**
     * Drops the subtitle margin to 0 and picks the bitmap for the orientation at call time; a
     * bitmap not loaded yet leaves the overlay visible with no image.
     */
    public void showBlur() {
        Log.d(TAG, "showBlur, portraitBlur: " + portraitBlur + "; landscapeBlur: " + landscapeBlur);
        setSubtitleMargin(0);
        if (bundle.contains(AdmanViewTypeExt.BLUR_OVERLAY)){
            if (Utils.isPortraitOrientation(getAdman().getContext())) {
                bundle.get(AdmanViewTypeExt.BLUR_OVERLAY).setImageBitmap(portraitBlur);
            } else {
                bundle.get(AdmanViewTypeExt.BLUR_OVERLAY).setImageBitmap(landscapeBlur);
            }
            bundle.get(AdmanViewTypeExt.BLUR_OVERLAY).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses GONE, which removes the overlay from layout, whereas enableSubTitles only makes it
     * INVISIBLE.
     */
    public void hideBlur() {
        Log.d(TAG, "hideBlur");
        if (bundle.contains(AdmanViewTypeExt.BLUR_OVERLAY)) {
            bundle.get(AdmanViewTypeExt.BLUR_OVERLAY).setVisibility(View.GONE);
        }
    }

    private void showProgress(boolean show) {
        if (bundle.contains(AdmanViewTypeExt.VIDEO_PROGRESS)) {
            bundle.get(AdmanViewTypeExt.VIDEO_PROGRESS).setVisibility(show ?
                    View.VISIBLE : View.INVISIBLE);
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
     * px = dp × densityDpi / 160, so 32 dp at 480 dpi is 96 px. Without a player view it returns
     * 0, so every margin collapses to 0.
     */
    public float convertDpToPx(int dpValue) {
        PlayerView videoView = bundle.get(AdmanViewTypeExt.VIDEO_PLAYER_VIEW);
        if (videoView == null)
            return 0f;

        return dpValue * ((videoView.getContext().getResources().getDisplayMetrics().densityDpi) / 160f);
    }

    /**
     * Image URLs come from the outro field of the player's portrait and landscape media, and each
     * orientation loads on its own. A failed load is only logged and leaves that bitmap as it was;
     * a player that is not a VideoPlayer loads nothing.
     */
    public void preloadBlurImage() {
        String portraitUrl = null, landscapeUrl = null;
        IAdman adman = getAdman();
        IAudioPlayer player = adman != null ? adman.getPlayer() : null;

        if (player != null && player instanceof VideoPlayer) {
            VASTMedia portraitMedia = ((VideoPlayer) player).getPortraitMedia();
            VASTMedia landscapeMedia = ((VideoPlayer) player).getLandscapeMedia();
            portraitUrl = portraitMedia == null ? null : portraitMedia.outro;
            landscapeUrl = landscapeMedia == null ? null : landscapeMedia.outro;
        }

        Log.d(TAG, "preloadImage: " + portraitUrl + ", " + landscapeUrl);
        if (portraitUrl != null) {
            BitmapLoader loader = new BitmapLoader();
            loader.GET(portraitUrl, new ICallback<Bitmap>() {
                @Override
                public void onSuccess(final Bitmap data) {
                    Log.d(TAG, "Load image success");
                    IAdman adman = getAdman();

                    // The result is dropped if the module is unbound or the adman has no context
                    // left to blur with.
                    if (adman == null || adman.getContext() == null) {
                        return;
                    }

                    // The source bitmap is recycled right after the transform, so only the blurred
                    // copy may be used from here on.
                    final Bitmap blurred = new BlurTransformation(getAdman().getContext(), 100, 1).transform(data);
                    if (data != null && !data.isRecycled()) {
                        data.recycle();
                    }

                    // The field is assigned on the main looper, where showBlur reads it, so the UI
                    // thread never sees a write from the loader thread; the newest load replaces
                    // any earlier bitmap.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (portraitBlur != null && !portraitBlur.isRecycled()) {
                                portraitBlur = null;
                            }
                            portraitBlur = blurred;
                        }
                    });
                }

                @Override
                public void onFail(Throwable e) {
                    Log.e(TAG, "Load image failed", e);
                }
            });
        }
        if (landscapeUrl != null) {
            BitmapLoader loader = new BitmapLoader();
            loader.GET(landscapeUrl, new ICallback<Bitmap>() {
                @Override
                public void onSuccess(final Bitmap data) {
                    Log.d(TAG, "Load image success");
                    IAdman adman = getAdman();

                    if (adman == null || adman.getContext() == null) {
                        return;
                    }

                    // The same blur-and-recycle sequence as the portrait branch, feeding
                    // landscapeBlur, which showBlur uses outside portrait orientation.
                    final Bitmap blurred = new BlurTransformation(getAdman().getContext(), 100, 1).transform(data);
                    if (data != null && !data.isRecycled()) {
                        data.recycle();
                    }

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (landscapeBlur != null && !landscapeBlur.isRecycled()) {
                                landscapeBlur = null;
                            }
                            landscapeBlur = blurred;
                        }
                    });
                }

                @Override
                public void onFail(Throwable e) {
                    Log.e(TAG, "Load image failed", e);
                }
            });
        }
    }
}
