/*
 * Adds two typed view keys, a banner and a video surface, to the AdmanViewType set. Because each
 * key carries its view class, bundle.get returns a SyncBannerView or a SurfaceView without a cast.
 */
package com.pelrorio.adman.module.triton;

import android.view.SurfaceView;
import android.view.View;

import com.pelrorio.adman.view.AdmanViewType;
import com.tritondigital.ads.SyncBannerView;

public final class TritonViewTypeExt<T extends View> extends AdmanViewType<T> {

    public static final TritonViewTypeExt<SyncBannerView> BANNER_AD = new TritonViewTypeExt<>(
            SyncBannerView.class);

    public static final TritonViewTypeExt<SurfaceView> VIDEO_AD = new TritonViewTypeExt<>(
            SurfaceView.class);

    /**
     * The private constructor limits this type to the two keys declared above.
     */
    private TritonViewTypeExt(Class<T> viewClass) {
        super(viewClass);
    }
}
