/*
 * Refreshes cached channel lists from a remote JSON API in the background and announces the result
 * by local broadcast. For each intent it first reloads the glatt and women id lists when their
 * stored version changed. It then refetches the tora, songs, general and category lists, each only
 * when its own conditions call for it. getChannels fills whichever list it is passed and records
 * failures in error fields shared with onHandleIntent. The four lists are then read back from
 * SharedPref, merged, shuffled and stored, and the tora, songs and general lists go out with their
 * error flags.
 */
package services;

import DataBase.DBChannels;

import adapters.SearchAdapter;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import items.ChannelItem;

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

/**
 * IntentService runs onHandleIntent on a worker thread, one intent at a time, so the blocking
 * network calls below do not touch the UI thread.
 */
public class ChannelService extends IntentService {

    /**
     * Action of the result broadcast; the following constants are the extra keys the receiver
     * reads the lists and error flags by.
     */
    public static final String ACTION_CHANNELS = "action_channels";
    public static final String ACTION_TORA_CHANNELS = "toraChannels";
    public static final String ACTION_SONGS_CHANNELS = "songsChannels";
    public static final String ACTION_GENERAL_CHANNELS = "general";
    public static final String ACTION_TORA_ERROR = "toraError";
    public static final String ACTION_SONGS_ERROR = "songsError";
    public static final String ACTION_GENERAL_ERROR = "generalError";
    private String sortBy = null;
    /**
     * Scratch and state fields shared by onHandleIntent and getChannels; title, channelId and
     * similar hold the item currently being parsed.
     */
    private String myChannelBlackList, newGlattOrWormenList, currentGlattOrWormenList, womenArray,
                    currentSearchChannels, newSearchChannels,
                     toraUpdate, songsUpdate, generalUpdate, currentTora, currentSongs, currentGeneral,
                    title, channelId, lastUpdate, totalChannelVideos = "0", line = null;
    private boolean isToraError, isSongsError, isGeneralError, isFemale, isVip, isGlattUser,
                    isSortByChanged, updateSearchArray;
    private DBChannels dbChannels;
    private int isVipChannel;
    private long categoryLoadedTime;
    private ArrayList<ChannelItem> toraArray = new ArrayList<>();
    private ArrayList<ChannelItem> songsArray = new ArrayList<>();
    private ArrayList<ChannelItem> generalArray = new ArrayList<>();
    private ArrayList<ChannelItem> categoryArray = new ArrayList<>();
    /**
     * Read once when the service object is created, not per intent; the glatt block below
     * overwrites it in place.
     */
    private ArrayList<String> glattListArray = SharedPref.getStringArrayList("GlattListArray", null);
    private ArrayList<ChannelItem> allChannelsArray = new ArrayList<>();
    public static ArrayList<ChannelItem> vipChannels = new ArrayList<>();
    /**
     * Eight hours in milliseconds: 8 × 60 × 60 × 1000 = 28,800,000, the maximum age of the cached
     * category list.
     */
    private long eightHours = 28800000L;

    /**
     * One connection, reader and buffer are reused for every request; stringBuilder is emptied
     * with setLength(0) before each read.
     */
    private HttpsURLConnection connection = null;
    private StringBuilder stringBuilder = new StringBuilder();
    private BufferedReader reader = null;
    private URL url = null;

    public ChannelService() {
        super("ChannelService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Lists and error flags are recreated per intent because the same service instance can
        // handle several queued intents, and leftovers would leak into the next broadcast.
        dbChannels = new DBChannels(this);
        toraArray = new ArrayList<>();
        songsArray = new ArrayList<>();
        generalArray = new ArrayList<>();
        categoryArray = new ArrayList<>();
        allChannelsArray = new ArrayList<>();
        isToraError = isSongsError = isGeneralError = false;

        toraUpdate = SharedPref.getString("toraUpdate", null);
        songsUpdate = SharedPref.getString("songsUpdate", null);
        generalUpdate = SharedPref.getString("generalUpdate", null);
        newGlattOrWormenList = SharedPref.getString("newGlattOrWormenList", null);
        myChannelBlackList = SharedPref.getString("myChannelBlackList", null);
        newSearchChannels = SharedPref.getString("newSearchChannels", null);
        updateSearchArray = SharedPref.getBoolean("updateSearchArray", false);

        currentTora = SharedPref.getString("currentTora", null);
        currentSongs = SharedPref.getString("currentSongs", null);
        currentGeneral = SharedPref.getString("currentGeneral", null);
        // Defaults to "0" so that a stored newSearchChannels value differs from it until the
        // category block first records it.
        currentSearchChannels = SharedPref.getString("currentSearchChannels", "0");

        // -1 marks a category list that was never loaded, forcing the category fetch below.
        categoryLoadedTime = SharedPref.getLong("categoryLoadedTime", -1L);
        currentGlattOrWormenList = SharedPref.getString("currentGlattOrWormenList", null);

        womenArray = SharedPref.getString("womenArray", "");
        isFemale = SharedPref.getBoolean("isFemale", false);
        isVip = SharedPref.getBoolean("isVip", false);
        isGlattUser = SharedPref.getBoolean("isGlattUser", false);
        isSortByChanged = SharedPref.getBoolean("isSortByChanged", false);

            // Maps the stored sort choice to query parameters; any other stored value leaves
            // sortBy as it was.
            if (SharedPref.getString("sortBy", "name").equals("name")) {
                sortBy = "sortBy=name&sortDir=asc";
            } else if (SharedPref.getString("sortBy", "name").equals("publishedAt")) {
                sortBy = "sortBy=publishedAt&sortDir=desc";
            } else if (SharedPref.getString("sortBy", "name").equals("random")) {
                sortBy = "sortBy=random";
            }

        // Reload the glatt and women channel lists when their version changed
        if (newGlattOrWormenList == null || !newGlattOrWormenList.equals(currentGlattOrWormenList)) {
                try {
                    // Response must be a JSON array of objects each carrying "channelId"; a
                    // missing key throws JSONException and abandons the rest of this block.
                    connection = (HttpsURLConnection) new URL("https://api.channels.example/new_api/API_TOKEN/GlattList/get?sortBy=id").openConnection();
                    stringBuilder.setLength(0);
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    line = reader.readLine();

                    while (line != null) {
                        stringBuilder.append(line);
                        line = reader.readLine();
                    }

                    JSONArray parentArray = new JSONArray(stringBuilder.toString());

                    // Cleared first so the stored list holds only ids from this response.
                    glattListArray.clear();
                    for (int a = 0; a < parentArray.length(); a++) {
                        channelId = parentArray.getJSONObject(a).getString("channelId");
                        glattListArray.add(channelId);
                    }

                    // Saved before the women request, so if that request fails the new glatt list
                    // stays stored while the version below is not advanced and both lists are
                    // fetched again next run.
                    SharedPref.putStringArrayList("GlattListArray", glattListArray);

                    connection.disconnect();
                    connection = (HttpsURLConnection) new URL("https://api.channels.example/new_api/API_TOKEN/womenList/get?sortBy=id").openConnection();
                    stringBuilder.setLength(0);
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    line = reader.readLine();

                    while (line != null) {
                        stringBuilder.append(line);
                        line = reader.readLine();
                    }

                    womenArray = "";
                    parentArray = new JSONArray(stringBuilder.toString());
                    for (int a = 0; a < parentArray.length(); a++) {
                        channelId = parentArray.getJSONObject(a).getString("channelId");
                        // Builds a comma-joined string such as "a,b," that getChannels checks with
                        // contains.
                        womenArray = womenArray + channelId + ",";
                    }

                    SharedPref.putString("womenArray", womenArray);
                    // Reached only when both requests and parses succeed; any exception skips it.
                    currentGlattOrWormenList = newGlattOrWormenList;
                    SharedPref.putString("currentGlattOrWormenList", currentGlattOrWormenList);

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if(connection != null)
                        connection.disconnect();
                }
        }

        // Example: toraUpdate "5" against currentTora "4" triggers a refetch, as does any sort
        // change, stored error flag, removed channel or search change.
        if (toraUpdate == null
                || !toraUpdate.equals(currentTora)
                || isSortByChanged
                || SharedPref.getBoolean("toraError", false)
                || SearchAdapter.isChannelRemoved
                || updateSearchArray
                ||  !newSearchChannels.equals(currentSearchChannels)) {

            getChannels(
                    "https://api.channels.example/new_api/API_TOKEN/tora/get?",
                    toraArray,
                    "tora",
                    "updateToraBl");
            // The version is recorded whatever the fetch outcome; a failure shows only in
            // isToraError in the broadcast.
            currentTora = toraUpdate;
            SharedPref.putString("currentTora", currentTora);

            // Cached as JSON so later runs that skip the fetch can still read the list at the end
            // of this method.
            SharedPref.putString("toraArray", new Gson().toJson(toraArray));
        }

        if (songsUpdate == null
                || !songsUpdate.equals(currentSongs)
                || isSortByChanged
                || SharedPref.getBoolean("songsError", false)
                || SearchAdapter.isChannelRemoved
                || updateSearchArray
                ||  !newSearchChannels.equals(currentSearchChannels)) {

            getChannels(
                    "https://api.channels.example/new_api/API_TOKEN/songs/get?",
                    songsArray,
                    "songs",
                    "updateSongsBl");
            currentSongs = songsUpdate;
            SharedPref.putString("currentSongs", currentSongs);

            SharedPref.putString("songsArray", new Gson().toJson(songsArray));
        }

        if (generalUpdate == null
                || !generalUpdate.equals(currentGeneral)
                || isSortByChanged
                || SharedPref.getBoolean("generalError", false)
                || SearchAdapter.isChannelRemoved
                || updateSearchArray
                ||  !newSearchChannels.equals(currentSearchChannels)) {

            getChannels(
                    "https://api.channels.example/new_api/API_TOKEN/general/get?",
                    generalArray,
                    "general",
                    "updateGeneralBl");
            currentGeneral = generalUpdate;
            SharedPref.putString("currentGeneral", currentGeneral);

            SharedPref.putString("generalArray", new Gson().toJson(generalArray));
        }

        // Example: a list loaded at time 1,000,000,000 is refetched once the clock reaches
        // 1,028,800,000.
        if (categoryLoadedTime == -1L
                || System.currentTimeMillis() - eightHours >= categoryLoadedTime
                || SearchAdapter.isChannelRemoved
                || updateSearchArray
                ||  !newSearchChannels.equals(currentSearchChannels)) {

            // Empty category means items without their own "mCategory" get "" and, since
            // categoryArray matches none of the error checks, no error flag is set.
            getChannels(
                    "https://api.channels.example/new_api/API_TOKEN/category/get?",
                    categoryArray,
                    "",
                    "updateCategoryBl");
            // Advanced only here, after the tora, songs and general checks have all compared
            // against the old value, so all four lists refetch in the same run when search
            // channels change.
            currentSearchChannels = newSearchChannels;
            SharedPref.putString("currentSearchChannels", currentSearchChannels);

            SharedPref.putString("categoryArray", new Gson().toJson(categoryArray));
            SharedPref.putLong("categoryLoadedTime", System.currentTimeMillis());
            // Static flag is reset only after all four blocks have read it.
            SearchAdapter.isChannelRemoved = false;
        }

        // TypeToken keeps the generic element type so Gson builds ChannelItem objects instead of
        // maps.
        Type listType = new TypeToken<ArrayList<ChannelItem>>(){}.getType();
        // Every list is read back from the cache, so lists skipped in this run come from an
        // earlier run and fetched ones from the writes above.
        toraArray = new Gson().fromJson(SharedPref.getString("toraArray", null), listType);
        songsArray = new Gson().fromJson(SharedPref.getString("songsArray", null), listType);
        generalArray = new Gson().fromJson(SharedPref.getString("generalArray", null), listType);
        categoryArray = new Gson().fromJson(SharedPref.getString("categoryArray", null), listType);

        // Merge order is tora, songs, general, category; a channel present in several lists
        // appears several times.
        allChannelsArray.addAll(toraArray);
        allChannelsArray.addAll(songsArray);
        allChannelsArray.addAll(generalArray);
        allChannelsArray.addAll(categoryArray);

        // Removes glatt ids only when the search array is flagged for update; the break removes at
        // most one entry per id.
        if (updateSearchArray) {
            for (String channelId : glattListArray) {
                for (int count = 0; count < allChannelsArray.size(); count++) {
                    if (allChannelsArray.get(count).getChannelId().equals(channelId)) {
                        allChannelsArray.remove(count);
                        break;
                    }
                }
            }
        }

        // Random order is applied before storing, so each run saves a different ordering.
        Collections.shuffle(allChannelsArray);
        SharedPref.putChannelArrayList("allChannelsArray", allChannelsArray);
        // One-shot flags are cleared only after all lists are processed and stored.
        SharedPref.putBoolean("updateSearchArray", false);
        SharedPref.putBoolean("isSortByChanged", false);

        // The category list is not broadcast; receivers get it only through SharedPref.
        Intent broadcastIntent = new Intent(ACTION_CHANNELS);
        broadcastIntent.putExtra(ACTION_TORA_CHANNELS, toraArray);
        broadcastIntent.putExtra(ACTION_SONGS_CHANNELS, songsArray);
        broadcastIntent.putExtra(ACTION_GENERAL_CHANNELS, generalArray);
        broadcastIntent.putExtra(ACTION_TORA_ERROR, isToraError);
        broadcastIntent.putExtra(ACTION_SONGS_ERROR, isSongsError);
        broadcastIntent.putExtra(ACTION_GENERAL_ERROR, isGeneralError);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Fills arrayList from the given endpoint and sets the error flag for that list when the
     * response is not 200 or the request fails. blacklistFlagKey names a stored flag that controls whether
     * myChannelBlackList filters the channels.
     */
    private void getChannels(String urlLink, ArrayList<ChannelItem> arrayList, String category, String blacklistFlagKey) {
        // Each item's category falls back to the passed category when its own "mCategory" field is
        // missing.
        String mCategory = category;
        // Flag key differs per list, so blacklist filtering can be switched on for each list
        // separately.
        boolean updateBL = SharedPref.getBoolean(blacklistFlagKey, false);

        try {
            // Example: urlLink + "sortBy=name&sortDir=asc&gl=false" for a non-glatt user sorting
            // by name.
            url = new URL(urlLink + sortBy + "&gl=" + isGlattUser);
            connection = (HttpsURLConnection)url.openConnection();

            // A non-200 status sets the flag but does not stop; for error statuses getInputStream
            // then throws IOException, handled below.
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {

                // Identity comparison decides which flag to set, so only the three list fields get
                // flags and categoryArray gets none.
                if(arrayList == toraArray)
                    isToraError = true;

                if(arrayList == songsArray)
                    isSongsError = true;

                if(arrayList == generalArray)
                    isGeneralError = true;
            }

            stringBuilder.setLength(0);
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            line = reader.readLine();

            while (line != null) {
                stringBuilder.append(line);
                line = reader.readLine();
            }

            // Each object needs title, channelId, publishedAt and totalResults; a missing key
            // throws JSONException, ends the loop and keeps the items added so far.
            JSONArray parentArray = new JSONArray(stringBuilder.toString());
            for (int a = 0; a < parentArray.length(); a++) {
                title = parentArray.getJSONObject(a).getString("title");
                channelId = parentArray.getJSONObject(a).getString("channelId");
                lastUpdate = parentArray.getJSONObject(a).getString("publishedAt");
                totalChannelVideos = parentArray.getJSONObject(a).getString("totalResults");

                // isVip is optional and defaults to 0.
                if(parentArray.getJSONObject(a).has("isVip"))
                    isVipChannel = parentArray.getJSONObject(a).getInt("isVip");
                else
                    isVipChannel = 0;

                // Reset for each item so one item's "mCategory" does not carry over to the next.
                mCategory = category;
                try {
                    mCategory = parentArray.getJSONObject(a).getString("mCategory");
                } catch (Exception e) {
                    e.getMessage();
                }

                // Women channels are kept only for female users. Blacklisted ids are dropped only
                // when updateBL is set. contains does substring matching, so an id contained
                // inside another id also matches.
                if((isFemale || !womenArray.contains(channelId))
                        && (myChannelBlackList == null || !updateBL || !myChannelBlackList.contains(channelId))) {

                    // For non-VIP users, channels fetched for general or two other fixed category
                    // names are deleted from the local database yet still added to the list; the
                    // test uses the passed category, not the item's own.
                    if(!isVip && (category.equals("general") || category.equals("תוכניות לילדים") || category.equals("קורסים")))
                        dbChannels.removeByChannelId(channelId);

                    arrayList.add(new ChannelItem(
                            title,
                            channelId,
                            lastUpdate,
                            totalChannelVideos,
                            mCategory,
                            isVipChannel));
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (JSONException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

            // Covers network failures and the IOException from an error status, so a failed list
            // is flagged either way.
            if(arrayList == toraArray)
                isToraError = true;

            if(arrayList == songsArray)
                isSongsError = true;

            if(arrayList == generalArray)
                isGeneralError = true;

        } finally {
            // Runs on every path, including parse errors, so each request's connection is released
            // before the next call reuses the field.
            if(connection != null)
                connection.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
