/*
 * Holds everything of one InLine ad and carries it across a Parcel. The parser assigns the scalar
 * fields and adds to the final lists and maps. isVoice and isVideo classify the ad by type and
 * media, getTracking supplies the dispatcher with URLs per event, and toVASTInline filters a
 * response down to its InLine ads.
 */
package com.pelrorio.vast.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelrorio.vast.VASTExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An InLine ad: what is played (medias, duration, skip offset), shown (companions, extensions)
 * and tracked (impressions, tracking events, video clicks). The type is Ad@adType.
 */
public class VASTInline implements Parcelable {

    public static final String TYPE_VOICE = "voice";
    public static final String TYPE_VIDEO = "video";

    public String id;
    public String type;
    public String adSystem;
    /** Milliseconds. */
    public int duration;
    public VASTSkipOffset skipoffset;
    public final List<String> impressions = new ArrayList<>();
    public final List<VASTMedia> medias = new ArrayList<>();
    public final List<VASTCompanion> companions = new ArrayList<>();
    /**
     * LinkedHashMap keeps extensions in document order, and writeToParcel writes values() in that
     * order.
     */
    public final Map<String, VASTExtension> extensions = new LinkedHashMap<>();
    /**
     * Keyed by event; the click entry also holds the ClickTracking URLs.
     */
    public final Map<VASTEvent, List<String>> tracking = new HashMap<>();
    public VASTVideoClicks videoClicks;

    public VASTInline() {
    }

    protected VASTInline(Parcel in) {
        id = in.readString();
        type = in.readString();
        adSystem = in.readString();
        duration = in.readInt();
        // Every field must be read in exactly the order writeToParcel writes it.
        skipoffset = in.readParcelable(VASTSkipOffset.class.getClassLoader());
        in.readStringList(impressions);
        in.readTypedList(medias, VASTMedia.CREATOR);
        in.readTypedList(companions, VASTCompanion.CREATOR);
        List<VASTExtension> list = new ArrayList<>();
        in.readTypedList(list, VASTExtension.CREATOR);
        // The map is rebuilt keyed by type, as the parser keys it.
        for (VASTExtension extension : list)
            extensions.put(extension.type, extension);
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        // Bundle keys are the enum names that writeToParcel writes, so valueOf maps them back.
        for (String key : bundle.keySet())
            tracking.put(VASTEvent.valueOf(key), bundle.getStringArrayList(key));
        videoClicks = in.readParcelable(VASTVideoClicks.class.getClassLoader());
    }

    public boolean isVoice() {
        // The match ignores case, so "Voice" counts.
        return TYPE_VOICE.equalsIgnoreCase(type);
    }

    public boolean isVideo() {
        // For example, a null type with a first media of "video/mp4" counts as video; only the
        // first media is checked.
        return TYPE_VIDEO.equalsIgnoreCase(type) || (!medias.isEmpty() && medias.get(0).isVideo());
    }

    public List<String> getTracking(VASTEvent event) {
        List<String> urls = tracking.get(event);
        // A missing event gives a new empty list, so adding to it does not reach the map; an
        // existing list is returned itself.
        return urls == null ? new ArrayList<String>() : urls;
    }

    /**
     * The InLine ads of a response in their order; a new list that the caller may change.
     */
    public static List<VASTInline> toVASTInline(List<VASTAd> ads) {
        List<VASTInline> list = new ArrayList<>();
        if (ads != null) {
            for (VASTAd ad : ads) {
                if (ad.inline != null)
                    list.add(ad.inline);
            }
        }
        return list;
    }

    public static final Creator<VASTInline> CREATOR = new Creator<VASTInline>() {
        @Override
        public VASTInline createFromParcel(Parcel source) {
            return new VASTInline(source);
        }

        @Override
        public VASTInline[] newArray(int size) {
            return new VASTInline[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(adSystem);
        dest.writeInt(duration);
        dest.writeParcelable(skipoffset, flags);
        dest.writeStringList(impressions);
        dest.writeTypedList(medias);
        dest.writeTypedList(companions);
        dest.writeTypedList(new ArrayList<>(extensions.values()));
        Bundle bundle = new Bundle();
        // Tracking goes into a Bundle of string lists keyed by enum name, and each list is copied
        // into an ArrayList first.
        for (Map.Entry<VASTEvent, List<String>> entry : tracking.entrySet())
            bundle.putStringArrayList(entry.getKey().name(), new ArrayList<>(entry.getValue()));
        dest.writeBundle(bundle);
        dest.writeParcelable(videoClicks, flags);
    }

    @Override
    public String toString() {
        return "VASTInline{" + id + ", " + type + ", " + adSystem + "}";
    }
}
