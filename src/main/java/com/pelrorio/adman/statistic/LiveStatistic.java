/*
 * Reports one named action by building a query URL from the current request, device and SDK
 * version, then issuing a GET whose response body is ignored. onLoad is a shortcut for the "load"
 * action on the adman's current request. The outcome is only logged. The module subscribes to no
 * events, so it runs only when called directly.
 */
package com.pelrorio.adman.statistic;

import android.util.Log;

import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.Const;
import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.UserId;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.module.BaseAdmanModule;
import com.pelrorio.core.net.ICallback;
import com.pelrorio.core.net.Loader;
import com.pelrorio.core.net.URLBuilder;

/**
 * Module "statistic": sends actions (the SDK's "load", "can_show" per request) to the statistic
 * server as GET {server}/v2/stat/{action} with the site, zone, player and user.
 */
public class LiveStatistic extends BaseAdmanModule {

    public static final String ID = "statistic";
    private static final String TAG = "Adman.Statistic";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public EventType[] eventTypes() {
        // An empty array means no dispatcher events reach this module.
        return new EventType[0];
    }

    /**
     * Called once the user is known: the SDK has been loaded for the current request.
     */
    public void onLoad() {
        IAdman adman = getAdman();
        // Without an attached adman there is no request, so nothing is sent.
        if (adman != null)
            sendAction(adman.getRequest(), "load");
    }

    public void sendAction(AdmanRequest request, String action) {
        IAdman adman = getAdman();
        // The user is null when the module is not attached, and then device_id is left out.
        UserId user = adman == null ? null : adman.getUser();
        URLBuilder url = new URLBuilder(Const.server(Const.STAT_DOMAIN) + "/v2/stat/" + action);
        // A null request drops site, zone, player and type from the query. A non-null request
        // needs a non-null type, or reading its value throws NullPointerException.
        if (request != null) {
            url.putQuery("site_id", request.siteId);
            url.putQuery("zone_id", request.zoneId);
            url.putQuery("player_id", request.playerId);
            url.putQuery("type", request.type.value);
        }
        if (user != null)
            url.putQuery("device_id", user.deviceId);
        url.putQuery("version", adman == null ? null : adman.getVersion());

        // Kept final so both callbacks log exactly the URL that was requested.
        final String link = url.toString();
        new Loader<Void>() {
            @Override
            protected Void parse(byte[] body) {
                // Returning null discards the body, since only success or failure matters.
                return null;
            }
        }.GET(link, new ICallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Log.d(TAG, "sent " + link);
            }

            @Override
            public void onFail(Throwable e) {
                // A failure is only logged. The action is not retried.
                Log.w(TAG, "statistic failed: " + link, e);
            }
        });
    }
}
