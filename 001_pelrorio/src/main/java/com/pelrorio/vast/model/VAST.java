package com.pelrorio.vast.model;

import java.util.List;

/**
 * One loaded VAST response: where it came from, when, and its ads.
 */
public class VAST {

    public final String url;
    public final long time;
    public final List<VASTAd> ads;

    public VAST(String url, long time, List<VASTAd> ads) {
        this.url = url;
        this.time = time;
        this.ads = ads;
    }
}
