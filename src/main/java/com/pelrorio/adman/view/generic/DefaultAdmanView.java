package com.pelrorio.adman.view.generic;

import android.app.Activity;

import com.pelrorio.adman.view.IAdmanViewBundleFactory;
import com.pelrorio.adman.view.core.BaseAdmanView;

/**
 * The default view module for audio and voice ads, built from the default layouts.
 */
public class DefaultAdmanView extends BaseAdmanView {
    public final static String ID = DefaultAdmanView.class.getSimpleName();

    private final IAdmanViewBundleFactory factory = new DefaultAdmanViewBindFactory();

    public DefaultAdmanView(Activity activity) {
        super(activity);
    }

    @Override
    public IAdmanViewBundleFactory factory() {
        return factory;
    }

    @Override
    public String getId() {
        return ID;
    }
}
