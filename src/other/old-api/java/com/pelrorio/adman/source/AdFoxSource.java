/*
 * Fetches an ad description as XML over HTTP and turns it into an AdmanData for the caller.
 * request builds the URL from the site id, device id and preview value, XmlLoader performs the
 * GET, and on success parseData reads the Ad, ClickThrough, MediaFile, Duration, Extension,
 * Tracking, Error and Impression elements. A document that holds a nobanner element yields a null
 * result rather than a failure. Exceptions thrown while parsing are logged and passed to the
 * callback's onFail.
 */
package com.pelrorio.adman.source;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.pelrorio.adman.AdmanId;
import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.UserId;
import com.pelrorio.adman.data.AdmanBannerData;
import com.pelrorio.adman.data.AdmanData;
import com.pelrorio.adman.data.AdmanSettingsData;
import com.pelrorio.adman.data.AdmanSoundData;
import com.pelrorio.adman.data.AdmanStatData;
import com.pelrorio.core.StringUtils;
import com.pelrorio.core.android.net.XmlLoader;
import com.pelrorio.core.net.ICallback;
import com.pelrorio.core.net.URLBuilder;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@TargetApi(Build.VERSION_CODES.FROYO)
@Deprecated
public class AdFoxSource implements IAdmanSource {

    private static final String TAG = "Adman.AdFoxSource";

    /**
     * The base address is fixed here and is not built through Const.server, so the adman.server
     * property does not change it.
     */
    private static final String URL = "https://x.adserver.example/adfox";

    /**
     * Holds a key, an event name and an integer pvalue; the two-argument constructor sets pvalue
     * to 0.
     */
    static class Event {
        public final String key;
        public final String event;
        public final int pvalue;

        public Event(final String key, final String event) {
            this(key, event, 0);
        }

        public Event(final String key, final String event, final int pvalue) {
            this.key = key;
            this.event = event;
            this.pvalue = pvalue;
        }
    }


    // Converts "h:m:s", "m:s" or "s" into seconds
    private int parseTime(String value) {
        // For example, "1:02:03" gives 3600 + 120 + 3 = 3723 and "45" gives 45. A string made only
        // of colons splits into no parts and gives 0. A part that is not a number throws
        // NumberFormatException, which request reports through onFail.
        final String[] arr = value.split(":");
        return (arr.length == 3)
                ? Integer.parseInt(arr[0]) * 60 * 60 + Integer.parseInt(arr[1]) * 60 + Integer.parseInt(arr[2])
                : arr.length == 2 ? Integer.parseInt(arr[0]) * 60 + Integer.parseInt(arr[1])
                    : arr.length == 1 ? Integer.parseInt(arr[0])
                        : 0;
    }

    /**
     * Looks at the first element with this tag anywhere in the document, at any depth, and returns
     * null when there is none.
     */
    private String getElementText(Document document, String tag) {
        final NodeList nodes = document.getElementsByTagName(tag);
        if (nodes.getLength() > 0)
            return nodes.item(0).getTextContent();
        return null;
    }

    /**
     * Returns null when the element, its attributes or the named attribute is absent.
     */
    private String getElementAttr(Document document, String tag, String attr) {
        final NodeList nodes = document.getElementsByTagName(tag);
        if (nodes.getLength() > 0 && nodes.item(0).hasAttributes()) {
            final Node attrNode = nodes.item(0).getAttributes().getNamedItem(attr);
            if (attrNode != null)
                return attrNode.getTextContent();
        }
        return null;
    }

    private AdmanData parseData(Document document) {
        // An empty ad is not an error: request passes this null to callback.onSuccess.
        final boolean isEmpty = document.getElementsByTagName("nobanner").getLength() > 0;
        if (isEmpty) return null;

        // If Ad has no id attribute, string concatenation makes the campaign id "adfox:null".
        final String
            campaignId = "adfox:" + getElementAttr(document, "Ad", "id"),
            urlToNavigateOnClick = getElementText(document, "ClickThrough");

        final AdmanBannerData banner = null;
        final List<AdmanStatData> stat = new ArrayList<AdmanStatData>();

        final Integer duration;
        final AdmanSoundData sound;
        final String src = getElementText(document, "MediaFile");
        final String durationText = getElementText(document, "Duration");
        // Without a Duration element, duration stays null and any sound built below carries a null
        // duration. Sound is only created when a MediaFile element exists.
        duration = durationText == null ? null : parseTime(durationText);
        sound = src == null ? null : new AdmanSoundData(src, duration);

        Integer skipTime = null;
        String adText = null;
        final NodeList extensions = document.getElementsByTagName("Extension");
        // When several extensions share a type, the last linkTxt or skipTime wins, while every
        // skipAd adds its own skip stat.
        for (int i = 0; i < extensions.getLength(); i++) {
            final Node extension = extensions.item(i);
            final Node typeNode = extension.getAttributes().getNamedItem("type");
            final String type = typeNode == null ? null : typeNode.getTextContent();

            if ("linkTxt".equals(type)) {
                adText = StringUtils.unescapeHtml3(extension.getTextContent());
            } else if ("skipTime".equals(type)) {
                skipTime = parseTime(extension.getTextContent());
            } else if ("skipAd".equals(type)) {
                stat.add(new AdmanStatData("skip", extension.getTextContent(), 0,0));
            }
        }

        final NodeList trackings = document.getElementsByTagName("Tracking");
        for (int i = 0; i < trackings.getLength(); i++) {
            final Node tracking = trackings.item(i);
            final Node eventNode = tracking.getAttributes().getNamedItem("event");
            final String event = eventNode == null ? null : eventNode.getTextContent();
            // A Tracking element without an event attribute is still added, with a null event
            // name.
            stat.add(new AdmanStatData(event, tracking.getTextContent()));
        }

        final String error = getElementText(document, "Error");
        if (error != null) stat.add(new AdmanStatData("error", error, 0, 0));

        final String impression = getElementText(document, "Impression");
        if (impression != null) stat.add(new AdmanStatData("impression", impression, 0, 0));

        // With skipTime 5 and duration 30 skipping is allowed. With skipTime 30 and duration 30,
        // or if either value is missing, it is not. skipTime is still stored in the settings
        // either way.
        final boolean allowSkip =
                (skipTime != null)
                        && (duration != null)
                        && (skipTime < duration);

        Log.d(TAG, "campaignId: " + campaignId);

        final AdmanSettingsData data = new AdmanSettingsData(allowSkip, skipTime);
        return new AdmanData(campaignId, null, urlToNavigateOnClick, adText, sound, banner, stat, data);
    }

    @Override
    public void request(AdmanId id, IAdman.Format format, IAdman.Type type, UserId uid, Integer preview, final ICallback<AdmanData> callback) {
        String base = URL;
        // The site id, when present, becomes an extra path segment after the base address.
        if (id.siteId != null) base += "/" + id.siteId;

        final URLBuilder url = new URLBuilder(base);
        url.putQuery("device_id", uid.asId());
        url.putQuery("preview", preview);
        Log.d(TAG, "url: " + url);

        final XmlLoader loader = new XmlLoader();
        loader.GET(url.toString(), new ICallback<Document>() {
            public void onSuccess(Document data) {
                Log.d(TAG, "data: " + data);
                // Parse failures, including a NumberFormatException from parseTime, are reported
                // through onFail instead of escaping into the loader.
                try {
                    final AdmanData admanData = parseData(data);
                    callback.onSuccess(admanData);
                } catch (Exception e) {
                    Log.e(TAG, null, e);
                    callback.onFail(e);
                }
            }

            // Load failures are handed to the caller unchanged.
            public void onFail(Throwable e) {
                callback.onFail(e);
            }
        });
    }

}
