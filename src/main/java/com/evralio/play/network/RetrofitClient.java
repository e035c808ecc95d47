/*
 * Builds Retrofit service interfaces for a given base URL. Each call creates a fresh OkHttp client
 * and Retrofit instance with the default Gson converter, and nothing is cached.
 */
package com.evralio.play.network;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    public static APIService getApiService(String baseUrl) {
        String finalUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;

        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();

        return new Retrofit.Builder()
                .baseUrl(finalUrl + "/")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(APIService.class);
    }

    /**
     * Cria a interface PanelAPI para a URL base informada.
     */
    public static PanelAPI getPanelApi(String baseUrl) {
        // Same normalization as getApiService; repeated calls build a new client and Retrofit each
        // time.
        String finalUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;

        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();

        return new Retrofit.Builder()
                .baseUrl(finalUrl + "/")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PanelAPI.class);
    }
}
