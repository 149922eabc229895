package com.pelrorio.adman.view;

import android.view.View;

/**
 * A view of a built layout with the role it plays.
 */
public class AdmanViewBind<T extends View> {

    public final AdmanViewType<T> type;
    public final T view;

    public AdmanViewBind(AdmanViewType<T> type, T view) {
        this.type = type;
        this.view = view;
    }
}
