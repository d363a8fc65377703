/*
 * Fetches one page of videos for a channel from a remote JSON endpoint on a background thread and
 * broadcasts the filtered list inside the app. onHandleIntent reads the channel, page and seed
 * video from intent extras and preferences, picks a page size, and builds one of two query URLs
 * depending on whether a "random" extra is present. Each JSON entry becomes a VideoItem unless it
 * is a private or deleted placeholder, the video now playing, or listed in the stored blacklist;
 * random mode also drops vip entries for non-vip users and puts the seed video first. The list and
 * an error flag go out in a single local broadcast. On Android O and later the service first
 * enters the foreground.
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

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velderel.R;

import items.ChannelItem;
import items.VideoItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

import utils.SharedPref;

/**
 * IntentService runs start intents one at a time on one worker thread, so these instance fields
 * are shared across runs and are reset or overwritten at the start of each one.
 */
public class VideoService extends IntentService {
    /**
     * ACTION_VIDEO is both the broadcast action and the extra key for the list; ACTION_VIDEO_ERROR
     * keys the boolean error flag.
     */
    public static final String ACTION_VIDEO = "video";
    public static final String ACTION_VIDEO_ERROR = "videoError";
    public String line, title, videoId, channelId, publishedAt, duration;
    /**
     * videosReuslt is the page size sent as maxResultsForPage, and isWl is the 0 or 1 value sent
     * as wl.
     */
    public int channelPage, vip, wl, isWl, videosReuslt;
    public boolean is7Tablet, firstLoading, isError;
    public String myBlackList;
    public ChannelItem channelItem;
    public ArrayList<VideoItem> videosArrayList = new ArrayList<>();
    public VideoItem videoItem;
    public HttpsURLConnection connection = null, ytApiConnection = null;
    public StringBuilder stringBuilder = new StringBuilder();
    public BufferedReader reader;
    public String random;
    private boolean isFemale, isVip;

    /**
     * IntentService takes this name for its worker thread.
     */
    public VideoService() {
        super("VideoService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The foreground notification is posted before any network work begins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startMyOwnForeground();

        // A new list per intent keeps entries from an earlier run out of this broadcast.
        videosArrayList = new ArrayList<>();
        isError = false;
        channelPage = intent.getIntExtra("channelPage", 1);
        videoItem = (VideoItem) intent.getSerializableExtra("videoItem");
        channelItem = (ChannelItem) intent.getSerializableExtra("channelItem");
        random = intent.getStringExtra("random");
        is7Tablet = SharedPref.getBoolean("is7Tablet", false);
        firstLoading = intent.getBooleanExtra("firstLoading", true);
        // Either the videoItem or the channelItem extra must be non-null, or this line throws
        // NullPointerException.
        channelId = videoItem != null ? videoItem.getChannelId() : channelItem.getChannelId();

        // The blacklist is one string tested with contains, so an id matches wherever it appears
        // inside it as a substring.
        myBlackList = SharedPref.getString("myVideoBlackList", null);
        isFemale = SharedPref.getBoolean("isFemale", false);
        isVip = SharedPref.getBoolean("isVip", false);

        isWl = isFemale ? 1 : 0;//filter channelId for female

        // Phones ask for 15 and 7-inch tablets for 28, one fewer on a first random load because
        // the seed video is added in front; e.g. a phone's first random load requests 14, so the
        // list can reach 15.
        if (is7Tablet) {
            videosReuslt = (firstLoading && random != null) ? 27 : 28;//adding 1 video for channel tablets
        } else {
            videosReuslt = (firstLoading && random != null) ? 14 : 15;//adding 1 video for channel
        }

        if (random == null) {//channel

            String nowChannelUrl = "https://api.channel-host.example/new_api/API_TOKEN/videos/getChannel?channelId=" + channelId + "&pageNum=" + channelPage + "&maxResultsForPage=" + videosReuslt + "&wl=" + isWl;

            try {

                URL channelUrl = new URL(nowChannelUrl);
                connection = (HttpsURLConnection) channelUrl.openConnection();
                // getResponseCode performs the request; for a 4xx or 5xx status getInputStream
                // then throws IOException, which lands in the catch below.
                if (!(connection.getResponseCode() == HttpURLConnection.HTTP_OK))
                    isError = true;

                // The builder is a reused field, so it is emptied before each body is read.
                stringBuilder.setLength(0);
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                // Lines are joined without separators, which is harmless for JSON since line
                // breaks between tokens carry no meaning.
                line = reader.readLine();
                while (line != null) {
                    stringBuilder.append(line);
                    line = reader.readLine();
                }

                // The body must be a top-level JSON array, or JSONException is thrown.
                JSONArray jsonArray = new JSONArray(stringBuilder.toString());

                for (int t = 0; t < jsonArray.length(); t++) {


                    title = jsonArray.getJSONObject(t).getString("title");

                    // These two titles are skipped before other keys are read, so such entries
                    // need not carry them.
                    if (title.equals("Private video") || title.equals("Deleted video")) {

                        continue;
                    }

                    videoId = jsonArray.getJSONObject(t).getString("videoId");
                    channelId = jsonArray.getJSONObject(t).getString("channelId");
                    publishedAt = jsonArray.getJSONObject(t).getString("publishedAt");
                    duration = jsonArray.getJSONObject(t).getString("mDuration");
                    // getInt throws JSONException if vip or wl is missing or not numeric, ending
                    // the loop with the entries added so far kept.
                    vip = jsonArray.getJSONObject(t).getInt("vip");
                    wl = jsonArray.getJSONObject(t).getInt("wl");

                    // videoItem may be null in channel mode; when set, the playing video is left
                    // out.
                    if (videoItem != null)
                        if (videoItem.getVideoId().equals(videoId))//current video
                            continue;

                    if (myBlackList != null) {

                        if (!myBlackList.contains(videoId)) {//isn't in blacklist
                            videosArrayList.add(new VideoItem(title, videoId, channelId, publishedAt, duration, "", vip, wl));
                        }

                    } else {
                        videosArrayList.add(new VideoItem(title, videoId, channelId, publishedAt, duration, "", vip, wl));
                    }

                }


            } catch (MalformedURLException e) {
                // MalformedURLException subclasses IOException but is caught first, so it and
                // JSONException only log and leave isError unchanged.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                isError = true;
            } finally {
                // The finally block disconnects whether the read succeeded or threw.
                if (connection != null)
                    connection.disconnect();
                if (ytApiConnection != null)
                    ytApiConnection.disconnect();
            }

        } else {//just video

            // The random value is not sent to the server; it is only echoed back in the broadcast.
            String channelRandomUrl = "https://api.channel-host.example/new_api/API_TOKEN/videos/getChannel?channelId=" + channelId + "&sortBy=random&pageNum=" + channelPage + "&maxResultsForPage=" + videosReuslt + "&wl=" + isWl;

            try {

                URL channelUrl = new URL(channelRandomUrl);
                connection = (HttpsURLConnection) channelUrl.openConnection();
                if (!(connection.getResponseCode() == HttpURLConnection.HTTP_OK))
                    isError = true;

                stringBuilder.setLength(0);
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                line = reader.readLine();
                while (line != null) {
                    stringBuilder.append(line);
                    line = reader.readLine();
                }

                JSONArray jsonArray = new JSONArray(stringBuilder.toString());

                for (int t = 0; t < jsonArray.length(); t++) {

                    title = jsonArray.getJSONObject(t).getString("title");

                    if (title.equals("Private video") || title.equals("Deleted video")) {

                        continue;
                    }

                    videoId = jsonArray.getJSONObject(t).getString("videoId");
                    channelId = jsonArray.getJSONObject(t).getString("channelId");
                    publishedAt = jsonArray.getJSONObject(t).getString("publishedAt");
                    duration = jsonArray.getJSONObject(t).getString("mDuration");
                    vip = jsonArray.getJSONObject(t).getInt("vip");
                    wl = jsonArray.getJSONObject(t).getInt("wl");

                    // Only random mode hides vip entries from non-vip users; channel mode keeps
                    // them.
                    if (vip == 1 && !isVip)
                        continue;

                    // The seed is added once, at the first entry that passes the title and vip
                    // checks and is not blacklisted, since firstLoading is then cleared; a
                    // blacklisted entry continues before that, so the seed waits for the next
                    // entry, and if every entry is filtered the seed never appears.
                    if (firstLoading) {
                        if (myBlackList != null) {

                            if (myBlackList.contains(videoId)) {//in blacklist, skip this entry
                                continue;
                            } else {
                                videosArrayList.add(videoItem);
                            }

                        } else {
                            videosArrayList.add(videoItem);
                        }

                        firstLoading = false;
                    }

                    //current item
                    if (videoItem.getVideoId().equals(videoId))//current video
                        continue;

                    if (myBlackList != null) {

                        if (!myBlackList.contains(videoId)) {//isn't in blacklist
                            videosArrayList.add(new VideoItem(title, videoId, channelId, publishedAt, duration, "", vip, wl));
                        }

                    } else {
                        videosArrayList.add(new VideoItem(title, videoId, channelId, publishedAt, duration, "", vip, wl));
                    }


                }


            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                isError = true;
            } finally {
                if (connection != null)
                    connection.disconnect();
                if (ytApiConnection != null)
                    ytApiConnection.disconnect();
            }

        }

        // The broadcast goes out even after failures, so receivers should test the error flag
        // rather than rely on an empty list.
        Intent intent1 = new Intent(ACTION_VIDEO);
        intent1.putExtra(ACTION_VIDEO, videosArrayList);
        intent1.putExtra(ACTION_VIDEO_ERROR, isError);
        // "random" is returned only in random mode, letting a receiver tell the two kinds of reply
        // apart.
        if (random != null)
            intent1.putExtra("random", random);

        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent1);

    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {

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
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // startForeground rejects a zero id, so 2 is used.
        startForeground(2, notification);

    }


    /**
     * Only defers to IntentService, which shuts down its worker thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
