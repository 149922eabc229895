package com.pelrorio.adman.view.video.generic;

import android.app.Activity;

import com.pelrorio.adman.view.IAdmanViewBundleFactory;
import com.pelrorio.adman.view.video.core.BaseAdmanVideoView;

public class DefaultAdmanVideoView extends BaseAdmanVideoView {
    // The full name: the generic video view of the view package has the same simple name.
    public final static String ID = DefaultAdmanVideoView.class.getName();

    /**
     * Created once per view; every factory() call returns this same instance.
     */
    private final IAdmanViewBundleFactory factory = new DefaultAdmanVideoViewBindFactory();

    public DefaultAdmanVideoView(Activity activity) {
        super(activity);
    }

    @Override
    public IAdmanViewBundleFactory factory() {
        return factory;
    }

    @Override
    public int eventPriority() {
        // Offsets the base priority by 300, so this view's priority always differs from the
        // inherited value.
        return super.eventPriority() + 300;
    }

    @Override
    public String getId() {
        return ID;
    }
}
