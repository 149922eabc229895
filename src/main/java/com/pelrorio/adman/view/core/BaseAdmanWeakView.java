/*
 * Shows an ad's on-screen layout over an activity and keeps it in step with player and voice
 * broadcasts, sending the user's taps back as control broadcasts. Three inner receivers, created
 * by initAdmanBroadcast, turn incoming intents into processPlayerEvent, onVoiceEvent and show
 * calls; onPlayerEvent and onVoiceEvent can also be called directly. show builds a view bundle
 * through factory() for a voice, portrait or landscape layout, wires click listeners and adds the
 * container to the target, and close removes it again; the displaying flag links the two. Fields
 * such as closeable, needControlButtons and the progress values are shared between event handlers
 * and UI-thread runnables. The activity is held only weakly, so each entry point that needs it
 * returns early once it is gone.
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
import com.pelrorio.adman.view.AdmanLayoutType;
import com.pelrorio.adman.view.AdmanViewBind;
import com.pelrorio.adman.view.AdmanViewType;
import com.pelrorio.adman.view.IAdmanViewBundle;
import com.pelrorio.adman.view.IAdmanViewBundleFactory;
import com.pelrorio.adman.voice.VoiceEvent;
import com.pelrorio.core.android.AdmanBroadcastReceiver;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTInline;

import java.lang.ref.WeakReference;

public class BaseAdmanWeakView implements View.OnClickListener {

    private static final String TAG = BaseAdmanWeakView.class.getSimpleName();

    /**
     * Replaced on each show by prepareView, which may leave it null when there is no activity. Its
     * users check for null before touching views.
     */
    private IAdmanViewBundle bundle;

    /**
     * Held weakly so this view does not keep the activity alive. Methods read it with get() and
     * stop early when it returns null.
     */
    protected WeakReference<Activity> contextRef;

    protected View overlay;
    protected AdmanBannerView bannerView;
    protected ViewGroup target;

    private boolean closeable;
    /**
     * Set from displayContent's result in show and cleared in close, both on the UI thread. It
     * stops a repeated show from adding the container twice.
     */
    private boolean displaying;
    /**
     * True between a voice START and the next STOP, RESPONSE or FAIL. It lets STOP show the
     * progress view only after a START.
     */
    private boolean voiceRunning;

    /**
     * Recomputed for each ad in buildViewBundle. Both control-button helpers read it: one hides
     * the buttons only when it is false, the other toggles them only when it is true.
     */
    private boolean needControlButtons = false;

    /**
     * Both values are in milliseconds. updateProgress writes them and a queued UI runnable reads
     * them later, so the runnable shows the latest pair.
     */
    private int positionAudioPlayer;
    private int totalAudioPlayer;

    private AdmanBroadcastPlayer receiverPlayerEvent;
    private AdmanBroadcastVoice receiverVoiceEvent;
    private AdmanBroadcastParameters receiverParametersEvent;

    /**
     * Chosen per ad in buildViewBundle. Click handlers use it to pick the voice or the plain
     * target string for control broadcasts.
     */
    private AdType adType;

    public enum AdType {
        UNKNOWN,
        VOICE,
        AUDIO
    }

    public BaseAdmanWeakView(Activity context) {
        setActivity(context);
    }

    /**
     * Only the old WeakReference object is cleared, not the activity it pointed to. Views already
     * built for the previous activity stay in the bundle until the next show.
     */
    public void setActivity(Activity activity) {
        WeakReference<Activity> weakRef = this.contextRef;
        this.contextRef = new WeakReference<>(activity);
        if (weakRef != null) {
            weakRef.clear();
        }
    }

    /**
     * The player and voice event types that this view handles through onPlayerEvent and
     * onVoiceEvent.
     */
    public EventType[] eventTypes() {
        return new EventType[]{
                PlayerEvent.TYPE,
                VoiceEvent.TYPE,
        };
    }

    public String getId() {
        return "view";
    }

    /**
     * Returns the bundle's container, or null before the first successful show.
     */
    public View getView() {
        return this.bundle != null ? this.bundle.get(AdmanViewType.CONTAINER) : null;
    }

    public void setTarget(ViewGroup target) {
        this.target = target;
    }

    /**
     * An explicitly set target wins. Otherwise it falls back to the activity's content frame,
     * android.R.id.content, so the ad covers the app's own layout.
     */
    public ViewGroup getTarget() {
        if (this.target != null) {
            return this.target;
        } else {
            Activity context = this.contextRef.get();
            if (context == null) {
                Log.w(TAG, "Activity is null");
                return null;
            }

            return context.getWindow().getDecorView().findViewById(android.R.id.content);
        }
    }

    /**
     * The work runs on the UI thread because it builds and attaches views. Each call that gets
     * past the displaying check builds a brand-new bundle.
     */
    public void show(final Intent intent) {
        final Activity context = this.contextRef.get();
        if (context == null) {
            return;
        }

        context.runOnUiThread(new Runnable() {
            public void run() {
                // The displaying flag keeps the shown bundle and stops the container from being
                // added to the target a second time when show repeats, for example after an UPDATE
                // broadcast.
                if (displaying) {
                    return;
                }
                // The ad extra may be absent. buildViewBundle then gets null, picks AdType.UNKNOWN
                // and falls back to the orientation-based layout.
                final VASTInline ad = intent.getParcelableExtra(VASTInline.class.getSimpleName());

                prepareView(ad);
                // With control buttons enabled, this starts the ad in the playing state: PAUSE
                // visible and PLAY gone.
                setVisibleControlButtons(PlayerEvent.Type.PLAYING);

                if (bundle != null) {
                    displaying = displayContent(ad);
                    // The banner is attached even when displayContent returned false. displaying
                    // then stays false, so a later close skips banner disposal.
                    displayBanner(intent, context);

                    if (bundle.contains(AdmanViewType.TEXT)) {
                        bundle.get(AdmanViewType.TEXT).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    public void update() {
        broadcastParametersEvent("UPDATE");
    }

    /**
     * Both steps are queued, so close may return before anything is removed. It is safe to call
     * from non-UI threads, such as a broadcast handler.
     */
    public void close() {
        final Activity context = this.contextRef.get();
        if (context == null) {
            return;
        }

        context.runOnUiThread(new Runnable() {
            public void run() {
                hideOverlay();
            }
        });

        // The hideOverlay runnable is queued first, so the overlay is removed before the
        // container. displaying is read on the UI thread, after a show queued before this close.
        context.runOnUiThread(new Runnable() {
            public void run() {
                if (!displaying) {
                    return;
                }
                final View viewContainer = getView();
                if (viewContainer != null) {
                    // displaying is cleared only when the container exists. A later show that
                    // finds displaying still true does nothing.
                    getTarget().removeView(viewContainer);
                    displaying = false;

                    // Frees any cached drawing bitmap of the detached container, since that layout
                    // is not reused: the next show builds a new bundle.
                    viewContainer.destroyDrawingCache();
                } else {
                    Log.e(TAG, "View layout not found");
                }

                // The banner is released only when a display was in progress. An early return
                // above leaves bannerView set.
                if (bannerView != null) {
                    bannerView.dispose();
                    bannerView = null;
                }
            }
        });
    }

    public void reset() {
        close();
    }

    /**
     * close and update run in that order. The removal runnables are queued first, and the UPDATE
     * request follows.
     */
    public void rebuild() {
        close();
        // Adman's UPDATE reply shows the layout again while the ad plays.
        update();
    }

    /**
     * buildViewBundle calls build on the factory returned here to get each layout's bundle. This
     * class returns null.
     */
    public IAdmanViewBundleFactory factory() {
        return null;
    }

    public void onClick(View v) {
        // Looks up which role the tapped view plays in the current bundle. Taps on views without a
        // bind are ignored.
        AdmanViewBind bind = bundle != null ? bundle.getById(v.getId()) : null;
        if (bind != null) {
            // Voice ads address the voice target, and every other ad type, UNKNOWN included,
            // addresses the plain target.
            String target = adType == AdType.VOICE ? "adman_voice" : "adman";
            AdmanViewType type = bind.type;

            if (type == AdmanViewType.RESTART) {
                // RESTART is broadcast with no target extra, unlike PLAY, PAUSE and SKIP.
                broadcastControlEvent(ControlEvent.Type.RESTART);
            } else if (type == AdmanViewType.PLAY) {
                broadcastControlEvent(ControlEvent.Type.RESUME, target);
            } else if (type == AdmanViewType.PAUSE) {
                broadcastControlEvent(ControlEvent.Type.PAUSE, target);
            } else if (type == AdmanViewType.ABOUT) {
                // Opens a fixed web page through ACTION_VIEW, so the system picks the handling
                // app. Nothing happens once the activity is gone.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://audio-ads.example"));
                Context context = this.contextRef.get();
                if (context != null) {
                    context.startActivity(intent);
                }
            } else if (type == AdmanViewType.SKIP) {
                broadcastControlEvent(ControlEvent.Type.SKIP, target);
            } else if (type == AdmanViewType.TEXT) {
                broadcastControlEvent(ControlEvent.Type.CLICK, target);
            } else if (type == AdmanViewType.CLOSE) {
                // closeable comes from the last CLOSEABLE or SKIPPABLE event. When it is true the
                // layout is removed locally before CLOSE is broadcast, again without a target.
                if (closeable) {
                    close();
                    broadcastControlEvent(ControlEvent.Type.CLOSE);
                } else {
                    broadcastControlEvent(ControlEvent.Type.SKIP);
                    // Taps are held off until the skipped ad's close removes the overlay.
                    showOverlay();
                }
            } else if (type == AdmanViewType.VOICE_POSITIVE) {
                broadcastControlEvent(ControlEvent.Type.CLICK_POSITIVE, target);
            } else if (type == AdmanViewType.VOICE_NEGATIVE) {
                broadcastControlEvent(ControlEvent.Type.CLICK_NEGATIVE, target);
            }
        }
    }

    /**
     * Uses the same switch as broadcast-driven events, so direct callers and receivers share one
     * set of state changes.
     */
    public void onPlayerEvent(PlayerEvent event) {
        // An event without a broadcast carries no extras: no ad and a progress of 0.
        processPlayerEvent(event.getType(), new Intent());
    }

    /**
     * START shows the voice container and mic. STOP hides them and shows the progress view only if
     * a START came first. RESPONSE and FAIL hide all three. Views missing from the layout are
     * skipped by setVisible.
     */
    public void onVoiceEvent(VoiceEvent.Type type) {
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
                setVisible(View.INVISIBLE,
                        AdmanViewType.VOICE_CONTAINER,
                        AdmanViewType.VOICE_PROGRESS,
                        AdmanViewType.VOICE_MIC);

                voiceRunning = false;
                break;
        }
    }

    /**
     * Splits seconds into minutes and seconds and pads each to two digits. For 75 that gives mm 1
     * and ss 15, so "01:15". Minutes are not capped, so 6000 gives "100:00".
     */
    protected String formatTime(int time) {
        int mm = time / 60;
        int ss = time % 60;

        return (mm < 10 ? "0" : "") + mm + ":" + (ss < 10 ? "0" : "") + ss;
    }

    /**
     * Called both from the player receiver, with the broadcast intent, and from onPlayerEvent,
     * with an empty one. Extras are read only for PLAYING, through show, and for PROGRESS.
     */
    private void processPlayerEvent(PlayerEvent.Type type, Intent intent) {
        switch (type) {
            case PLAYING:
                // Resetting to 0/0 makes the time labels read "00:00" and the seek bar empty until
                // the first PROGRESS event.
                updateProgress(0, 0);
                show(intent);

                break;
            case PLAY:
                // PLAY and PAUSE only flip the control buttons. The flip is queued on the UI
                // thread because these events may arrive off it.
                final Activity contextPlay = this.contextRef.get();
                if (contextPlay == null) {
                    return;
                }
                contextPlay.runOnUiThread(new Runnable() {
                    public void run() {
                        setVisibleControlButtons(PlayerEvent.Type.PLAY);
                    }
                });
                break;
            case PAUSE:
                final Activity contextPause = this.contextRef.get();
                if (contextPause == null) {
                    return;
                }
                contextPause.runOnUiThread(new Runnable() {
                    public void run() {
                        setVisibleControlButtons(PlayerEvent.Type.PAUSE);
                    }
                });
                break;
            case FAILED:
            case COMPLETE:
                // Both end states remove the layout the same way. The closeable flag is left as it
                // is.
                close();
                break;
            case PROGRESS:
                // Missing extras default to 0. A PROGRESS without them therefore shows 00:00 and
                // an empty bar.
                int position = intent.getIntExtra("player_position", 0);
                int total = intent.getIntExtra("player_total", 0);
                updateProgress(position, total);
                break;
            case CLOSEABLE:
            case SKIPPABLE:
                // CLOSEABLE and SKIPPABLE share one flag, which is true only for CLOSEABLE. Either
                // way the close view is shown on top; when the ad is skippable, a click on it sends
                // SKIP instead of closing.
                closeable = type == PlayerEvent.Type.CLOSEABLE;
                if (bundle != null && bundle.contains(AdmanViewType.CLOSE)) {
                    View close = bundle.get(AdmanViewType.CLOSE);
                    close.setVisibility(View.VISIBLE);
                    close.bringToFront();
                }
                break;
        }
    }

    /**
     * Applies one visibility to several roles, skipping roles the current layout does not contain.
     */
    private void setVisible(int visibility, AdmanViewType... types) {
        if (bundle == null) {
            return;
        }

        for (AdmanViewType type : types) {
            if (bundle.contains(type)) {
                bundle.get(type).setVisibility(visibility);
            }
        }
    }

    /**
     * The fields are stored first so that the queued UI runnable reads these values.
     */
    private void updateProgress(int position, int total) {
        this.positionAudioPlayer = position;
        this.totalAudioPlayer = total;

        processProgressChange();
    }

    private void processProgressChange() {
        final Activity context = this.contextRef.get();
        if (context == null) {
            return;
        }

        context.runOnUiThread(new Runnable() {
            public void run() {
                // Position and total are in milliseconds, so secondsLeft is the remaining time in
                // whole seconds, rounded down. For total 30000 and position 12500, secondsLeft =
                // 17500 / 1000 = 17, shown as "00:17".
                int secondsLeft = (totalAudioPlayer - positionAudioPlayer) / 1000;

                if (bundle == null) {
                    return;
                }

                if (bundle.contains(AdmanViewType.LEFT)) {
                    bundle.<TextView>get(AdmanViewType.LEFT).setText(formatTime(secondsLeft));
                }

                if (bundle.contains(AdmanViewType.PROGRESS)) {
                    SeekBar progress = bundle.get(AdmanViewType.PROGRESS);
                    // The seek bar uses raw milliseconds as its range, so it needs no scaling:
                    // position 12500 of 30000 fills it to about 42%.
                    progress.setMax(totalAudioPlayer);
                    progress.setProgress(positionAudioPlayer);
                }

                if (bundle.contains(AdmanViewType.TIME)) {
                    // Elapsed and total times are shown in whole seconds. Position 12500 shows
                    // "00:12", and total 30000 shows "00:30".
                    bundle.<TextView>get(AdmanViewType.TIME).setText(formatTime(positionAudioPlayer / 1000));
                }

                if (bundle.contains(AdmanViewType.DURATION)) {
                    bundle.<TextView>get(AdmanViewType.DURATION).setText(formatTime(totalAudioPlayer / 1000));
                }
            }
        });
    }

    /**
     * Returns null when the activity is gone. It also resets needControlButtons and adType for the
     * new ad before choosing a layout.
     */
    private IAdmanViewBundle buildViewBundle(VASTInline ad) {
        Activity context = this.contextRef.get();
        if (context == null) {
            Log.i(TAG, "Activity is null");
            return null;
        }

        // Integer.parseInt throws on a value that is not an integer. Only the value 1 turns
        // control buttons on; an ad without the extension has none.
        needControlButtons = false;
        if (ad != null && ad.extensions != null && ad.extensions.containsKey("controls")) {
            needControlButtons = 1 == Integer.parseInt(ad.extensions.get("controls").value);
        }

        // A null ad counts as UNKNOWN, which shares the orientation-based layouts with AUDIO. Only
        // voice ads get the voice layout.
        adType = ad == null ? AdType.UNKNOWN : ad.isVoice() ? AdType.VOICE : AdType.AUDIO;
        if (adType == AdType.VOICE) {
            return factory().build(AdmanLayoutType.VOICE, context);
        } else {
            // Any orientation other than portrait, including undefined, gets the landscape layout.
            int orientation = context.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                return factory().build(AdmanLayoutType.PORTRAIT, context);
            } else {
                return factory().build(AdmanLayoutType.LANDSCAPE, context);
            }
        }
    }

    /**
     * Puts a freshly built bundle into its starting state. Banner, skip and play start hidden, and
     * the optional control buttons follow needControlButtons.
     */
    private void prepareView(VASTInline ad) {
        this.bundle = buildViewBundle(ad);
        if (this.bundle == null) {
            Log.e(TAG, "Layout has not built");
            return;
        }

        if (bundle.contains(AdmanViewType.BANNER)) {
            bundle.get(AdmanViewType.BANNER).setVisibility(View.INVISIBLE);
        }
        if (bundle.contains(AdmanViewType.CLOSE)) {
            // INVISIBLE keeps the close button's space in the layout when the ad is already
            // closeable. GONE removes it. CLOSEABLE and SKIPPABLE events later make it visible.
            bundle.get(AdmanViewType.CLOSE).setVisibility(closeable ? View.INVISIBLE : View.GONE);
        }
        if (bundle.contains(AdmanViewType.SKIP)) {
            bundle.get(AdmanViewType.SKIP).setVisibility(View.GONE);
        }
        if (bundle.contains(AdmanViewType.PLAY)) {
            bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);
        }

        // Runs after PLAY was set GONE above. Without control buttons it also hides PAUSE, RESTART
        // and both voice answer buttons.
        hideVisibleControlButtons();

        // This view is the single listener for all roles. onClick tells them apart through the
        // bundle bind looked up by view id.
        for (AdmanViewType type : new AdmanViewType[]{AdmanViewType.RESTART, AdmanViewType.PLAY, AdmanViewType.PAUSE, AdmanViewType.ABOUT, AdmanViewType.TEXT, AdmanViewType.VOICE_POSITIVE, AdmanViewType.VOICE_NEGATIVE, AdmanViewType.SKIP, AdmanViewType.CLOSE}) {
            if (bundle.contains(type)) {
                bundle.get(type).setOnClickListener(this);
            }
        }
    }

    /**
     * Builds a full-size, transparent layer. Because it is clickable and focusable it takes the
     * touches meant for views below it, while drawing nothing.
     */
    private View getViewOverlay() {
        Activity context = this.contextRef.get();
        if (context == null) {
            return null;
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        layout.setFocusable(true);
        layout.setClickable(true);

        return layout;
    }

    /**
     * Adds at most one overlay: a second call while one is up does nothing. It is removed by
     * hideOverlay through close.
     */
    private void showOverlay() {
        if (overlay == null) {
            ViewGroup target = getTarget();
            if (target != null) {
                overlay = getViewOverlay();
                target.addView(overlay);
            }
        }
    }

    /**
     * The field is cleared even when no target is found, so a later showOverlay builds a new
     * layer.
     */
    private void hideOverlay() {
        if (overlay != null) {
            ViewGroup target = getTarget();
            if (target != null) {
                target.removeView(overlay);
            }
            overlay = null;
        }
    }

    /**
     * A view that already has a parent cannot be added to another group, so the banner is first
     * detached from any previous parent.
     */
    private void showBanner(ViewGroup container, ImageView banner) {
        if (banner != null) {
            ViewGroup parent = (ViewGroup) banner.getParent();
            if (parent != null) {
                parent.removeView(banner);
            }
            container.addView(banner);
        }
    }

    /**
     * Shows the container only when the intent carries a companion extra. Otherwise the container
     * stays INVISIBLE, keeping its space in the layout.
     */
    private void displayBanner(Intent intent, Activity context) {
        if (bundle != null && bundle.contains(AdmanViewType.BANNER)) {
            ViewGroup container = bundle.get(AdmanViewType.BANNER);

            VASTCompanion companion = null;
            if (intent.hasExtra(VASTCompanion.class.getSimpleName())) {
                companion = intent.getParcelableExtra(VASTCompanion.class.getSimpleName());
            }

            if (companion != null) {
                // Banner taps send the same CLICK control event as a tap on the TEXT view, with
                // the target chosen by adType.
                this.bannerView = new AdmanBannerView(context, companion.url, new View.OnClickListener() {
                    public void onClick(View v) {
                        String target = adType == AdType.VOICE ? "adman_voice" : "adman";
                        broadcastControlEvent(ControlEvent.Type.CLICK, target);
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
     * Sets the link text when the ad has one, then adds the container to the target. It returns
     * true only when the container was added, and show stores that result in displaying.
     */
    private boolean displayContent(VASTInline ad) {
        boolean isAdd = false;

        if (bundle != null && bundle.contains(AdmanViewType.TEXT)) {
            if (ad != null && ad.extensions.containsKey("linkTxt")) {
                TextView text = bundle.get(AdmanViewType.TEXT);
                text.setText(ad.extensions.get("linkTxt").value);
                // Selection is what makes a TextView with marquee ellipsizing scroll.
                text.setSelected(true);
            }
        }

        ViewGroup target = getTarget();
        if (target != null) {
            View viewContainer = getView();
            if (viewContainer != null) {
                // The container is stretched over the whole target, covering its content.
                target.addView(viewContainer, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        )
                );

                isAdd = true;
            } else {
                Log.e(TAG, "View container not found");
            }
        }

        return isAdd;
    }

    /**
     * Acts only for ads without control buttons. When they are wanted it leaves the buttons as the
     * layout defined them, and setVisibleControlButtons takes over.
     */
    private void hideVisibleControlButtons() {
        if (needControlButtons) {
            return;
        }

        if (bundle != null) {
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
     * PLAYING and PLAY give the same state, PAUSE shown and PLAY gone. PAUSE gives the reverse.
     * Other types, or ads without control buttons, change nothing.
     */
    private void setVisibleControlButtons(PlayerEvent.Type type) {
        if (!needControlButtons) {
            return;
        }

        if (type == PlayerEvent.Type.PLAYING) {
            if (bundle != null) {
                if (bundle.contains(AdmanViewType.PLAY)) {
                    bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);
                }
                if (bundle.contains(AdmanViewType.PAUSE)) {
                    bundle.get(AdmanViewType.PAUSE).setVisibility(View.VISIBLE);
                }
            }
        } else if (type == PlayerEvent.Type.PLAY) {
            if (bundle != null) {
                if (bundle.contains(AdmanViewType.PLAY)) {
                    bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);
                }
                if (bundle.contains(AdmanViewType.PAUSE)) {
                    bundle.get(AdmanViewType.PAUSE).setVisibility(View.VISIBLE);
                }
            }
        } else if (type == PlayerEvent.Type.PAUSE) {
            if (bundle != null) {
                if (bundle.contains(AdmanViewType.PLAY)) {
                    bundle.get(AdmanViewType.PLAY).setVisibility(View.VISIBLE);
                }
                if (bundle.contains(AdmanViewType.PAUSE)) {
                    bundle.get(AdmanViewType.PAUSE).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reads the player event type from the "type" extra and hands the whole intent on, so PROGRESS
     * can read its position and total extras.
     */
    class AdmanBroadcastPlayer extends AdmanBroadcastReceiver {

        public AdmanBroadcastPlayer(Context context, String name) {
            super(context, name);
        }

        public void processReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.w(TAG, "BroadcastPlayer: intent is null");
                return;
            }

            PlayerEvent.Type type = null;
            // Without the extra, type stays null and is passed on as null.
            if (intent.hasExtra("type")) {
                type = (PlayerEvent.Type) intent.getSerializableExtra("type");
            }

            Log.d(TAG, String.format("BroadcastPlayer, type %s", type));

            processPlayerEvent(type, intent);
        }
    }

    /**
     * Forwards the voice event type from the "type" extra to onVoiceEvent. When the extra is
     * absent, null is forwarded.
     */
    class AdmanBroadcastVoice extends AdmanBroadcastReceiver {

        public AdmanBroadcastVoice(Context context, String name) {
            super(context, name);
        }

        public void processReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.w(TAG, "BroadcastVoice: intent is null");
                return;
            }

            VoiceEvent.Type type = null;
            if (intent.hasExtra("type")) {
                type = (VoiceEvent.Type) intent.getSerializableExtra("type");
            }

            Log.d(TAG, String.format("BroadcastVoice, type %s", type));

            onVoiceEvent(type);
        }
    }

    /**
     * Handles replies to broadcastParametersEvent. Only an UPDATE reply for a playing ad shows the
     * layout again, using the reply intent as the ad source.
     */
    class AdmanBroadcastParameters extends AdmanBroadcastReceiver {

        public AdmanBroadcastParameters(Context context, String name) {
            super(context, name);
        }

        public void processReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.w(TAG, "BroadcastParameters: intent is null");
                return;
            }

            String method = null;
            if (intent.hasExtra("method")) {
                method = (String) intent.getSerializableExtra("method");
            }

            boolean playing = false;
            if (intent.hasExtra("playing")) {
                // When the playing extra is absent, playing stays false and the reply is ignored.
                playing = (Boolean) intent.getSerializableExtra("playing");
            }

            Log.d(TAG, String.format("BroadcastParameters, method %s; playing %s", method, playing));

            // The method is compared ignoring case, so "update" matches as well as "UPDATE".
            if (method != null
                    && method.compareToIgnoreCase("UPDATE") == 0
                    && playing) {
                show(intent);
            }
        }
    }

    /**
     * Creates the three receivers on the current activity, each for its own action name, and calls
     * init on each. doneAdmanBroadcast calls done on the receivers stored here.
     */
    public void initAdmanBroadcast() {
        Activity context = this.contextRef.get();
        if (context == null) {
            return;
        }

        receiverPlayerEvent = new AdmanBroadcastPlayer(context, "com.pelrorio.adman.playerEvents");
        receiverPlayerEvent.init();

        receiverVoiceEvent = new AdmanBroadcastVoice(context, "com.pelrorio.adman.voiceEvents");
        receiverVoiceEvent.init();

        receiverParametersEvent = new AdmanBroadcastParameters(context, "com.pelrorio.adman.parametersEvents");
        receiverParametersEvent.init();
    }

    /**
     * Skips everything once the activity is gone. Otherwise it calls done on each receiver and
     * drops it, so a second call does nothing.
     */
    public void doneAdmanBroadcast() {
        Activity context = this.contextRef.get();
        if (context == null) {
            return;
        }

        if (receiverPlayerEvent != null) {
            receiverPlayerEvent.done();
            receiverPlayerEvent = null;
        }

        if (receiverVoiceEvent != null) {
            receiverVoiceEvent.done();
            receiverVoiceEvent = null;
        }

        if (receiverParametersEvent != null) {
            receiverParametersEvent.done();
            receiverParametersEvent = null;
        }
    }

    /**
     * Sends a control event with this view as sender. setPackage keeps the broadcast within the
     * app's own package.
     */
    private void broadcastControlEvent(ControlEvent.Type type, String target) {
        Activity context = this.contextRef.get();
        if (context == null) {
            return;
        }

        final Intent intent = new Intent("com.pelrorio.adman.controlEvent");
        intent.setPackage(context.getPackageName());
        intent.putExtra("sender", "adman_view");
        intent.putExtra("type", type);

        // A null target leaves the extra out altogether, rather than storing a null value.
        if (target != null) {
            intent.putExtra("target", target);
        }

        context.sendBroadcast(intent);
    }

    private void broadcastControlEvent(ControlEvent.Type type) {
        this.broadcastControlEvent(type, null);
    }

    /**
     * Asks for the current playback parameters, flagged as playing and for the current ad.
     * AdmanBroadcastParameters handles the reply.
     */
    private void broadcastParametersEvent(String method) {
        Activity context = this.contextRef.get();
        if (context == null) {
            return;
        }

        final Intent intent = new Intent("com.pelrorio.adman.requestParametersEvents");
        intent.setPackage(context.getPackageName());
        intent.putExtra("sender", "adman_view");
        intent.putExtra("target", "adman");
        intent.putExtra("method", method);
        intent.putExtra("playing", true);
        intent.putExtra("current_ad", true);

        Log.d(TAG, String.format("BroadcastRequestParameters, method %s; target %s", method, target));

        context.sendBroadcast(intent);
    }
}
