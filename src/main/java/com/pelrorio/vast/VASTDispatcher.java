/*
 * Turns player state and progress into VAST tracking requests for one ad, which is taken from an
 * AdSelector when the dispatcher is built. Players call onStateChange, onProgress and onComplete.
 * The shared set of sent events makes impression, creativeView, start, the quartiles and complete
 * go out at most once, while pause, resume and rewind go out on every call. Each URL is requested
 * on its own through a Loader, and the outcome is only logged.
 */
package com.pelrorio.vast;

import android.util.Log;

import com.pelrorio.core.net.ICallback;
import com.pelrorio.core.net.Loader;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTEvent;
import com.pelrorio.vast.model.VASTInline;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Fires the tracking URLs of one ad. The players report their state and progress here: the first
 * PLAYING gives impression, creativeView and start; later ones after a pause give resume; the
 * quartiles and complete are sent once each.
 */
public class VASTDispatcher {

    private static final String TAG = "Adman.VASTDispatcher";

    private final VASTInline ad;
    private final VASTCompanion companion;
    /**
     * Events already sent once; start being in it marks that playback began, and progress or
     * completion before that sends nothing.
     */
    private final Set<VASTEvent> sent = EnumSet.noneOf(VASTEvent.class);

    public VASTDispatcher(AdSelector selector) {
        // The ad and companion are read once here, so a later change to the selector's ad does not
        // reach this dispatcher.
        this.ad = selector.ad;
        this.companion = selector.selectCompanion();
    }

    public void dispatch(VASTEvent event) {
        if (ad == null)
            return;
        List<String> urls = new ArrayList<>();
        // Impression URLs come from the ad's Impression list, not from its tracking map;
        // creativeView adds the companion's own URLs to the linear ones.
        if (event == VASTEvent.impression) {
            urls.addAll(ad.impressions);
        } else {
            urls.addAll(ad.getTracking(event));
            if (event == VASTEvent.creativeView && companion != null)
                urls.addAll(companion.creativeView);
        }
        for (String url : urls)
            track(url);
    }

    private void dispatchOnce(VASTEvent event) {
        if (sent.add(event))
            dispatch(event);
    }

    public void onStateChange(IAudioPlayer.State prev, IAudioPlayer.State next) {
        if (next == IAudioPlayer.State.PLAYING) {
            // After start, a PLAYING that follows any state other than PAUSED sends nothing.
            if (!sent.contains(VASTEvent.start)) {
                dispatchOnce(VASTEvent.impression);
                dispatchOnce(VASTEvent.creativeView);
                dispatchOnce(VASTEvent.start);
            } else if (prev == IAudioPlayer.State.PAUSED) {
                dispatch(VASTEvent.resume);
            }
        } else if (next == IAudioPlayer.State.PAUSED) {
            dispatch(VASTEvent.pause);
        }
    }

    public void onProgress(int position, int duration) {
        // A zero duration would divide by zero below, so it is skipped.
        if (duration <= 0 || !sent.contains(VASTEvent.start))
            return;
        // Long math keeps position * 100 from overflowing int. For example, 45000 of 60000 gives
        // 75, which sends firstQuartile, midpoint and thirdQuartile in that order if earlier ticks
        // missed them.
        long rate = (long) position * 100 / duration;
        if (rate >= 25) dispatchOnce(VASTEvent.firstQuartile);
        if (rate >= 50) dispatchOnce(VASTEvent.midpoint);
        if (rate >= 75) dispatchOnce(VASTEvent.thirdQuartile);
    }

    /**
     * The ad played to its end: quartiles that no progress tick reached go out before complete.
     */
    public void onComplete() {
        // Without start, completion sends neither the quartiles nor complete.
        if (!sent.contains(VASTEvent.start))
            return;
        dispatchOnce(VASTEvent.firstQuartile);
        dispatchOnce(VASTEvent.midpoint);
        dispatchOnce(VASTEvent.thirdQuartile);
        dispatchOnce(VASTEvent.complete);
    }

    /**
     * Each request is sent once from here, and a failure is only logged.
     */
    private static void track(final String url) {
        new Loader<Void>() {
            @Override
            protected Void parse(byte[] body) {
                return null;
            }
        }.GET(url, new ICallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Log.d(TAG, "tracked " + url);
            }

            @Override
            public void onFail(Throwable e) {
                Log.w(TAG, "tracking failed: " + url, e);
            }
        });
    }
}
