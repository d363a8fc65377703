/*
 * Builds one shared Retrofit instance for the JSON API on first request and hands that same
 * instance to every later caller.
 */
package services;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkClient {
    private static Retrofit retrofit;
    private static final String BASE_URL = "https://videos.example/new_api/token1234/";


    /**
     * The instance is created lazily and cached in the static field, so its base URL and its
     * 60-second connect, read and write timeouts apply for the life of the process.
     */
    public static Retrofit getRetrofitClient(Context context){
        if (retrofit == null){
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS).build();

             retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create()).build();
        }

        return retrofit;
    }
}
