/*
 * Maps each audio view role to a resource id and passes that one shared map, with a portrait,
 * landscape or voice layout, to AdmanViewBundle.fromLayout, which builds the bundle for the chosen
 * layout.
 */
package com.pelrorio.adman.view.generic;

import android.app.Activity;

import com.pelrorio.adman.view.AdmanViewType;
import com.pelrorio.adman.view.IAdmanViewBundle;
import com.pelrorio.adman.view.R;
import com.pelrorio.adman.view.core.AdmanViewBindFactory;
import com.pelrorio.adman.view.core.AdmanViewBundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the default audio ad layouts (portrait, landscape, voice) with one id per view role;
 * a layout that lacks an id simply leaves that role out.
 */
public class DefaultAdmanViewBindFactory extends AdmanViewBindFactory {

    /**
     * Filled once per factory by an instance initializer on an anonymous HashMap subclass, and
     * shared by all three builds, so a role added here is looked up in every layout.
     */
    final Map<AdmanViewType, Integer> bindings = new HashMap<AdmanViewType, Integer>() {{
        put(AdmanViewType.BANNER, R.id.adman_banner);
        put(AdmanViewType.CLOSE, R.id.adman_close);
        put(AdmanViewType.ABOUT, R.id.adman_about);
        put(AdmanViewType.RESTART, R.id.adman_restart);
        put(AdmanViewType.PLAY, R.id.adman_play);
        put(AdmanViewType.PAUSE, R.id.adman_pause);
        put(AdmanViewType.LEFT, R.id.adman_left);
        put(AdmanViewType.TEXT, R.id.adman_text);
        put(AdmanViewType.PROGRESS, R.id.adman_progress);
        put(AdmanViewType.TIME, R.id.adman_time);
        put(AdmanViewType.DURATION, R.id.adman_duration);
        // The voice roles share the map with the playback roles, so the portrait and landscape
        // builds also look them up.
        put(AdmanViewType.VOICE_CONTAINER, R.id.adman_response_container);
        put(AdmanViewType.VOICE_POSITIVE, R.id.adman_response_positive);
        put(AdmanViewType.VOICE_NEGATIVE, R.id.adman_response_negative);
        put(AdmanViewType.VOICE_MIC, R.id.adman_mic_active);
        put(AdmanViewType.VOICE_PROGRESS, R.id.adman_voice_progress);
    }};

    @Override
    protected IAdmanViewBundle buildPortrait(Activity activity) {
        return AdmanViewBundle.fromLayout(activity, R.layout.adman_portrait, bindings);
    }

    @Override
    protected IAdmanViewBundle buildLandscape(Activity activity) {
        return AdmanViewBundle.fromLayout(activity, R.layout.adman_landscape, bindings);
    }

    @Override
    protected IAdmanViewBundle buildVoice(Activity activity) {
        // This factory has a single voice layout, so every voice bundle comes from it, whatever
        // the orientation.
        return AdmanViewBundle.fromLayout(activity, R.layout.adman_voice_portrait, bindings);
    }
}
