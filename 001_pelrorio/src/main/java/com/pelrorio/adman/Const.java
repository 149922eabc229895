package com.pelrorio.adman;

public class Const {

    public static final String DOMAIN   = "adserver.example";

    /**
     * Both hosts derive from DOMAIN, so STAT_DOMAIN becomes "xs.adserver.example".
     */
    public static final String STAT_DOMAIN  = "xs." + DOMAIN;
    public static final String AD_DOMAIN    = "x." + DOMAIN;

}
