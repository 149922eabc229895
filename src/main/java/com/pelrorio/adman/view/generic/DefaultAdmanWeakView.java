/*
 * Subclass of BaseAdmanWeakView that is built from an Activity and supplies a
 * DefaultAdmanViewBindFactory as its view bundle factory.
 */
package com.pelrorio.adman.view.generic;

import android.app.Activity;

import com.pelrorio.adman.view.IAdmanViewBundleFactory;
import com.pelrorio.adman.view.core.BaseAdmanWeakView;

public class DefaultAdmanWeakView extends BaseAdmanWeakView {
    public static final String ID = DefaultAdmanWeakView.class.getSimpleName();

    private IAdmanViewBundleFactory factory;

    public DefaultAdmanWeakView(Activity activity) {
        super(activity);
        // The factory is created once here, so every later factory() call returns this same
        // instance.
        factory = new DefaultAdmanViewBindFactory();
    }

    @Override
    public IAdmanViewBundleFactory factory() {
        return factory;
    }
}
