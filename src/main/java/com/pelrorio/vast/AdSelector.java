package com.pelrorio.vast;

import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTMedia;

/**
 * The ad that Adman plays now, and what of it the selector picks.
 */
public class AdSelector {

    public VASTInline ad;
    private final VASTSelector selector = new VASTSelector();

    public VASTSelector getSelector() {
        return selector;
    }

    /**
     * The ad's duration in ms; -1 without an ad.
     */
    public int getDurationIntroduction() {
        return ad == null ? -1 : ad.duration;
    }

    public VASTMedia getMedia(boolean portrait) {
        return ad == null ? null : selector.selectMedia(ad.medias, portrait);
    }

    public VASTCompanion selectCompanion() {
        return ad == null ? null : selector.selectCompanion(ad.companions);
    }

    /**
     * The ad's click-through, else its banner's.
     */
    public String getOpenLink() {
        if (ad == null)
            return null;
        if (ad.videoClicks != null && ad.videoClicks.clickThrough != null && !ad.videoClicks.clickThrough.isEmpty())
            return ad.videoClicks.clickThrough;
        VASTCompanion companion = selectCompanion();
        return companion == null ? null : companion.clickThrough;
    }

    public boolean isVoice() {
        return ad != null && ad.isVoice();
    }

    public boolean isVideo() {
        return ad != null && ad.isVideo();
    }
}
