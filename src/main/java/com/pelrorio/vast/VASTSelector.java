package com.pelrorio.vast;

import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTMedia;

import java.util.List;

/**
 * Picks what of an ad is played and shown.
 */
public class VASTSelector {

    /**
     * The first media of the asked orientation, else the first one without an orientation (no or
     * square size); null when there is neither.
     */
    public VASTMedia selectMedia(List<VASTMedia> medias, boolean portrait) {
        VASTMedia neutral = null;
        for (VASTMedia media : medias) {
            if (portrait ? media.isPortrait() : media.isLandscape())
                return media;
            if (neutral == null && !media.isPortrait() && !media.isLandscape())
                neutral = media;
        }
        return neutral;
    }

    /**
     * The banner to show: the first companion with an image.
     */
    public VASTCompanion selectCompanion(List<VASTCompanion> companions) {
        if (companions != null) {
            for (VASTCompanion companion : companions) {
                if (companion.url != null && !companion.url.isEmpty())
                    return companion;
            }
        }
        return null;
    }
}
