/*
 * Keeps one shared Retrofit instance with a Gson converter and rebuilds it only when get is called
 * with a base URL that differs from the cached one.
 */
package com.evralio.play.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class PanelClient {
    private PanelClient() {}

    /**
     * get replaces this, so callers still holding an older instance keep its previous base URL.
     */
    private static Retrofit retrofit;

    public static Retrofit get(String baseUrl) {
        // rebuild only when the base URL changed
        if (retrofit == null || retrofit.baseUrl() == null
                || !retrofit.baseUrl().toString().equals(baseUrl)) {

            Gson gson = new GsonBuilder().create();
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
        }
        return retrofit;
    }
}
