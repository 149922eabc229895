package com.pelrorio.adman;

/**
 * Who the ads are for: an id this SDK keeps per installation and the platform's ANDROID_ID.
 */
public class UserId {

    public final String deviceId;
    public final String androidId;

    public UserId(String deviceId, String androidId) {
        this.deviceId = deviceId;
        this.androidId = androidId;
    }

    @Override
    public String toString() {
        return "UserId{device " + deviceId + ", android " + androidId + "}";
    }
}
