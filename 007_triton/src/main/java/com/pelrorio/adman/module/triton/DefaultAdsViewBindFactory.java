package com.pelrorio.adman.module.triton;

import android.app.Activity;

import com.pelrorio.adman.view.AdmanViewType;
import com.pelrorio.adman.view.IAdmanViewBundle;
import com.pelrorio.adman.view.core.AdmanViewBindFactory;
import com.pelrorio.adman.view.core.AdmanViewBundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the Triton ad layout: a banner slot and a video slot.
 */
public class DefaultAdsViewBindFactory extends AdmanViewBindFactory {

    final Map<AdmanViewType, Integer> bindings = new HashMap<AdmanViewType, Integer>(){{
        put(TritonViewTypeExt.BANNER_AD, R.id.adman_triton_banner);
        put(TritonViewTypeExt.VIDEO_AD, R.id.adman_triton_video);
    }};

    protected IAdmanViewBundle buildPortrait(Activity activity) {
        return AdmanViewBundle.fromLayout(activity, R.layout.adman_triton_portrait, bindings);
    }

    protected IAdmanViewBundle buildLandscape(Activity activity) {
        return AdmanViewBundle.fromLayout(activity, R.layout.adman_triton_landscape, bindings);
    }

    /**
     * Triton ads have no voice layout: the portrait one is used.
     */
    protected IAdmanViewBundle buildVoice(Activity activity) {
        return AdmanViewBundle.fromLayout(activity, R.layout.adman_triton_portrait, bindings);
    }
}
