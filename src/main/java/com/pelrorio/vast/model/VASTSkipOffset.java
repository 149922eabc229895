/*
 * Holds a skip offset either in milliseconds or as a percentage, parsed from skipoffset text, and
 * tells whether a playback position has reached it. The parser also uses parseTime for Duration.
 * It crosses a Parcel as two ints.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Linear@skipoffset: a time in milliseconds, or a percentage of the duration ("25%").
 */
public class VASTSkipOffset implements Parcelable {

    public final int value;
    /**
     * When true, value is a percentage of the duration; when false, it is milliseconds.
     */
    public final boolean percent;

    public VASTSkipOffset(int milliseconds) {
        this(milliseconds, false);
    }

    public VASTSkipOffset(int value, boolean percent) {
        this.value = value;
        this.percent = percent;
    }

    protected VASTSkipOffset(Parcel in) {
        // percent is stored as the int 1 or 0.
        this(in.readInt(), in.readInt() != 0);
    }

    /**
     * "HH:MM:SS(.mmm)" or "n%"; null for an empty or unreadable value.
     */
    public static VASTSkipOffset parse(String text) {
        if (text == null || text.trim().isEmpty())
            return null;
        text = text.trim();
        try {
            // "25%" gives value 25 with percent true; "abc%" throws NumberFormatException, which
            // is caught below and gives null.
            if (text.endsWith("%"))
                return new VASTSkipOffset(Integer.parseInt(text.substring(0, text.length() - 1).trim()), true);
            return new VASTSkipOffset(parseTime(text));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * "HH:MM:SS(.mmm)" in milliseconds.
     */
    public static int parseTime(String text) {
        String[] parts = text.trim().split(":");
        double seconds = 0;
        // Each colon part multiplies the running total by 60, so "01:02:03.5" is 3723.5 seconds,
        // or 3723500 ms, and a lone "15" is 15 seconds.
        for (String part : parts)
            seconds = seconds * 60 + Double.parseDouble(part);
        return (int) Math.round(seconds * 1000);
    }

    public static boolean eventHappened(VASTSkipOffset offset, int position, int duration) {
        if (offset == null)
            return false;
        // The check cross-multiplies in long, with no division and no overflow: 25% of 30000 is
        // reached at position 7500, since 7500 * 100 >= 25 * 30000. With a duration of 0 a
        // percentage never counts.
        if (offset.percent)
            return duration > 0 && (long) position * 100 >= (long) offset.value * duration;
        // A millisecond offset ignores the duration.
        return position >= offset.value;
    }

    public static final Creator<VASTSkipOffset> CREATOR = new Creator<VASTSkipOffset>() {
        @Override
        public VASTSkipOffset createFromParcel(Parcel source) {
            return new VASTSkipOffset(source);
        }

        @Override
        public VASTSkipOffset[] newArray(int size) {
            return new VASTSkipOffset[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
        dest.writeInt(percent ? 1 : 0);
    }
}
