// Plain stand-in for the Triton SDK class com.tritondigital.ads.SyncBannerView (not the real
// one, which no registry here serves): only the members that the SDK's Triton module calls. It
// picks a banner size from the ad Bundle (see Ad) and shows that banner's image.
package com.tritondigital.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Shows the ad's banner of the size that was set.
 */
public class SyncBannerView extends ImageView {

    private static final String TAG = "SyncBannerView";

    private int bannerWidth;
    private int bannerHeight;
    /** Counts shown ads, so an image that arrives after clearBanner or a newer ad is dropped. */
    private int generation;

    public SyncBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The largest banner of the ad (by area) that fits in the given size, or null.
     */
    public Point getBestBannerSize(Bundle ad, int maxWidth, int maxHeight) {
        Point best = null;
        for (Bundle banner : banners(ad)) {
            int width = banner.getInt(Ad.WIDTH);
            int height = banner.getInt(Ad.HEIGHT);
            if (width > maxWidth || height > maxHeight)
                continue;
            if (best == null || width * height > best.x * best.y)
                best = new Point(width, height);
        }
        return best;
    }

    /**
     * Sets the size of the banner that showAd shows; the view takes that size.
     */
    public void setBannerSize(int width, int height) {
        bannerWidth = width;
        bannerHeight = height;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = width;
            params.height = height;
            setLayoutParams(params);
        }
    }

    /**
     * Loads and shows the image of the ad's banner of the set size; nothing without one.
     */
    public void showAd(Bundle ad) {
        final int shown = ++generation;
        String url = null;
        for (Bundle banner : banners(ad)) {
            if (banner.getInt(Ad.WIDTH) == bannerWidth && banner.getInt(Ad.HEIGHT) == bannerHeight) {
                url = banner.getString(Ad.URL);
                break;
            }
        }
        if (url == null) {
            Log.w(TAG, "No banner of " + bannerWidth + "x" + bannerHeight);
            return;
        }

        final String imageUrl = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(imageUrl);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (shown == generation && bitmap != null)
                            setImageBitmap(bitmap);
                    }
                });
            }
        }).start();
    }

    /**
     * Removes the shown banner.
     */
    public void clearBanner() {
        generation++;
        setImageDrawable(null);
    }

    private static Bitmap load(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w(TAG, "Banner not loaded: " + url, e);
            return null;
        }
    }

    private static ArrayList<Bundle> banners(Bundle ad) {
        ArrayList<Bundle> banners = ad != null ? ad.<Bundle>getParcelableArrayList(Ad.BANNERS) : null;
        return banners != null ? banners : new ArrayList<Bundle>();
    }
}
