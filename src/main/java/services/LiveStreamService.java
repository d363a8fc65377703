/*
 * Runs on IntentService's worker thread, handling one intent at a time. It makes an HTTPS GET to
 * the live-stream endpoint, reads the whole body as a JSON array, and builds a LiveStreamItem from
 * five fields of each element. An optional reorder step may follow. The list, possibly empty, then
 * goes out through LocalBroadcastManager, so only receivers inside this app get it. A URL, network
 * or JSON error is logged and stops parsing, and the items built before it are kept.
 */
package services;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import items.LiveStreamItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

import utils.SharedPref;

/**
 * Fetches the live-stream list and broadcasts it on "liveStream". The fixed streams (channelId
 * "fixed") come from the server too. When toShuffleLiveStream is set the other streams are
 * shuffled behind the fixed ones and the flag is cleared. A failed fetch still broadcasts the list
 * built so far, so the tab stops loading.
 */
public class LiveStreamService extends IntentService {

    public static final String ACTION_LIVE_STREAM = "liveStream";
    /**
     * The extra key under which the list is attached to the ACTION_LIVE_STREAM broadcast.
     */
    public static final String ACTION_LIVE_STREAM_CHANNELS = "liveStreamChannels";

    public LiveStreamService() {
        super("LiveStreamService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        ArrayList<LiveStreamItem> liveStreamArray = new ArrayList<>();
        HttpsURLConnection connection = null;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            URL url = new URL("https://videos.example/new_api/token1234/liveStream/get");
            connection = (HttpsURLConnection) url.openConnection();

            // Any status other than 200 skips parsing and the reorder step, so the broadcast
            // carries an empty list.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Lines are joined without their newlines, which does not change how the JSON
                // parses.
                String line = reader.readLine();
                while (line != null) {
                    stringBuilder.append(line);
                    line = reader.readLine();
                }

                JSONArray jsonArray = new JSONArray(stringBuilder.toString());
                for (int i = 0; i < jsonArray.length(); i++) {
                    // getString and getInt throw JSONException when a key is missing. That ends
                    // the loop, and the items already added stay in the list.
                    String channelId = jsonArray.getJSONObject(i).getString("channelId");
                    String videoId = jsonArray.getJSONObject(i).getString("videoId");
                    String title = jsonArray.getJSONObject(i).getString("title");
                    String imgUrl = jsonArray.getJSONObject(i).getString("imgUrl");
                    int isActive = jsonArray.getJSONObject(i).getInt("isActive");

                    liveStreamArray.add(new LiveStreamItem(channelId, videoId, title, imgUrl, isActive));
                }

                if (SharedPref.getBoolean("toShuffleLiveStream", false)) {
                    // The fixed streams stay first, in the server's order.
                    ArrayList<LiveStreamItem> fixedArray = new ArrayList<>();
                    ArrayList<LiveStreamItem> channelsArray = new ArrayList<>();
                    for (LiveStreamItem item : liveStreamArray) {
                        if (item.getChannelId().equals("fixed")) fixedArray.add(item);
                        else channelsArray.add(item);
                    }
                    // For example, the server order F1, A, F2, B becomes F1, F2, then A and B in
                    // random order.
                    Collections.shuffle(channelsArray);

                    liveStreamArray.clear();
                    liveStreamArray.addAll(fixedArray);
                    liveStreamArray.addAll(channelsArray);

                    // The flag is cleared only after a successful fetch has been shuffled. Later
                    // fetches keep the server order until the flag is set again, and a failed
                    // fetch leaves the flag in place for the next run.
                    SharedPref.putBoolean("toShuffleLiveStream", false);
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs whether parsing finished or threw, so the connection is released on every path.
            if (connection != null) connection.disconnect();
        }

        // Comes after the try and finally, so it runs on success and after any caught error alike.
        Intent broadcastIntent = new Intent(ACTION_LIVE_STREAM);
        broadcastIntent.putExtra(ACTION_LIVE_STREAM_CHANNELS, liveStreamArray);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
