/*
 * Holds tracking entries tagged with an event type and fires an HTTP GET for each entry whose tag
 * matches a reported event. append builds a pixel URL from the stat host and an event point,
 * carrying the ids as JSON that is Base64-encoded and then URL-encoded. The three send methods
 * scan the whole list and issue one request per matching entry. A list passed to the constructor
 * is used directly, so entries from parsed ad data and appended entries share one list.
 */
package com.pelrorio.adman;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.pelrorio.adman.data.AdmanStatData;
import com.pelrorio.core.net.Loader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.FROYO)
public final class AdmanStat {

    private static final String TAG = "Adman.Stat";
    /**
     * Sent as "m" in every query that append builds.
     */
    private static final int MOBILE_ANDROID_VALUE = 2;

    /**
     * These strings are the type tags matched with equals in the send methods.
     */
    static public final String IMPRESSION = "impression";
    static public final String READY = "ready";
    static public final String ERROR = "error";

    static public final String CREATIVE_VIEW = "creativeView";
    static public final String START = "start";
    static public final String FIRST_QUARTILE = "firstQuartile";
    static public final String MIDPOINT = "midpoint";
    static public final String THIRD_QUARTILE = "thirdQuartile";
    static public final String COMPLETE = "complete";
    static public final String PROGRESS = "progress";

    static public final String PAUSE = "pause";
    static public final String RESUME = "resume";
    static public final String REWIND = "rewind";
    static public final String SKIP = "skip";

    static public final String MUTE = "mute";
    static public final String UNMUTE = "unmute";

    static public final String CLOSE = "close";
    static public final String CLICK = "click";

    static public final String LOAD = "load";
    static public final String REQUEST = "request";
    static public final String REQUEST_ERROR = "request_error";

    static public final String FETCHED = "fetched";

    /**
     * This list is mutated by append and never cleared, so entries stay and fire again on each
     * matching send.
     */
    private List<AdmanStatData> data;
    private String statHost;
    private String statId;

    public AdmanStat(String statHost, String statId) {
        this(statHost, statId, new ArrayList<AdmanStatData>());
    }

    public AdmanStat(String statHost, String statId, List<AdmanStatData> data) {
        this.statHost = statHost;
        this.statId = statId;
        this.data = data;
    }

    /**
     * Null ids are left out of the query. type becomes the match key and point becomes the path
     * segment, and the entry gets value and pvalue of 0, so sendValue(type, 0) and
     * sendPValue(type, 0) also fire it.
     */
    public void append(String type, String point, Integer siteId, Integer playerId, String campaignId, String bannerId) {
        try {
            JSONObject query = new JSONObject();

            if (null != siteId) {  query.put("s", siteId); }
            if (null != playerId) { query.put("p", playerId); }
            if (null != campaignId) { query.put("c", campaignId); }
            if (null != bannerId) { query.put("b", bannerId); }

            if (!(null == statId)) { query.put("i", statId); }

            query.put("m", MOBILE_ANDROID_VALUE);

            // Base64.DEFAULT output may contain '+', '/', '=' and line breaks, and all of these
            // are escaped by the URL encoding that follows.
            String v = Base64.encodeToString(query.toString().getBytes(), Base64.DEFAULT);

            try {
                String url = "https://" + statHost + "/stat/" + point + ".gif?v=" + URLEncoder.encode(v, "utf-8");
                data.add(new AdmanStatData(type, url, 0, 0));
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, the entry is not added and the failure is only logged.
                Log.e(TAG, "", e);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Append stat item", e);
        }
    }

    public void sendValue(String type, int value) {

        // Each matching entry sends its own request, so duplicate entries produce duplicate hits.
        for (AdmanStatData item : data) {
            if (item.type.equals(type) && item.value == value) {
                Log.d(TAG, "send: " + type + " (" + value + ")");
                Log.d(TAG, "GET: " + item.url);
                new AdmanStatLoader().GET(item.url);
            }
        }
    }

    /**
     * pvalue is matched exactly and logged as a percentage, so only entries registered for that
     * exact value fire.
     */
    public void sendPValue(String type, int pvalue) {

        for (AdmanStatData item : data) {
            if (item.type.equals(type) && item.pvalue == pvalue) {
                Log.d(TAG, "send: " + type + " (" + pvalue + "%)");
                Log.d(TAG, "GET: " + item.url);
                new AdmanStatLoader().GET(item.url);
            }
        }
    }

    /**
     * value and pvalue are ignored here, so sending "progress" this way fires every progress entry
     * at once.
     */
    public void send(String type) {

        for (AdmanStatData item : data) {
            if (item.type.equals(type)) {
                Log.d(TAG, "send: " + type);
                Log.d(TAG, "GET: " + item.url);
                new AdmanStatLoader().GET(item.url);
            }
        }
    }

    /**
     * The response is discarded, so a send reports neither success nor failure.
     */
    private final class AdmanStatLoader extends Loader<Void> {

        @Override
        protected Void onResponse(HttpResponse response) throws Exception {
            return null;
        }
    }
}
