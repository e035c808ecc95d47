/*
 * Retrofit turns each method into a GET against the IPTV server's base URL, with the account's
 * username and password as query parameters. The fixed action in each path picks which list comes
 * back, and Gson maps it onto the model types. Every method returns an unexecuted Call, so the
 * caller chooses between execute() and enqueue().
 */
package com.evralio.play.network;

import com.evralio.play.models.CategoryModel;
import com.evralio.play.models.LiveStream;
import com.evralio.play.models.LoginResponse;
import com.evralio.play.models.SeriesStream;
import com.evralio.play.models.VodStream;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The IPTV server: player_api.php (login and list actions) and xmltv.php.
 */
public interface APIService {

    /**
     * With no action parameter, the same endpoint answers with the login reply.
     */
    @GET("player_api.php")
    Call<LoginResponse> authentication(@Query("username") String user, @Query("password") String pass);

    @GET("player_api.php?action=get_live_categories")
    Call<List<CategoryModel>> getLiveCategories(@Query("username") String user, @Query("password") String pass);

    /**
     * Host passes an empty category id here to fetch every stream for the cache.
     */
    @GET("player_api.php?action=get_live_streams")
    Call<List<LiveStream>> getLiveStreams(@Query("username") String user, @Query("password") String pass,
                                          @Query("category_id") String categoryId);

    @GET("player_api.php?action=get_vod_categories")
    Call<List<CategoryModel>> getVodCategories(@Query("username") String user, @Query("password") String pass);

    @GET("player_api.php?action=get_vod_streams")
    Call<List<VodStream>> getVodStreams(@Query("username") String user, @Query("password") String pass,
                                        @Query("category_id") String categoryId);

    @GET("player_api.php?action=get_series_categories")
    Call<List<CategoryModel>> getSeriesCategories(@Query("username") String user, @Query("password") String pass);

    @GET("player_api.php?action=get_series")
    Call<List<SeriesStream>> getSeries(@Query("username") String user, @Query("password") String pass,
                                       @Query("category_id") String categoryId);

    /**
     * The guide comes back as a raw body because it is XMLTV text. Callers read it with
     * body().string() and hand it to XmltvEpgParser instead of Gson.
     */
    @GET("xmltv.php")
    Call<ResponseBody> getXmlTv(@Query("username") String user, @Query("password") String pass);
}
