/*
 * Fetches the server's table of update tokens once per start request, stores most of them in
 * SharedPref and tells the app by local broadcast that the step is done. onHandleIntent first
 * promotes the service to the foreground on Android O and above through startMyOwnForeground. It
 * then reads the whole HTTPS response line by line into one string and parses it as JSON. A
 * non-200 status, or a first line containing SQLSTATE, ends the work early with an ACTION_ERROR
 * broadcast. Every other path, including caught exceptions, ends with an ACTION_MAIN broadcast.
 */
package services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velderel.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import utils.SharedPref;

public class MainService extends IntentService {
    public static final String ACTION_MAIN = "main";
    /**
     * Action for failure broadcasts. ACTION_CONNECTION_ERROR and ACTION_SQL_ERROR double as extra
     * keys: the first carries the HTTP status code and the second a true flag. RecommendedService
     * reuses the same keys.
     */
    public static final String ACTION_ERROR = "error";
    public static final String ACTION_CONNECTION_ERROR = "connectionError";
    public static final String ACTION_SQL_ERROR = "SqlError";


    /**
     * Hold the tokens parsed by the latest onHandleIntent call before they are copied into
     * SharedPref.
     */
    private String toraUpdate, songsUpdate, generalUpdate,recommendedUpdate,newVersion,optionalNewVersion,
            newFaq,newRecommendedChannel,newGlattOrWormenList,newSearchChannels;

    public MainService() {
        super("MainService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs before any network work, so the notification is up while the request is in
        // progress; below O no foreground notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }

        HttpsURLConnection connection = null;
        URL url;
        BufferedReader reader = null;
        StringBuilder stringBuilder = new StringBuilder();
        String line;


        try {
            url = new URL("https://videos.example/new_api/token1234/all/getTableTokens");
            connection = (HttpsURLConnection) url.openConnection();

            // Any status other than 200 skips reading the body and sends the code itself in the
            // error broadcast, for example ACTION_CONNECTION_ERROR=500 for a 500 reply.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Intent it = new Intent(ACTION_ERROR);
                it.putExtra("error", true);
                it.putExtra(ACTION_CONNECTION_ERROR, connection.getResponseCode());
                LocalBroadcastManager.getInstance(MainService.this).sendBroadcast(it);
                return;
            }

            stringBuilder.setLength(0);
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            line = reader.readLine();
            if (line.contains("SQLSTATE")) {  // server returned an SQL error
                Intent it = new Intent(ACTION_ERROR);
                it.putExtra("error", true);
                it.putExtra(ACTION_SQL_ERROR, true);
                LocalBroadcastManager.getInstance(MainService.this).sendBroadcast(it);
                return;
            }
            // The first line was already consumed by the SQL check, so the loop appends it before
            // reading on. Line breaks are dropped, which JSON parsing tolerates.
            while (line != null) {
                stringBuilder.append(line);
                line = reader.readLine();
            }
            JSONObject jsonObject = new JSONObject(stringBuilder.toString());
             // Tokens are picked by fixed position in update_tokens, so the server must keep that
             // order: index 0 goes to toraUpdate, 1 to songsUpdate, 2 to generalUpdate, 6 to
             // recommendedUpdate, and so on. A shorter array throws JSONException before any value
             // is saved.
             toraUpdate = jsonObject.getJSONArray("update_tokens").getJSONObject(0).getString("new_token");
             songsUpdate = jsonObject.getJSONArray("update_tokens").getJSONObject(1).getString("new_token");
             generalUpdate = jsonObject.getJSONArray("update_tokens").getJSONObject(2).getString("new_token");
            recommendedUpdate = jsonObject.getJSONArray("update_tokens").getJSONObject(6).getString("new_token");
            newVersion = jsonObject.getJSONArray("update_tokens").getJSONObject(7).getString("new_token");
            optionalNewVersion = jsonObject.getJSONArray("update_tokens").getJSONObject(8).getString("new_token");
            newFaq= jsonObject.getJSONArray("update_tokens").getJSONObject(9).getString("new_token");
            newRecommendedChannel = jsonObject.getJSONArray("update_tokens").getJSONObject(10).getString("new_token");
            newGlattOrWormenList= jsonObject.getJSONArray("update_tokens").getJSONObject(12).getString("new_token");
            newSearchChannels = jsonObject.getJSONArray("update_tokens").getJSONObject(13).getString("new_token");

            //save on SP
            SharedPref.putString("toraUpdate", toraUpdate);
            SharedPref.putString("songsUpdate", songsUpdate);
            SharedPref.putString("generalUpdate", generalUpdate);
            SharedPref.putString("recommendedUpdate", recommendedUpdate);
            SharedPref.putString("optionalNewVersion", optionalNewVersion);
            SharedPref.putString("newFaq", newFaq);
            SharedPref.putString("newRecommendedChannel", newRecommendedChannel);
            SharedPref.putString("newGlattOrWormenList", newGlattOrWormenList);
            SharedPref.putString("newSearchChannels", newSearchChannels);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Running in finally releases the connection on every exit, including the early
            // returns after an error broadcast.
            if (connection != null) connection.disconnect();
        }
        //data sent
        Intent intent2 = new Intent(ACTION_MAIN);
        LocalBroadcastManager.getInstance(MainService.this).sendBroadcast(intent2);
    }

    /**
     * Creates the notification channel on every call; creating a channel with an existing id does
     * not add a second one. It then promotes the service with notification id 2. IMPORTANCE_NONE
     * keeps the channel silent.
     */
    private void startMyOwnForeground(){
        String NOTIFICATION_CHANNEL_ID = "com.velderel";
        String channelName = "Kosher Tube Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("טוען נתונים...")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
        startForeground(2, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
