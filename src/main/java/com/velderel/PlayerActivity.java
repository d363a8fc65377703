/*
 * Plays one video at a time in an embedded web player page inside a WebView, and lists the other
 * videos of the same source below it. The activity drives the player by injecting JavaScript
 * through loadUrl. Injected scripts report the paused, seeking, ended and current-time state back
 * through the HtmlViewer bridge, which writes them into activity fields. A 50 ms polling runnable
 * and the WebViewClient's per-resource callback read those fields to move on to the next video.
 * Video batches arrive as local "video" broadcasts from a VideoService, which is started with
 * extras chosen by the launch clickType, and scrolling to the list end asks for the next page. The
 * static VideoAdapter.currentPosition is the index into allVideosArrayList that both this activity
 * and the adapter use for the playing item.
 */
package com.velderel;

import DataBase.DBChannels;
import DataBase.DBVideos;

import adapters.VideoAdapter;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import items.AdItem;
import items.ChannelItem;
import items.VideoItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import listeners.RecyclerOnClickListener;
import listeners.RefreshFavorite;

import org.json.JSONArray;
import org.json.JSONException;

import services.TimerService;

import utils.SharedPref;

/**
 * Acts as its own listener three ways: seek-bar callbacks for the shutdown-timer dialog, list item
 * clicks from the adapter, and clicks on the header buttons and option-sheet rows.
 */
public class PlayerActivity extends AppCompatActivity implements CircularSeekBar.OnCircularSeekBarChangeListener, RecyclerOnClickListener, View.OnClickListener {
    private WebView webView;
    /**
     * Both values are in seconds. newCurrentTime is filled by the JavaScript bridge and
     * newDuration by initPlayer; onBackPressed and the end check in onLoadResource compare them.
     */
    public int newCurrentTime = 0, newDuration = 0;
    /**
     * Blocks a second page request while one is in flight. The scroll listener sets it, and the
     * receiver clears it only when a later page arrives with videos, so an empty page leaves
     * paging stopped.
     */
    boolean loading = false;
    private ArrayList<VideoItem> videosArrayList;
    boolean isTabletLandscape = false;
    /**
     * shouldLoadJavascripts is set on each page start and cleared once the playback stats request
     * is seen. isTabletLandscape records the orientation on entering fullscreen so that leaving
     * fullscreen can restore it.
     */
    private boolean isFullScreen, isSchemeClick, shouldLoadJavascripts = true, isLiveStreamFullScreen = false, wvLoadingFinished = false, is10Tablet, is7Tablet, isKidsMode;
    private boolean isShutdownServiceRunning = false;
    /**
     * Registered in onCreate for the "video" action and unregistered in onDestroy.
     */
    private OldVideoReceiver videoReceiver;
    private RecyclerView rvVideos;
    /**
     * Written from the JavaScript bridge and read by the touch listener 170 ms after the finger
     * lifts.
     */
    public boolean isSeeking, isPaused;
    private LinearLayout contHeader, contFullscreen, contOption;
    private RelativeLayout content, contPlayer;
    private ImageView ivChannelImage, ivStarred, ivAdImage, ivFullscreen;
    private TextView tv, tvAdTitle, tvVideoTitle, tvTimer;
    public boolean isRegistered;
    private String url, newUA, clickType, mPlaylistName;
    private VideoAdapter videoAdapter;
    private ProgressBar pbScrolling, pbLoading, pbPlayer;
    private GridLayoutManager gridLayoutManager;
    private FrameLayout layoutScrolling, flVip;
    private RecyclerView.LayoutManager mLayoutManager;
    private BottomSheetDialog optionDialog;
    private View optionsSheetView, viewBackground;
    private RefreshFavorite refreshFavorite;
    private Context context;
    private Runnable runnableHideController, runnableCheckIfPlaying;
    /**
     * True from the first ACTION_MOVE until ACTION_UP, and it holds back the time-based end check
     * in onLoadResource while the user drags on the player.
     */
    private boolean isScreenTouching;
    private ChannelItem channelItem;
    private ArrayList<AdItem> adArray;
    /**
     * Resume point in seconds, read from SharedPref under the video id and passed as the embed
     * start parameter.
     */
    private long videoLastTime = 0;
    /**
     * The player container's params before any fullscreen change, captured in onCreate and put
     * back by changeToNormalView.
     */
    private ViewGroup.LayoutParams contPlayerParams;
    /**
     * Page counter for the VideoService. It starts at 1 and is incremented before each request, so
     * the first scroll request asks for page 2.
     */
    private int channelPage = 1;
    private ArrayList<VideoItem> searchResults = new ArrayList<>();
    /**
     * The list changeVideo indexes with VideoAdapter.currentPosition. Search and playlist launches
     * replace it with their own list, and every broadcast batch is appended to it.
     */
    private ArrayList<VideoItem> allVideosArrayList = new ArrayList<>();
    private VideoItem videoItem;
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * every runnable posted here runs on the UI thread.
     */
    private Handler handler = new Handler();
    private CircularSeekBar circularSeekBar;
    private DBChannels dbChannels;
    /**
     * isEnded comes from the bridge. checkIfEnd guards changeVideo against firing twice for one
     * ending and is re-armed 2500 ms after each change. firstLoading stays true until the receiver
     * applies its first batch.
     */
    private boolean isEnded, isShuffle, firstLoading = true, checkIfEnd = true, checkFinish = true, clickedFromAd = false;
    boolean isFavoriteOrHistoryScrolling = false;
    private long lastVideoFinish = 0;
    private int position = 0;
    /**
     * Video store used by initHeader to record each video that is shown.
     */
    private DBVideos dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before setContentView, otherwise the inflated views would not
        // pick up the day or night style.
        super.onCreate(savedInstanceState);
        if (SharedPref.getBoolean("isNightMode", false))
            setTheme(R.style.AppThemeNIGHT);
        else
            setTheme(R.style.AppThemeDAY);
        setContentView(R.layout.activity_player);
        // Binds every view field. The listeners and layout params below depend on these views, so
        // this call must stay right after setContentView.
        variables();

        contFullscreen.setOnClickListener(this);
        contOption.setOnClickListener(this);
        ivChannelImage.setOnClickListener(this);

        dbChannels = new DBChannels(this);
        // Saved before anything can switch to fullscreen, so these are the normal-size params.
        contPlayerParams = contPlayer.getLayoutParams();

        // The option sheet is inflated once here and reused by options() on every open.
        optionsSheetView = getLayoutInflater().inflate(R.layout.popup_player_option, null);
        optionDialog = new BottomSheetDialog(this);
        optionDialog.setContentView(optionsSheetView);

        is7Tablet = SharedPref.getBoolean("is7Tablet", false);
        is10Tablet = SharedPref.getBoolean("is10Tablet", false);
        isRegistered = SharedPref.getBoolean("isRegistered", false);

        videoReceiver = new OldVideoReceiver();
        // Batches from VideoService are delivered through this receiver. Registration happens
        // before the service is started below, so the first batch is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(videoReceiver, new IntentFilter("video"));

        // Sent with every request the WebView makes, so the page is served with this desktop-style
        // agent string.
        newUA = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0";

        webView.getSettings().setUserAgentString(newUA);
        webView.getSettings().setJavaScriptEnabled(true);
        // Makes MyJavaScriptInterface callable from page scripts under the name HtmlViewer. Every
        // status query injected below depends on that name.
        webView.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer");
        // From API 17 on, this lets the embed's autoplay start without a user tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new YoutubeWebViewClient());
        // On each touch event the page is asked whether the video element is seeking. After the
        // finger lifts, the listener waits for the answer before it decides whether to show or
        // hide the controls.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                webView.loadUrl("javascript:HtmlViewer.isSeeking(document.getElementsByClassName(\"video-stream\")[0].seeking);");
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                    isScreenTouching = true;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    isScreenTouching = false;
                    // The 170 ms delay gives the asynchronous bridge calls time to update
                    // isSeeking and isPaused before they are read.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isKidsMode)
                                return;
                            // A tap that landed during a seek clicks the play button and hides the
                            // controls. A paused video keeps its controls up by cancelling the
                            // pending hide.
                            if (isSeeking) {
                                webView.loadUrl("javascript:document.getElementsByClassName('ytp-play-button')[0].click();");
                                hideController();
                            } else {
                                if (isPaused) {
                                    displayController();
                                    handler.removeCallbacks(runnableHideController);
                                } else
                                    hideController();
                            }
                        }
                    }, 170);
                }
                // Returning true in kids mode consumes the event, so the WebView itself gets no
                // touches while the child is watching.
                return isKidsMode;
            }
        });
        // Consuming the long click keeps the WebView from starting text selection or its own
        // long-press handling.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        hideController();

        videoAdapter = new VideoAdapter(this, this, getIntent().getStringExtra("playlistKey"), false);
        // Phones get a single-column list. Tablets get a grid, with three columns when the 10-inch
        // flag is set and two otherwise.
        if (!is7Tablet) {
            mLayoutManager = new LinearLayoutManager(this);
            rvVideos.setLayoutManager(mLayoutManager);
        } else {
            if (is10Tablet) {
                gridLayoutManager = new GridLayoutManager(this, 3);
            } else {
                gridLayoutManager = new GridLayoutManager(this, 2);
            }
            gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
            rvVideos.setLayoutManager(gridLayoutManager);
        }

        clickType = getIntent().getStringExtra("clickType");
        searchResults = (ArrayList<VideoItem>) getIntent().getSerializableExtra("searchResults");
        videoItem = (VideoItem) getIntent().getSerializableExtra("videoItem");
        channelItem = (ChannelItem) getIntent().getSerializableExtra("channelItem");
        // Picks where the list comes from. "single" and "channel" let the service fetch and
        // broadcast it, "search" and "playlist" already carry a full list, and "history" and
        // "favorite" first resolve the channel in OldGetChannelItemTask, which then starts the
        // service.
        if (clickType != null) {
            Intent service = new Intent(this, services.VideoService.class);
            switch (clickType) {
                case "single":
                    service.putExtra("random", "random");
                    if (is7Tablet || is10Tablet)
                        service.putExtra("is9inchTablet", true);
                    service.putExtra("videoItem", videoItem);
                    startService(service);
                    new OldGetChannelItemTask().execute();
                    break;
                case "search":
                    // Moves the clicked video to the front so that index 0 is the one playing. The
                    // loop breaks right after the removal, because continuing a for-each after
                    // remove would throw ConcurrentModificationException. Example: results [A, B,
                    // C] with B clicked become [A, C] and then [B, A, C].
                    for (VideoItem videoItem : searchResults) {
                        if (videoItem.getVideoId().equals(this.videoItem.getVideoId())) {
                            searchResults.remove(videoItem);
                            break;
                        }
                    }
                    searchResults.add(0, this.videoItem);
                    videoAdapter.addVideos(searchResults);
                    // The two names now refer to the same list object, so the receiver's addAll
                    // also grows searchResults.
                    allVideosArrayList = searchResults;
                    rvVideos.setAdapter(videoAdapter);
                    checkVideo(this.videoItem.getVip());
                    new OldGetChannelItemTask().execute();
                    break;
                // Nothing plays yet on this path. The receiver picks the first broadcast video
                // when firstLoading is still true.
                case "channel":
                    service.putExtra("channelItem", channelItem);
                    if (is7Tablet || is10Tablet)
                        service.putExtra("is9inchTablet", true);
                    startService(service);
                    break;
                case "history":
                case "favorite":
                    new OldGetChannelItemTask().execute();
                    break;
                // Loads the stored playlist under the intent's key and starts with its first item.
                // Every item gets type 3 before the adapter receives the list.
                case "playlist":
                    ArrayList<VideoItem> playlist = SharedPref.getArrayListHashMap("playlists", null).get(getIntent().getStringExtra("playlistKey"));
                    videoItem = playlist.get(0);
                    allVideosArrayList = playlist;
                    for (VideoItem playlistVideoItem : playlist) {
                        playlistVideoItem.setType(3);
                    }
                    videoAdapter.addVideos(playlist);
                    rvVideos.setAdapter(videoAdapter);
                    checkVideo(videoItem.getVip());
                    new OldGetChannelItemTask().execute();
                    new OldGetChannelItemTask().execute();
                    break;
                case "liveStream":
                    break;
            }
        }
        // Search and playlist lists are complete, so no paging listener is added for them. Phones
        // and tablets get separate listeners because they read different layout managers.
        if (clickType.contains("search") || clickType.contains("playlist")) {

        } else if (!is7Tablet && !is10Tablet) {
            rvVideos.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0 && !isFavoriteOrHistoryScrolling) {
// Recycle view scrolling downwards...
// this if statement detects when user reaches the end of recycle view and at that point it makes “loading”
// variable to true but as soon as it detects that  loading is true it doesn't go into this if statement
                        int visibleItemCount = mLayoutManager.getChildCount();
                        // The end test adds the visible child count to the first visible position.
                        // Example: 5 children visible from position 15 with 20 items gives 20 >=
                        // 20, so the next page is requested.
                        int totalItemCount = mLayoutManager.getItemCount();
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rvVideos.getLayoutManager();
                        int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();
                        if (!loading) {
                            if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                                layoutScrolling.setVisibility(View.VISIBLE);
                                pbScrolling.setVisibility(View.VISIBLE);
                                loading = true;
                                Intent intent = new Intent(PlayerActivity.this, services.VideoService.class);
                                channelPage++;
                                intent.putExtra("channelPage", channelPage);
                                intent.putExtra("channelItem", channelItem);
                                intent.putExtra("videoItem", videoItem);
                                // Tells the service that this is a paging request, not the initial
                                // load.
                                intent.putExtra("firstLoading", false);
                                if (clickType != null) {
                                    if (clickType.equals("single")) {
                                        intent.putExtra("random", "random");
                                    }
                                }
                                startService(intent);
                            }
                        }
                    }
                }
            });
        } else {
            rvVideos.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0 && !isFavoriteOrHistoryScrolling) {
// Recycle view scrolling downwards...
// this if statement detects when user reaches the end of recycle view and at that point it makes “loading”
// variable to true but as soon as it detects that  loading is true it doesn't go into this if statement
                        int visibleItemCount = gridLayoutManager.getChildCount();
                        int totalItemCount = gridLayoutManager.getItemCount();
                        // The cast is valid for the grid too, because GridLayoutManager extends
                        // LinearLayoutManager.
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rvVideos.getLayoutManager();

                        int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();
                        if (!loading) {
                            if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                                layoutScrolling.setVisibility(View.VISIBLE);
                                pbScrolling.setVisibility(View.VISIBLE);
                                loading = true;
                                Intent intent = new Intent(PlayerActivity.this, services.VideoService.class);
                                channelPage++;
                                intent.putExtra("channelPage", channelPage);
                                intent.putExtra("channelItem", channelItem);
                                intent.putExtra("videoItem", videoItem);
                                // The tablet listener always adds this flag, while the phone
                                // listener leaves it out.
                                intent.putExtra("is9inchTablet", true);
                                intent.putExtra("firstLoading", false);
                                if (clickType != null) {
                                    if (clickType.equals("single")) {
                                        intent.putExtra("random", "random");
                                    }
                                }
                                startService(intent);
                            }
                        }
                    }
                }
            });
        }

        // Live streams have no channel favorite. For the others, the star reflects whether the
        // channel is already stored, and tapping the channel image toggles it.
        if (!clickType.equals("liveStream")) {
            if (channelItem != null) {
                if (dbChannels.isExist(channelItem)) {
                    ivStarred.setVisibility(View.VISIBLE);
                } else
                    ivStarred.setVisibility(View.GONE);
            }
            // This listener replaces the one set on ivChannelImage earlier in onCreate, because a
            // view keeps only one click listener.
            ivChannelImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (channelItem != null) {
                        if (!dbChannels.isExist(channelItem)) {
                            Toast.makeText(context, "הערוץ נוסף למועדפים", Toast.LENGTH_SHORT).show();
                            dbChannels.add(channelItem);
                            ivStarred.setVisibility(View.VISIBLE);
                            ObjectAnimator rotate = ObjectAnimator.ofFloat(ivStarred, "rotation", 720, 0);
                            rotate.setDuration(3500L);
                            rotate.start();
                        } else {
                            Toast.makeText(context, "הערוץ הוסר מהמועדפים", Toast.LENGTH_SHORT).show();
                            dbChannels.remove(channelItem);
                            ivStarred.setVisibility(View.GONE);
                        }
                        // The main activity is cast to RefreshFavorite so that its favorite and
                        // channel lists pick up the change at once.
                        refreshFavorite = (RefreshFavorite) MainActivity.getMainActivityContext();
                        refreshFavorite.refreshFavoriteAdapter();
                        refreshFavorite.refreshChannelAdapter();
                    } else {
                        // When the channel is not known yet, the tap runs the lookup task, which
                        // attaches its own toggle listener when a match is found.
                        new OldGetChannelItemTask().execute();
                    }
                }
            });
        }


        // Polls the player state and moves on to the next video once the current one has ended
        handler.postDelayed(runnableCheckIfPlaying = new Runnable() {
            @Override
            public void run() {
                // These queries answer asynchronously through the bridge, so the isEnded read just
                // below holds the result of an earlier tick, at most a few 50 ms cycles old.
                webView.loadUrl("javascript:HtmlViewer.isPaused(document.getElementsByClassName(\"video-stream\")[0].paused);");
                webView.loadUrl("javascript:HtmlViewer.newGetCurrentTime(document.getElementsByClassName(\"video-stream\")[0].currentTime);");
                webView.loadUrl("javascript:HtmlViewer.isEnded(document.getElementsByClassName(\"video-stream\")[0].ended);");
                if (checkIfEnd) {
                    if (isEnded) {
                        // The flag is cleared before the change so the following ticks cannot
                        // start a second change. changeVideo turns it back on 2500 ms later.
                        checkIfEnd = false;
                        changeVideo(false);
                    }
                }
                // Reschedules itself every 50 ms until onDestroy removes it.
                handler.postDelayed(runnableCheckIfPlaying, 50);
            }
        }, 200);
        // From API 19 on, this allows remote debugging of every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result from sign-up or the VIP request also closes the player.
        if (requestCode == MainActivity.MAIN_REGISTERED || requestCode == MainActivity.USER_GET_VIP) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    /**
     * Must run after setContentView, because findViewById returns null for views that are not yet
     * inflated.
     */
    public void variables() {
        context = PlayerActivity.this;
        dbHelper = new DBVideos(this, 1);
        viewBackground = findViewById(R.id.viewBackground);
        layoutScrolling = findViewById(R.id.layoutScrolling);
        pbScrolling = findViewById(R.id.pbScrolling);
        pbLoading = findViewById(R.id.pbLoading);
        content = findViewById(R.id.content);
        contPlayer = findViewById(R.id.contPlayer);
        ivFullscreen = findViewById(R.id.ivFullscreen);
        rvVideos = findViewById(R.id.rvVideos);
        tvVideoTitle = findViewById(R.id.tvVideoTitle);
        ivChannelImage = findViewById(R.id.ivChannelImage);
        ivStarred = findViewById(R.id.ivStarred);
        ivAdImage = findViewById(R.id.ivAdImage);
        tvAdTitle = findViewById(R.id.tvAdTitle);
        contHeader = findViewById(R.id.contHeader);
        contFullscreen = findViewById(R.id.contFullscreen);
        contOption = findViewById(R.id.contOption);
        webView = findViewById(R.id.webview);
        pbPlayer = findViewById(R.id.pbPlayer);
    }

    /**
     * Shows the title in both the header and the ad-title slot and loads the channel image by
     * channel id into both image views. It also records the video in history, so each call adds a
     * history entry.
     */
    public void initHeader(VideoItem videoItem) {
        tvAdTitle.setText(videoItem.getTitle());
        tvVideoTitle.setText(videoItem.getTitle());
        Picasso.with(this).load("https://cdn.example/images/" + videoItem.getChannelId() + ".jpg").into(ivAdImage);
        Picasso.with(this).load("https://cdn.example/images/" + videoItem.getChannelId() + ".jpg").into(ivChannelImage);
        dbHelper.addHistory(videoItem);
    }

    /**
     * fullscreen() toggles the view, so calling this while already fullscreen returns to normal
     * size. Setting isKidsMode makes the touch listener swallow touches and makes back leave kids
     * mode first.
     */
    private void enableKidsMode() {
        fullscreen();
        hideController();
        webView.loadUrl("javascript:(function() { document.getElementsByClassName(\"video-stream\")[0].play(); })()");
        Toast.makeText(context, "מצב ילדים פעיל, לחץ על כפתור \"אחורה\" כדי לצאת ממנו", Toast.LENGTH_LONG).show();
        isKidsMode = true;
    }

    /**
     * Toggles fullscreen again and clears the flag, which gives the WebView its touches back.
     */
    private void disableKidsMode() {
        fullscreen();
        Toast.makeText(context, "מצב ילדים בוטל", Toast.LENGTH_SHORT).show();
        isKidsMode = false;
    }

    /**
     * The dial value is in minutes, starts at 30, and goes to TimerService as "shutdownTime".
     * Cancel always sends the stop flag, but it shows its toast only when this activity started a
     * countdown.
     */
    private void closeAppTimer() {
        View v = getLayoutInflater().inflate(R.layout.dialog_timer, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(v).create();
        circularSeekBar = v.findViewById(R.id.sbTimer);
        tvTimer = v.findViewById(R.id.tvTimer);
        circularSeekBar.setOnSeekBarChangeListener(this);
        circularSeekBar.setProgress(30);
        tvTimer.setText(circularSeekBar.getProgress() + " דקות");
        v.findViewById(R.id.btnApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent timerService = new Intent(PlayerActivity.this, TimerService.class);
                timerService.putExtra("shutdownTime", circularSeekBar.getProgress());
                startService(timerService);
                // The toast wording has separate cases for one minute and for 60 minutes, and
                // every other value uses the number.
                if (circularSeekBar.getProgress() == 1) {
                    Toast.makeText(context, "ClipHaven יסגר בעוד דקה", Toast.LENGTH_SHORT).show();
                } else if (circularSeekBar.getProgress() == 60) {
                    Toast.makeText(context, "ClipHaven יסגר בעוד שעה", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "ClipHaven יסגר בעוד " + circularSeekBar.getProgress() + " דקות", Toast.LENGTH_SHORT).show();
                }
                isShutdownServiceRunning = true;
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent timerService = new Intent(PlayerActivity.this, TimerService.class);
                timerService.putExtra("isStopService", true);
                startService(timerService);
                if (isShutdownServiceRunning) {
                    Toast.makeText(context, "הספירה לאחור בוטלה", Toast.LENGTH_SHORT).show();
                    isShutdownServiceRunning = false;
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * One toggle shared by the fullscreen button, kids mode and the back key, keyed on
     * isFullScreen.
     */
    public void fullscreen() {
        if (!isFullScreen) {
            changeToFullView();
        } else {
            changeToNormalView();
        }
    }

    private void changeToFullView() {
        isFullScreen = true;
        // Recording a landscape start lets changeToNormalView keep the device landscape instead of
        // forcing portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isTabletLandscape = true;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Both the player and the loading overlay are stretched to fill the window, and the list
        // and option row are hidden.
        contPlayer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        viewBackground.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        ivFullscreen.setImageResource(R.drawable.minimizescreen);
        content.setVisibility(View.GONE);
        contOption.setVisibility(View.GONE);
        hideController();
        // Sends a click to the player's play button after the resize.
        webView.loadUrl("javascript:document.getElementsByClassName('ytp-play-button')[0].click();");
    }

    /**
     * Puts back the params saved in onCreate. The player and overlay heights come from dimension
     * resources, and getDimension returns pixels as a float that the cast truncates.
     */
    private void changeToNormalView() {
        isFullScreen = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (!isTabletLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        float toDp;
        if (is10Tablet || is7Tablet) {
            toDp = getResources().getDimension(R.dimen.tablet_player_height);
        } else
            toDp = getResources().getDimension(R.dimen.player_height);
        contPlayer.setLayoutParams(contPlayerParams);
        webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) toDp));
        viewBackground.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) toDp));
        ivFullscreen.setImageResource(R.drawable.fullscreen);
        content.setVisibility(View.VISIBLE);
        contOption.setVisibility(View.VISIBLE);
    }

    /**
     * Back first leaves kids mode, then fullscreen, and only then closes the activity after saving
     * the resume point.
     */
    @Override
    public void onBackPressed() {
        if (isKidsMode) {
            disableKidsMode();
            return;
        } else if (isFullScreen) {
            changeToNormalView();
            return;
        }
        if (videoItem != null) {
            if (SharedPref.getBoolean("keepLastTime", false)) {
                // A position is kept only from 30 seconds up to the duration, and anything else
                // resets to 0. Example: leaving at 95 of 300 saves 95, so initPlayer later starts
                // at 95, while leaving at 12 saves 0.
                if (newCurrentTime >= 30 && newCurrentTime <= newDuration) {
                    SharedPref.putLong(videoItem.getVideoId(), newCurrentTime);
                } else {
                    SharedPref.putLong(videoItem.getVideoId(), 0);
                }
            }
        }
        super.onBackPressed();
    }

    /**
     * The static index is reset so the next player starts at 0. The polling runnable is removed so
     * it stops touching the destroyed WebView.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        VideoAdapter.currentPosition = 0;
        webView.destroy();
        handler.removeCallbacks(runnableCheckIfPlaying);
        stopService(new Intent(this, services.VideoService.class));
        LocalBroadcastManager.getInstance(this).unregisterReceiver(videoReceiver);
    }

    /**
     * With isClicked false this auto-advances. With isClicked true, videoClicked has already set
     * videoItem and the index, so only the reload part runs.
     */
    public void changeVideo(boolean isClicked) {
        if (!isClicked) {
            // The shared index advances before the bounds check. At the end of the list the method
            // returns before the re-arm, so checkIfEnd stays false and auto-advance stops there.
            VideoAdapter.currentPosition++;
            if (VideoAdapter.currentPosition >= allVideosArrayList.size() || VideoAdapter.currentPosition == -1)
                return;
            if (isShuffle) {
                // A shuffled pick never returns index 0. Example: with 10 videos, nextInt(9) + 1
                // gives 1 to 9.
                VideoAdapter.currentPosition = new Random().nextInt(allVideosArrayList.size() - 1) + 1;
            }
            newCurrentTime = 0;
            newDuration = 0;
            videoItem = allVideosArrayList.get(VideoAdapter.currentPosition);
            // The stored resume point of an auto-advanced video is cleared, so it plays from the
            // start.
            SharedPref.putLong(videoItem.getVideoId(), 0);
            viewBackground.setVisibility(View.VISIBLE);
            pbPlayer.setVisibility(View.VISIBLE);
            // Refreshing lets the adapter mark the new currentPosition, and the list scrolls to
            // it.
            videoAdapter.notifyDataSetChanged();
            rvVideos.smoothScrollToPosition(VideoAdapter.currentPosition);
        }

        hideController();
        checkVideo(videoItem.getVip());
        // The end check stays off for 2500 ms, so stale ended or time values from the previous
        // video cannot trigger another change.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkIfEnd = true;
            }
        }, 2500);
    }

    /**
     * The bottom-bar hide is stored in runnableHideController so the touch listener can cancel it.
     * Each call replaces the field, so removeCallbacks can cancel only the most recent one.
     */
    public void hideController() {
        handler.postDelayed(runnableHideController = new Runnable() {
            @Override
            public void run() {
                hideYtController();
            }
        }, 1000);
        handler.postDelayed(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-pause-overlay ytp-scroll-min')[0].style.display=\"none\";})()");
            }
        }, 110);
    }

    /**
     * In live-stream fullscreen the bar stays hidden. The pause overlay is hidden in both cases.
     */
    public void displayController() {
        if (!isLiveStreamFullScreen) {
            displayYtController();
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-pause-overlay ytp-scroll-min')[0].style.display=\"none\";})()");
            }
        }, 110);
    }

    /**
     * Hides the bottom bar and both gradients by class name. displayYtController sets the same
     * three back to inline.
     */
    public void hideYtController() {
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-chrome-bottom')[0].style.display=\"none\";  })()");
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-gradient-bottom')[0].style.display=\"none\";  })()");
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-gradient-top')[0].style.display=\"none\";  })()");
    }

    public void displayYtController() {
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-chrome-bottom')[0].style.display=\"inline\";  })()");
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-gradient-bottom')[0].style.display=\"inline\";  })()");
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-gradient-top')[0].style.display=\"inline\";  })()");
    }

    /**
     * Builds the share text around the watch URL for this video id and offers it through the
     * system chooser.
     */
    private void Share(VideoItem videoItem) {
        String videoUrl = "סרטון זה שותף ע\"י ClipHaven,  מאגר הסרטונים המפוקחים הגדול בעולם! https://www.youtube.com/watch?v=" + videoItem.getVideoId();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "ClipHaven");
        sendIntent.putExtra(Intent.EXTRA_TEXT, videoUrl);
        startActivity(Intent.createChooser(sendIntent, "שתף"));
    }

    /**
     * Shows the settings button and time display and hides the remaining controls, annotations and
     * end-screen elements. onLoadResource repeats it until shouldLoadJavascripts is cleared, and
     * onPageFinished runs it once more.
     */
    private void loadYoutubeScripts() {
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-settings-button')[0].style.display=\"inline\";})()");
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-time-display')[0].style.display=\"inline-block\";})()");
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-menuitem')[0].style.display=\"none\";})()");
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-mute-button')[0].style.display=\"none\";})()");
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-volume-panel')[0].style.display=\"none\";})()");
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-play-button ytp-button')[0].style.display=\"none\"; })()");
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-chrome-bottom')[0].style.display=\"none\"; })()");
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-gradient-bottom')[0].style.display=\"none\";})()");
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('video-annotations')[0].style.display=\"none\";})()");
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-ce-element-shadow')[0].style.display=\"none\";})()");
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-chrome-top ytp-share-button-visible ytp-show-watch-later-title ytp-show-share-title')[0].style.display=\"none\"; })()");
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('annotation annotation-type-custom iv-branding iv-branding-active')[0].style.display=\"none\";  })()");
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-chrome-top ytp-share-button-visible')[0].style.display=\"none\"; })()");
        webView.loadUrl("javascript:(function() { document.getElementsByClassName('annotation annotation-type-custom iv-promo')[0].style.display=\"none\"; })()");
    }

    /**
     * The header, which also writes history, is filled before the player starts loading.
     */
    public void checkVideo(int vip) {
        initHeader(videoItem);
        initPlayer();
    }

    /**
     * A duration in "H:M:S" form is turned into milliseconds and stored back, so later calls see
     * no colon and parse the number directly. Example: "0:04:05" becomes 0 + 240000 + 5000 =
     * 245000, and newDuration is 245. The colon form needs all three parts.
     */
    private void initPlayer() {
        if (videoItem != null) {
            if (videoItem.getDuration().contains(":")) {
                String[] time = videoItem.getDuration().split(":");
                int seconds = Integer.parseInt(time[2]) * 1000;
                int minutes = Integer.parseInt(time[1]) * 1000 * 60;
                int hours = Integer.parseInt(time[0]) * 1000 * 60 * 60;
                videoItem.setDuration(String.valueOf(seconds + minutes + hours));
            }
        }
        newDuration = Integer.parseInt(videoItem.getDuration()) / 1000;
        videoLastTime = SharedPref.getLong(videoItem.getVideoId(), 0);
        // The start parameter takes the saved seconds. The other parameters ask the embed to
        // autoplay, loop and drop fullscreen, related videos and info.
        url = "https://www.youtube.com/embed/" + videoItem.getVideoId() + "?autoplay=1&fs=0&rel=0&start=" + videoLastTime + "&theme=light&color=white&loop=1&showinfo=0";
        Map<String, String> extraHeaders = new HashMap<>();
        // The page is requested with this Referer header.
        extraHeaders.put("Referer", "https://youtube.com");
        webView.loadUrl(url, extraHeaders);

        pbLoading.setVisibility(View.GONE);
    }

    /**
     * Called by the adapter. It stores the tapped item and its position before changeVideo(true)
     * reloads the player.
     */
    @Override
    public void videoClicked(VideoItem videoItem, int position) {
        this.videoItem = videoItem;
        VideoAdapter.currentPosition = position;
        changeVideo(true);
    }

    @Override
    public void onContextMenuClick(VideoItem videoItem, int clickedId, String type) {
    }

    /**
     * The rate and caption rows are hidden each time, and the shuffle label shows the current
     * state. Listeners are attached after the sheet is shown, and every row goes to onClick.
     */
    public void options() {
        optionsSheetView.findViewById(R.id.popRate).setVisibility(View.GONE);
        optionsSheetView.findViewById(R.id.popCC).setVisibility(View.GONE);
        TextView tvShuffle = optionsSheetView.findViewById(R.id.tvShuffle);
        tvShuffle.setText("ערבב - " + (isShuffle ? "פעיל" : "כבוי"));
        optionDialog.show();
        optionsSheetView.findViewById(R.id.popShare).setOnClickListener(this);
        optionsSheetView.findViewById(R.id.popShuffle).setOnClickListener(this);
        optionsSheetView.findViewById(R.id.popRate).setOnClickListener(this);
        optionsSheetView.findViewById(R.id.popTimer).setOnClickListener(this);
        optionsSheetView.findViewById(R.id.popKids).setOnClickListener(this);
    }

    /**
     * Fullscreen, options and the channel image return early. Every option-sheet action breaks out
     * to dismiss the sheet and refresh the list.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contFullscreen:
                fullscreen();
                return;
            case R.id.contOption:
                options();
                return;
            // The shuffle flag only affects the next auto-advance in changeVideo.
            case R.id.popShuffle:
                isShuffle = !isShuffle;
                break;
            case R.id.popShare:
                Share(videoItem);
                break;
            case R.id.popTimer:
                closeAppTimer();
                break;
            case R.id.popKids:
                enableKidsMode();
                break;
            case R.id.ivChannelImage:
                if (channelItem != null) {
                    if (!dbChannels.isExist(channelItem)) {
                        Toast.makeText(context, "הערוץ נוסף למועדפים", Toast.LENGTH_SHORT).show();
                        dbChannels.add(channelItem);
                        ivStarred.setVisibility(View.VISIBLE);
                        ObjectAnimator rotate = ObjectAnimator.ofFloat(ivStarred, "rotation", 720, 0);
                        rotate.setDuration(3500L);
                        rotate.start();
                    } else {
                        Toast.makeText(context, "הערוץ הוסר מהמועדפים", Toast.LENGTH_SHORT).show();
                        dbChannels.remove(channelItem);
                        ivStarred.setVisibility(View.GONE);
                    }
                    refreshFavorite = (RefreshFavorite) MainActivity.getMainActivityContext();
                    refreshFavorite.refreshFavoriteAdapter();
                    refreshFavorite.refreshChannelAdapter();
                } else {
                    new OldGetChannelItemTask().execute();
                }
                return;
        }
        optionDialog.dismiss();
        videoAdapter.notifyDataSetChanged();
    }

    /**
     * Zero is pushed back to 1, so the timer never asks for less than one minute. 1 and 60 get
     * their own labels.
     */
    @Override
    public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
        if (progress == 0) {
            tvTimer.setText("דקה");
            circularSeekBar.setProgress(1);
        } else if (progress == 1) {
            tvTimer.setText("דקה");
        } else if (progress == 60) {
            tvTimer.setText("שעה");
        } else {
            tvTimer.setText(progress + " דקות");
        }
    }

    @Override
    public void onStartTrackingTouch(CircularSeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(CircularSeekBar seekBar) {
    }

    public class MyJavaScriptInterface {
        public MyJavaScriptInterface(PlayerActivity playerActivity) {

        }

        @JavascriptInterface
        public void Toaster() {
            Toast.makeText(context, "js working", Toast.LENGTH_SHORT).show();
        }

        /**
         * These three setters only copy the page's boolean into the matching activity field.
         */
        @JavascriptInterface
        public void isPaused(boolean isPaused) {
            PlayerActivity.this.isPaused = isPaused;
        }

        @JavascriptInterface
        public void isSeeking(boolean isSeeking) {
            PlayerActivity.this.isSeeking = isSeeking;
        }

        @JavascriptInterface
        public void isEnded(boolean isEnded) {
            PlayerActivity.this.isEnded = isEnded;
        }

        /**
         * Receives the video element's currentTime. The cast to int drops the fraction of a
         * second.
         */
        @JavascriptInterface
        public void newGetCurrentTime(int currentTime) {
            newCurrentTime = currentTime;
        }

        /**
         * Parses the player's time label, which has either hours or not. Example: "1:02:03" gives
         * 3723 seconds, while "3:07" has no third part, so indexing it throws and the catch reads
         * it as minutes and seconds, giving 187.
         */
        @JavascriptInterface
        public void getCurrentTime(String time) {
            String newTime;
            int totalSeconds = 0;
            String[] timeSplit = time.split(":");
            int timeHour, timeMin, timeSec;
            try {
                timeSec = Integer.parseInt(timeSplit[2]) * 1000;
                timeMin = Integer.parseInt(timeSplit[1]) * 1000 * 60;
                timeHour = Integer.parseInt(timeSplit[0]) * 1000 * 60 * 60;
                newTime = String.valueOf(timeSec + timeMin + timeHour);
            } catch (Exception e) {
                Log.d("log", "no hours");
                timeSec = Integer.parseInt(timeSplit[1]) * 1000;
                timeMin = Integer.parseInt(timeSplit[0]) * 1000 * 60;
                newTime = String.valueOf(timeSec + timeMin);
            }
            newCurrentTime = Integer.parseInt(newTime) / 1000;
        }
    }

    /**
     * Runs the time-based end check and the player clean-up on each resource the page loads.
     */
    private class YoutubeWebViewClient extends WebViewClient {
        @SuppressWarnings("deprecation")
        @Override
        public void onLoadResource(WebView view, String url) {
            // The label value comes back later through getCurrentTime, so this pass compares the
            // time stored by earlier calls.
            webView.loadUrl("javascript:HtmlViewer.getCurrentTime(document.getElementsByClassName('ytp-time-current')[0].innerHTML);");
            // Needs a non-zero time, a duration over 10 seconds and no drag in progress. Example:
            // newDuration 245 with newCurrentTime 245 starts the next video.
            if (newCurrentTime != 0 && newDuration > 10 && !isScreenTouching) {
                if (checkIfEnd) {
                    if (newCurrentTime >= newDuration) {
                        checkIfEnd = false;
                        changeVideo(false);
                    }
                }
            }
            if (shouldLoadJavascripts)
                loadYoutubeScripts();
            // The playback stats request marks playback as started. The clean-up scripts stop
            // repeating here, and the first three end-screen elements are hidden.
            if (url.contains("https://www.youtube.com/api/stats/playback")) {
                shouldLoadJavascripts = false;
                webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-ce-element')[0].style.display=\"none\"; })()");
                webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-ce-element')[1].style.display=\"none\"; })()");
                webView.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-ce-element')[2].style.display=\"none\"; })()");
            }

            super.onLoadResource(view, url);
        }

        /**
         * Returning true stops any navigation the page starts itself. The app's own loadUrl calls
         * do not pass through this method.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }

        /**
         * A new page needs the clean-up scripts again, so the flag is reset.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            shouldLoadJavascripts = true;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
        }

        /**
         * Removes the overlay and spinner that changeVideo shows while the next video loads.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            wvLoadingFinished = true;
            loadYoutubeScripts();
            viewBackground.setVisibility(View.GONE);
            pbPlayer.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }
    }

    /**
     * Receives video batches from VideoService on the main thread, because LocalBroadcastManager
     * delivers there.
     */
    public class OldVideoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            videosArrayList = (ArrayList<VideoItem>) intent.getSerializableExtra("video");
            // The batch is appended before the error check, so allVideosArrayList grows even when
            // an error flag comes with it.
            allVideosArrayList.addAll(videosArrayList);
            boolean videoError = intent.getBooleanExtra("videoError", false);
            if (videoError || videosArrayList.size() == 0) {
                Toast.makeText(context, "אין סרטונים נוספים", Toast.LENGTH_SHORT).show();
                pbLoading.setVisibility(View.GONE);
            } else {
                // The first batch, or a batch after an ad click, starts playback. Favorite and
                // history launches keep the video they came with, and the others play the first
                // video of the batch.
                if (firstLoading || (videoItem != null && clickedFromAd)) {
                    videoItem = clickType.equals("favorite") || clickType.equals("history") ? videoItem : videosArrayList.get(0);
                    rvVideos.setAdapter(videoAdapter);
                    videoAdapter.addVideos(videosArrayList);
                    checkVideo(videoItem.getVip());
                    firstLoading = false;
                    pbLoading.setVisibility(View.GONE);
                } else {
                    // Later batches are paging results. Only a non-empty page clears loading and
                    // allows another request.
                    if (channelPage > 1 && videosArrayList.size() > 0) {
                        videoAdapter.addVideos(videosArrayList);
                        loading = false;
                    } else {
                        Toast.makeText(context, "אין סרטונים נוספים", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // The paging spinner is hidden whichever branch ran.
            pbScrolling.setVisibility(View.GONE);
            layoutScrolling.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the ChannelItem for the current video's channel id in the cached channel list off the
     * main thread, and returns null when there is no cache or no match.
     */
    public class OldGetChannelItemTask extends AsyncTask<Void, Void, ChannelItem> {

        @Override
        protected ChannelItem doInBackground(Void... params) {

            if (SharedPref.getChannelArrayList("allChannelsArray", null) != null) {
                for (ChannelItem channelItem : SharedPref.getChannelArrayList("allChannelsArray", null)) {
                    if (channelItem.getChannelId().equals(videoItem.getChannelId())) {
                        return channelItem;
                    }
                }
            }
            return null;
        }

        /**
         * The found channel is not stored in the channelItem field. Only the click listener
         * created here keeps it.
         */
        @Override
        protected void onPostExecute(final ChannelItem channelItem) {
            super.onPostExecute(channelItem);
            if (channelItem != null) {
                if (dbChannels.isExist(channelItem)) {
                    ivStarred.setVisibility(View.VISIBLE);
                } else
                    ivStarred.setVisibility(View.GONE);
                ivChannelImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!dbChannels.isExist(channelItem)) {
                            Toast.makeText(context, "הערוץ נוסף למועדפים", Toast.LENGTH_SHORT).show();
                            dbChannels.add(channelItem);
                            ivStarred.setVisibility(View.VISIBLE);
                            ObjectAnimator rotate = ObjectAnimator.ofFloat(ivStarred, "rotation", 720, 0);
                            rotate.setDuration(3500L);
                            rotate.start();
                        } else {
                            Toast.makeText(context, "הערוץ הוסר מהמועדפים", Toast.LENGTH_SHORT).show();
                            dbChannels.remove(channelItem);
                            ivStarred.setVisibility(View.GONE);
                        }
                        refreshFavorite = (RefreshFavorite) MainActivity.getMainActivityContext();
                        refreshFavorite.refreshFavoriteAdapter();
                        refreshFavorite.refreshChannelAdapter();
                    }
                });
                // Favorite and history launches start the service only after the channel is known,
                // because the request needs it.
                if (clickType.equals("favorite") || clickType.equals("history")) {
                    Intent service = new Intent(context, services.VideoService.class);
                    service.putExtra("channelItem", channelItem);
                    service.putExtra("videoItem", videoItem);
                    service.putExtra("random", "random");
                    startService(service);
                }
            }
        }
    }

    /**
     * Loads a banner list and cycles it through the ad image and title slot.
     */
    public class LoadBanner extends AsyncTask<Void, Void, ArrayList<AdItem>> {

        /**
         * Index of the next banner, reset to 0 each time onPostExecute runs.
         */
        int counter = 0;

        /**
         * Reads the whole response, parses it as a JSON array, and builds one AdItem from the
         * title, image and link fields of each entry. It returns null after an IO or JSON error,
         * and the connection is closed in every case.
         */
        @Override
        protected ArrayList<AdItem> doInBackground(Void... params) {
            HttpsURLConnection urlConnection = null;
            adArray = new ArrayList<>();
            try {
                StringBuilder result = new StringBuilder();
                urlConnection = (HttpsURLConnection) new URL("https://cdn.example/new_api/YOUR_API_TOKEN/banners/get?sortBy=random").openConnection();
                String line;
                if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    onResume();
                }
                result.setLength(0);
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                JSONArray jsonArray = new JSONArray(result.toString());
                for (int i = 0; i < jsonArray.length(); i++) {
                    String adTitle = jsonArray.getJSONObject(i).getString("adTitle");
                    String adImg = jsonArray.getJSONObject(i).getString("adImg");
                    String adLink = jsonArray.getJSONObject(i).getString("adLink");
                    adArray.add(new AdItem(adTitle, adImg, adLink));
                }
                return adArray;
            } catch (IOException e) {
                onResume();
                e.printStackTrace();
            } catch (JSONException e) {
                onResume();
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<AdItem> adItemArrayList) {
            super.onPostExecute(adItemArrayList);
            final Handler handler = new Handler();
            final TextView tvAdTitle = findViewById(R.id.tvAdTitle);
            // The first banner shows after one second, and the runnable then reposts itself every
            // 30 seconds.
            counter = 0;
            if (adArray != null && adArray.size() > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String imgLink = adArray.get(counter).getAdImg();
                        final String imgName = adArray.get(counter).getAdTitle();
                        final String adLink = adArray.get(counter).getAdLink();
                        Picasso.with(PlayerActivity.this).load("https://cdn.example/adImages/" + imgLink + ".jpg").into(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                ImageView iv = findViewById(R.id.ivAdImage);
                                iv.setImageBitmap(bitmap);
                                tvAdTitle.setText(imgName);
                                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                                alphaAnimation.setDuration(1200);
                                alphaAnimation.setFillAfter(true);
                                tvAdTitle.startAnimation(alphaAnimation);
                                findViewById(R.id.ivAdImage).startAnimation(alphaAnimation);
                            }
                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                            }
                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        });
                        // The index wraps to 0 after the last banner. Example: with three banners
                        // the order is 0, 1, 2, 0.
                        counter++;
                        if (counter == adArray.size()) {
                            counter = 0;
                        }
                        // The ad click opens WebviewActivity with the link of the banner picked
                        // most recently.
                        findViewById(R.id.layoutAd).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(PlayerActivity.this, WebviewActivity.class);
                                intent.putExtra("adLink", adLink);
                                startActivity(intent);
                            }
                        });
                        // With a single banner the rotation stops after the first display.
                        if (adArray.size() > 1)
                            handler.postDelayed(this, 30 * 1000);
                    }
                }, 1000);
            } else {
                Toast.makeText(context, "" + adArray.size(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
