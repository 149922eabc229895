/*
 * Supplies the generic video ad layouts: one map links each view role, such as the play and pause
 * buttons, the mic, the spinner, the subtitle toggles and the player surface, to its resource id,
 * and each build method inflates a layout for the activity with that map.
 */
package com.pelrorio.adman.view.generic.video;

import android.app.Activity;

import com.pelrorio.adman.view.AdmanViewType;
import com.pelrorio.adman.view.IAdmanViewBundle;
import com.pelrorio.adman.view.core.AdmanViewBindFactory;
import com.pelrorio.adman.view.core.AdmanViewBundle;
import com.pelrorio.adman.view.video.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the generic video ad layouts with the player view, blur overlay, spinner and the
 * play/pause, subtitle and mic controls; voice mode uses the portrait layout.
 */
public class DefaultAdmanVideoViewBindFactory extends AdmanViewBindFactory {

    /**
     * This one map is shared by every build, so an entry added or removed here changes the
     * portrait, landscape and voice layouts alike.
     */
    final Map<AdmanViewType, Integer> bindings = new HashMap<AdmanViewType, Integer>() {{
        put(AdmanViewType.BLUR_OVERLAY, R.id.adman_blur_overlay);
        put(AdmanViewType.PLAY, R.id.adman_play);
        put(AdmanViewType.PAUSE, R.id.adman_pause);
        put(AdmanViewType.VOICE_MIC, R.id.adman_mic_active);
        put(AdmanViewType.VIDEO_PROGRESS, R.id.adman_progress);
        put(AdmanViewType.VIDEO_PLAYER_VIEW, R.id.adman_player_view);
        put(AdmanViewType.SUBTITLE_OFF, R.id.adman_subtitles_off);
        put(AdmanViewType.SUBTITLE_ON, R.id.adman_subtitles_on);
    }};

    @Override
    protected IAdmanViewBundle buildPortrait(Activity activity) {
        return AdmanViewBundle.fromLayout(activity, R.layout.adman_video_portrait, bindings);
    }

    @Override
    protected IAdmanViewBundle buildLandscape(Activity activity) {
        return AdmanViewBundle.fromLayout(activity, R.layout.adman_video_landscape, bindings);
    }

    @Override
    protected IAdmanViewBundle buildVoice(Activity activity) {
        // Voice mode inflates the same portrait layout, so edits to that layout affect both modes.
        return AdmanViewBundle.fromLayout(activity, R.layout.adman_video_portrait, bindings);
    }
}
