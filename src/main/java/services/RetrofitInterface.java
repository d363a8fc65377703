/*
 * Declares three GET calls to the JSON API, each returning a list decoded by the Gson converter.
 * The paths are relative, so they resolve against the base URL of the Retrofit instance that
 * creates this interface.
 */
package services;

import items.SuggestItem;
import items.UpdateItem;
import items.VideoItem;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface RetrofitInterface {

    @GET("updateKt/get?sortBy=id&sortDir=desc")
    Call<ArrayList<UpdateItem>> getUpdate();

    @GET("search")
    Call<ArrayList<SuggestItem>> getSearchSuggestion(@Query("query") String query);

    @GET("videos/getVideo")
    Call<ArrayList<VideoItem>> getVideo(@Query("videoId") String videoId);
}
