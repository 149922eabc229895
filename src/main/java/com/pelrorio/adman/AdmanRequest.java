package com.pelrorio.adman;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What to ask the ad server for: the site (and optional zone and player) and the ad type. It is
 * Parcelable, so an Intent can carry it to AdmanActivity as the "request" extra.
 */
public class AdmanRequest implements Parcelable {

    public enum Type {
        AUDIO("audio", false),
        VOICE("voice", true),
        VIDEO("video", true);

        /** Sent as the "type" query parameter. */
        public final String value;
        /** The ad needs the voice module, which ends voice and video ads after listening. */
        public final boolean voice;

        Type(String value, boolean voice) {
            this.value = value;
            this.voice = voice;
        }
    }

    public Integer siteId;
    public Integer zoneId;
    public Integer playerId;
    public Type type;

    private AdmanRequest(Builder builder) {
        this.siteId = builder.siteId;
        this.zoneId = builder.zoneId;
        this.playerId = builder.playerId;
        this.type = builder.type == null ? Type.AUDIO : builder.type;
    }

    protected AdmanRequest(Parcel in) {
        this.siteId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.zoneId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.playerId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.type = Type.valueOf(in.readString());
    }

    /**
     * Applies the builder to each request: with allField every field takes the builder's value,
     * otherwise only the fields the builder sets.
     */
    public static void update(AdmanRequest[] requests, Builder params, boolean allField) {
        for (AdmanRequest request : requests) {
            if (allField || params.siteId != null) request.siteId = params.siteId;
            if (allField || params.zoneId != null) request.zoneId = params.zoneId;
            if (allField || params.playerId != null) request.playerId = params.playerId;
            if (params.type != null) request.type = params.type;
        }
    }

    public static class Builder {
        private Integer siteId;
        private Integer zoneId;
        private Integer playerId;
        private Type type;

        public Builder setSiteId(Integer siteId) {
            this.siteId = siteId;
            return this;
        }

        public Builder setZoneId(Integer zoneId) {
            this.zoneId = zoneId;
            return this;
        }

        public Builder setPlayerId(Integer playerId) {
            this.playerId = playerId;
            return this;
        }

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        public AdmanRequest build() {
            return new AdmanRequest(this);
        }
    }

    public static final Creator<AdmanRequest> CREATOR = new Creator<AdmanRequest>() {
        @Override
        public AdmanRequest createFromParcel(Parcel source) {
            return new AdmanRequest(source);
        }

        @Override
        public AdmanRequest[] newArray(int size) {
            return new AdmanRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(siteId);
        dest.writeValue(zoneId);
        dest.writeValue(playerId);
        dest.writeString(type.name());
    }

    @Override
    public String toString() {
        return "AdmanRequest{site " + siteId + ", zone " + zoneId + ", player " + playerId + ", " + type + "}";
    }
}
