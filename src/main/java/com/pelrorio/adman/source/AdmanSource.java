/*
 * Fetches VAST documents over HTTP for a list of requests and reports each result as a
 * RequestEvent on the adman's dispatcher. The public load sets the loading flag, then the private
 * load steps through the array from index 0. Each network callback either dispatches SUCCESS or
 * moves on to the next index, and dispatch clears the flag. The module also listens to
 * RequestEvents itself, recording each SUCCESS and stamping loadTime, which hasValidVAST checks.
 */
package com.pelrorio.adman.source;

import android.os.Bundle;
import android.util.Log;

import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.Const;
import com.pelrorio.adman.UserId;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.RequestEvent;
import com.pelrorio.adman.module.BaseAdmanModule;
import com.pelrorio.core.android.net.XmlLoader;
import com.pelrorio.core.net.ICallback;
import com.pelrorio.core.net.Loader;
import com.pelrorio.core.net.URLBuilder;
import com.pelrorio.vast.VASTParser;
import com.pelrorio.vast.model.VAST;
import com.pelrorio.vast.model.VASTAd;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Module "source": loads the VAST of each request in turn from the ad server. Each request gets
 * RequestEvent LOAD, whose params hold the source's own query values (modules add or replace
 * them), and the first one with ads gives SUCCESS; when none has ads, the last one gives NONE or
 * FAILED. A load that comes while one is in flight is ignored. Every VAST that reaches SUCCESS, loaded here or
 * given to Adman, goes into the history and stays valid for the VAST lifetime.
 */
public class AdmanSource extends BaseAdmanModule implements RequestEvent.Listener {

    public static final String ID = "source";
    private static final String TAG = "Adman.Source";
    /** Source parameter: how long a loaded VAST stays valid, in seconds. */
    public static final String PARAM_VAST_LIFETIME = "adman.vast_lifetime";
    private static final long DEFAULT_VAST_LIFETIME_S = 30 * 60;

    private final List<VAST> history = new ArrayList<>();
    private long vastLifetimeMs = DEFAULT_VAST_LIFETIME_S * 1000;
    /**
     * Wall-clock millis of the last SUCCESS; 0 means none yet, which hasValidVAST treats as
     * invalid.
     */
    private long loadTime;
    /**
     * Blocks a second load chain. It is cleared by dispatch, or at the start of a step when adman
     * is unbound or the array is exhausted.
     */
    private boolean loading;

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public EventType[] eventTypes() {
        return new EventType[]{RequestEvent.TYPE};
    }

    public void setParameters(Bundle parameters) {
        // Example: a value of 600 gives 600000 ms, a 10-minute lifetime; a missing key keeps the
        // current value.
        if (parameters.containsKey(PARAM_VAST_LIFETIME))
            vastLifetimeMs = parameters.getLong(PARAM_VAST_LIFETIME) * 1000;
    }

    public List<VAST> getHistory() {
        return new ArrayList<>(history);
    }

    public boolean hasValidVAST() {
        // With the default lifetime, a VAST loaded 29 minutes ago is valid and one loaded 31
        // minutes ago is not.
        return loadTime > 0 && System.currentTimeMillis() - loadTime < vastLifetimeMs;
    }

    public void load(AdmanRequest[] requests) {
        if (loading)
            return;
        loading = true;
        load(requests, 0);
    }

    private void load(final AdmanRequest[] requests, final int index) {
        // An unbind mid-chain stops it here; an empty array ends at once with no event at all.
        if (getAdman() == null || index >= requests.length) {
            loading = false;
            return;
        }
        final AdmanRequest request = requests[index];
        RequestEvent loadEvent = new RequestEvent(request, RequestEvent.Type.LOAD);
        putParams(loadEvent.params, request, getAdman().getUser());
        getAdman().getDispatcher().dispatch(loadEvent);

        // Built after the dispatch, so parameters added by listeners are in the URL.
        final String url = buildUrl(request, loadEvent.params);
        Log.d(TAG, "load " + url);
        // parse returns the body unchanged, so the callback gets the raw bytes, which are both
        // parsed here and handed on in SUCCESS.
        new Loader<byte[]>() {
            @Override
            protected byte[] parse(byte[] body) {
                return body;
            }
        }.GET(url, new ICallback<byte[]>() {
            @Override
            public void onSuccess(byte[] data) {
                List<VASTAd> ads;
                try {
                    ads = VASTParser.parseDocument(XmlLoader.extractDocument(new ByteArrayInputStream(data)));
                } catch (Exception e) {
                    Log.e(TAG, "VAST parser exception", e);
                    finish(RequestEvent.Type.FAILED, null, null);
                    return;
                }
                // A parsed document with ads ends the chain at once, even if later requests
                // remain.
                if (!ads.isEmpty()) {
                    dispatch(new RequestEvent(request, RequestEvent.Type.SUCCESS, ads, data));
                } else {
                    finish(RequestEvent.Type.NONE, null, null);
                }
            }

            @Override
            public void onFail(Throwable e) {
                Log.e(TAG, "VAST request failed: " + url, e);
                finish(RequestEvent.Type.FAILED, null, null);
            }

            // Moves on while requests remain; only the last request's failure or empty answer is
            // dispatched. For example, with three requests, NONE on the first two is silent and
            // the third decides.
            private void finish(RequestEvent.Type type, List<VASTAd> ads, byte[] data) {
                if (index + 1 < requests.length)
                    load(requests, index + 1);
                else
                    dispatch(new RequestEvent(request, type, ads, data));
            }
        });
    }

    private void dispatch(RequestEvent event) {
        // Cleared before dispatching, so a listener may start a new load from inside the event.
        loading = false;
        if (getAdman() != null)
            getAdman().getDispatcher().dispatch(event);
    }

    private static void putParams(Map<String, String> params, AdmanRequest request, UserId user) {
        params.put("type", request.type.value);
        params.put("zone_id", Objects.toString(request.zoneId, null));
        params.put("player_id", Objects.toString(request.playerId, null));
        if (user != null) {
            params.put("device_id", user.deviceId);
            params.put("android_id", user.androidId);
        }
    }

    private static String buildUrl(AdmanRequest request, Map<String, String> params) {
        URLBuilder url = new URLBuilder(Const.server(Const.AD_DOMAIN) + "/v2/vast/" + request.siteId);
        for (Map.Entry<String, String> param : params.entrySet())
            url.putQuery(param.getKey(), param.getValue());
        return url.toString();
    }

    @Override
    public void onRequestEvent(RequestEvent event) {
        if (event.getType() == RequestEvent.Type.SUCCESS) {
            // Because this module listens on the dispatcher, a SUCCESS dispatched by anyone is
            // recorded, not only its own.
            history.add(new VAST(event.ads));
            loadTime = System.currentTimeMillis();
        }
    }
}
