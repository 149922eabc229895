/*
 * Typed keys name each part of an ad view, such as the container, banner, playback buttons, text
 * fields, progress bar and voice controls. Each key carries the Android View class its part must
 * have. The constructor is private and equals is not overridden, so the constants below are the
 * only instances and compare by identity. The generic parameter ties a key to its view type:
 * PROGRESS is an AdmanViewType<SeekBar> whose type field is SeekBar.class.
 */
package com.pelrorio.adman.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public final class AdmanViewType<T extends View> {
    public static final AdmanViewType<ViewGroup> CONTAINER = new AdmanViewType<>(ViewGroup.class);
    public static final AdmanViewType<ViewGroup> BANNER = new AdmanViewType<>(ViewGroup.class);
    public static final AdmanViewType<View> CLOSE = new AdmanViewType<>(View.class);
    public static final AdmanViewType<View> RESTART = new AdmanViewType<>(View.class);
    public static final AdmanViewType<View> PLAY = new AdmanViewType<>(View.class);
    public static final AdmanViewType<View> PAUSE = new AdmanViewType<>(View.class);
    public static final AdmanViewType<TextView> LEFT = new AdmanViewType<>(TextView.class);
    public static final AdmanViewType<TextView> ABOUT = new AdmanViewType<>(TextView.class);
    public static final AdmanViewType<TextView> TEXT = new AdmanViewType<>(TextView.class);
    public static final AdmanViewType<SeekBar> PROGRESS = new AdmanViewType<>(SeekBar.class);
    public static final AdmanViewType<TextView> TIME = new AdmanViewType<>(TextView.class);
    public static final AdmanViewType<TextView> DURATION = new AdmanViewType<>(TextView.class);
    public static final AdmanViewType<View> SKIP = new AdmanViewType<>(View.class);

    /**
     * Controls used only by the voice module.
     */
    public static final AdmanViewType<ViewGroup> VOICE_CONTAINER = new AdmanViewType<>(ViewGroup.class);
    public static final AdmanViewType<View> VOICE_POSITIVE = new AdmanViewType<>(View.class);
    public static final AdmanViewType<View> VOICE_NEGATIVE = new AdmanViewType<>(View.class);
    public static final AdmanViewType<View> VOICE_MIC = new AdmanViewType<>(View.class);
    public static final AdmanViewType<View> VOICE_PROGRESS = new AdmanViewType<>(View.class);

    /**
     * A runtime Class token matching T, so a found view can be checked or cast to the expected
     * type.
     */
    public final Class<T> type;

    private AdmanViewType(Class<T> type) {
        this.type = type;
    }
}
