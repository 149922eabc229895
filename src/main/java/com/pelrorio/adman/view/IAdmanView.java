/*
 * Module contract for an ad view: its root View, a target ViewGroup to show into, show, close,
 * rebuild and a bundle factory.
 */
package com.pelrorio.adman.view;

import android.view.View;
import android.view.ViewGroup;

import com.pelrorio.adman.module.IAdmanModule;

public interface IAdmanView extends IAdmanModule {
    View getView();
    ViewGroup getTarget();
    void setTarget(ViewGroup target);
    void show();
    void close();
    void rebuild();

    IAdmanViewBundleFactory factory();
}
