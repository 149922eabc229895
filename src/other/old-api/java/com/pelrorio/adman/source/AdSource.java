/*
 * Fetches an ad description as JSON from a configurable host and turns it into AdmanData for the
 * caller's callback. request builds a positional URL path from the point, the type's slot id, the
 * site id and the player id, and adds user and device identifiers as query parameters. A
 * JsonLoader GET then hands the JSON to parseData. A parse failure and a network failure both
 * reach callback.onFail. A null result passed to onSuccess means the server reported no ad.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdSource implements IAdmanSource {

    private final static String TAG = "Adman.AdSource";

    private String adHost;
    /**
     * Path segment after the host, "mobile" unless given.
     */
    private String point;

    public AdSource(String adHost) {
        this(adHost, "mobile");
    }

    public AdSource(String adHost, String point) {
        this.adHost = adHost;
        this.point = point;
    }

    /**
     * Returns null only when "empty" is true. Otherwise both "items" and "stats" must exist, or
     * getJSONArray throws and request reports onFail.
     */
    private AdmanData parseData(JSONObject data) throws JSONException {
        if (data.has("empty") && data.getBoolean("empty")) {
            return null;
        }

        String campaignId = null;
        String bannerId = null;
        String urlToNavigateOnClick = null;
        String adText = null;
        AdmanSoundData sound = null;
        AdmanBannerData banner = null;

        List<AdmanStatData> stat = new ArrayList<AdmanStatData>();

        JSONArray items = data.getJSONArray("items");

        // A later item of the same type overwrites an earlier one, so the last qualifying text,
        // sound or image wins.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String itemType = item.getString("type");

            if ("text".equals(itemType)) {

                adText = item.getString("text");

            } else if ("audio".equals(itemType)) {

                // A missing mime reads as "unknown", so only items marked "audio/mp3" yield sound,
                // and sound can stay null.
                String mime_type = item.has("mime") ? item.getString("mime") : "unknown";

                if ("audio/mp3".equals(mime_type)) {

                    sound = new AdmanSoundData(item.getString("src"), item.getInt("duration"));

                }

            } else if ("image".equals(itemType)) {

                int width = item.getInt("width");
                int height = item.getInt("height");

                // Only 640x640 images are kept as the banner. Any other size is skipped silently.
                if (width == 640 && height == 640) {

                    banner = new AdmanBannerData(item.getString("src"), width, height);

                }

            }

        }

        JSONArray stats = data.getJSONArray("stats");

        for (int i = 0; i < stats.length(); i++) {
            JSONObject item = stats.getJSONObject(i);
            // A missing value or pvalue becomes 0, and AdmanStat's sendValue and sendPValue match
            // against these numbers.
            stat.add(new AdmanStatData(
                    item.getString("type"),
                    item.getString("url"),
                    item.has("value") ? item.getInt("value") : 0,
                    item.has("pvalue") ? item.getInt("pvalue") : 0));
        }

        // The local ids and link are always null here, so they come only from top-level
        // "campaignId", "bannerId" and "link", or are null.
        return new AdmanData(
                data.has("campaignId") ? data.getString("campaignId") : campaignId,
                data.has("bannerId") ? data.getString("bannerId") : bannerId,
                data.has("link") ? data.getString("link") : urlToNavigateOnClick,
                adText,
                sound, banner, stat, new AdmanSettingsData(false, null));
    }

    @Override
    public void request(
            AdmanId id, IAdman.Format format, IAdman.Type type, UserId user,
            Integer preview, final ICallback<AdmanData> callback)
    {
        String baseUrl = "https://" + adHost + "/" + point + "/" + type.slotId;

        if (id.siteId != null) baseUrl += "/" + id.siteId;
        if (id.playerId != null) baseUrl += "/" + id.playerId;

        URLBuilder url = new URLBuilder(baseUrl);

        url.putQuery("device_id", user.deviceId);
        url.putQuery("android_id", user.androidId);
        url.putQuery("advertising_id", user.advertisingId);
        url.putQuery("preview", preview);
        url.putQuery("user_id", user.userId);
        // The zone id goes only into the query, never into the path.
        url.putQuery("zone_id", id.zoneId);
        url.putQuery("format", format.format);

        Log.d(TAG, "url: " + url);

        new JsonLoader().GET(url.toString(), new ICallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                Log.d(TAG, "response: " + data);

                try {
                    AdmanData admanData = parseData(data);

                    // A null result from an empty response still arrives through onSuccess.
                    callback.onSuccess(admanData);

                } catch (JSONException e) {
                    Log.e(TAG, null, e);

                    // A malformed response is reported through the same onFail as a network
                    // failure.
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
