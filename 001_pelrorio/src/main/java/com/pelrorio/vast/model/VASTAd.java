package com.pelrorio.vast.model;

/**
 * One Ad element of a VAST document; inline is null for an ad without InLine (a wrapper).
 */
public class VASTAd {

    public final String id;
    public final int sequence;
    public final VASTInline inline;

    public VASTAd(String id, int sequence, VASTInline inline) {
        this.id = id;
        this.sequence = sequence;
        this.inline = inline;
    }
}
