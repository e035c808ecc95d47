/*
 * Gson model for a series detail reply: an info object with descriptive text, and an episodes
 * object whose keys become map keys, each holding a list of episode entries. The nested classes
 * are static, so Gson can build them without an outer instance.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Series details with episodes grouped by season.
 */
public class SeriesInfo {

    @SerializedName("info")
    private SeriesInfoDetails info;

    /**
     * Keys stay the strings sent in JSON, so sorting them as text puts "10" before "2"; a missing
     * episodes key leaves null.
     */
    @SerializedName("episodes")
    private Map<String, List<Episode>> episodes;

    public SeriesInfoDetails getInfo() {
        return info;
    }

    public Map<String, List<Episode>> getEpisodes() {
        return episodes;
    }

    public static class SeriesInfoDetails {
        @SerializedName("name")
        private String name;

        @SerializedName("cover")
        private String cover;

        @SerializedName("plot")
        private String plot;

        @SerializedName("cast")
        private String cast;

        @SerializedName("director")
        private String director;

        @SerializedName("genre")
        private String genre;

        @SerializedName("rating")
        private String rating;

        public String getName() {
            return name;
        }

        public String getCover() {
            return cover;
        }

        public String getPlot() {
            return plot;
        }

        public String getCast() {
            return cast;
        }
    }

    public static class Episode {
        /**
         * Episode id is a string, not an int like the stream ids in the other models.
         */
        @SerializedName("id")
        private String id;

        @SerializedName("title")
        private String title;

        @SerializedName("container_extension")
        private String containerExtension;

        @SerializedName("episode_num")
        private String episodeNum;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }
}
