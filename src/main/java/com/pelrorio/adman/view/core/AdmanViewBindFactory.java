/*
 * Routes a layout type to one of three abstract builders, and each subclass supplies the actual
 * layouts. Callers use only build.
 */
package com.pelrorio.adman.view.core;

import android.app.Activity;

import com.pelrorio.adman.view.AdmanLayoutType;
import com.pelrorio.adman.view.IAdmanViewBundle;
import com.pelrorio.adman.view.IAdmanViewBundleFactory;

/**
 * A factory with one layout per layout type.
 */
public abstract class AdmanViewBindFactory implements IAdmanViewBundleFactory {

    protected abstract IAdmanViewBundle buildPortrait(Activity activity);

    protected abstract IAdmanViewBundle buildLandscape(Activity activity);

    protected abstract IAdmanViewBundle buildVoice(Activity activity);

    @Override
    public IAdmanViewBundle build(AdmanLayoutType type, Activity activity) {
        switch (type) {
            case LANDSCAPE:
                return buildLandscape(activity);
            case VOICE:
                return buildVoice(activity);
            // PORTRAIT and any value not listed above fall through to the portrait builder. A null
            // type throws NullPointerException at the switch.
            default:
                return buildPortrait(activity);
        }
    }
}
