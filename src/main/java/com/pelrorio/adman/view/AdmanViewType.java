/*
 * Typed keys for the roles views play in an ad layout: each constant carries the View subclass its
 * view must have, so code that looks views up by key can cast them to T. Keys are told apart by
 * instance, not by class, since equals is not overridden. The constants fall into groups: layout,
 * playback controls and texts, progress and time, skip, voice answers, subtitles, and video.
 */
package com.pelrorio.adman.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;

public class AdmanViewType<T extends View> {
    /**
     * The class a view registered under this key must be an instance of; type.cast can turn a
     * found View into T.
     */
    public final Class<T> type;

    /**
     * Protected, so that a module's own key class (video, Triton) can add keys of its own.
     */
    protected AdmanViewType(Class<T> type) {
        this.type = type;
    }

    /**
     * CONTAINER and BANNER share ViewGroup.class yet remain two distinct keys, because identity,
     * not the class, separates them.
     */
    static public final AdmanViewType<ViewGroup> CONTAINER = new AdmanViewType<>(ViewGroup.class);
    static public final AdmanViewType<ViewGroup> BANNER = new AdmanViewType<>(ViewGroup.class);
    static public final AdmanViewType<View> CLOSE = new AdmanViewType<>(View.class);

    static public final AdmanViewType<View> RESTART = new AdmanViewType<>(View.class);
    static public final AdmanViewType<View> PLAY = new AdmanViewType<>(View.class);
    static public final AdmanViewType<View> PAUSE = new AdmanViewType<>(View.class);
    static public final AdmanViewType<TextView> LEFT = new AdmanViewType<>(TextView.class);
    static public final AdmanViewType<TextView> ABOUT = new AdmanViewType<>(TextView.class);
    static public final AdmanViewType<TextView> TEXT = new AdmanViewType<>(TextView.class);

    static public final AdmanViewType<SeekBar> PROGRESS = new AdmanViewType<>(SeekBar.class);
    static public final AdmanViewType<TextView> TIME = new AdmanViewType<>(TextView.class);
    static public final AdmanViewType<TextView> DURATION = new AdmanViewType<>(TextView.class);

    static public final AdmanViewType<View> SKIP = new AdmanViewType<>(View.class);

    /**
     * Keys for the voice-response controls: the container, the positive and negative answer
     * buttons, the microphone and its progress indicator.
     */
    static public final AdmanViewType<ViewGroup> VOICE_CONTAINER = new AdmanViewType<>(ViewGroup.class);
    static public final AdmanViewType<View> VOICE_POSITIVE = new AdmanViewType<>(View.class);
    static public final AdmanViewType<View> VOICE_NEGATIVE = new AdmanViewType<>(View.class);
    static public final AdmanViewType<View> VOICE_MIC= new AdmanViewType<>(View.class);
    static public final AdmanViewType<View> VOICE_PROGRESS = new AdmanViewType<> (View.class);

    static public final AdmanViewType<ImageView> SUBTITLE_ON = new AdmanViewType<>(ImageView.class);
    static public final AdmanViewType<ImageView> SUBTITLE_OFF = new AdmanViewType<>(ImageView.class);

    /**
     * The key's type is ExoPlayer's PlayerView, so loading this class needs that library on the
     * classpath even when no video is shown.
     */
    public static final AdmanViewType<PlayerView> VIDEO_PLAYER_VIEW = new AdmanViewType<>(PlayerView.class);

    static public final AdmanViewType<ImageView> BLUR_OVERLAY = new AdmanViewType<>(ImageView.class);
    static public final AdmanViewType<ProgressBar> VIDEO_PROGRESS = new AdmanViewType<>(ProgressBar.class);

}
