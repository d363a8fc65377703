/*
 * Shows a list of channels that narrows as the user types, and when a search of three or more
 * characters is submitted, fetches matching videos from a remote search endpoint page by page and
 * shows them instead. Typed text goes to SearchAdapter's filter. A submitted query goes through
 * moreResults, which builds the request URL, then getSearchResults, which sends it with Volley,
 * then searchResult, which parses the JSON, drops unwanted items and refreshes VideoAdapter. A
 * scroll listener asks for the next page when the end of the list is reached, and the loading flag
 * keeps this to one request at a time. Public static fields carry the result list, the page number
 * and the visibility state to other screens.
 */
package com.velderel;

import adapters.SearchAdapter;
import adapters.VideoAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import items.VideoItem;

import java.util.ArrayList;

import listeners.MoreResultsListener;
import listeners.RecyclerOnClickListener;
import listeners.RefreshFavorite;
import listeners.SearchListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import services.ChannelService;

import utils.SharedPref;

public class SearchActivity extends AppCompatActivity implements RefreshFavorite, SearchListener, RecyclerOnClickListener, MoreResultsListener, TextWatcher, TextView.OnEditorActionListener{

    private SearchAdapter searchAdapter;
    private EditText etSearch;
    private ImageView ivMyTube, ivClear, ivHamburger, ivSearchOptions;
    private Button btnMoreResults;
    private RecyclerView rvSearch, rvVideos;
    private VideoAdapter videoAdapter;
    /**
     * True once a page of videos is on screen. It is cleared by the clear button, by emptying the
     * text and by a failed first page, and searchResults() and noSearchResults() check it so they
     * don't hide the video list.
     */
    public static boolean isVideoShowing;
    private TextView tvNoResults;
    /**
     * Holds the parsed results of every page loaded so far. A fresh first page replaces it with a
     * new list. It is passed to the player intent and loaded back into the adapter in onResume.
     */
    public static ArrayList<VideoItem> searchResults = new ArrayList<>();
    /**
     * Set to this in onCreate, so the calls made through it end up in this activity's own
     * moreResults.
     */
    private MoreResultsListener moreResultsListener;
    private ProgressBar pbSearching, pbScrolling;
    /**
     * Set at the end of onCreate and cleared in onDestroy only while it still points at that same
     * instance.
     */
    public static Context context;
    private boolean is7Tablet, is10Tablet, isGlattUser, isVip, isFemale;
    /**
     * True after a search is submitted. While it is set, searchResults() leaves the channel list
     * hidden.
     */
    private boolean isSearchClicked;
    /**
     * One-based page number sent in the URL. A new search sets it to 1, a scroll to the end raises
     * it and a network error lowers it again.
     */
    public static int searchResultChannelPage = 1;
    private FrameLayout layoutScrolling;
    /**
     * Stops the scroll listener from starting a second request while one is pending. It is reset
     * on success, on a parse failure past page one and on a network error.
     */
    private boolean loading;
    /**
     * The scroll listener reads gridLayoutManager on tablets and this manager otherwise, so only
     * the one that was set may be used.
     */
    private LinearLayoutManager mLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private int isWl;
    private String query;
    /**
     * While true, every parsed response creates a new VideoAdapter. The first scroll-triggered
     * load sets it false, after which pages are added to the same adapter.
     */
    private boolean firstLoading = true;
    /**
     * Hold the raw spinner labels until the save button turns them into the values stored for
     * requests.
     */
    String categoryChosen, searchDuration, videoDateChosen;
    private ArrayList<String> categoryArray = new ArrayList<>();
    /**
     * Created when the first request is sent, not in onCreate.
     */
    private RequestQueue queue;

    /**
     * Returns null before onCreate finishes and after this instance is destroyed.
     */
    public static Context searchContext(){return context;}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SharedPref must be initialised before any of the reads below.
        SharedPref.init(this);

        // Portrait is locked unless the 7-inch tablet flag is stored.
        if(!SharedPref.getBoolean("is7Tablet", false))
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The theme has to be applied before setContentView so the layout inflates with it.
        if (SharedPref.getBoolean("isNightMode", false))
            this.setTheme(R.style.AppThemeNIGHT);
        else
            this.setTheme(R.style.AppThemeDAY);
        setContentView(R.layout.activity_search);

        is7Tablet = SharedPref.getBoolean("is7Tablet", false);
        is10Tablet = SharedPref.getBoolean("is10Tablet", false);
        isGlattUser = SharedPref.getBoolean("isGlattUser", false);
        isVip = SharedPref.getBoolean("isVip", false);
        isFemale = SharedPref.getBoolean("isFemale", false);
        moreResultsListener = this;
        rvSearch = findViewById(R.id.rvSearch);
        rvVideos = findViewById(R.id.rvVideos);
        layoutScrolling = findViewById(R.id.layoutScrolling);
        pbScrolling = findViewById(R.id.pbScrolling);
        pbSearching = findViewById(R.id.pbSearching);
        rvSearch = findViewById(R.id.rvSearch);
        tvNoResults = findViewById(R.id.tvNoResults);
        btnMoreResults = findViewById(R.id.btnMoreResults);
        etSearch = findViewById(R.id.etSearch);
        ivClear = findViewById(R.id.ivClear);
        ivMyTube = findViewById(R.id.ivMyTube);
        ivHamburger = findViewById(R.id.ivHamburger);
        ivSearchOptions = findViewById(R.id.ivSearchOptions);
        // The shared header is changed for this screen: the logo is hidden, the menu icon becomes
        // a back arrow and the options icon is shown.
        ivMyTube.setVisibility(View.GONE);
        ivHamburger.setImageResource(R.drawable.back_drawable);
        ivSearchOptions.setVisibility(View.VISIBLE);
        etSearch.addTextChangedListener(this);
        etSearch.setOnEditorActionListener(this);

        // Emptying the text also triggers onTextChanged, which resets the channel filter and swaps
        // the icons back.
        ivClear.setOnClickListener(view -> {
            etSearch.setText("");
            isVideoShowing = false;
            isSearchClicked = false;
        });

        ivHamburger.setOnClickListener(view-> finish());

        ivSearchOptions.setOnClickListener(view-> {
            // A new dialog and new spinners are built on every tap, so nothing carries over
            // between openings except what SharedPref stores.
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_search_options, null);
            AlertDialog searchOptionsDialog = new AlertDialog.Builder(this).setView(dialogView).create();

            // Setting the duration spinner
            Spinner spinnerDuration = dialogView.findViewById(R.id.spinnerDuration);
            String[] durationOptions = {"כל הזמנים", "עד 10 דקות", "בין 10 דקות ל-30 דקות", "מעל 30 דקות"};
            ArrayAdapter<CharSequence> spinnerDurationAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, durationOptions);
            spinnerDuration.setAdapter(spinnerDurationAdapter);
            spinnerDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Turns the chosen label into a minute value, in list order "0", "0", "10",
                    // "30", and keeps it in searchDuration.
                    switch (adapterView.getItemAtPosition(position).toString()){
                        case "כל הזמנים":
                            searchDuration = "0";
                            break;
                        case "עד 10 דקות":
                            searchDuration = "0";
                            break;
                        case "בין 10 דקות ל-30 דקות":
                            searchDuration = "10";
                            break;
                        case "מעל 30 דקות":
                            searchDuration = "30";
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });

            // Setting the category spinner
            categoryArray.clear();
            categoryArray.add("כל הקטגוריות");
            categoryArray.add("רבנים");
            categoryArray.add("זמרים");
            categoryArray.add("תוכניות לילדים");
            categoryArray.add("קורסים");
            if (isFemale){
                categoryArray.add("רבניות");
                categoryArray.add("מתכונים");
            }
            categoryArray.add("אמונה ובטחון");
            categoryArray.add("סיפורי צדיקים");
            categoryArray.add("חגים ומועדים");
            categoryArray.add("ימים נוראים");
            categoryArray.add("פרשת שבוע");
            categoryArray.add("הלכה");
            categoryArray.add("תשובה ומוסר");
            categoryArray.add("קצרצרים");
            categoryArray.add("חסידות ברסלב");
            categoryArray.add("חסידות חב\"ד");
            categoryArray.add("פנימיות");
            categoryArray.add("שלום בית");
            categoryArray.add("חינוך ילדים");
            categoryArray.add("דף יומי");
            categoryArray.add("English");
            categoryArray.add("Français");
            categoryArray.add("אלבומים");
            categoryArray.add("סינגלים");
            categoryArray.add("קליפים");
            categoryArray.add("פיוטים");
            categoryArray.add("שירים חסידיים");
            categoryArray.add("שירים שקטים");
            categoryArray.add("סליחות");
            categoryArray.add("שירי נשמה");
            categoryArray.add("אירועים");
            categoryArray.add("הופעות");
            categoryArray.add("שירי ברסלב");
            categoryArray.add("שירי חב\"ד");
            categoryArray.add("שירים באנגלית");
            Spinner spinnerCategory = dialogView.findViewById(R.id.spinnerCategory);
            ArrayAdapter<CharSequence> spinnerCategoryAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, categoryArray);
            spinnerCategory.setAdapter(spinnerCategoryAdapter);
            // Restores the position saved at the last save. categoryChosen gets its value only
            // from the listener below.
            spinnerCategory.setSelection(SharedPref.getInt("chosenCategory", 0));
            spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    categoryChosen = parent.getItemAtPosition(position).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });

            // Setting the video date spinner
            Spinner spinnerVideoDate = dialogView.findViewById(R.id.spinnerVideoDate);
            String[] videoDateOptions = {"המעודכן ביותר", "מהישן לחדש", "אקראי"};
            ArrayAdapter<CharSequence> spinnerVideoDateAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, videoDateOptions);
            spinnerVideoDate.setAdapter(spinnerVideoDateAdapter);
            spinnerVideoDate.setSelection(SharedPref.getInt("chosenVideoDate", 0));
            spinnerVideoDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    videoDateChosen = parent.getItemAtPosition(position).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });

            // The save button
            Button btnSave = dialogView.findViewById(R.id.btnSave);
            // Saves the spinner positions first, so the dialog reopens on the same choices, and
            // then turns the labels into request values.
            btnSave.setOnClickListener(view1 -> {
                SharedPref.putInt("chosenCategory", spinnerCategory.getSelectedItemPosition());
                SharedPref.putInt("chosenVideoDate", spinnerVideoDate.getSelectedItemPosition());

                // Only these two categories get English tokens. Every other category is stored as
                // its displayed label.
                if (categoryChosen.equals("רבנים"))
                    categoryChosen = "tora";
                else if (categoryChosen.equals("זמרים"))
                    categoryChosen = "songs";

                // The three date labels become sort parameters: oldest first gives ascending
                // publishedAt, random gives "random" and newest gives descending publishedAt. The
                // newest check runs after the chain and only matches the label that is still
                // unchanged.
                if (videoDateChosen.equals("מהישן לחדש"))
                    videoDateChosen = "publishedAt&sortDir=asc";
                else if (videoDateChosen.equals("אקראי"))
                    videoDateChosen = "random";

                if (videoDateChosen.equals("המעודכן ביותר"))
                    videoDateChosen = "publishedAt&sortDir=desc";

                // moreResults reads searchVideoDate, falling back to descending publishedAt when
                // nothing has been saved.
                SharedPref.putString("searchCategory", categoryChosen);
                SharedPref.putString("searchVideoDate", videoDateChosen);

                searchOptionsDialog.dismiss();
            });

            // Setting the AlertDialog
            searchOptionsDialog.setOnDismissListener(DialogInterface::dismiss);
            searchOptionsDialog.show();
        });

        // Gives the player screen's shared list a new empty list each time this screen is created.
        StablePlayerActivity.allVideosArrayList = new ArrayList<>();

        // Phones get a single-column list. A 7-inch tablet gets a grid with 3 columns in landscape
        // and 2 in portrait.
        if (!is7Tablet) {
            mLayoutManager = new LinearLayoutManager(this);
            rvVideos.setLayoutManager(mLayoutManager);
        }
        else initOrientationRows(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2);

        rvSearch.setLayoutManager(new LinearLayoutManager(this));
        // The channel list comes from the stored allChannelsArray, and MainActivity's context is
        // cast to RefreshFavorite, so that activity must implement it.
        searchAdapter = new SearchAdapter(this, this, SharedPref.getChannelArrayList("allChannelsArray", null), (RefreshFavorite) MainActivity.getMainActivityContext());
        rvSearch.setAdapter(searchAdapter);

        // rvVideos scrolling listener
        rvVideos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolling can trigger another page.
                if (dy > 0){
                    int currentItems, totalItems;
                    if (is7Tablet || is10Tablet) {
                        currentItems = gridLayoutManager.getChildCount();
                        totalItems = gridLayoutManager.getItemCount();
                    } else {
                        currentItems = mLayoutManager.getChildCount();
                        totalItems = mLayoutManager.getItemCount();
                    }

                    int firstVisibleItems = ((LinearLayoutManager) rvVideos.getLayoutManager()).findFirstVisibleItemPosition();

                    if (!loading) {
                        // Loads when the visible count plus the first visible index reaches the
                        // total. With 50 items, 6 visible and the first visible at 44, 6 + 44 = 50
                        // >= 50, so page 2 is requested. Setting loading first blocks further
                        // triggers until the response arrives.
                        if ((currentItems + firstVisibleItems) >= totalItems) {
                            layoutScrolling.setVisibility(View.VISIBLE);
                            pbScrolling.setVisibility(View.VISIBLE);
                            loading = true;
                            // Clearing firstLoading makes searchResult keep the current adapter
                            // and add the new page to it.
                            firstLoading = false;
                            searchResultChannelPage++;
                            moreResults(query);
                        }
                    }
                }
            }
        });

        context = this;
    }

    // Restarts the channel service when a channel was removed from the search list
    @Override
    protected void onDestroy() {
        // Any queued requests are stopped when the screen goes away.
        super.onDestroy();

        if (SearchAdapter.isChannelRemoved) {
            if(android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, ChannelService.class));
            } else {
                startService(new Intent(this, ChannelService.class));
            }
        }
        if (queue != null) queue.stop();
        // A newer instance may already have replaced context, so it is only cleared if it still
        // refers to this one.
        if (context == this) context = null;
    }

    @Override
    public void videoClicked(VideoItem videoItem, int position) {
        // The player gets the whole result list as well as the clicked item, and
        // VideoAdapter.changePositiontoZero is set before it starts.
        Intent intent = new Intent(this, StablePlayerActivity.class);
        intent.putExtra("clickType", "search");
        intent.putExtra("searchResults", searchResults);
        intent.putExtra("videoItem", videoItem);
        VideoAdapter.changePositiontoZero = true;
        startActivity(intent);
    }

    private void initOrientationRows(int rows){
        // A new grid manager replaces the old one, so the scroll listener always reads the one
        // that is currently attached.
        gridLayoutManager = new GridLayoutManager(this, rows, RecyclerView.VERTICAL, false);
        rvVideos.setLayoutManager(gridLayoutManager);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the grid with 3 columns in landscape or 2 in portrait. Other orientation values
        // leave the layout as it is.
        switch (newConfig.orientation){
            case Configuration.ORIENTATION_LANDSCAPE:
                initOrientationRows(3);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                initOrientationRows(2);
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Focuses the search field and asks the input method to show the keyboard for it.
        etSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }

    @Override
    protected void onResume() {
        // Reloads the adapter from the static list, so returning from the player shows the results
        // as they stand.
        super.onResume();
        if (videoAdapter != null) {
            videoAdapter.clear();
            videoAdapter.addVideos(searchResults);
            videoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Every keystroke filters the channel list. When the text becomes empty, the search state
        // is reset and the options icon comes back in place of the clear icon.
        filter(charSequence.toString());

        if (charSequence.length() > 0) {
            ivClear.setVisibility(View.VISIBLE);
            ivSearchOptions.setVisibility(View.GONE);
        }
        else {
            isVideoShowing = false;
            isSearchClicked = false;
            ivSearchOptions.setVisibility(View.VISIBLE);
            ivClear.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        String query = textView.getText().toString();
        if(query.length() >= 3){
            isSearchClicked = true;
            // A new search starts again from page 1. Both lists and the more-results button stay
            // hidden behind the spinner until searchResult or the error handler runs.
            searchResultChannelPage=1;
            moreResultsListener.moreResults(etSearch.getText().toString());
            rvSearch.setVisibility(View.GONE);
            rvVideos.setVisibility(View.GONE);
            btnMoreResults.setVisibility(View.GONE);
            pbSearching.setVisibility(View.VISIBLE);
        }
        else if(query.length() == 0)
            Toast.makeText(this, "החיפוש ריק", Toast.LENGTH_SHORT).show();
        else Toast.makeText(this, "אין תוצאות", Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void searchResults() {
        if(btnMoreResults.getVisibility() == View.VISIBLE)
            btnMoreResults.setVisibility(View.GONE);

        if (rvSearch.getVisibility() == View.GONE && !isSearchClicked){
            rvSearch.setVisibility(View.VISIBLE);
            isSearchClicked = false;
        }

        if (rvVideos.getVisibility() == View.VISIBLE && !isVideoShowing)
            rvVideos.setVisibility(View.GONE);
    }

    @Override
    public void noSearchResults() {
        if(btnMoreResults.getVisibility() == View.GONE && !isVideoShowing) {
            rvSearch.setVisibility(View.GONE);
            btnMoreResults.setVisibility(View.VISIBLE);
        }

        btnMoreResults.setOnClickListener(view-> {
            searchResultChannelPage=1;
            moreResultsListener.moreResults(etSearch.getText().toString());
            pbSearching.setVisibility(View.VISIBLE);
            btnMoreResults.setVisibility(View.GONE); //hide the button until it's needed
        });
    }

    @Override
    public void moreResults(String query) {
        // The raw query is kept in a field so the scroll listener can ask for later pages of the
        // same search.
        this.query = query;
        isWl = (isFemale) ? 1 : 0;

        String videoDate = SharedPref.getString("searchVideoDate", "publishedAt&sortDir=desc");
        // Encoding keeps spaces and symbols intact in the URL: "a b" becomes "a%20b". gl goes in
        // as "true" or "false" from the boolean, wl as 1 or 0, and pages hold 50 results.
        query = Uri.encode(query);
        String pageUrl = "https://api.example/new_api/YOUR_API_TOKEN/videos/getTitle?title=" + query
                + "&sortBy=" + videoDate + "&searchType=in&maxResultsForPage=50"
                + "&wl=" + isWl + "&gl=" + isGlattUser + "&pageNum=" + searchResultChannelPage;
        getSearchResults(pageUrl);
    }

    /**
     * Parses the response as a JSON array and adds the items that pass the filters to
     * searchResults. Then it shows the video list and sends the whole list to the adapter.
     */
    private void searchResult(String response){
        try{
			JSONArray searchJsonResponse = new JSONArray(response);
			VideoItem videoItem;
            for (int i = 0; i < searchJsonResponse.length(); i++){

                // gets each video from the json and parses it into a video object
                JSONObject videosJson = searchJsonResponse.getJSONObject(i);
                videoItem = GetFromJson(videosJson);

                // skips blacklisted videos and channels, and VIP videos for non-VIP users
                String videoBlackList = SharedPref.getString("myVideoBlackList", null);
                String channelBlackList = SharedPref.getString("myChannelBlackList", null);
                // The blacklist check is a substring match against the stored string, so any id
                // that appears anywhere in it is skipped.
                if (videoBlackList != null){
                    if (videoBlackList.contains(videoItem.getVideoId())) continue;
                }
                if (channelBlackList != null){
                    if (channelBlackList.contains(videoItem.getChannelId())) continue;
                }
                if (videoItem.getVip() == 1 && !isVip) continue;

                searchResults.add(videoItem);
            }

            // Creates a new adapter on the first search and on later first-page searches until a
            // scroll-triggered load clears firstLoading.
            if (firstLoading){
                videoAdapter = new VideoAdapter(this, this, null, true);
                rvVideos.setAdapter(videoAdapter);
            }

            pbSearching.setVisibility(View.GONE);
            rvSearch.setVisibility(View.GONE);
            tvNoResults.setVisibility(View.GONE);
            btnMoreResults.setVisibility(View.GONE);
            rvVideos.setVisibility(View.VISIBLE);
            // On page 1, clearResults empties the adapter before the full list is sent, so it is
            // not shown twice.
            if (searchResultChannelPage == 1) clearResults();
            videoAdapter.notifyFromNormalScreen(searchResults);
            isVideoShowing = true;
            loading = false;
            pbScrolling.setVisibility(View.GONE);
            layoutScrolling.setVisibility(View.GONE);
        }
        catch (JSONException except){
            if (searchResultChannelPage > 1) {
                loading = false;
                pbScrolling.setVisibility(View.GONE);
                layoutScrolling.setVisibility(View.GONE);
                Toast.makeText(SearchActivity.this, "אין תוצאות נוספות", Toast.LENGTH_SHORT).show();
            }
            else {
                pbSearching.setVisibility(View.GONE);
                rvVideos.setVisibility(View.GONE);
                tvNoResults.setVisibility(View.VISIBLE);
                isVideoShowing = false;
                except.printStackTrace();
            }
        }
    }

    /**
     * The null check keeps the filter call from running before the adapter exists.
     */
    public void filter(String text){
        if(searchAdapter != null)
            searchAdapter.getFilter().filter(text);
    }

    /**
     * All seven keys are required, and vip and wl must be integers. Any missing or wrong field
     * throws and searchResult drops the whole page into its catch branch.
     */
    public VideoItem GetFromJson(JSONObject jsonObject) throws JSONException {
        String title = jsonObject.getString("title");
        String videoId = jsonObject.getString("videoId");
        String channelId = jsonObject.getString("channelId");
        String duration = jsonObject.getString("mDuration");
        String publishedAt = jsonObject.getString("publishedAt");
        int vip = jsonObject.getInt("vip");
        int wl = jsonObject.getInt("wl");

        VideoItem videoItem = new VideoItem();
        videoItem.setTitle(title);
        videoItem.setVideoId(videoId);
        videoItem.setChannelId(channelId);
        videoItem.setDuration(duration);
        videoItem.setPublishedAt(publishedAt);
        videoItem.setVip(vip);
        videoItem.setWl(wl);
        return videoItem;
    }

    @Override
    public void onContextMenuClick(VideoItem videoItem, int position, String clickItem) {}

    @Override
    public void clearResults(){
        searchResultChannelPage = 1;
        videoAdapter.clear();
    }

    private void getSearchResults(String url){
        // The queue is built once on MainActivity's context, so it does not depend on this
        // activity, and is stopped when this screen is destroyed.
        if (queue == null) queue = Volley.newRequestQueue(MainActivity.getMainActivityContext());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            // A first page without an "error" key replaces the shared list with a fresh one;
            // later pages are added to it, so the list holds every page the adapter shows. A
            // response with "error" keeps the old list and normally fails JSON array parsing
            // below.
            if (!response.contains("\"error\"") && searchResultChannelPage == 1)
                SearchActivity.searchResults = new ArrayList<>();
            searchResult(response);
        }, error-> {
            // A failed page is asked for again at the next scroll.
            if (searchResultChannelPage > 1) searchResultChannelPage--;
            loading = false;
            pbSearching.setVisibility(View.GONE);
            pbScrolling.setVisibility(View.GONE);
            layoutScrolling.setVisibility(View.GONE);
            Toast.makeText(SearchActivity.this, "לא ניתן להציג את הדף נא לנסות מאוחר יותר", Toast.LENGTH_SHORT).show();
        });
        // The tag lets Volley cancel these requests as a group by tag.
        stringRequest.setTag("searchRequest");
        queue.add(stringRequest);
    }

    @Override
    public void refreshChannelAdapter() {
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public void refreshFavoriteAdapter() {}
}
