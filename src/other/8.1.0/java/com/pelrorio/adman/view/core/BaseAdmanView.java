/*
 * Shows an ad's layout over an activity's content and keeps it in step with the audio player and
 * with voice recognition. Player and voice events come in through onPlayerEvent and onVoiceEvent.
 * PLAYING leads to show(), which builds a view bundle for the current ad, wires its clicks,
 * attaches its container to the target and loads a companion banner. Clicks on bundle views become
 * control events sent through the module's dispatcher, or direct player calls. The bundle,
 * displaying, closeable and needControlButtons are shared state, mostly written inside
 * runOnUiThread runnables. close() detaches the container and dispatches CLOSE only while
 * displaying is set.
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
import com.pelrorio.adman.voice.VoiceEvent;
import com.pelrorio.player.AudioPlayer;
import com.pelrorio.vast.VASTPlayer;
import com.pelrorio.vast.VASTSelector;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTInline;

import java.lang.ref.WeakReference;

/**
 * Layouts come from factory() for a given AdmanLayoutType; this class chooses the type, sets the
 * views' visibility, routes their clicks and fills them with ad data.
 */
public abstract class BaseAdmanView extends BaseAdmanModule implements IAdmanView, PlayerEvent.Listener, VoiceEvent.Listener, View.OnClickListener {
    /**
     * Set for each ad in buildViewBundle from its "controls" extension. While false, the play,
     * pause, restart and voice buttons are hidden and setVisibleControlButtons does nothing.
     */
    private boolean needControlButtons = false;
    private static final String TAG = BaseAdmanView.class.getSimpleName();

    /**
     * Views of the current layout, keyed by AdmanViewType. The bundle is replaced on every show()
     * that finds displaying false, and it is null when the activity was gone at build time.
     */
    private IAdmanViewBundle bundle;
    /**
     * Non-null only between showOverlay() and hideOverlay().
     */
    protected View overlay;
    protected ViewGroup target;
    /**
     * True after CLOSEABLE and false after SKIPPABLE. It outlives each bundle, so prepareView
     * reads the last value when it sets the close button's starting visibility.
     */
    private boolean closeable;
    /**
     * Becomes true once the container is added to the target. It stops show() from adding the
     * container a second time and stops close() from removing it or dispatching CLOSE when nothing
     * is shown.
     */
    private boolean displaying;
    /**
     * Records that a voice START was seen, so STOP shows the progress view only for a session that
     * actually started.
     */
    private boolean voiceRunning;

    /**
     * Held weakly so this view does not keep the activity alive; every step that needs the
     * activity returns early once the reference is cleared.
     */
    protected WeakReference<Activity> contextRef;
    protected AdmanBannerView bannerView;

    public BaseAdmanView(Activity activity) {
        setActivity(activity);
    }

    public void setActivity(Activity activity) {
        // The old reference is cleared only after the field points to the new one, so anything
        // still holding the old WeakReference gets null from it.
        WeakReference<Activity> weakRef = contextRef;

        this.contextRef = new WeakReference<Activity>(activity);

        if (weakRef != null) {
            weakRef.clear();
        }
    }

    /**
     * Subscribes to player and voice events, which arrive in onPlayerEvent and onVoiceEvent.
     */
    public EventType[] eventTypes() {
        return new EventType[] {
                PlayerEvent.TYPE,
                VoiceEvent.TYPE
        };
    }

    public String getId() {
        return "view";
    }

    @Override
    public View getView() {
        // The root view of the current bundle; it stays null until the first successful build.
        return (bundle != null) ? bundle.get(AdmanViewType.CONTAINER) : null;
    }

    @Override
    public void setTarget(ViewGroup view) {
        target = view;
    }

    @Override
    public ViewGroup getTarget() {
        // An explicit target wins. Otherwise the activity's content frame is used, and null comes
        // back if the activity has been collected.
        if (target != null) {
            return target;
        }

        Activity context = contextRef.get();
        if (null == context) {
            Log.w(TAG, "Activity is null");
            return null;
        }

        return context.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    @Override
    public void show() {
        Activity context = contextRef.get();
        if (context == null) return;

        context.runOnUiThread(new Runnable() {
            public void run() {
                // The shown bundle is kept while displaying. Otherwise a fresh bundle is built, so
                // the layout follows the current orientation and ad type.
                if (displaying) return;
                prepareView();

                // Starts the buttons in the playing state: pause visible, play gone, and only when
                // the ad asked for controls.
                setVisibleControlButtons(PlayerEvent.Type.PLAYING);

                if (bundle != null) {
                    // Stays false if there was no target or container, so the next show() rebuilds
                    // and tries again.
                    displaying = displayContent();

                    if (bundle.contains(AdmanViewType.SKIP)) {
                    }

                    if (bundle.contains(AdmanViewType.TEXT)) {
                        bundle.get(AdmanViewType.TEXT).setVisibility(View.VISIBLE);
                    }

                    // Fills the time labels and progress bar at once, without waiting for the next
                    // PROGRESS event.
                    AudioPlayer player = getAdman().getPlayer();
                    if (player != null) {
                        processProgressChange(player.getPosition(), player.getDuration());
                    }
                }
            }
        });
    }

    @Override
    public void close() {
        Activity context = contextRef.get();
        if (context == null) return;

        context.runOnUiThread(new Runnable() {
            public void run() {
                // Runs even when nothing is displayed, so an overlay added on a skip is always
                // taken down by the next close().
                hideOverlay();
            }
        });

        // displaying is read on the calling thread. On the UI thread the removal runs at once;
        // from another thread CLOSE can be dispatched before the posted removal runs.
        if (displaying) {
            context.runOnUiThread(new Runnable() {
                public void run() {
                    View viewContainer = getView();

                    if (viewContainer != null) {
                        getTarget().removeView(viewContainer);

                        displaying = false;

                        viewContainer.destroyDrawingCache();
                    }
                    else {
                        Log.e(TAG, "View layout not found");
                    }
                }
            });

            getAdman().getDispatcher().dispatch(new ViewEvent(ViewEvent.Type.CLOSE));
        }
    }

    public void reset() {
        close();
    }

    @Override
    public void rebuild() {
        // Rebuilds for the current player state. Off the UI thread, close() posts its removal
        // before show() posts its build, so the build sees displaying false; on the UI thread both
        // run at once in that same order.
        close();

        VASTPlayer player = getAdman().getPlayer();
        if (player != null) {
            AudioPlayer.State state = player.getState();
            if (state == AudioPlayer.State.PLAYING || state == AudioPlayer.State.PAUSED) {
                processPlayerEvent(PlayerEvent.Type.PLAYING);

                // PAUSE is replayed after PLAYING so the new bundle shows the play button instead
                // of pause.
                if (state == AudioPlayer.State.PAUSED) {
                    processPlayerEvent(PlayerEvent.Type.PAUSE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Looks up the clicked view by id in the current bundle. Clicks from views of an earlier
        // bundle, or views without a binding, are ignored.
        AdmanViewBind bind = (bundle != null) ? bundle.getById(v.getId()) : null;
        if (bind != null) {
            AdmanViewType type = bind.type;

            if (type == AdmanViewType.RESTART) {
                AudioPlayer player = getAdman().getPlayer();
                if (player != null) {
                    player.rewind();
                }
            } else if (type == AdmanViewType.PLAY) {
                getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.RESUME));
            } else if (type == AdmanViewType.PAUSE) {
                getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.PAUSE));
            } else if (type == AdmanViewType.ABOUT) {
                // Opens a fixed web page with ACTION_VIEW. Nothing is started if the activity is
                // gone.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://audio-ads-vendor.example"));

                Context context = contextRef.get();
                if (context != null) {
                    context.startActivity(i);
                }
            } else if (type == AdmanViewType.SKIP) {
                getAdman().getPlayer().stop();
            } else if (type == AdmanViewType.TEXT) {
                // The link text opens the ad through the module itself.
                getAdman().open();
            } else if (type == AdmanViewType.CLOSE) {
                // A closeable ad is closed directly and, if playback was paused, resumed.
                // Otherwise SKIP is sent and the view stays until the player reports COMPLETE or
                // FAILED.
                if (closeable) {
                    close();

                    AudioPlayer player = getAdman().getPlayer();
                    if (player != null && player.getState() == AudioPlayer.State.PAUSED) {
                        player.resume();
                    }
                } else {
                    getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.SKIP));
                    // The overlay added here holds off taps until the skipped ad's close().
                    showOverlay();
                }
            } else if (type == AdmanViewType.VOICE_POSITIVE) {
                getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLICK_POSITIVE));
            } else if (type == AdmanViewType.VOICE_NEGATIVE) {
                getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLICK_NEGATIVE));
            }
        }
    }

    public void onPlayerEvent(PlayerEvent event) {
        processPlayerEvent(event.getType());
    }

    public void onVoiceEvent(VoiceEvent event) {
        // START shows the container and mic. STOP swaps the mic for the progress view. RESPONSE
        // and FAIL hide all three, and other types are ignored.
        switch (event.getType()) {
            case START: {
                setVisible(View.VISIBLE,
                        AdmanViewType.VOICE_CONTAINER,
                        AdmanViewType.VOICE_MIC);
                voiceRunning = true;

                break;
            }
            case STOP: {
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
            case RESPONSE:
            case FAIL: {
                setVisible(View.INVISIBLE,
                        AdmanViewType.VOICE_CONTAINER,
                        AdmanViewType.VOICE_PROGRESS,
                        AdmanViewType.VOICE_MIC);
                voiceRunning = false;

                break;
            }
            default: break;
        }
    }

    /**
     * Minutes are not wrapped at 60: 125 gives "02:05" and 3725 gives "62:05".
     */
    protected String formatTime(int seconds) {
        int m = seconds / 60;
        int s = seconds % 60;

        return (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s;
    }

    private void processPlayerEvent(PlayerEvent.Type type) {
        // PLAY and PAUSE only change the button state, posted to the UI thread. PLAYING goes
        // through show(), and COMPLETE and FAILED through close().
        switch (type) {
            case PLAYING: {
                show();
                break;
            }
            case PLAY: {
                Activity context = contextRef.get();
                if (context == null) return;

                context.runOnUiThread(new Runnable() {
                    public void run() {
                        setVisibleControlButtons(PlayerEvent.Type.PLAY);
                    }
                });

                break;
            }
            case PAUSE: {
                Activity context = contextRef.get();
                if (context == null) return;

                context.runOnUiThread(new Runnable() {
                    public void run() {
                        setVisibleControlButtons(PlayerEvent.Type.PAUSE);
                    }
                });

                break;
            }
            case COMPLETE:
            case FAILED: {
                close();
                break;
            }
            case PROGRESS: {
                AudioPlayer player = getAdman().getPlayer();
                if (player != null) {
                    processProgressChange(player.getPosition(), player.getDuration());
                }
                break;
            }
            case CLOSEABLE:
            case SKIPPABLE: {
                // Both events share one flag, which is true only for CLOSEABLE. Either way the
                // close button is shown and brought to the front; on SKIPPABLE a click on it
                // dispatches SKIP.
                closeable = type == PlayerEvent.Type.CLOSEABLE;

                if (bundle != null && bundle.contains(AdmanViewType.CLOSE)) {
                    View close = bundle.get(AdmanViewType.CLOSE);
                    close.setVisibility(View.VISIBLE);
                    close.bringToFront();
                }

                break;
            }
            default: break;
        }
    }

    /**
     * Types missing from the bundle are skipped, and with no bundle nothing changes.
     */
    private void setVisible(int visibility, AdmanViewType... types) {
        if (bundle == null) {
            return;
        }

        for (AdmanViewType type: types) {
            if (bundle.contains(type)) {
                bundle.get(type).setVisibility(visibility);
            }
        }
    }

    /**
     * position and total are in milliseconds. For total 30500 and position 12000, LEFT shows
     * "00:18", TIME "00:12" and DURATION "00:30", since integer division truncates. The SeekBar
     * keeps full millisecond precision.
     */
    private void processProgressChange(final int position, final int total) {
        Activity context = contextRef.get();
        if (context == null) return;

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int secondsLeft = (total - position) / 1000;

                // The bundle is read when the runnable runs, not when it was posted, so the values
                // land in whatever layout is current then.
                if(bundle == null) return;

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
     * Returns null if the activity is gone. A voice ad always gets the VOICE layout. Other ads get
     * PORTRAIT in portrait orientation and LANDSCAPE otherwise, including an undefined
     * orientation.
     */
    private IAdmanViewBundle buildViewBundle(VASTInline ad) {
        Activity context = contextRef.get();
        if (context == null) {
            Log.i(TAG, "Activity is null");
            return null;
        }

        // A "controls" value of 1 turns on the play, pause and restart buttons, and any other
        // integer turns them off. A non-integer value throws NumberFormatException. An ad without
        // the extension has none.
        needControlButtons = false;
        if ((ad != null) && (ad.extensions != null) && ad.extensions.containsKey("controls")) {
            needControlButtons = 1 == Integer.parseInt(ad.extensions.get("controls").value);
        }

        // needControlButtons is settled before this branch, so it also applies to voice layouts.
        if ((ad != null) && ad.isVoice()) {
            return factory().build(AdmanLayoutType.VOICE, context);
        }

        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return factory().build(AdmanLayoutType.PORTRAIT, context);
        }

        return factory().build(AdmanLayoutType.LANDSCAPE, context);
    }

    /**
     * Replaces the bundle and sets its starting state. The banner stays hidden until
     * displayBanner, skip and play are gone, and the control buttons are hidden unless the ad
     * asked for them. Then this view is registered as the click listener of each interactive type.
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
            // If the ad is already closeable, the close button keeps its space but stays invisible
            // until a later CLOSEABLE or SKIPPABLE event shows it. Otherwise it takes no space at
            // all.
            bundle.get(AdmanViewType.CLOSE).setVisibility(closeable ? View.INVISIBLE: View.GONE);
        }

        if (bundle.contains(AdmanViewType.SKIP)) {
            bundle.get(AdmanViewType.SKIP).setVisibility(View.GONE);
        }

        if (bundle.contains(AdmanViewType.PLAY)) {
            bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);
        }
        hideVisibleControlButtons();

        // Only these types respond to clicks. Any other view in the bundle, such as the banner,
        // gets no listener from here.
        AdmanViewType[] types = new AdmanViewType[] {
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

        for (AdmanViewType type : types) {
            if (bundle.contains(type)) {
                bundle.get(type).setOnClickListener(this);
            }
        }
    }

    /**
     * Builds a full-size, transparent, clickable and focusable layout. It takes in touches that
     * would otherwise reach the views beneath it.
     */
    private View getViewOverlay() {
        Activity context = contextRef.get();
        if (context == null) return null;

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        layout.setFocusable(true);
        layout.setClickable(true);
        return layout;
    }

    private void showOverlay() {
        // Added at most once; addView places it above the target's existing children.
        if (overlay == null) {
            ViewGroup target = getTarget();
            if (target != null) {
                overlay = getViewOverlay();
                target.addView(overlay);
            }
        }
    }

    private void hideOverlay() {
        if (overlay != null) {
            ViewGroup target = getTarget();
            if (target != null) {
                target.removeView(overlay);
            }

            // Cleared even when there is no target, so a later showOverlay() builds a fresh one.
            overlay = null;
        }
    }

    private void showBanner(ViewGroup container, ImageView banner) {
        if (banner != null) {
            // A View can have only one parent, and addView throws IllegalStateException otherwise,
            // so the banner is first detached from wherever it was.
            ViewGroup parent = (ViewGroup) banner.getParent();
            if (parent != null) {
                parent.removeView(banner);
            }

            container.addView(banner);
        }
    }

    /**
     * Picks a companion through the module's selector. With no selector or no match, the banner
     * area stays hidden.
     */
    private void displayBanner(VASTInline ad, Activity context) {
        if (ad == null || context == null) return;

        if (bundle != null && bundle.contains(AdmanViewType.BANNER)) {
            ViewGroup container = bundle.get(AdmanViewType.BANNER);

            VASTSelector selector = getAdman().getSelector();
            VASTCompanion companion = (selector != null) ? selector.selectCompanion(ad.companions) : null;

            if (companion != null) {
                // Captured as a final local so the click listener can route a banner click to the
                // voice module for voice ads and to the main module otherwise.
                final boolean isVoice = ad.isVoice();

                bannerView = new AdmanBannerView(context, companion.url, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ControlEvent.Modules target = isVoice ? ControlEvent.Modules.ADMAN_VOICE : ControlEvent.Modules.ADMAN;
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
    }

    /**
     * Sets the link text, adds the container to the target, dispatches SHOW, then loads the
     * banner. The banner step runs even when the container was not added. The return value tells
     * show() whether anything was attached.
     */
    private boolean displayContent() {
        boolean isAdd = false;
        VASTInline ad = getAdman().getCurrentAd();

        if (bundle != null && bundle.contains(AdmanViewType.TEXT)) {
            if (ad != null && ad.extensions.containsKey("linkTxt")) {
                TextView text = bundle.get(AdmanViewType.TEXT);
                text.setText(ad.extensions.get("linkTxt").value);
                // Selecting the label lets a marquee-ellipsized TextView scroll.
                text.setSelected(true);
            }
        }

        ViewGroup target = getTarget();
        if (target != null) {
            View viewContainer = getView();

            if (viewContainer != null) {
                // Added last, so it draws on top of the target's other children and fills it.
                target.addView(viewContainer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ));

                isAdd = true;

                getAdman().getDispatcher().dispatch(new ViewEvent(ViewEvent.Type.SHOW));
            } else {
                Log.e(TAG, "View container not found");
            }
        }

        Activity context = contextRef.get();
        displayBanner(ad, context);

        return isAdd;
    }

    private void hideVisibleControlButtons() {
        // When the ad asked for controls, the layout's own visibility is kept and
        // setVisibleControlButtons manages play and pause.
        if(needControlButtons) {
            return;
        }

        if(bundle != null) {
            if (bundle.contains(AdmanViewType.PLAY)) {
                bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);
            }

            if (bundle.contains(AdmanViewType.PAUSE)) {
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.GONE);
            }

            if (bundle.contains(AdmanViewType.RESTART)) {
                bundle.get(AdmanViewType.RESTART).setVisibility(View.GONE);
            }

            if (bundle.contains(AdmanViewType.VOICE_POSITIVE)) {
                bundle.get(AdmanViewType.VOICE_POSITIVE).setVisibility(View.GONE);
            }

            if (bundle.contains(AdmanViewType.VOICE_NEGATIVE)) {
                bundle.get(AdmanViewType.VOICE_NEGATIVE).setVisibility(View.GONE);
            }
        }
    }

    /**
     * PLAYING and PLAY both show pause and hide play; PAUSE does the reverse, and other types
     * change nothing. Restart is never touched here.
     */
    private void setVisibleControlButtons(PlayerEvent.Type playerEvent) {
        if(!needControlButtons) {
            return;
        }

        if(playerEvent == PlayerEvent.Type.PLAYING) {
            if(bundle != null) {
                if (bundle.contains(AdmanViewType.PLAY)) {
                    bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);
                }

                if (bundle.contains(AdmanViewType.PAUSE)) {
                    bundle.get(AdmanViewType.PAUSE).setVisibility(View.VISIBLE);
                }
            }
        }
        else if(playerEvent == PlayerEvent.Type.PLAY) {
            if(bundle != null) {
                if (bundle.contains(AdmanViewType.PLAY)) {
                    bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);
                }

                if (bundle.contains(AdmanViewType.PAUSE)) {
                    bundle.get(AdmanViewType.PAUSE).setVisibility(View.VISIBLE);
                }
            }
        }
        else if(playerEvent == PlayerEvent.Type.PAUSE) {
            if(bundle != null) {
                if (bundle.contains(AdmanViewType.PLAY)) {
                    bundle.get(AdmanViewType.PLAY).setVisibility(View.VISIBLE);
                }

                if (bundle.contains(AdmanViewType.PAUSE)) {
                    bundle.get(AdmanViewType.PAUSE).setVisibility(View.GONE);
                }
            }
        }
    }
}
