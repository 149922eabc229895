// Plain stand-in for the Triton SDK class com.tritondigital.ads.Ad (not the real one, which no
// registry here serves): only the members that the SDK's Triton module calls, working on the ad
// Bundle that com.pelrorio.adman.module.triton.VASTProfileTriton builds.
package com.tritondigital.ads;

import android.os.Bundle;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Keys of a Triton ad Bundle and the tracking of its video click.
 */
public final class Ad {

    private static final String TAG = "Ad";

    /** Mime type of the ad's media. */
    public static final String MIME_TYPE = "mime_type";
    /** URL of the ad's media. */
    public static final String URL = "url";
    /** Banners: an ArrayList of Bundles, each with WIDTH, HEIGHT and URL. */
    public static final String BANNERS = "banners";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String VIDEO_CLICK_THROUGH_URL = "video_click_through_url";
    /** ArrayList of URLs to call when the video is clicked. */
    public static final String VIDEO_CLICK_TRACKING_URLS = "video_click_tracking_urls";

    private Ad() {
    }

    /**
     * Calls each click tracking URL of the ad on a background thread.
     */
    public static void trackVideoClick(Bundle ad) {
        ArrayList<String> urls = ad != null ? ad.getStringArrayList(VIDEO_CLICK_TRACKING_URLS) : null;
        if (urls == null)
            return;
        for (String url : urls)
            track(url);
    }

    static void track(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    Log.w(TAG, "Tracking failed: " + url, e);
                }
            }
        }).start();
    }
}
