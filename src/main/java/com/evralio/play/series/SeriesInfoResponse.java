/*
 * Top-level shape of a series details reply as read by Gson: the series metadata plus its episode
 * lists.
 */
package com.evralio.play.series;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class SeriesInfoResponse {
    @SerializedName("info")
    private SeriesInfo info;

    /**
     * Episodes are grouped under string keys, one list per key. The map itself is null when the
     * reply has no episodes key.
     */
    @SerializedName("episodes")
    private Map<String, List<Episode>> episodes;

    public Map<String, List<Episode>> getEpisodes() {
        return episodes;
    }

    public SeriesInfo getInfo() {
        return info;
    }

    public static class SeriesInfo {
        @SerializedName("name")
        private String name;

        @SerializedName("plot")
        private String plot;

        @SerializedName("cover")
        private String cover;

        public String getCover() {
            return cover;
        }

        public String getName() {
            return name;
        }

        public String getPlot() {
            return plot;
        }
    }
}
