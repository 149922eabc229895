package com.pelrorio.adman.view;

import android.app.Activity;

/**
 * Builds a view module's layout of the given type.
 */
public interface IAdmanViewBundleFactory {
    IAdmanViewBundle build(AdmanLayoutType type, Activity activity);
}
