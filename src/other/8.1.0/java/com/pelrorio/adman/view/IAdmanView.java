/*
 * Contract for the view module, registered under ID "view": exposes its view and target container,
 * show, close, rebuild and a bundle factory.
 */
package com.pelrorio.adman.view;

import android.view.View;
import android.view.ViewGroup;

import com.pelrorio.adman.module.IAdmanModule;

public interface IAdmanView extends IAdmanModule {
    String ID = "view";

    View getView();

    void setTarget(ViewGroup target);

    ViewGroup getTarget();

    void show();

    void close();

    void rebuild();

    IAdmanViewBundleFactory factory();
}
