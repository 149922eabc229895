/*
 * Adds video roles to the base set of view types, each paired with the widget class that role
 * expects. The private constructor means the constants below are the only instances of this class.
 */
package com.pelrorio.adman.view.video;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ui.PlayerView;
import com.pelrorio.adman.view.AdmanViewType;

public final class AdmanViewTypeExt<T extends View> extends AdmanViewType<T>{
    private AdmanViewTypeExt(Class<T> _class) {
        super(_class);
    }

    public final static AdmanViewType<ImageView> SUBTITLE_ON = new AdmanViewTypeExt<>(ImageView.class);
    /**
     * Distinct from SUBTITLE_ON even though both carry ImageView.class, so the two toggle icons
     * can hold separate entries in a binding map.
     */
    public final static AdmanViewType<ImageView> SUBTITLE_OFF = new AdmanViewTypeExt<>(ImageView.class);
    public final static AdmanViewType<PlayerView> VIDEO_PLAYER_VIEW = new AdmanViewTypeExt<>(PlayerView.class);
    public final static AdmanViewType<ImageView> BLUR_OVERLAY = new AdmanViewTypeExt<>(ImageView.class);
    public final static AdmanViewType<ProgressBar> VIDEO_PROGRESS = new AdmanViewTypeExt<>(ProgressBar.class);
}
