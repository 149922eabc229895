package com.pelrorio.adman.module.triton;

import android.app.Activity;

import com.pelrorio.adman.view.IAdmanViewBundleFactory;

/**
 * Creating simple bundle for triton ads
 */
public class DefaultAdsView extends TritonBaseAdsView {

    private static final String TAG = "DefaultAdsView";

    /**
     * Init new instance
     *
     * @param context activity
     */
    public DefaultAdsView(Activity context) {
        super(context);
    }

    /**
     * The factory is created once per instance, so every layout rebuild, in portrait or landscape,
     * goes through the same object.
     */
    private IAdmanViewBundleFactory factory = new DefaultAdsViewBindFactory();

    @Override
    public IAdmanViewBundleFactory factory() {
        return factory;
    }

}
