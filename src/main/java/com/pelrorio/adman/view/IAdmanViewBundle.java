package com.pelrorio.adman.view;

import android.view.View;

/**
 * The views of one built layout by role; CONTAINER is the layout's root.
 */
public interface IAdmanViewBundle {

    <T extends View> T get(AdmanViewType<T> type);

    boolean contains(AdmanViewType<?> type);

    /**
     * The bind of the view with this id, or null.
     */
    AdmanViewBind<?> getById(int id);
}
