/*
 * Inflates a layout, stores its root as CONTAINER and stores each mapped id that the root actually
 * holds. get and contains look up by type in a map, while getById scans every stored bind.
 */
package com.pelrorio.adman.view.core;

import android.app.Activity;
import android.view.View;

import com.pelrorio.adman.view.AdmanViewBind;
import com.pelrorio.adman.view.AdmanViewType;
import com.pelrorio.adman.view.IAdmanViewBundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The views of an inflated layout: the root as CONTAINER and each bound id that the layout holds.
 */
public class AdmanViewBundle implements IAdmanViewBundle {

    /**
     * Keyed by type, so a second put for the same type replaces the first.
     */
    private final Map<AdmanViewType<?>, AdmanViewBind<?>> binds = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static IAdmanViewBundle fromLayout(Activity activity, int layoutId, Map<AdmanViewType, Integer> bindings) {
        AdmanViewBundle bundle = new AdmanViewBundle();
        View root = activity.getLayoutInflater().inflate(layoutId, null);
        bundle.put(AdmanViewType.CONTAINER, root);
        for (Map.Entry<AdmanViewType, Integer> binding : bindings.entrySet()) {
            // An id missing from this layout is skipped, so contains() later reports false for
            // that type.
            View view = root.findViewById(binding.getValue());
            if (view != null)
                bundle.put(binding.getKey(), view);
        }
        return bundle;
    }

    @SuppressWarnings("unchecked")
    private void put(AdmanViewType type, View view) {
        // Each view passes through the type's cast before it is stored, which is what lets get()
        // return it as T unchecked.
        binds.put(type, new AdmanViewBind(type, (View) type.type.cast(view)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T get(AdmanViewType<T> type) {
        AdmanViewBind<?> bind = binds.get(type);
        // A type that was never bound gives null, not an exception.
        return bind == null ? null : (T) bind.view;
    }

    @Override
    public boolean contains(AdmanViewType<?> type) {
        return binds.containsKey(type);
    }

    @Override
    public AdmanViewBind<?> getById(int id) {
        for (AdmanViewBind<?> bind : binds.values()) {
            // The root is excluded, so a click on the container never maps to a role. If two views
            // share an id, whichever the HashMap yields first wins.
            if (bind.view.getId() == id && bind.type != AdmanViewType.CONTAINER)
                return bind;
        }
        return null;
    }
}
