/*
 * Shows an audio ad's on-screen controls inside a host Activity and keeps them in step with the
 * player, voice and ad-lifecycle events the module subscribes to. show() builds a layout bundle
 * through factory(), picking the layout from the ad type and screen orientation, then attaches its
 * container to a target ViewGroup. Taps on bound views go back to the ad engine as dispatched
 * control events or direct player calls. A lazily computed suitability state gates showing and
 * event handling, so nothing is drawn for video ads. The displaying flag and the bundle are shared
 * by the runnables posted to the UI thread, and close() resets them.
 */
package com.pelrorio.adman.view.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrorio.adman.IAdman;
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
import com.pelrorio.adman.view.ViewEvent;
import com.pelrorio.adman.voice.AdmanVoice;
import com.pelrorio.adman.voice.VoiceEvent;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.vast.VASTExtension;
import com.pelrorio.vast.VASTSelector;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTInline;

import java.lang.ref.WeakReference;

public abstract class BaseAdmanView extends BaseAdmanModule implements IAdmanView, PlayerEvent.Listener,
        VoiceEvent.Listener, AdmanEvent.Listener, View.OnClickListener {
    public final static String ID = BaseAdmanView.class.getSimpleName();
    private static final String TAG = BaseAdmanView.class.getSimpleName();
    /**
     * Recomputed on each buildViewBundle from the "controls" extension and read by
     * hideVisibleControlButtons and setVisibleControlButtons, which act as opposites: one works
     * only when it is false, the other only when it is true.
     */
    private boolean needControlButtons = false;

    /**
     * Held weakly so the module does not keep the Activity alive; every use calls get() and
     * returns early when it yields null.
     */
    protected WeakReference<Activity> contextRef;
    /**
     * Maps each AdmanViewType to a view in the current layout. It is null until the first
     * prepareView or when the build fails, and is replaced on every show.
     */
    private IAdmanViewBundle bundle;
    /**
     * An explicit container. When it is null, getTarget falls back to the Activity's content view.
     */
    protected ViewGroup target;
    protected View overlay;
    /**
     * Set by CLOSEABLE or SKIPPABLE player events. It decides whether the CLOSE button closes the
     * view, and whether prepareView starts that button INVISIBLE or GONE.
     */
    private boolean closeable;
    /**
     * True from voice START until STOP, RESPONSE or FAIL, so that STOP shows the progress
     * indicator only when recording had actually begun.
     */
    private boolean voiceRunning;
    protected AdmanBannerView bannerView;
    /**
     * Keeps show() from attaching a second container. Only close() clears it after removing a
     * container, or show() when displayContent reports that nothing was attached.
     */
    private boolean displaying;

    /**
     * NONE means no current ad was found yet, so isSuitableVAST keeps retrying the lookup. TRUE
     * and FALSE are cached until the next READY or PREPARE event.
     */
    private enum StateSuitableVAST {
        NONE, TRUE, FALSE
    }

    private StateSuitableVAST stateSuitableVAST = StateSuitableVAST.NONE;

    public BaseAdmanView(Activity context) {
        setActivity(context);
    }

    /**
     * The new reference is stored before the old one is cleared, so contextRef is never left
     * pointing at a cleared reference.
     */
    public void setActivity(Activity activity) {
        WeakReference<Activity> weakRef = contextRef;
        contextRef = new WeakReference<>(activity);

        // help GC to collect old reference
        if (weakRef != null) {
            weakRef.clear();
        }
    }

    @Override
    public EventType[] eventTypes() {
        // One type per listener method this class implements: onPlayerEvent, onVoiceEvent and
        // onAdmanEvent.
        return new EventType[]{PlayerEvent.TYPE, VoiceEvent.TYPE, AdmanEvent.TYPE};
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public View getView() {
        // The root view of the current layout. It is what displayContent adds to the target and
        // what close() removes.
        return bundle != null ? bundle.get(AdmanViewType.CONTAINER) : null;
    }

    @Override
    public void setTarget(ViewGroup target) {
        this.target = target;
    }

    @Override
    public ViewGroup getTarget() {
        if (target != null) {
            return target;
        }

        Activity context = contextRef.get();
        if (context == null) {
            Log.w(TAG, "Activity is null");
            return null;
        }

        // The fallback is the window's android.R.id.content view, so without an explicit target
        // the ad covers the app's whole content area.
        return context.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    @Override
    public void show() {
        Activity context = contextRef.get();
        // Returns silently when the Activity is gone or the current ad is video or missing.
        if (context == null || !isSuitableVAST()) {
            return;
        }

        // View changes must happen on the UI thread. runOnUiThread runs the block at once when
        // already on it and queues it otherwise.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!displaying) {
                    // Set before the build, then overwritten with displayContent's result, so a
                    // failed attach leaves it false and a later show retries.
                    displaying = true;
                    prepareView();
                    // Starts in the playing state, with pause visible and play gone, but only when
                    // the ad asked for control buttons.
                    setVisibleControlButtons(PlayerEvent.Type.PLAYING);
                    displaying = displayContent();

                    IAdman adman = getAdman();
                    // When the view appears in the middle of playback, progress and voice
                    // recording are synced at once instead of waiting for the next event.
                    if (adman != null && adman.isPlaying()) {
                        IAudioPlayer player = adman.getPlayer();
                        if (null != player) {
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
        final Activity context = contextRef.get();
        if (context == null) {
            return;
        }

        // The overlay and the container are removed in two posts. Both go through the same queue,
        // so the overlay is removed first.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideOverlay();
            }
        });

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View viewContainer = getView();
                if (viewContainer != null) {
                    getTarget().removeView(viewContainer);

                    // reset state
                    displaying = false;
                }
            }
        });

        final IAdman adman = getAdman();
        if (adman != null) {
            // Dispatched on the calling thread straight away, which may be before the queued
            // removals have run.
            adman.getDispatcher().dispatch(new ViewEvent(ViewEvent.Type.CLOSE));
        }
    }


    public void reset() {
        close();
    }

    @Override
    public void rebuild() {
        // The order of close() then show() matters. Both post through runOnUiThread from the same
        // thread, so the old container is removed, and displaying reset, before show's block
        // builds a new bundle for the current orientation.
        close();

        IAdman adman = getAdman();
        if (adman != null && adman.isPlaying()) {
            show();
        }
    }

    @Override
    public void onClick(View v) {
        // Only views registered in the bundle react. A click from any other view finds no bind and
        // is ignored.
        AdmanViewBind<?> bind = bundle != null ? bundle.getById(v.getId()) : null;
        if (bind != null) {
            AdmanViewType<?> type = bind.type;
            if (type == AdmanViewType.RESTART) {
                // RESTART and SKIP act on the player directly, while PLAY, PAUSE and the voice
                // buttons go through the dispatcher as ControlEvents.
                IAudioPlayer player = getAdman().getPlayer();
                if (null != player) {
                    player.rewind();
                }
            } else if (type == AdmanViewType.PLAY) {
                getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.RESUME));
            } else if (type == AdmanViewType.PAUSE) {
                getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.PAUSE));
            } else if (type == AdmanViewType.ABOUT) {
                // ABOUT opens a fixed web page through an ACTION_VIEW intent started from the
                // Activity.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pelrorio.com"));
                Context context = contextRef.get();
                if (null != context) {
                    context.startActivity(intent);
                }
            } else if (type == AdmanViewType.SKIP) {
                getAdman().getPlayer().stop();
            } else if (type == AdmanViewType.TEXT) {
                getAdman().open();
            } else if (type == AdmanViewType.CLOSE) {
                if (closeable) {
                    // When closeable, the view closes and a paused player resumes, so closing
                    // never leaves the ad frozen.
                    close();
                    IAudioPlayer player = getAdman().getPlayer();
                    if (null != player && player.getState() == IAudioPlayer.State.PAUSED) {
                        player.resume();
                    }
                } else {
                    getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.SKIP));
                    // The transparent clickable overlay holds off taps until the skipped ad's
                    // close() removes it.
                    showOverlay();
                }
            } else if (type == AdmanViewType.VOICE_POSITIVE) {
                getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLICK_POSITIVE));
            } else if (type == AdmanViewType.VOICE_NEGATIVE) {
                getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLICK_NEGATIVE));
            }
        }
    }

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        switch (event.getType()) {
            case READY:
            case PREPARE:
                // Recomputed on READY and PREPARE so that a new ad's audio or video type is known
                // before its player events arrive.
                updateStateSuitableVAST();
                break;
            case COMPLETED:
            case SKIPPED:
            case FAILED:
                // At the end of an ad the view stays up while the voice module is READY or
                // PROCESS, so the voice response UI is not torn down mid-interaction.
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
     * Turns whole seconds into mm:ss with zero padding. For example, 125 gives mm 2 and ss 5, so
     * "02:05". Minutes are not capped, so 6000 gives "100:00".
     */
    protected String formatTime(int time) {
        int mm = time / 60;
        int ss = time % 60;
        return (mm < 10 ? "0" : "") + mm + ":" + (ss < 10 ? "0" : "") + ss;
    }

    private void processPlayerEvent(PlayerEvent.Type type) {
        Log.d(TAG, "PlayerEvent: " + type + "; stateSuitableVAST: " + stateSuitableVAST);
        // Every player event is dropped for a video ad or while no ad is known.
        if (!isSuitableVAST()) {
            return;
        }

        switch (type) {
            case PLAYING:
                // Repeated PLAYING events are cheap, because show() does nothing once displaying
                // is true.
                show();
                break;
            case PLAY:
                // PLAY and PAUSE only swap the play and pause buttons, and that swap is posted to
                // the UI thread.
                Activity contextPlay = contextRef.get();
                if (null == contextPlay) {
                    return;
                }
                contextPlay.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setVisibleControlButtons(PlayerEvent.Type.PLAY);
                    }
                });
                break;
            case PAUSE:
                Activity contextPause = contextRef.get();
                if (null == contextPause) {
                    return;
                }
                contextPause.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setVisibleControlButtons(PlayerEvent.Type.PAUSE);
                    }
                });
                break;
            case PROGRESS:
                // Position and duration are read from the player, not from the event, and then
                // formatted on the UI thread.
                IAudioPlayer player = getAdman().getPlayer();
                if (null != player) {
                    processProgressChange(player.getPosition(), player.getDuration());
                }
                break;
            case CLOSEABLE:
            case SKIPPABLE:
                // Both make the close button visible and in front. After SKIPPABLE, pressing it
                // dispatches SKIP rather than closing.
                closeable = type == PlayerEvent.Type.CLOSEABLE;

                // Made visible even if prepareView had set it GONE. bringToFront keeps it above
                // the banner and other siblings.
                if (null != bundle && bundle.contains(AdmanViewType.CLOSE)) {
                    View close = bundle.get(AdmanViewType.CLOSE);
                    close.setVisibility(View.VISIBLE);
                    close.bringToFront();
                }
                break;
        }
    }

    private void processVoiceEvent(VoiceEvent.Type type) {
        if (!isSuitableVAST()) {
            return;
        }

        // Voice views are toggled without runOnUiThread, so these calls rely on the thread that
        // delivers voice events.
        switch (type) {
            case START:
                setVisible(View.VISIBLE, AdmanViewType.VOICE_CONTAINER, AdmanViewType.VOICE_MIC);
                voiceRunning = true;
                break;
            case STOP:
                if (voiceRunning) {
                    // After a real recording the progress indicator stays visible while the
                    // response is awaited. RESPONSE or FAIL hides it again.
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
        // The voice module is looked up by the name "voice". When there is no such module, voice
        // counts as inactive and ad-end events close the view.
        AdmanVoice admanVoice = getAdman().getModuleAs("voice", AdmanVoice.class);
        if (null == admanVoice) {
            return false;
        }
        AdmanVoice.State state = admanVoice.getState();
        return state == AdmanVoice.State.READY || state == AdmanVoice.State.PROCESS;
    }

    /**
     * Types missing from the current layout are skipped, so layouts without voice views work with
     * the same calls.
     */
    private void setVisible(int visible, AdmanViewType<?>... types) {
        if (bundle == null) {
            return;
        }

        for (AdmanViewType<?> type : types) {
            if (bundle.contains(type)) {
                bundle.get(type).setVisibility(visible);
            }
        }
    }

    /**
     * Position and total are in milliseconds. For example, total 30000 and position 12500 give
     * LEFT "00:17" (17500 ms truncated to 17 s), TIME "00:12" and DURATION "00:30". The SeekBar
     * gets the raw milliseconds.
     */
    private void processProgressChange(final int position, final int total) {
        Activity context = contextRef.get();
        if (context == null) {
            return;
        }

        context.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        int secondsLeft = (total - position) / 1000;
                        // Checked inside the runnable because the bundle may be null, or already
                        // replaced, by the time the block runs.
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
                }
        );
    }

    private void updateStateSuitableVAST() {
        IAdman adman = getAdman();
        VASTInline ad = adman == null ? null : adman.getCurrentAd();
        if (ad == null) {
            this.stateSuitableVAST = StateSuitableVAST.NONE;
            return;
        }

        // Any non-video ad counts as suitable, so both audio and voice ads are displayed.
        this.stateSuitableVAST = ad.isVideo() ? StateSuitableVAST.FALSE : StateSuitableVAST.TRUE;
    }

    private boolean isSuitableVAST() {
        if (stateSuitableVAST == StateSuitableVAST.NONE) {
            // Lazy retry: an earlier lookup that found no ad is repeated on each check until an ad
            // appears.
            updateStateSuitableVAST();
        }

        return stateSuitableVAST == StateSuitableVAST.TRUE;
    }

    private IAdmanViewBundle buildViewBundle(VASTInline ad) {
        Activity context = contextRef.get();
        if (context == null) {
            Log.i(TAG, "Activity is null");
            return null;
        }

        // Reset first so a previous ad's "controls" setting does not carry over to an ad without
        // the extension.
        needControlButtons = false;
        if (ad != null && ad.extensions != null) {
            VASTExtension extensionControls = ad.extensions.containsKey("controls") ? ad.extensions.get("controls") : null;
            if (extensionControls != null) {
                // Only the value 1 turns control buttons on. A non-numeric value throws
                // NumberFormatException. If the extension is absent, there are none.
                needControlButtons = (1 == Integer.parseInt(extensionControls.value));
            }
        }

        // Voice ads always get the VOICE layout. Other ads get PORTRAIT only in portrait
        // orientation and LANDSCAPE for every other orientation value.
        if (ad != null && ad.isVoice()) {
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
     * Builds a fresh bundle and sets each view's starting visibility before displayContent
     * attaches it. The banner stays hidden until displayBanner decides, and skip and play start
     * GONE.
     */
    private void prepareView() {
        VASTInline ad = getAdman().getCurrentAd();
        bundle = buildViewBundle(ad);

        if (bundle == null) {
            Log.e(TAG, "Layout has not built");
            return;
        }

        if (bundle.contains(AdmanViewType.BANNER)) {
            bundle.get(AdmanViewType.BANNER).setVisibility(View.INVISIBLE);
        }

        if (bundle.contains(AdmanViewType.CLOSE)) {
            // INVISIBLE keeps the button's space when the ad is already closeable. Otherwise it is
            // GONE until a CLOSEABLE or SKIPPABLE event shows it.
            bundle.get(AdmanViewType.CLOSE).setVisibility(closeable ? View.INVISIBLE : View.GONE);
        }

        if (bundle.contains(AdmanViewType.SKIP)) {
            bundle.get(AdmanViewType.SKIP).setVisibility(View.GONE);
        }

        if (bundle.contains(AdmanViewType.PLAY)) {
            bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);
        }

        hideVisibleControlButtons();

        // The clickable types. Any other bound view, such as the banner container, gets no
        // listener here, and the banner handles its own clicks.
        final AdmanViewType<?>[] types = new AdmanViewType<?>[]{
                AdmanViewType.RESTART,
                AdmanViewType.PLAY,
                AdmanViewType.PAUSE,
                AdmanViewType.ABOUT,
                AdmanViewType.TEXT,
                AdmanViewType.VOICE_POSITIVE,
                AdmanViewType.VOICE_NEGATIVE,
                AdmanViewType.SKIP,
                AdmanViewType.CLOSE,
        };

        for (AdmanViewType<?> type : types) {
            if (bundle.contains(type)) {
                bundle.get(type).setOnClickListener(this);
            }
        }
    }

    /**
     * A full-size, transparent, clickable and focusable layout, so it takes touches meant for
     * whatever lies beneath it in the target.
     */
    private View getViewOverlay() {
        final Activity context = contextRef.get();

        if (context == null) {
            return null;
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        layout.setFocusable(true);
        layout.setClickable(true);

        return layout;
    }

    private void showOverlay() {
        // Adds at most one overlay. If there is no target, nothing is added and overlay stays
        // null.
        if (overlay == null) {
            final ViewGroup target = getTarget();
            if (target != null) {
                overlay = getViewOverlay();
                target.addView(overlay);
            }
        }
    }

    private void hideOverlay() {
        if (overlay != null) {
            final ViewGroup target = getTarget();
            if (target != null) {
                target.removeView(overlay);
            }
            // Cleared even when no target is found, so a later showOverlay creates a new one.
            overlay = null;
        }
    }

    private void showBanner(ViewGroup container, ImageView banner) {
        if (banner != null) {
            // An Android View can have only one parent, so the banner is detached from any earlier
            // parent before being added here. Otherwise addView would throw.
            ViewGroup parent = (ViewGroup) banner.getParent();
            if (parent != null) {
                parent.removeView(banner);
            }
            container.addView(banner);
        }
    }

    private void displayBanner(VASTInline ad, Activity context) {
        if (ad == null || context == null || bundle == null || !bundle.contains(AdmanViewType.BANNER)) {
            return;
        }

        final ViewGroup container = bundle.get(AdmanViewType.BANNER);
        final VASTSelector selector = getAdman().getSelector();
        // The engine's selector picks one companion from the ad. If there is no selector or no
        // match, the banner area stays INVISIBLE.
        final VASTCompanion companion = selector != null ? selector.selectCompanion(ad.companions) : null;

        if (companion != null) {
            final boolean isVoice = ad.isVoice();

            bannerView = new AdmanBannerView(context, companion.url, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A banner tap goes to the voice module for voice ads and to the main module
                    // otherwise, as captured when the banner was made.
                    ControlEvent.Modules target = isVoice ?
                            ControlEvent.Modules.ADMAN_VOICE : ControlEvent.Modules.ADMAN;
                    getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLICK, target));
                }
            });
            bannerView.prepare(null);

            container.setVisibility(View.VISIBLE);
            showBanner(container, bannerView);
        } else {
            container.setVisibility(View.INVISIBLE);
        }
    }

    private boolean displayContent() {
        boolean isAdd = false;
        VASTInline ad = getAdman().getCurrentAd();
        // The "linkTxt" extension supplies the marquee text. setSelected(true) is what lets a
        // TextView marquee scroll.
        VASTExtension extensionLink = ad != null && ad.extensions != null && ad.extensions.containsKey("linkTxt") ? ad.extensions.get("linkTxt") : null;

        if (null != bundle && bundle.contains(AdmanViewType.TEXT) && null != extensionLink) {
            TextView text = bundle.get(AdmanViewType.TEXT);
            text.setText(extensionLink.value);
            text.setSelected(true);
            bundle.get(AdmanViewType.TEXT).setVisibility(View.VISIBLE);

        }

        final ViewGroup target = getTarget();

        if (target != null) {
            View viewContainer = getView();
            if (viewContainer != null) {
                // The container fills the target. SHOW is dispatched only after it has been added.
                target.addView(viewContainer, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                ));
                isAdd = true;
                getAdman().getDispatcher().dispatch(new ViewEvent(ViewEvent.Type.SHOW));
            } else {
                Log.e(TAG, "View container not found");
            }
        }

        final Activity context = contextRef.get();
        // The banner is set up even when the container could not be attached, and the return value
        // reports only the attach.
        displayBanner(ad, context);

        return isAdd;
    }

    /**
     * When controls were not requested, play, pause, restart, subtitle and voice buttons are all
     * hidden. When they were, the method does nothing and leaves them to setVisibleControlButtons.
     */
    private void hideVisibleControlButtons() {
        if (needControlButtons) {
            return;
        }
        if (null != bundle) {
            if (bundle.contains(AdmanViewType.PLAY)) {
                bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);
            }
            if (bundle.contains(AdmanViewType.PAUSE)) {
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.GONE);
            }
            if (bundle.contains(AdmanViewType.RESTART)) {
                bundle.get(AdmanViewType.RESTART).setVisibility(View.GONE);
            }
            if (bundle.contains(AdmanViewType.SUBTITLE_OFF)) {
                bundle.get(AdmanViewType.SUBTITLE_OFF).setVisibility(View.GONE);
            }
            if (bundle.contains(AdmanViewType.SUBTITLE_ON)) {
                bundle.get(AdmanViewType.SUBTITLE_ON).setVisibility(View.GONE);
            }
            if (bundle.contains(AdmanViewType.VOICE_POSITIVE)) {
                bundle.get(AdmanViewType.VOICE_POSITIVE).setVisibility(View.GONE);
            }
            if (bundle.contains(AdmanViewType.VOICE_NEGATIVE)) {
                bundle.get(AdmanViewType.VOICE_NEGATIVE).setVisibility(View.GONE);
            }
        }
    }

    private void setVisibleControlButtons(PlayerEvent.Type typePlayerEvent) {
        if (!needControlButtons) {
            return;
        }
        if (null == bundle) {
            Log.w(TAG, "Bundle  not found");
            return;
        }
        // PLAYING and PLAY both mean audio is running, so pause is shown and play hidden. PAUSE
        // reverses this, and any other type changes nothing.
        if (typePlayerEvent == PlayerEvent.Type.PLAYING) {
            if (bundle.contains(AdmanViewType.PLAY)) {
                bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);
            }
            if (bundle.contains(AdmanViewType.PAUSE)) {
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.VISIBLE);
            }
        } else if (typePlayerEvent == PlayerEvent.Type.PLAY) {
            if (bundle.contains(AdmanViewType.PLAY)) {
                bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);
            }
            if (bundle.contains(AdmanViewType.PAUSE)) {
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.VISIBLE);
            }
        } else if (typePlayerEvent == PlayerEvent.Type.PAUSE) {
            if (bundle.contains(AdmanViewType.PLAY)) {
                bundle.get(AdmanViewType.PLAY).setVisibility(View.VISIBLE);
            }
            if (bundle.contains(AdmanViewType.PAUSE)) {
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.GONE);
            }
        }
    }
}
