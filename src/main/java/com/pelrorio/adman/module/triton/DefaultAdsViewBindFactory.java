/*
 * Produces the view bundle for Triton ads by inflating one layout and mapping each view type to a
 * view id inside it.
 */
package com.pelrorio.adman.module.triton;

import android.app.Activity;

import com.pelrorio.adman.view.AdmanLayoutType;
import com.pelrorio.adman.view.AdmanViewType;
import com.pelrorio.adman.view.IAdmanViewBundle;
import com.pelrorio.adman.view.IAdmanViewBundleFactory;
import com.pelrorio.adman.view.core.AdmanViewBundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the Triton ad layout, a banner slot and a video slot, for every layout type.
 */
public class DefaultAdsViewBindFactory implements IAdmanViewBundleFactory {

    /**
     * Double-brace initialisation: an anonymous HashMap subclass filled in its instance
     * initializer, created once per factory.
     */
    final Map<AdmanViewType, Integer> bindings = new HashMap<AdmanViewType, Integer>(){{
        put(TritonViewTypeExt.BANNER_AD, R.id.adman_triton_banner);
        put(TritonViewTypeExt.VIDEO_AD, R.id.adman_triton_video);
    }};

    @Override
    public IAdmanViewBundle build(AdmanLayoutType type, Activity activity) {
        return AdmanViewBundle.fromLayout(activity, R.layout.adman_triton_portrait, bindings);
    }
}
