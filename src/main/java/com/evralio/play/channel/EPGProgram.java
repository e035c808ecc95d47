/*
 * Immutable value object for one guide entry. All four text fields must be non-null when it is
 * built, and copy builds a modified instance. equals and hashCode both use all four fields, so
 * entries behave consistently in sets and as map keys.
 */
package com.evralio.play.channel;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * Immutable model representing a single EPG program entry.
 */
public final class EPGProgram {
    private final String desc;
    private final String endTime;
    private final String start;
    private final String title;

    /**
     * The description defaults to the empty string, never null.
     */
    public EPGProgram(String title, String start, String endTime) {
        this(title, start, endTime, "");
    }

    /**
     * Any null argument throws NullPointerException carrying the field name, for example "title".
     */
    public EPGProgram(String title, String start, String endTime, String desc) {
        this.title = Objects.requireNonNull(title, "title");
        this.start = Objects.requireNonNull(start, "start");
        this.endTime = Objects.requireNonNull(endTime, "endTime");
        this.desc = Objects.requireNonNull(desc, "desc");
    }

    /**
     * Passes a null description, which the four-argument copy treats as keeping the current one.
     */
    public EPGProgram copy(String title, String start, String endTime) {
        return copy(title, start, endTime, null);
    }

    /**
     * Each null argument keeps this entry's value, so copy(null, "21:00", null) changes only the
     * start time; no field can be set to null this way.
     */
    public EPGProgram copy(String title, String start, String endTime, String desc) {
        return new EPGProgram(
                title != null ? title : this.title,
                start != null ? start : this.start,
                endTime != null ? endTime : this.endTime,
                desc != null ? desc : this.desc
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EPGProgram)) return false;
        EPGProgram that = (EPGProgram) o;
        return Objects.equals(title, that.title)
                && Objects.equals(start, that.start)
                && Objects.equals(endTime, that.endTime)
                && Objects.equals(desc, that.desc);
    }

    @NonNull
    public String getDesc() {
        return desc;
    }

    /**
     * @return the program end time (alias for {@link #getEndTime()}).
     */
    @NonNull
    public String getEnd() {
        return endTime;
    }

    @NonNull
    public String getEndTime() {
        return endTime;
    }

    @NonNull
    public String getStart() {
        return start;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, start, endTime, desc);
    }

    @NonNull
    @Override
    public String toString() {
        return "EPGProgram(" +
                "title=" + title +
                ", start=" + start +
                ", endTime=" + endTime +
                ", desc=" + desc +
                ')';
    }
}
