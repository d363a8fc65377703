/*
 * Fetches the channels of one category over HTTPS on the IntentService worker thread, filters them
 * by saved user settings and sends the result as a local broadcast. Each intent reads the user
 * flags from SharedPref, picks a sort suffix, reads the whole response into a JSON array and turns
 * each entry into a ChannelItem unless a filter skips it. For users flagged isGlattUser, channels
 * whose ids appear in "GlattListArray" are then removed. The broadcast is sent whether or not the
 * request or parse failed, carrying the list, which may be empty, and the error flag.
 */
package services;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import items.ChannelItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

import utils.SharedPref;

public class CategoryService extends IntentService {
    /**
     * Used both as the broadcast action and as the extra key for the channel list.
     */
    public static final String ACTION_CATEGORY= "actionCategory";

    public static final String ACTION_CATEGORY_ERROR = "categoryError";

    /**
     * These fields persist across intents on the same service instance; isCategoryError is reset
     * at the start of each intent.
     */
    private boolean isGlattUser, isCategoryError, isFemale;
    private String myGlattChannels, womenArray;
    /**
     * Overwritten per intent: "name" gives "&sortBy=name&sortDir=asc", "publishedAt" gives
     * "&sortBy=publishedAt&sortDir=desc" and "random" gives "", leaving the server order. Any
     * other saved value leaves the previous value in place.
     */
    private String sortBy = "sortBy=name&sortDir=asc";
    private boolean isVip;
    private int isVipChannel;
    private String mCategory;

    public CategoryService() {
        super("CategoryService");


    }

    @Override
    protected void onHandleIntent(Intent intent) {

        isCategoryError = false;
        isGlattUser = SharedPref.getBoolean("isGlattUser", false);
        isFemale = SharedPref.getBoolean("isFemale", false);
        isVip = SharedPref.getBoolean("isVip", false);
        ArrayList<ChannelItem> channelItems = new ArrayList<>();
        StringBuilder response = new StringBuilder();
        String category = intent.getStringExtra("category");
        womenArray = SharedPref.getString("womenArray", "");
        HttpsURLConnection connection = null;
        myGlattChannels = SharedPref.getString("myChannelBlackList",
                null);

        if (SharedPref.getString("sortBy", "name").equals("name")) {
            sortBy = "&sortBy=name&sortDir=asc";
        } else if (SharedPref.getString("sortBy", "name").equals("publishedAt")) {
            sortBy = "&sortBy=publishedAt&sortDir=desc";
        } else if (SharedPref.getString("sortBy", "name").equals("random")) {
            sortBy = "";
        }

        try {
            URL url = new URL("https://api.example/new_api/YOUR_API_TOKEN/category/get?category=" + category + sortBy);

            try {
                connection = (HttpsURLConnection) url.openConnection();

                // A non-200 status sets the error flag but reading still goes on; if
                // getInputStream then throws, the IOException handler below catches it and the
                // list stays empty.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    isCategoryError = true;

                // Lines are joined with no separator before parsing, which is fine for JSON.
                BufferedReader stream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = stream.readLine();
                while (line != null) {
                    response.append(line);
                    line = stream.readLine();
                }

                JSONArray array = new JSONArray(response.toString());
                // A JSONException on any entry, such as a missing key, ends the loop; items added
                // before it are kept and still broadcast.
                for (int i = 0; i < array.length(); i++) {
                    String name = array.getJSONObject(i).getString("title");
                    String channelId = array.getJSONObject(i).getString("channelId");
                    String channelImg = array.getJSONObject(i).getString("publishedAt");
                    String totalResults = array.getJSONObject(i).getString("totalResults");
                    isVipChannel = array.getJSONObject(i).getInt("isVip");

                    // If "mCategory" is missing, the requested category is used.
                    mCategory = category;
                    try {
                        mCategory = array.getJSONObject(i).getString("mCategory");
                    } catch (Exception e) {
                        e.getMessage();
                    }

                    // Both checks are substring tests on the stored strings: a channelId found
                    // anywhere in the text is skipped.
                    if (!isFemale && womenArray.contains(channelId))
                        continue;

                    if (myGlattChannels != null && myGlattChannels.length() > 0  && myGlattChannels.contains(channelId))
                        continue;

                    // For non-VIP users, VIP recipe channels are skipped, and course and kids
                    // channels are skipped whatever their isVip value.
                    if (!isVip) {
                        if ((isVipChannel == 1 && mCategory.equals("recipes"))) {
                            continue;
                        } else if (mCategory.equals("course")) {
                            continue;
                        } else if (mCategory.equals("kids")) {
                            continue;
                        }
                    }

                    // The item gets the requested category, not mCategory, and 0 as its last
                    // argument.
                    ChannelItem channelItem = new ChannelItem(name, channelId, channelImg, totalResults, category, 0);
                    channelItems.add(channelItem);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs after success or any caught exception, so the connection is closed in every
                // case.
                if (connection != null)
                    connection.disconnect();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (isGlattUser) {
            // Unlike the substring filters above, this removes only exact id matches. With the
            // list [A, B, C] and the entries [B], only B is removed. Removing through the iterator
            // avoids a ConcurrentModificationException during the scan.
            for (String glattChannel : SharedPref.getStringArrayList("GlattListArray", "")) {
                Iterator<ChannelItem> it = channelItems.iterator();
                while (it.hasNext()) {
                    ChannelItem o = it.next();
                    if (o.getChannelId().equals(glattChannel)) {
                        it.remove();
                    }
                }
            }
        }

        // Sent on every path, so listeners always get a reply, even an empty one.
        Intent categoryIntent = new Intent(ACTION_CATEGORY);
        categoryIntent.putExtra(ACTION_CATEGORY, channelItems);
        categoryIntent.putExtra(ACTION_CATEGORY_ERROR, isCategoryError);

        LocalBroadcastManager.getInstance(this).sendBroadcast(categoryIntent);
    }

}
