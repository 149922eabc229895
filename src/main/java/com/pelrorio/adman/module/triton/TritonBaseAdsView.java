/*
 * Overlays a Triton ad, either a banner or a video surface, on the host Activity's content while
 * AdMan plays, and removes it when the ad ends. Player events drive show() and close(). show()
 * reads the current ad Bundle from TritonModule, builds a view bundle for the current orientation
 * through the subclass's factory(), adds its container to the target, and then fills the banner
 * view or the video surface depending on the ad's mime type. Whether this view handles the ad at
 * all is decided through adman's module-switching state, cached in stateSuitableVAST and refreshed
 * on PREPARE, READY and UPDATE_CURRENT_AD. The displaying flag and the banner and video fields are
 * shared between show(), close() and the runnables they post to the UI thread.
 */
package com.pelrorio.adman.module.triton;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.pelrorio.adman.ActionUtil;
import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.ModuleEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.module.BaseAdmanModule;
import com.pelrorio.adman.variable.SwitchingAdmanView;
import com.pelrorio.adman.view.AdmanLayoutType;
import com.pelrorio.adman.view.AdmanViewType;
import com.pelrorio.adman.view.IAdmanView;
import com.pelrorio.adman.view.IAdmanViewBundle;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.player.VideoPlayer;
import com.pelrorio.vast.model.VASTInline;
import com.tritondigital.ads.Ad;
import com.tritondigital.ads.SyncBannerView;

import java.lang.ref.WeakReference;

/**
 * A View for displaying AdMan ads.
 */
abstract class TritonBaseAdsView extends BaseAdmanModule implements IAdmanView, PlayerEvent.Listener, AdmanEvent.Listener, ModuleEvent.Listener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Module id.
     */
    public static final String ID = TritonBaseAdsView.class.getSimpleName();
    private static final String TAG = ID;
    /**
     * A weak reference does not keep the Activity from being collected, so every use calls get()
     * and returns early on null.
     */
    protected WeakReference<Activity> contextRef;

    protected View view;
    protected ViewGroup target;

    private IAdmanViewBundle bundle;
    private SyncBannerView mBannerView;
    private SurfaceView mVideoView;
    /**
     * Set only from displayContent's result, meaning the container was attached to the target.
     * show() skips rebuilding while it is true, and close() removes the container only when it is
     * true.
     */
    protected boolean displaying;
    /**
     * A single callback instance is reused, so each displayVideo call registers the same object
     * with the surface holder.
     */
    private SurfaceHolderCallback holderSurfaceCallback = new SurfaceHolderCallback();
    /**
     * Cached answer to whether this view should render the current ad. NONE means unknown, and
     * isSuitableVAST then asks again.
     */
    private SwitchingAdmanView.StateSuitableVAST stateSuitableVAST = SwitchingAdmanView.StateSuitableVAST.NONE;

    /**
     * Creates a new instance of TritonBaseAdsView.
     *
     * @param context The Activity that will be used to create default layout and to create default View target.
     */
    public TritonBaseAdsView(Activity context) {
        displaying = false;
        setActivity(context);
    }

    /**
     * Allows to change activity for current instance
     *
     * @param activity for icons and target
     */
    public void setActivity(Activity activity) {
        WeakReference<Activity> weakRef = contextRef;
        // The new reference is installed before the old one is cleared. Clearing affects only the
        // old WeakReference, not the Activity.
        contextRef = new WeakReference<Activity>(activity);
        if (weakRef != null)
            weakRef.clear();
    }

    @Override
    public EventType[] eventTypes() {
        // Subscribes to the three event families that onPlayerEvent, onAdmanEvent and
        // onModuleEvent handle.
        return new EventType[]{PlayerEvent.TYPE, AdmanEvent.TYPE, ModuleEvent.TYPE};
    }

    @Override
    public int eventPriority() {
        // The same raised priority is passed to adman when this module reports its suitability in
        // updateStateSuitableVAST.
        return super.eventPriority() + 200;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public void bind(IAdman adman) {
        super.bind(adman);

        // Suitability is first evaluated here, because getAdman() has an adman to ask only after
        // super.bind.
        updateStateSuitableVAST(null);
    }

    @Override
    public void unbind() {
        // Removes any shown ad before the base class unbinds.
        close();
        super.unbind();
    }

    /**
     * Gets the layout that is used to display the ads.
     *
     * @return The layout built from default or custom parameters.
     */
    @Override
    public View getView() {
        // Null until prepareView has built a bundle, so getView cannot return a container before
        // the first show().
        return bundle != null ? bundle.get(AdmanViewType.CONTAINER) : null;
    }

    /**
     * Sets the view to attach layout to.
     *
     * @param target The view the layout will be attached to. By default it is the content view of
     *               the Activity given to the class constructor.
     */
    @Override
    public void setTarget(ViewGroup target) {
        this.target = target;
    }

    /**
     * Gets the view to attach layout to.
     *
     * @return The view the layout will be attached to. By default it is the content view of the
     * Activity given to the class constructor.
     */
    public ViewGroup getTarget() {
        if (target != null)
            return target;
        // Without an explicit target, the Activity's android.R.id.content view is used.
        Activity context = contextRef.get();

        if (context == null) {
            Log.w(TAG, "Activity is null");
            return null;
        }

        return context.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    /**
     * Display the ads received by AdMan in the layout and attach it to the view.
     */
    @Override
    public void show() {
        Activity context = contextRef.get();
        if (context == null || !isSuitableVAST()) {
            Log.w(TAG, "Ad loading ERROR: NULL ad");
            return;
        }

        Bundle ad = getCurrentAdBundle();
        if (ad == null || ad.isEmpty()) {
            Log.w(TAG, "Ad loading ERROR: NULL ad");
            return;
        }

        // The checks above run on the calling thread. Adding views must happen on the UI thread,
        // so building and attaching are posted there, and the ad Bundle is captured for the
        // runnable.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The shown bundle is kept while displaying. Otherwise it is rebuilt, so each
                // display picks the current orientation.
                if (displaying)
                    return;
                prepareView();
                displaying = displayContent(ad);
            }
        });
    }

    /**
     * Removes the layout from the view and clear it.
     */
    @Override
    public void close() {
        // Banner and video state is cleared at once on the calling thread, even when the Activity
        // is gone or nothing was displayed.
        clearAd();

        Activity context = contextRef.get();
        if (context == null)
            return;

        // Removal is posted only after a successful display. The displaying flag is reset inside
        // the runnable once the container has been detached.
        if (displaying)
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View viewContainer = getView();
                    if (viewContainer != null) {
                        getTarget().removeView(viewContainer);
                        displaying = false;
                        viewContainer.destroyDrawingCache();
                    } else
                        Log.e(TAG, "View layout not found");
                }
            });
    }

    @Override
    public void rebuild() {
        // close() and show() both go through runOnUiThread, which keeps their runnables in call
        // order. The removal therefore runs first, and show's runnable sees displaying as false
        // and rebuilds with the current orientation.
        close();

        IAdman adman = getAdman();

        if (adman != null && adman.isPlaying())
            show();
    }

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        // PREPARE and READY re-evaluate suitability for a new ad. COMPLETED, SKIPPED and FAILED
        // tear the view down.
        switch (event.getType()) {
            case PREPARE:
            case READY: {
                updateStateSuitableVAST(null);
            }
            break;
            case COMPLETED:
            case SKIPPED:
            case FAILED: {
                close();
            }
            break;
        }
    }

    @Override
    public void onPlayerEvent(PlayerEvent event) {
        // Player events are ignored while this view is unsuitable. When the cached state is NONE,
        // this check also triggers a fresh evaluation.
        if (!isSuitableVAST()) {
            return;
        }

        PlayerEvent.Type type = event.getType();

        switch (type) {
            case PLAYING:
                // PLAYING can arrive more than once, but the displaying guard inside show()
                // prevents the container from being added twice.
                show();
                break;

            case COMPLETE:
            case FAILED:
                close();
                break;

        }
    }

    @Override
    public void onModuleEvent(ModuleEvent event) {
        Log.d(TAG, "ModuleEvent: " + event);

        switch (event.getType()) {
            case UPDATE_CURRENT_AD:
                // Passes the event's ad, so the decision is based on the ad being switched to
                // rather than on adman's current ad.
                updateStateSuitableVAST(event.ad);

                break;
        }
    }

    private Bundle getCurrentAdBundle() {
        IAdman adman = getAdman();

        // Casts whatever module is registered under TritonModule.ID to TritonModule.
        TritonModule tritonModule = adman != null ? (TritonModule) adman.getModule(TritonModule.ID) : null;

        return tritonModule != null ? tritonModule.getCurrentAdBundle() : null;
    }

    /**
     * Resets to NONE first. If adman already holds a decision for this module, that decision is
     * adopted. Otherwise only this module's suitability is reported, and the state stays NONE
     * until asked again. The event's ad takes precedence over adman's current ad. Example:
     * adSystem "Pelrorio Ads" lowercases to a match, so the module reports itself unsuitable.
     * A null adSystem becomes "" and counts as suitable.
     */
    private void updateStateSuitableVAST(VASTInline adVAST) {
        Log.d(TAG, "updateStateSuitableVAST");

        stateSuitableVAST = SwitchingAdmanView.StateSuitableVAST.NONE;

        IAdman adman = getAdman();
        // A null state from adman means no decision has been recorded for this module id.
        SwitchingAdmanView.StateSuitableVAST stateAdmanView = (adman == null) ? null : adman.stateModuleVASTView(getId());
        VASTInline vastAd = (adman == null) ? null : adman.getCurrentAd();

        // If neither an event ad nor a current ad exists, nothing is reported and the state stays
        // NONE.
        if (vastAd != null || adVAST != null) {
            if (stateAdmanView == null) {
                String adSystem = (adVAST != null) ? adVAST.adSystem : vastAd.adSystem;
                String lcVastAdSystem = (adSystem != null) ? adSystem.toLowerCase() : "";

                boolean isSuitable = !(lcVastAdSystem.contains("pelrorio"));

                if (adman != null)
                    adman.setModuleVASTView(getId(), eventPriority(), isSuitable);
            } else {
                stateSuitableVAST = stateAdmanView;
            }
        }

        Log.d(TAG, "updateStateSuitableVAST, stateSuitableVAST: " + stateSuitableVAST + "; from adman: " + stateAdmanView);
    }

    private boolean isSuitableVAST() {
        if (stateSuitableVAST == SwitchingAdmanView.StateSuitableVAST.NONE)
            updateStateSuitableVAST(null);

        return (stateSuitableVAST == SwitchingAdmanView.StateSuitableVAST.TRUE);
    }

    private IAdmanViewBundle buildViewBundle() {
        Activity context = contextRef.get();
        if (context == null) {
            Log.i(TAG, "Activity is null");
            return null;
        }

        // Only ORIENTATION_PORTRAIT selects the portrait layout. Every other value, including
        // undefined, gets LANDSCAPE.
        int orientation = context.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT)
            return factory().build(AdmanLayoutType.PORTRAIT, context);
        else
            return factory().build(AdmanLayoutType.LANDSCAPE, context);
    }

    private void prepareView() {
        bundle = buildViewBundle();
        if (bundle == null) {
            Log.e(TAG, "Layout has not built");
            return;
        }

        // Both ad views start invisible. The display methods later reveal only the one that
        // matches the ad's mime type.
        if (bundle.contains(TritonViewTypeExt.BANNER_AD))
            bundle.get(TritonViewTypeExt.BANNER_AD).setVisibility(View.INVISIBLE);

        if (bundle.contains(TritonViewTypeExt.VIDEO_AD))
            bundle.get(TritonViewTypeExt.VIDEO_AD).setVisibility(View.INVISIBLE);
    }

    private void displayBanner(Bundle ad, Activity context) {
        // The field is assigned even when it resolves to null, and displayContent checks it
        // afterwards before calling showAd.
        mBannerView = ((bundle != null) && bundle.contains(TritonViewTypeExt.BANNER_AD)) ? bundle.get(TritonViewTypeExt.BANNER_AD) : null;

        if (mBannerView == null)
            return;

        Point point = new Point();
        // The default display's size in pixels is the first bound offered to getBestBannerSize.
        context.getWindowManager().getDefaultDisplay().getSize(point);

        point = mBannerView.getBestBannerSize(ad, point.x, point.y);

        // Fall back to a fixed size when nothing fits the screen
        if (point == null)
            point = mBannerView.getBestBannerSize(ad, 640, 640);

        if (point == null) {
            Log.w(TAG, "Banner size not found");
            return;
        }

        // Only the size and visibility are set here. displayContent supplies the ad content
        // afterwards through showAd.
        mBannerView.setBannerSize(point.x, point.y);
        mBannerView.setVisibility(View.VISIBLE);
    }

    private void displayVideo() {
        mVideoView = ((bundle != null) && bundle.contains(TritonViewTypeExt.VIDEO_AD)) ? bundle.get(TritonViewTypeExt.VIDEO_AD) : null;

        if (mVideoView == null)
            return;

        IAdman adman = getAdman();
        IAudioPlayer player = adman != null ? adman.getPlayer() : null;
        // Without a player, no callback is added and the surface stays invisible. The player is
        // attached later, in surfaceCreated.
        if (player != null) {
            SurfaceHolder holder = mVideoView.getHolder();
            holder.addCallback(holderSurfaceCallback);

            mVideoView.setVisibility(View.VISIBLE);
        }
    }

    protected boolean displayContent(Bundle ad) {
        boolean isAdd = false;

        // isAdd reports only that the container was attached to the target, not whether a banner
        // or video was actually shown.
        ViewGroup target = getTarget();
        if (target != null) {
            View viewContainer = getView();
            if (viewContainer != null) {
                target.addView(viewContainer, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                isAdd = true;
            } else
                Log.e(TAG, "View container not found");
        }

        String mimeType = ad != null ? ad.getString("mime_type") : null;

        if (mimeType != null) {
            // Any mime type starting with "video" uses the surface, for example "video/mp4". Any
            // other non-null type, such as "image/png", goes to the banner.
            if (mimeType.startsWith("video"))
                displayVideo();
            else {
                Activity context = contextRef.get();
                if (context != null) {
                    displayBanner(ad, context);

                    // mBannerView stays set even when displayBanner returned early for lack of a
                    // size, so showAd still runs in that case.
                    if (mBannerView != null)
                        mBannerView.showAd(ad);
                }
            }
        } else
            Log.d(TAG, "Warning: No audio/video");

        return isAdd;
    }

    /**
     * Releases the banner and hides the video surface and its click listener. Detaching the
     * container is left to close().
     */
    public void clearAd() {
        if (mBannerView != null) {
            mBannerView.clearBanner();
            mBannerView = null;
        }

        if (mVideoView != null) {
            mVideoView.setOnClickListener(null);
            mVideoView.setVisibility(View.GONE);
            mVideoView = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d(TAG, "Playback completed.");
        // Completion of a MediaPlayer handed to this listener closes the ad view.
        close();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.d(TAG, "Playback error: " + what + '/' + extra);
        close();
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Binding the player and the click handler waits until surfaceCreated, because the holder's
     * surface cannot be drawn to before then.
     */
    private class SurfaceHolderCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(TAG, "surfaceChanged called");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed called");
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated called");

            IAdman adman = getAdman();
            IAudioPlayer player = adman != null ? adman.getPlayer() : null;

            if (mVideoView != null && player != null) {
                // The click listener is installed only once the surface exists and a player is
                // present. clearAd removes it again.
                mVideoView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "Video clicked.");

                        // Reads the ad at click time from TritonModule, which may differ from the
                        // Bundle that was displayed.
                        Bundle ad = getCurrentAdBundle();
                        if (ad == null || ad.isEmpty()) {
                            Log.w(TAG, "Ad loading ERROR: NULL ad");
                            return;
                        }

                        // The click is tracked before the URL check, so tracking happens even when
                        // the ad has no click-through URL.
                        Ad.trackVideoClick(ad);

                        String clickUrl = ad.getString("video_click_through_url");
                        Log.d(TAG, "Video clicked url: " + clickUrl);

                        if (clickUrl != null && !clickUrl.isEmpty()) {
                            Activity context = contextRef.get();
                            if (context == null) {
                                Log.i(TAG, "Activity is null");
                                return;
                            }

                            ActionUtil.openUrl(context, clickUrl);
                        }
                    }
                });

                // Video ads play in VideoPlayer (ExoPlayer), which has no MediaPlayer.
                MediaPlayer mediaPlayer = player.getMediaPlayer();
                if (mediaPlayer != null)
                    mediaPlayer.setDisplay(mVideoView.getHolder());
                else if (player instanceof VideoPlayer)
                    ((VideoPlayer) player).getExoPlayer().setVideoSurfaceHolder(mVideoView.getHolder());
            }
        }
    }
}
