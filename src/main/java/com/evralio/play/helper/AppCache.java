/*
 * Shared holder for the loaded movie and series catalogues. getInstance returns one shared
 * instance, and processarECachearDados refills it from freshly fetched lists. The getters return
 * the stored lists themselves, not copies, so a caller holding one sees it emptied and refilled by
 * the next processarECachearDados or clearAll.
 */
package com.evralio.play.helper;

import android.util.Log;

import com.evralio.play.models.SeriesStream;
import com.evralio.play.models.VodStream;

import java.util.ArrayList;
import java.util.List;

public class AppCache {
    private static final String TAG = "AppCache";
    private static AppCache instance;

    private List<VodStream> vodFilmesList = new ArrayList<>();
    private List<VodStream> vodExploreList = new ArrayList<>();
    private List<VodStream> vodAnimesList = new ArrayList<>();
    private List<VodStream> vodKidsList = new ArrayList<>();
    private List<SeriesStream> seriesList = new ArrayList<>();

    private AppCache() {
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot both create an instance.
     */
    public static synchronized AppCache getInstance() {
        if (instance == null) {
            instance = new AppCache();
        }
        return instance;
    }

    public List<SeriesStream> getSeries() {
        return seriesList;
    }

    public List<VodStream> getVodAnimes() {
        return vodAnimesList;
    }

    public List<VodStream> getVodExplore() {
        return vodExploreList;
    }

    public List<VodStream> getVodFilmes() {
        return vodFilmesList;
    }

    public List<VodStream> getVodKids() {
        return vodKidsList;
    }

    public void clearAll() {
        vodFilmesList.clear();
        vodExploreList.clear();
        vodAnimesList.clear();
        vodKidsList.clear();
        seriesList.clear();
    }

    /**
     * Clears everything first, so null for either argument leaves that category empty. Series are
     * added as given; null entries in vodStreams are skipped and the rest go to the films list in
     * their original order.
     */
    public void processarECachearDados(List<VodStream> vodStreams, List<SeriesStream> series) {
        Log.d(TAG, "Iniciando processamento em background...");
        long startTime = System.currentTimeMillis();

        clearAll();

        if (series != null) {
            seriesList.addAll(series);
        }

        if (vodStreams != null) {
            for (int i = 0; i < vodStreams.size(); i++) {
                VodStream vodStream = vodStreams.get(i);
                if (vodStream != null) {
                    vodFilmesList.add(vodStream);
                }
            }
        }

        long endTime = System.currentTimeMillis();
        Log.d(TAG, "Processamento concluído em " + (endTime - startTime) + "ms");
        Log.d(TAG, "Filmes: " + vodFilmesList.size());
        Log.d(TAG, "Animes: " + vodAnimesList.size());
        Log.d(TAG, "Kids: " + vodKidsList.size());
        Log.d(TAG, "Explore: " + vodExploreList.size());
        Log.d(TAG, "Series: " + seriesList.size());
    }
}
