/*
 * Holds one series episode, filled in by Gson from the JSON keys named in its annotations, with a
 * nested info object that carries artwork and plot.
 */
package com.evralio.play.series;

import com.google.gson.annotations.SerializedName;

public class Episode {
    @SerializedName("id")
    private String id;

    /**
     * Primitive ints, so a missing key leaves 0 rather than null; the same holds for season.
     */
    @SerializedName("episode_num")
    private int episodeNum;

    @SerializedName("title")
    private String title;

    @SerializedName("container_extension")
    private String containerExtension;

    @SerializedName("info")
    private EpisodeInfo info;

    @SerializedName("season")
    private int season;

    /**
     * Falls back to "mp4" when the JSON has no container extension, so this never returns null.
     */
    public String getContainerExtension() {
        return containerExtension != null ? containerExtension : "mp4";
    }

    public int getEpisodeNum() {
        return episodeNum;
    }

    public String getId() {
        return id;
    }

    public EpisodeInfo getInfo() {
        return info;
    }

    public int getSeason() {
        return season;
    }

    /**
     * A missing title becomes an empty string. id, info and the fields inside info have no such
     * fallback and may be null.
     */
    public String getTitle() {
        return title != null ? title : "";
    }

    public static class EpisodeInfo {
        @SerializedName("movie_image")
        private String image;

        @SerializedName("plot")
        private String plot;

        public String getImage() {
            return image;
        }

        public String getPlot() {
            return plot;
        }
    }
}
