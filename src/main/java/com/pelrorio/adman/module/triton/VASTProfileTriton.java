package com.pelrorio.adman.module.triton;

import android.os.Bundle;
import android.util.Log;

import com.pelrorio.core.android.net.XmlLoader;
import com.pelrorio.vast.VASTParser;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTMedia;
import com.tritondigital.ads.Ad;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The first inline ad of a VAST response as a Triton ad Bundle: mime type and URL of its first
 * media, its banners (size and image URL), video click-through and click tracking URLs.
 */
public class VASTProfileTriton {

    private static final String TAG = "VASTProfileTriton";

    private Bundle ad = new Bundle();

    public void clear() {
        ad = new Bundle();
    }

    /**
     * Parses the response; an unreadable one leaves the profile empty.
     */
    public void updateBytes(byte[] bytes) {
        List<VASTInline> ads;
        try {
            ads = VASTInline.toVASTInline(VASTParser.parseDocument(
                    XmlLoader.extractDocument(new ByteArrayInputStream(bytes))));
        } catch (Exception e) {
            Log.e(TAG, "VAST parser exception", e);
            return;
        }
        if (ads.isEmpty())
            return;

        VASTInline inline = ads.get(0);
        Bundle bundle = new Bundle();
        if (!inline.medias.isEmpty()) {
            VASTMedia media = inline.medias.get(0);
            bundle.putString(Ad.MIME_TYPE, media.type);
            bundle.putString(Ad.URL, media.url);
        }

        ArrayList<Bundle> banners = new ArrayList<>();
        for (VASTCompanion companion : inline.companions) {
            Bundle banner = new Bundle();
            banner.putInt(Ad.WIDTH, companion.width);
            banner.putInt(Ad.HEIGHT, companion.height);
            banner.putString(Ad.URL, companion.url);
            banners.add(banner);
        }
        bundle.putParcelableArrayList(Ad.BANNERS, banners);

        if (inline.videoClicks != null) {
            bundle.putString(Ad.VIDEO_CLICK_THROUGH_URL, inline.videoClicks.clickThrough);
            bundle.putStringArrayList(Ad.VIDEO_CLICK_TRACKING_URLS, new ArrayList<>(inline.videoClicks.clickTracking));
        }
        ad = bundle;
    }

    public Bundle getAd() {
        return ad;
    }
}
