/*
 * Builds the video ad's view bundles. Each build method inflates a layout with
 * AdmanViewBundle.fromLayout and passes the same map from view type to view id, so all three
 * bundles look up the same eight roles.
 */
package com.pelrorio.adman.view.video.generic;

import android.app.Activity;

import com.pelrorio.adman.view.AdmanViewType;
import com.pelrorio.adman.view.IAdmanViewBundle;
import com.pelrorio.adman.view.core.AdmanViewBindFactory;
import com.pelrorio.adman.view.core.AdmanViewBundle;
import com.pelrorio.adman.view.video.AdmanViewTypeExt;
import com.pelrorio.adman.view.video.R;

import java.util.HashMap;
import java.util.Map;

public class DefaultAdmanVideoViewBindFactory extends AdmanViewBindFactory {
    /**
     * Filled by an instance initializer in an anonymous HashMap subclass, once for each factory
     * object, and shared by every build method below.
     */
    final Map<AdmanViewType, Integer> bindings = new HashMap<AdmanViewType, Integer>(){{
        put(AdmanViewTypeExt.BLUR_OVERLAY, R.id.adman_blur_overlay);
        put(AdmanViewType.PLAY, R.id.adman_play);
        put(AdmanViewType.PAUSE, R.id.adman_pause);
        put(AdmanViewType.VOICE_MIC, R.id.adman_mic_active);
        put(AdmanViewTypeExt.VIDEO_PROGRESS, R.id.adman_progress);
        put(AdmanViewTypeExt.VIDEO_PLAYER_VIEW, R.id.adman_player_view);
        put(AdmanViewTypeExt.SUBTITLE_OFF, R.id.adman_subtitles_off);
        put(AdmanViewTypeExt.SUBTITLE_ON, R.id.adman_subtitles_on);
    }};

    protected IAdmanViewBundle buildPortrait(Activity activity) {
        return AdmanViewBundle.fromLayout(activity, R.layout.adman_video_portrait, bindings);
    }

    protected IAdmanViewBundle buildLandscape(Activity activity) {
        return AdmanViewBundle.fromLayout(activity, R.layout.adman_video_landscape, bindings);
    }

    /**
     * Voice mode reuses the portrait layout and map, so its bundle has the same views as portrait,
     * including the VOICE_MIC entry.
     */
    protected IAdmanViewBundle buildVoice(Activity activity) {
        return AdmanViewBundle.fromLayout(activity, R.layout.adman_video_portrait, bindings);
    }
}
