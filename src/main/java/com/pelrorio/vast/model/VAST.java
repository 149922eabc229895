package com.pelrorio.vast.model;

import java.util.List;

/**
 * One loaded VAST response: its ads.
 */
public class VAST {

    public final List<VASTAd> ads;

    public VAST(List<VASTAd> ads) {
        this.ads = ads;
    }
}
