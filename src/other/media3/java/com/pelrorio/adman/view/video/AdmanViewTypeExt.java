/*
 * Adds video-specific view roles to the AdmanViewType keys, each tagged with the Android View
 * class its bound widget is expected to be.
 */
package com.pelrorio.adman.view.video;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.media3.ui.PlayerView;

import com.pelrorio.adman.view.AdmanViewType;

final public class AdmanViewTypeExt<T extends View> extends AdmanViewType<T> {
	/**
	 * Private, so the five constants below are the only instances this class creates.
	 */
	private AdmanViewTypeExt(final Class<T> cls) {
		super(cls);
	}

	static final public AdmanViewType<ImageView> SUBTITLE_ON = new AdmanViewTypeExt<>(ImageView.class);
	static final public AdmanViewType<ImageView> SUBTITLE_OFF = new AdmanViewTypeExt<>(ImageView.class);
	static final public AdmanViewType<PlayerView> VIDEO_PLAYER_VIEW = new AdmanViewTypeExt<>(PlayerView.class);
	static final public AdmanViewType<ImageView> BLUR_OVERLAY = new AdmanViewTypeExt<>(ImageView.class);
	static final public AdmanViewType<ProgressBar> VIDEO_PROGRESS = new AdmanViewTypeExt<>(ProgressBar.class);
}
