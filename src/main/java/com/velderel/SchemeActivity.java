/*
 * Handles a link that opens the app on one video and ends by either launching StablePlayerActivity
 * or finishing. onCreate stores device flags and leaves at once if no serialNumber is saved. It
 * then reads the user flags, starts CheckVersion, and prepares the video id, check URL and Volley
 * queue. When CheckVersion finishes, it either shows a non-cancellable update dialog or calls
 * CheckIfVideoExist. A non-error response there starts LoadVideo, whose result is filtered by the
 * isFemale, glatt and isVip flags before the player opens.
 */
package com.velderel;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import items.VideoItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import services.UserService;

import utils.SharedPref;

public class SchemeActivity extends AppCompatActivity {
    /**
     * id stays null when the link matches none of the patterns, which CheckIfVideoExist treats as
     * a missing video.
     */
    private String id = null,checkUrl;
    private RequestQueue queue;
    /**
     * isGlattList is set on LoadVideo's background thread and read afterwards in its
     * onPostExecute.
     */
    private boolean isGlattUser,isFemale,isGlattList,isVip;
    /**
     * Both version fields are filled by CheckVersion from the same response.
     */
    private int newVersion;
    private String newVersionString;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheme);

        SharedPref.init(this);
        SharedPref.putBoolean("isNewPlayer", true);
        // The tablet flags come from resources and are kept in SharedPref so other screens, such
        // as LikedHistoryActivity, can read them.
        SharedPref.putBoolean("is7Tablet", getResources().getBoolean(R.bool.is7Tablet));
        SharedPref.putBoolean("is10Tablet", getResources().getBoolean(R.bool.is10Tablet));

        // On 7-inch tablets the screen is forced to fullscreen landscape.
        if (SharedPref.getBoolean("is7Tablet", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        //check if registered
        if (SharedPref.getString("serialNumber", null) == null) {
            Toast.makeText(this, "Error occurred", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        UserService.userState(this);

        isGlattUser = SharedPref.getBoolean("isGlattUser",false);
        isFemale = SharedPref.getBoolean("isFemale",false);
        isVip = SharedPref.getBoolean("isVip",false);

        // Started before id, checkUrl and queue are assigned; this works because its
        // onPostExecute, which leads to using them, runs on the main thread after onCreate has
        // returned.
        new CheckVersion().execute();


        // getData() is the URI that launched this activity; its first pattern match becomes the
        // video id.
        id = getIdFromUrl(getIntent().getData().toString());

        checkUrl = "https://media-host.example/new_api/YOUR_API_TOKEN/videos/getVideo?videoId=" + id;
        queue = Volley.newRequestQueue(this);

    }


    /**
     * A lookbehind requires one of several markers, plain or percent-encoded (%2F for '/', %3D for
     * '='), then takes characters up to '#', '&', '?' or a newline; for example
     * "watch?v=abc123&t=5" yields "abc123", and no marker gives null.
     */
    private String getIdFromUrl(String url){

    String pattern = "(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*";
    Pattern compiledPattern = Pattern.compile(pattern);
    Matcher matcher = compiledPattern.matcher(url);
        if(matcher.find()){
            return matcher.group();
        }
        return null;
    }


    /**
     * A null id ends at once with a toast; otherwise a GET whose body starts with {"error": ends
     * the activity, any other body starts LoadVideo, and a Volley error such as a network failure
     * or non-2xx status also ends it.
     */
    private void CheckIfVideoExist() {

        if (id != null) {
            StringRequest stringRequest = new StringRequest(Request.Method.GET, checkUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (response.startsWith("{\"error\":")){
                                Toast.makeText(SchemeActivity.this, "סרטון לא מאושר", Toast.LENGTH_SHORT).show();
                                finish();
                            }else {
                                new LoadVideo().execute("https://media-host.example/new_api/YOUR_API_TOKEN/videos/getVideo?videoId="+id);

                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(SchemeActivity.this, "סרטון לא קיים", Toast.LENGTH_SHORT).show();
                    finish();

                }
            });

            stringRequest.setTag("schemeRequest");
            queue.add(stringRequest);

        } else {

            Toast.makeText(this, "הסרטון לא קיים", Toast.LENGTH_SHORT).show();
            finish();

        }

    }




    /**
     * Downloads the video record and builds a VideoItem from the first array element. It returns
     * null on a non-200 status, an empty array, a private or deleted video, an I/O error or a JSON
     * error.
     */
    public class LoadVideo extends AsyncTask<String,Void,VideoItem>{
        /**
         * Stays empty unless the user is a glatt user, in which case it is loaded from SharedPref
         * on the background thread.
         */
        ArrayList<String> glattListArray = new ArrayList<>();

        @Override
        protected VideoItem doInBackground(String... path) {

            if (isGlattUser){
                glattListArray = SharedPref.getStringArrayList("GlattListArray","");
            }

            String data ="";
            HttpsURLConnection client = null;
            // Every path that reaches the final return has replaced this default item, and every
            // other path returns null.
            VideoItem videoItem = new VideoItem();

            try {
                StringBuilder jsonData = new StringBuilder();

                //URL from the string
                URL url = new URL(path[0]);
                //Creating connection to the URL
                client = (HttpsURLConnection) url.openConnection();

                //Connection Failed
                if(client.getResponseCode() != HttpsURLConnection.HTTP_OK)
                    return null;

                //Reading the Json data from the url
                BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // Lines are joined without separators, which is enough for JSON text.
                String line = reader.readLine();

                //Until no more lines in the document
                while (line != null)
                {
                    jsonData.append(line);
                    line = reader.readLine();
                }

                JSONArray jsonArray;
                //Parse the document as a Json Array
                jsonArray = new JSONArray(jsonData.toString());

                if(jsonArray.length() > 0){

                    // Only the first element is used, and the title is compared exactly against
                    // the two placeholder titles.
                    String title = jsonArray.getJSONObject(0).getString("title");
                    if(!title.equals("Private video") && !title.equals("Deleted video")){

                        data = id;
                        String channelId = jsonArray.getJSONObject(0).getString("channelId");
                        String duration = jsonArray.getJSONObject(0).getString("mDuration");
                        String publishedAt = jsonArray.getJSONObject(0).getString("publishedAt");
                        // getInt throws JSONException when vip or wl is missing or not numeric,
                        // and the task then returns null.
                        int vip = jsonArray.getJSONObject(0).getInt("vip");
                        int wl = jsonArray.getJSONObject(0).getInt("wl");

                        videoItem = new VideoItem(title,data,channelId,publishedAt,duration,"",vip,wl);

                        // A match on any list entry sets the flag; the loop does not break, and
                        // nothing here resets the flag to false.
                        if (isGlattUser){
                            for (String s : glattListArray) {
                                if (channelId.equals(s)) {
                                    isGlattList = true;
                                }
                            }
                        }

                    }else {
                        return null;
                    }

                }else {
                    return null;
                }

            }catch (IOException e)
            {
                e.printStackTrace();
                return null;
            }catch (JSONException e1)
            {
                e1.printStackTrace();
                return null;
            }finally {
                // The finally block runs on the early returns as well, so the connection is
                // released on every path.
                if (client != null)
                    client.disconnect();
            }

            return videoItem;
        }



        @Override
        protected void onPostExecute(VideoItem videoItem) {
            super.onPostExecute(videoItem);
            // A null result ends the activity without a toast.
            if(videoItem==null) {
                finish();
            }else {
                // The checks run in order: women-only videos for non-female users, then the glatt
                // block, then VIP videos for non-VIP users, which finish silently.
                if (videoItem.getWl() == 1 && !isFemale) {
                    Toast.makeText(SchemeActivity.this, "סרטון לנשים בלבד", Toast.LENGTH_LONG).show();
                    finish();
                }else if (isGlattList) {
                    Toast.makeText(SchemeActivity.this, "סרטון לא מאושר למשתמשי סינון גלאט", Toast.LENGTH_LONG).show();
                    finish();
                }else if (videoItem.getVip() == 1 && !isVip) {
                    finish();
                }else {
                    // The player gets the id-bearing VideoItem with click type "single"; finishing
                    // afterwards keeps this screen out of the back stack.
                    Intent intent = new Intent(SchemeActivity.this,StablePlayerActivity.class);
                    intent.putExtra("clickType","single");
                    intent.putExtra("videoItem",videoItem);
                    startActivity(intent);
                    finish();
                }
            }

        }
    }



    /**
     * Fetches a JSON object of update tokens and returns the integer from element 7's "new_token",
     * keeping element 11's token as a string; it returns null on a non-200 status, an I/O error or
     * a JSON error.
     */
    public class CheckVersion extends AsyncTask<Void,Void,Integer> {


        @Override
        protected Integer doInBackground(Void... voids) {

            HttpsURLConnection client = null;
            StringBuilder jsonData = new StringBuilder();
            JSONObject jsonObject;

            try {
                URL url = new URL("https://media-host.example/new_api/YOUR_API_TOKEN/all/getTableTokens");
                //Creating connection to the URL
                client = (HttpsURLConnection) url.openConnection();


                if(client.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                    jsonData.setLength(0);
                    //Reading the Json data from the url
                    BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    String line = reader.readLine();

                    //Until no more lines in the document
                    while (line != null) {
                        jsonData.append(line);
                        line = reader.readLine();
                    }



//        Parse to jsonObject if the Document is a Json Object

                    jsonObject = new JSONObject(jsonData.toString());


                    // getJSONObject(7) throws JSONException when the array has fewer than eight
                    // elements, which leads to a null result.
                    final String newVersionStr = jsonObject.getJSONArray("update_tokens").getJSONObject(7).getString("new_token");
                    newVersionString = jsonObject.getJSONArray("update_tokens").getJSONObject(11).getString("new_token");
                    // The parsed value is stored in the field and also returned to onPostExecute.
                    newVersion = Integer.parseInt(newVersionStr);
                    return newVersion;

                }


            } catch (IOException e1) {
                e1.printStackTrace();
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (client != null)
                    client.disconnect();
            }

            // Reached only when the status code was not 200.
            return null;


        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // If the version check fails, the video check still runs.
            // The dialog cannot be cancelled. The user can only exit or open UpdateActivity.
            if (result != null && result > MainActivity.currentVersion) {

                View dialogView = getLayoutInflater().inflate(R.layout.dialog_update, null);
                AlertDialog updateDialog = new AlertDialog.Builder(SchemeActivity.this)
                        .setView(dialogView).setCancelable(false).create();

                dialogView.findViewById(R.id.tvExit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Exit finishes the activity without dismissing the dialog first.
                        finish();
                    }
                });

                dialogView.findViewById(R.id.tvTutorial).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // UpdateActivity opens over this screen, and the dialog is neither
                        // dismissed nor the activity finished.
                        Intent intent = new Intent(SchemeActivity.this, UpdateActivity.class);
                        startActivity(intent);
                    }
                });

                updateDialog.show();

                // Returning here means CheckIfVideoExist is never called while an update is
                // pending, so no video request is sent.
                return;
            }

        // Reached when the version check failed or the server version is not newer than
        // MainActivity.currentVersion.
        CheckIfVideoExist();
        }
    }
}
