package com.pelrorio.adman;

public class Const {

    public static final String DOMAIN   = "adserver.example";

    /**
     * Both hosts derive from DOMAIN, so STAT_DOMAIN becomes "xs.adserver.example".
     */
    public static final String STAT_DOMAIN  = "xs." + DOMAIN;
    public static final String AD_DOMAIN    = "x." + DOMAIN;

    /**
     * Base URL for a host: "https://" + domain, unless the system property "adman.server" points
     * both hosts at another server (for example "http://127.0.0.1:8080").
     */
    public static String server(String domain) {
        String server = System.getProperty("adman.server");
        return server != null && !server.isEmpty() ? server : "https://" + domain;
    }

}
