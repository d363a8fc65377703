/*
 * Produces the list of recommended videos and broadcasts it, shuffled, under ACTION_RECOMMENDED.
 * onHandleIntent loads cached state from SharedPref and the favorites database. It refreshes the
 * recommended channel ids through getKtRecommended when their version token changed, then either
 * fetches a new page of videos for those channels or reuses the cached list. Fields such as
 * recommendedChannelArray, connection, reader and stringBuilder are shared with getKtRecommended,
 * which appends into whatever list the caller holds. A fetched non-scroll page is cached in
 * SharedPref, while pages loaded on scroll are only broadcast.
 */
package services;

import DataBase.DBChannels;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import items.VideoItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

import utils.SharedPref;

public class RecommendedService extends IntentService {

    public static final String ACTION_RECOMMENDED= "recommended";
    /**
     * Extra key under which the final list of VideoItem objects travels.
     */
    public static final String ACTION_RECOMMENDED_VIDEOS = "recommendedVideos";
    /**
     * Extra flag sent instead of a list when the server's first line reports no results.
     */
    public static final String ACTION_NO_MORE_RESULTS = "noMoreResults";

    private ArrayList<String> recommendedChannelArray = new ArrayList<>();
    private ArrayList<VideoItem> recommendedArray = new ArrayList<>();
    private String publishedAt, title, channelId, duration, channelName,
            recommendedUpdate,currentRecommended,recommendedChannelString,
            currentRecommendedChannel,newRecommendedChannel;

    /**
     * videosReuslt is the page size sent to the server. previousFavroiteSize and
     * currentFavoriteSize let a change in the number of saved channels force a refetch.
     */
    private int vip, wl, isWl,channelPage,videosReuslt,previousFavroiteSize,currentFavoriteSize;
    private String line = null;
    private boolean is7Tablet,is10Tablet,scrollDownLoading,durationCrash,isFemale;
    private long spTime;
    private URL url;
    private HttpsURLConnection connection = null;
    private BufferedReader reader;
    private StringBuilder stringBuilder = new StringBuilder();
    private DBChannels dbChannels;
    private String myNewChannelsRec = "";

    public RecommendedService() {
        super("RecommendedService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Per-request state is reset first because IntentService handles queued intents on the
        // same instance, and the fields would otherwise carry the previous request's channels and
        // videos.
        dbChannels = new DBChannels(this);
        recommendedChannelArray = new ArrayList<>();
        recommendedArray = new ArrayList<>();
        myNewChannelsRec = "";
        is7Tablet = SharedPref.getBoolean("is7Tablet",false);
        is10Tablet = SharedPref.getBoolean("is10Tablet",false);
        // A 7-inch tablet asks for 21 videos per page; every other device asks for 10.
        videosReuslt = (is7Tablet) ? 21 : 10;
        // channelPage defaults to 1. scrollDownLoading marks a request for a following page.
        channelPage = intent.getIntExtra("channelPage",1);
        scrollDownLoading = intent.getBooleanExtra("scrollDownLoading",false);
        recommendedUpdate = SharedPref.getString("recommendedUpdate",null);
        currentRecommended = SharedPref.getString("currentRecommended",null);
        recommendedChannelString = SharedPref.getString("recommendedChannelString",null);
        // spTime is when the last fetch was recorded, or -1 if none was.
        spTime = SharedPref.getLong("spTime",-1);
        currentFavoriteSize = dbChannels.getAll().size();
        previousFavroiteSize = SharedPref.getInt("previousFavroiteSize",0);
        currentRecommendedChannel = SharedPref.getString("currentRecommendedChannel",null);
        newRecommendedChannel = SharedPref.getString("newRecommendedChannel",null);
        // durationCrash defaults to true, so every call fetches again until one fetch completes
        // its parsing.
        durationCrash = SharedPref.getBoolean("durationCrash", true);

        isFemale = SharedPref.getBoolean("isFemale",false);
        isWl = (isFemale) ? 1 : 0;

        // newRecommendedChannel is the token stored by MainService. A mismatch with the stored
        // copy means the channel list on the server changed.
        if(currentRecommendedChannel == null || !currentRecommendedChannel.equals(newRecommendedChannel)){//need to update recommended channels
            getKtRecommended();
        }

        // Any one of these forces a fetch: the token differs from the last one used, the favorites
        // count changed, a further page is wanted, the error flag is set, eight hours (28,800,000
        // ms) have passed since spTime, or durationCrash is still set. For example, with spTime
        // 1,000,000 and the clock at 29,800,000, 29,800,000 − 28,800,000 = 1,000,000 ≥ spTime, so
        // a fetch runs.
        if(currentRecommended == null || !recommendedUpdate.equals(currentRecommended) || currentFavoriteSize != previousFavroiteSize || scrollDownLoading
                || SharedPref.getBoolean("recommendedError", false) || (System.currentTimeMillis() - 28800000L) >= spTime || durationCrash){

            Type type = new TypeToken<ArrayList<String>>(){}.getType();

            // The list is read back from SharedPref rather than kept from getKtRecommended, so the
            // saved copy is the one used. A missing key yields null.
            recommendedChannelArray = new Gson().fromJson(SharedPref.getString("recommendedChannelArray",null),type);


            // Covers the case where nothing was saved yet. getKtRecommended fills
            // recommendedChannelArray in place and leaves it empty if the server fails.
            if(recommendedChannelArray == null || recommendedChannelArray.size() < 1){//no saved channels, fetch them
                    recommendedChannelArray = new ArrayList<>();
                    getKtRecommended();
            }

            // Ids are joined with a trailing comma, so ["a","b"] becomes "a,b," in the channelId
            // parameter. An empty list sends an empty value.
            for (int i = 0; i < recommendedChannelArray.size(); i++) {
                myNewChannelsRec += recommendedChannelArray.get(i) + ",";
            }



            try {
                url = new URL("https://videos.example/new_api/token1234/videos/getBoth?channelId=" + myNewChannelsRec + "&pageNum=" + channelPage + "&maxResultsForPage=" + videosReuslt + "&wl=" + isWl);
                connection = (HttpsURLConnection) url.openConnection();

                // Errors reuse MainService's extra keys but ride on ACTION_RECOMMENDED, so the
                // recommended receiver handles them.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                    Intent it = new Intent(ACTION_RECOMMENDED);
                    it.putExtra(MainService.ACTION_ERROR, true);
                    it.putExtra(MainService.ACTION_CONNECTION_ERROR, connection.getResponseCode());
                    LocalBroadcastManager.getInstance(RecommendedService.this).sendBroadcast(it);
                    return;
                }

                stringBuilder.setLength(0);
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                line = reader.readLine();
                // Only the first line is checked, so the server's no-results message must arrive
                // on that line.
                if(line.contains("Coudn't find any results")){
                    Intent it = new Intent(ACTION_RECOMMENDED);
                    it.putExtra(ACTION_NO_MORE_RESULTS, true);
                    LocalBroadcastManager.getInstance(RecommendedService.this).sendBroadcast(it);
                    return;
                }

                while (line != null) {
                    stringBuilder.append(line);
                    line = reader.readLine();
                }
                JSONArray jsonArray = new JSONArray(stringBuilder.toString());
                // Each object must carry every field read below. One missing key throws
                // JSONException, which keeps the items already added in recommendedArray and skips
                // all the state updates after the loop.
                for (int i = 0; i < jsonArray.length(); i++) {
                    String videoId = jsonArray.getJSONObject(i).getString("videoId");
                    channelId = jsonArray.getJSONObject(i).getString("channelId");
                    publishedAt = jsonArray.getJSONObject(i).getString("publishedAt");
                    title = jsonArray.getJSONObject(i).getString("title");
                    duration = jsonArray.getJSONObject(i).getString("mDuration");

                    channelName = jsonArray.getJSONObject(i).getString("channelName");
                    vip = jsonArray.getJSONObject(i).getInt("vip");
                    wl = jsonArray.getJSONObject(i).getInt("wl");

                    recommendedArray.add(new VideoItem(title, videoId, channelId, publishedAt, duration, channelName, vip, wl));
                }

                //if reach here no crash - disable durationCrash
                SharedPref.putBoolean("durationCrash", false);

                //set new recommended update to current
                currentRecommended = recommendedUpdate;
                SharedPref.putString("currentRecommended",currentRecommended);
                // Storing the favorites count used here means a later call refetches for this
                // reason only when channels are added or removed.
                previousFavroiteSize = currentFavoriteSize;
                SharedPref.putInt("previousFavroiteSize",previousFavroiteSize);

                // spTime moves only when it is unset or eight hours old, so scroll fetches inside
                // that window do not delay the next full refresh.
                if(spTime == -1 || (System.currentTimeMillis() - 28800000L) >= spTime) {
                    SharedPref.putLong("spTime",System.currentTimeMillis());
                }

                // Scroll pages are not written over the cache, so the cache keeps the list from
                // the last non-scroll fetch.
                if(!scrollDownLoading) {//not loading more on scroll - save recommendedArray
                    SharedPref.putString("recommendedArray", new Gson().toJson(recommendedArray));
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        // For a non-scroll request, the broadcast list comes from SharedPref. That is the page
        // just saved after a successful fetch, or the earlier cache when no fetch ran or it
        // failed. If the key is missing, the in-memory list is kept.
        if(!scrollDownLoading) {
            String recommendedArraJson  = SharedPref.getString("recommendedArray", null);
            Type type = new TypeToken<ArrayList<VideoItem>>(){}.getType();
            if(recommendedArraJson != null)
            recommendedArray = new Gson().fromJson(recommendedArraJson,type);
        }

        // The order is randomized on every call, so the same cached list is shown in a different
        // order each time.
        Collections.shuffle(recommendedArray);
        Intent intent2 = new Intent(ACTION_RECOMMENDED);
        intent2.putExtra(ACTION_RECOMMENDED_VIDEOS, recommendedArray);
        LocalBroadcastManager.getInstance(RecommendedService.this).sendBroadcast(intent2);
    }

    /**
     * Downloads the recommended channel ids, appends them to recommendedChannelArray, saves that
     * list and records newRecommendedChannel as current. On a non-200 reply or an exception,
     * nothing is saved, so the token stays unmatched and the next call tries again.
     */
    private void getKtRecommended() {
        JSONArray jsonArray;

        try {

            url = new URL("https://videos.example/new_api/token1234/recommendedChannels/get?sortBy=id");
            connection = (HttpsURLConnection) url.openConnection();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                return;
            }

            stringBuilder.setLength(0);
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            line = reader.readLine();
            while (line != null) {
                stringBuilder.append(line);
                line = reader.readLine();
            }
            jsonArray = new JSONArray(stringBuilder.toString());
            for (int i = 0; i < jsonArray.length(); i++) {
                String channelId = jsonArray.getJSONObject(i).getString("channelId");
                // Appends to the caller's list; both calls in onHandleIntent pass a freshly
                // created list, so earlier ids are not repeated.
                recommendedChannelArray.add(channelId);
            }


            SharedPref.putString("recommendedChannelArray", new Gson().toJson(recommendedChannelArray));
            currentRecommendedChannel = newRecommendedChannel;
            SharedPref.putString("currentRecommendedChannel", currentRecommendedChannel);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }




}
