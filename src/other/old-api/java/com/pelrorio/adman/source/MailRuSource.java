/*
 * Requests a preroll ad from a fixed endpoint and turns the first preroll in the JSON reply into
 * AdmanData. The slot id is put in the path, and the site and zone ids are sent as query
 * parameters. Tracking events are renamed through statTypeMap to the type names AdmanStat matches,
 * and playhead events become "progress" entries that keep value and pvalue. Tracking URLs are
 * gathered from the chosen 640x640 companion banner first and then from settings.preroll.
 */
package com.pelrorio.adman.source;

import android.util.Log;

import com.pelrorio.adman.AdmanId;
import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.UserId;
import com.pelrorio.adman.data.AdmanBannerData;
import com.pelrorio.adman.data.AdmanData;
import com.pelrorio.adman.data.AdmanSettingsData;
import com.pelrorio.adman.data.AdmanSoundData;
import com.pelrorio.adman.data.AdmanStatData;
import com.pelrorio.core.android.net.JsonLoader;
import com.pelrorio.core.net.ICallback;
import com.pelrorio.core.net.URLBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailRuSource implements IAdmanSource {

    private final static String TAG = "Adman.MailRuSource";
    private final static String URL = "https://ad.mail.ru/mobile";

    /**
     * Appended to the endpoint path. It is 3171 when the no-arg constructor is used.
     */
    private int slotId;

    public MailRuSource() {
        this(3171);
    }

    public MailRuSource(int slotId) {
        this.slotId = slotId;
    }

    /**
     * Maps reply event names to the type tags matched by AdmanStat's send methods. Names not
     * listed, apart from playheadReachedValue, are dropped.
     */
    private static final Map<String, String> statTypeMap = new HashMap<String, String>() {
        {
            put("Error", "error");
            put("playbackStarted", "start");
            put("playbackCompleted", "complete");
            put("playbackPaused", "pause");
            put("playbackResumed", "resume");
            put("volumeOff", "mute");
            put("volumeOn", "unmute");
            put("click", "click");
        }
    };

    /**
     * Example: {"type":"playheadReachedValue","url":u,"pvalue":25} gives a "progress" entry with
     * pvalue 25 and value 0. An unknown type returns null, which extractStatData skips.
     */
    private static AdmanStatData convertStatItem(JSONObject item) throws JSONException {
        String type = item.getString("type");
        String url = item.getString("url");

        if ("playheadReachedValue".equals(type)) {
            return new AdmanStatData("progress", url,
                    item.has("value") ? item.getInt("value") : 0,
                    item.has("pvalue") ? item.getInt("pvalue") : 0);
        } else if (statTypeMap.containsKey(type)) {
            return new AdmanStatData(statTypeMap.get(type), url);
        } else {
            return null;
        }
    }

    private static void extractStatData(JSONObject data, List<AdmanStatData> stat) throws JSONException {
        // A missing "statistics" array adds nothing instead of throwing.
        if (data.has("statistics")) {
            JSONArray statData = data.getJSONArray("statistics");

            for (int j = 0; j < statData.length(); j++) {
                AdmanStatData statItem = convertStatItem(statData.getJSONObject(j));
                if (statItem != null) stat.add(statItem);
            }
        }
    }

    private AdmanData parseData(JSONObject data) throws JSONException {
        // "sections.preroll" must exist, or parsing throws and request reports onFail. An empty
        // array leads to the null return below.
        JSONArray prerolls = data.getJSONObject("sections").getJSONArray("preroll");

        if (prerolls.length() > 0) {
            // Only the first preroll is used, and any others are ignored.
            JSONObject preroll = prerolls.getJSONObject(0);
            JSONArray ads = preroll.getJSONArray("companionAds");

            // Campaign and banner ids get a "mailru:" prefix. "campaign", "bannerID", "adText",
            // "src" and "duration" are all required.
            String campaignId = "mailru:" + preroll.getString("campaign");
            String bannerId = "mailru:" + preroll.getString("bannerID");
            String urlToNavigateOnClick = null;
            String adText = preroll.getString("adText");
            AdmanBannerData banner = null;
            AdmanSoundData sound = new AdmanSoundData(
                    preroll.getString("src"), preroll.getInt("duration"));

            List<AdmanStatData> stat = new ArrayList<AdmanStatData>();

            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);

                // Companions without "id" are skipped without reading their size.
                if (ad.has("id")) {

                    int width = ad.getInt("width");
                    int height = ad.getInt("height");

                    // The first companion with an id and a 640x640 size supplies the banner, the
                    // click URL and its tracking entries. The break means no later companion's
                    // statistics are collected.
                    if (width == 640 && height == 640) {
                        banner = new AdmanBannerData(
                                ad.getString("staticResource"), width, height);
                        urlToNavigateOnClick = ad.getString("urlToNavigateOnClick");
                        extractStatData(ad, stat);
                        break;
                    }

                }
            }

            // "settings.preroll" is required. Its statistics are appended after the banner's,
            // which only changes the order in which matching requests are sent.
            JSONObject settings = data.getJSONObject("settings").getJSONObject("preroll");
            extractStatData(settings, stat);

            // Text and sound are always set. The banner and click URL stay null when no companion
            // matched.
            return new AdmanData(campaignId, bannerId, urlToNavigateOnClick, adText, sound, banner, stat, new AdmanSettingsData(false, null));
        }

        // null means the reply held no preroll, and it is passed on through onSuccess.
        return null;
    }

    @Override
    public void request(
            AdmanId id, IAdman.Format format, IAdman.Type type, UserId user,
            Integer preview, final ICallback<AdmanData> callback)
    {
        JsonLoader loader = new JsonLoader();

        URLBuilder url = new URLBuilder(URL + "/" + slotId);

        // Only the site and zone ids are sent. The player id, format and type parameters are not
        // used by this source.
        url.putQuery("_SITEID", id.siteId);
        url.putQuery("_SITEZONE", id.zoneId);

        url.putQuery("device_id", user.deviceId);
        url.putQuery("android_id", user.androidId);
        url.putQuery("advertising_id", user.advertisingId);
        url.putQuery("preview", preview);

        Log.d(TAG, "url: " + url);

        loader.GET(url.toString(), new ICallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                Log.d(TAG, "response: " + data.toString());

                try {
                    // A null result here means no ad, not a failure.
                    AdmanData admanData = parseData(data);

                    callback.onSuccess(admanData);

                } catch (JSONException e) {
                    Log.e(TAG, null, e);

                    // A malformed reply is reported through the same onFail as a network failure.
                    callback.onFail(e);
                }

            }

            @Override
            public void onFail(Throwable t) {

                callback.onFail(t);

            }
        });
    }
}
