package com.pelrorio.vast.model;

/**
 * One Ad element of a VAST document; inline is null for an ad without InLine (a wrapper).
 */
public class VASTAd {

    public final String id;
    public final VASTInline inline;

    public VASTAd(String id, VASTInline inline) {
        this.id = id;
        this.inline = inline;
    }
}
