/*
 * Plays one video at a time inside a WebView that loads the YouTube embed player. Native views sit
 * on top of it: overlay controls, a list of further videos and a rotating banner. onCreate reads
 * the launch intent's clickType and fills the shared queue in one of two ways: directly from
 * intent data, or by starting VideoService, whose pages come back through the local "video"
 * broadcast to StablePlayerReceiver. checkVideo and initPlayer load the embed URL for the current
 * VideoItem. A 50 ms polling runnable asks the page, through the HtmlViewer JavaScript bridge, for
 * its paused state and current time, moves the seek bar, and calls changeVideo when the time
 * reaches the duration. Fullscreen and portrait swap layout params saved at start-up; onDestroy
 * stops polling, the service and the receiver and resets static state shared with VideoAdapter.
 */
package com.velderel;

import DataBase.DBChannels;
import DataBase.DBVideos;

import adapters.VideoAdapter;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import items.AdItem;
import items.ChannelItem;
import items.VideoItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import listeners.RecyclerOnClickListener;
import listeners.RefreshFavorite;

import org.json.JSONArray;
import org.json.JSONException;

import services.TimerService;
import services.UserService;
import services.VideoService;

import utils.Animations;
import utils.PlaylistsUtils;
import utils.ReportVideo;
import utils.SharedPref;
import utils.SimpleItemTouchHelperCallback;

/**
 * Serves as its own listener for three things: the circular timer dial, video taps coming from the
 * adapter, and clicks on header and bottom-sheet views. onClick tells these clicks apart by view
 * id.
 */
public class StablePlayerActivity extends AppCompatActivity
        implements CircularSeekBar.OnCircularSeekBarChangeListener,
        RecyclerOnClickListener, View.OnClickListener {
    /**
     * Static, so its value outlives a single instance. changeToFullScreen sets it, and
     * changeToNormalScreen and onDestroy clear it. It decides whether hiding also fades the seek
     * bar and whether displayControllers collapses the more-videos sheet into view.
     */
    public static boolean isFullScreen;

    /**
     * Static playback queue that changeVideo indexes with VideoAdapter.currentPosition. For search
     * and playlist launches it is pointed at the intent's list; otherwise the receiver appends
     * each page. onDestroy clears it, which also empties whichever list it currently refers to.
     */
    public static ArrayList<VideoItem> allVideosArrayList = new ArrayList<>();

    private DBChannels dbChannels;
    private DBVideos dbVideos;
    private ChannelItem channelItem;
    private TextView tvVideoTitle, tvAdTitle, tvDuration, tvCurrentTime, tvTimer;
    private ImageView ivChannelImage, ivStarred, ivAdImage, ivFullscreen, ivPlayOrPause, ivBottomGradient;
    /**
     * Page number sent to VideoService. Every scroll-triggered load increments it before sending,
     * so the first extra request asks for page 2. The receiver treats a later broadcast that
     * arrives while this is still 1 as meaning there are no more videos.
     */
    private int channelPage = 1;
    private FrameLayout flVip, contMoreVideos, flNoMoreVideos;
    private RecyclerView rvPortVideos, rvLandVideos;
    private VideoAdapter videoAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * A single instance is created in onCreate. An AsyncTask can be executed only once, so every
     * launch mode must call execute at most one time. onDestroy cancels it.
     */
    private GetChannelItemTask asyncTask;
    private VideoItem videoItem;
    private ProgressBar pbPlayer, pbScrolling;
    /**
     * Launch mode taken from the intent: search, single, channel, history, favorite or playlist.
     * It decides how the queue is filled, whether paging listeners are attached and when the
     * channel lookup runs.
     */
    private String clickType;
    /**
     * firstLoading starts true so that the first broadcast chooses the current video and fills the
     * adapter. After that, broadcasts are treated as extra pages. isLoop and isShuffle are toggled
     * from the options sheet and steer changeVideo.
     */
    private boolean isVip, is7Tablet, is10Tablet, isLoop, isShuffle, clickedFromAd, firstLoading = true;
    private StablePlayerReceiver videoReceiver;
    private ArrayList<VideoItem> videosArrayList;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * isVideoStarted becomes true when the WebView requests the playback-stats resource and false
     * at every changeVideo; until then, taps on the player and seek-bar touches are ignored.
     * isPlaying is set locally on play or pause and then overwritten by the bridge on each poll.
     */
    public boolean isVideoStarted, isPlaying;
    private LinearLayout contHeader, contFullscreen, contOption, contCloseBs;
    private RelativeLayout contPlayer, contVideoTime, contRvPortVideo;
    private FrameLayout layoutScrolling;
    private RelativeLayout layoutLandScrolling;
    private BottomSheetBehavior optionBehavior, moreVideosBehavior, rateBehavior;
    private BottomSheetDialog optionDialog, rateDialog;
    private View optionsSheetView, rateSheetView;
    private View viewBackground;
    private LottieAnimationView lottieMoreTen, lottieLessTen, lottieSwipeUp;
    private WebView webView;
    /**
     * isPaused mirrors the page's video element. toGetCurrentTime gates time polling: it is off
     * while the seek bar is dragged and from a video's end until the next one shows.
     * toDisplayTensAnimation lets the skip animations play their first 16 frames only the first
     * time controls appear.
     */
    public boolean isPaused, isSeeking, toGetCurrentTime = true, toDisplayTensAnimation = true;
    /**
     * newUA is the user agent set on the WebView. isTranslate is appended to the embed query to
     * force captions when that preference is on. currentRate is the speed label shown in the
     * options sheet; its default is the same word that options() substitutes for "1".
     */
    private String url, newUA = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0", isTranslate = "", currentRate = "רגילה";
    private SeekBar sbVideoTime;
    /**
     * Times are in whole seconds as reported by the page. durationInMilliseconds comes from the
     * video item, and durationInSeconds is that value divided by 1000; it is also the seek bar
     * maximum and the end threshold used by the poll.
     */
    public int currentTime = 0, durationInSeconds = 0, durationInMilliseconds = 0;
    /**
     * Formatter chosen per video in initPlayer and set to UTC, so a millisecond count formats as
     * elapsed time rather than a clock time. It stays null until the first initPlayer, which is
     * why the poll checks it before use.
     */
    private SimpleDateFormat sdf;
    private RefreshFavorite refreshFavorite;
    /**
     * These four portrait layout params are captured in onCreate before any fullscreen switch can
     * replace them. changeToNormalScreen puts them back.
     */
    private ViewGroup.LayoutParams contPlayerPortParams;
    private ViewGroup.LayoutParams bottomGradientPortParams;
    private ViewGroup.LayoutParams seekbarPortParams;
    private ViewGroup.LayoutParams videoTimePortParams;
    private boolean isSwipeShowed, isRegistered, isKidsMode, isCcDisplay;
    boolean isRateClicked;
    private RelativeLayout.LayoutParams landVideoTimeMarginParams, sbVideoTimeParams;
    private ArrayList<VideoItem> searchResults = new ArrayList<>();
    private Handler handler = new Handler();
    /**
     * Each field holds the most recently posted instance of its runnable. Several are reassigned
     * every time they are posted, so removeCallbacks on a field targets only that latest instance.
     */
    private Runnable runnableHideController, runnableRemoveBlackBackground, runnableHideVideoTime, runnableCheckIfPlaying, runnableAskAddToFavorite;
    /**
     * checkIfEnd stops the poll from handling the same end twice. It is cleared when an end is
     * handled and set back 2 seconds after a new video or a loop restart. isShutdownServiceRunning
     * records whether the close timer was started from this screen.
     */
    private boolean checkIfEnd = true, isShutdownServiceRunning;
    /**
     * True while a scroll-triggered page request is outstanding, which blocks further requests.
     * The receiver clears it only when it actually appends a non-empty page.
     */
    boolean loading;
    /**
     * Banner items filled by LoadBanner on its background thread and read back in onPostExecute
     * through this field.
     */
    private ArrayList<AdItem> adArray;
    private String HTML;
    private CircularSeekBar circularSeekBar;

    /**
     * Resume offset in seconds, passed as the embed URL's start parameter by initPlayer.
     */
    private long videoLastTime = 0;

    private TimeZone tz = TimeZone.getTimeZone("UTC");

    /**
     * Order matters here. The theme must be set before setContentView, variables() must bind views
     * before any listener touches them, portrait layout params must be saved before a tablet may
     * switch to fullscreen, and the WebView must be configured before a launch mode loads a video.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPref.init(this);
        dbChannels = new DBChannels(this);
        if (SharedPref.getBoolean("isNightMode", false))
            setTheme(R.style.AppThemeNIGHT);
        else
            setTheme(R.style.AppThemeDAY);
        setContentView(R.layout.activity_stable_player);
        asyncTask = new GetChannelItemTask();
        is7Tablet = SharedPref.getBoolean("is7Tablet", false);
        is10Tablet = SharedPref.getBoolean("is10Tablet", false);
        isRegistered = SharedPref.getBoolean("isRegistered", false);
        isVip = SharedPref.getBoolean("isVip", false);

        // When captions are enabled in preferences, query parameters forcing captions are appended
        // to every embed URL built in initPlayer.
        isTranslate = SharedPref.getBoolean("isCcDisplay", false) ? "&cc_load_policy=1&cc_lang_pref=he" : "";

        variables();

        initOptionSheet();

        contFullscreen.setOnClickListener(this);
        contOption.setOnClickListener(this);
        contCloseBs.setOnClickListener(this);
        ivChannelImage.setOnClickListener(this);

        //MORE VIDEOS REALTIVELAYOUT VIEW STATUS
        moreVideosBehavior = BottomSheetBehavior.from(contMoreVideos);
        // The more-videos sheet starts hidden. Only displayControllers in fullscreen collapses it
        // into view, and hideControllers hides it again.
        moreVideosBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        moreVideosBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Dragging the sheet cancels the pending auto-hide so it is not hidden under the
                // finger. Settling back to collapsed schedules the hide again after 3.2 s.
                // Expanding hides the time bar and swaps the options button for the close button.
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    handler.removeCallbacks(runnableHideController);
                }
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    hideVideoTime();
                    contOption.setVisibility(View.GONE);
                    contCloseBs.setVisibility(View.VISIBLE);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    Animations.newFadeInImage(contVideoTime);
                    Animations.newFadeInImage(sbVideoTime);
                    sbVideoTime.getThumb().mutate().setAlpha(255);
                    contCloseBs.setVisibility(View.GONE);
                    contOption.setVisibility(View.VISIBLE);
                    handler.postDelayed(runnableHideController, 3200);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        //SAVE RELATIVELAYOUT VIEWs PARAMS
        contPlayerPortParams = contPlayer.getLayoutParams();
        bottomGradientPortParams = ivBottomGradient.getLayoutParams();
        seekbarPortParams = sbVideoTime.getLayoutParams();
        videoTimePortParams = contVideoTime.getLayoutParams();
        //INITIALIZ THE ADAPTER
        videoAdapter = new VideoAdapter(this, this, getIntent().getStringExtra("playlistKey"), false);
        // Phones get a vertical list. A 7-inch tablet that is already in landscape goes straight
        // to fullscreen; otherwise it gets a two-column grid. mLayoutManager is assigned only on
        // the phone path, and gridLayoutManager only on the tablet portrait path; the scroll
        // listeners read these fields.
        if (!is7Tablet) setSmartphonePortLayout();
        else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                changeToFullScreen();
            else setTabletPortGridLayout();
        }
        // Registered with LocalBroadcastManager for the "video" action that VideoService results
        // arrive on. The matching unregister is in onDestroy.
        videoReceiver = new StablePlayerReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                videoReceiver, new IntentFilter("video"));
        new LoadBanner().execute();
        webView.getSettings().setUserAgentString(newUA);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge object is exposed to page scripts under the name HtmlViewer. The poll's
        // snippets call its isPaused and getCurrentTime methods.
        webView.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer");
        // Lets the embed's autoplay start without a user tap. The setting exists from API 17 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        webView.setWebViewClient(new YoutubeWebViewClient());
        clickType = getIntent().getStringExtra("clickType");
        searchResults = (ArrayList<VideoItem>) getIntent().getSerializableExtra("searchResults");
        videoItem = (VideoItem) getIntent().getSerializableExtra("videoItem");
        channelItem = (ChannelItem) getIntent().getSerializableExtra("channelItem");
        // Search and playlist fill the queue straight from intent data. Single and channel start
        // VideoService, whose result arrives in the receiver. History and favorite first resolve
        // the channel in GetChannelItemTask, which then starts the service.
        if (clickType != null) {
            Intent intent = new Intent(StablePlayerActivity.this, VideoService.class);
            switch (clickType) {
                // The tapped video is moved to index 0, so changeVideo, advancing from
                // currentPosition 0, plays the remaining results in order. The loop breaks right
                // after remove, so the for-each iterator is never advanced over the modified list.
                case "search":
                    //check if the video exist, and remove from array list and add it to the first position
                    for (VideoItem video : searchResults)
                        if (video.getVideoId().equals(videoItem.getVideoId())) {
                            searchResults.remove(video);
                            break;
                        }
                    //add the video to the first position
                    searchResults.add(0, videoItem);
                    videoAdapter.addVideos(searchResults);
                    allVideosArrayList = searchResults;
                    setAdapter();
                    checkVideo(videoItem.getVip());
                    break;
                // The random extra is sent to VideoService together with the tapped video. The
                // same extra is repeated on every later page request in this mode.
                case "single":
                    intent.putExtra("random", "random");
                    intent.putExtra("videoItem", videoItem);
                    startIntentService(intent);
                    break;
                case "channel":
                    intent.putExtra("channelItem", channelItem);
                    startIntentService(intent);
                    break;
                // No break here, so history falls through to favorite. The service is started only
                // after GetChannelItemTask finds the video's channel.
                case "history":
                    //continue to "favorite"
                case "favorite":
                    asyncTask.execute();
                    break;
                // Reads the saved playlists map by key and plays its first entry. Marking every
                // entry as type 3 makes addToPlaylist remove rather than add, and changes the
                // options label. The touch helper allows drag reordering in the portrait list.
                // Here the task only resolves the channel and does not start the service.
                case "playlist":
                    ArrayList<VideoItem> videosArray = SharedPref.getArrayListHashMap("playlists", null)
                            .get(getIntent().getStringExtra("playlistKey"));
                    videoItem = videosArray.get(0);
                    allVideosArrayList = videosArray;
                    SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(videoAdapter, videosArray, getIntent().getStringExtra("playlistKey"));
                    ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
                    touchHelper.attachToRecyclerView(rvPortVideos);
                    for (VideoItem video : videosArray)
                        video.setType(3);
                    setAdapter();
                    videoAdapter.addVideos(videosArray);
                    checkVideo(videoItem.getVip());
                    asyncTask.execute();
                    break;
            }
        }
        // Infinite paging is wired only for modes fed by VideoService. Search and playlist queues
        // are complete from the start.
        if (!clickType.contains("search") && !clickType.contains("playlist")) {
            //CHECK IF THE CHANNEL SCROLLED TO LOAD MORE VIDEOS VERTICALLY
            rvPortVideos.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // Only downward scrolls count. The last item is on screen when the first
                    // visible position plus the visible child count reaches the total. Example: 20
                    // items, first visible 15, 5 children gives 15 + 5 = 20 >= 20, so the next
                    // page is requested.
                    if (dy > 0) {
                        //check for scroll down
                        int visibleItemCount;
                        int totalItemCount;
                        int pastVisiblesItems;
                        if (is7Tablet) {
                            visibleItemCount = gridLayoutManager.getChildCount();
                            totalItemCount = gridLayoutManager.getItemCount();
                            pastVisiblesItems = ((GridLayoutManager) rvPortVideos.getLayoutManager()).findFirstVisibleItemPosition();
                        } else {
                            visibleItemCount = mLayoutManager.getChildCount();
                            totalItemCount = mLayoutManager.getItemCount();
                            pastVisiblesItems = ((LinearLayoutManager) rvPortVideos.getLayoutManager()).findFirstVisibleItemPosition();
                        }
                        if (!loading) {
                            if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                                layoutScrolling.setVisibility(View.VISIBLE);
                                pbScrolling.setVisibility(View.VISIBLE);
                                loading = true;
                                Intent intent = new Intent(StablePlayerActivity.this, VideoService.class);
                                // The page number is incremented before it is put into the intent,
                                // so a page that never arrives is still skipped the next time.
                                channelPage++;
                                intent.putExtra("channelPage", channelPage);
                                intent.putExtra("channelItem", channelItem);
                                intent.putExtra("videoItem", videoItem);
                                intent.putExtra("firstLoading", false);
                                if (clickType != null && clickType.equals("single"))
                                    intent.putExtra("random", "random");
                                startIntentService(intent);
                            }
                        }
                    }
                }
            });
            //CHECK IF THE CHANNEL SCROLLED TO LOAD MORE VIDEOS HORIZONTALLY
            rvLandVideos.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // Only leftward deltas (dx < 0) are checked here. The end test and the request
                    // mirror the portrait listener, except that only the landscape loading overlay
                    // is shown.
                    if (dx < 0) {
                        //check for horizontal scroll
                        int visibleItemCount = mLayoutManager.getChildCount();
                        int totalItemCount = mLayoutManager.getItemCount();
                        int pastVisiblesItems = ((LinearLayoutManager) rvLandVideos.getLayoutManager()).findFirstVisibleItemPosition();
                        if (!loading) {
                            if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                                layoutLandScrolling.setVisibility(View.VISIBLE);
                                loading = true;
                                Intent intent = new Intent(StablePlayerActivity.this, VideoService.class);
                                channelPage++;
                                intent.putExtra("channelPage", channelPage);
                                intent.putExtra("channelItem", channelItem);
                                intent.putExtra("videoItem", videoItem);
                                intent.putExtra("firstLoading", false);
                                if (clickType != null && clickType.equals("single"))
                                    intent.putExtra("random", "random");
                                startIntentService(intent);
                            }
                        }
                    }
                }
            });
        }


        // Posted at once, and it re-posts itself every 50 ms until onDestroy removes it. Each pass
        // hides the embed's pause overlay and asks for the paused state and current time. The
        // bridge answers asynchronously, so the seek bar and label show the value from an earlier
        // pass.
        handler.postDelayed(runnableCheckIfPlaying = new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:(function() {document.querySelector('.ytp-pause-overlay').style.display='none'})()");
                //check if the video is paused
                webView.loadUrl("javascript:HtmlViewer.isPaused(document.querySelector('.video-stream').paused);");
                if (toGetCurrentTime) {
                    //get the current time in seconds
                    webView.loadUrl("javascript:HtmlViewer.getCurrentTime(document.querySelector('.video-stream').currentTime);");
                    sbVideoTime.setProgress(currentTime);
                    if (sdf != null)
                        tvCurrentTime.setText(sdf.format(currentTime * 1000));
                }
                /**
                 * check if the video ended or not by comparing the currentTime to durationInSeconds
                 * and then check if loop is playing then replay the current video or
                 * change the current video to the next one
                 * */
                if (currentTime != 0 && checkIfEnd && currentTime >= durationInSeconds) {
                    // For a 3:00 video durationInSeconds is 180. Once the bridge reports 180, both
                    // flags are cleared before changeVideo so that the next tick 50 ms later
                    // cannot handle the same end again. The currentTime != 0 test skips the moment
                    // right after a reset, when both values are 0.
                    checkIfEnd = false;
                    toGetCurrentTime = false;
                    changeVideo(false);
                }
                handler.postDelayed(runnableCheckIfPlaying, 50);
            }
        }, 0);
        // A hint about long-press reordering is shown on phones until it is confirmed once.
        // Confirming writes the preference that suppresses it afterwards.
        if (clickType != null && clickType.equals("playlist") && SharedPref.getBoolean("notifyChangePosition", true) && !is7Tablet)
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("סידור")
                    .setMessage("ניתן לסדר את מיקום הסרטונים ע\"י לחיצה ארוכה על הסרטון והזזתו למקום הרצוי")
                    .setNeutralButton("אישור", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPref.putBoolean("notifyChangePosition", false);
                        }
                    })
                    .create()
                    .show();
        // The dark overlay doubles as the controls' backdrop. Tapping it hides the controls and
        // resumes playback if the page reports a pause.
        viewBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isVideoStarted) {
                    hideControllers();
                    //if the video paused then play it
                    if (isPaused) play();
                }
            }
        });
        //block seeking in kids mode or before the video started
        sbVideoTime.setOnTouchListener((v, event) -> isKidsMode || !isVideoStarted);
        // Consumes every touch, so the embed never receives taps directly. On release it shows the
        // native controls, with the play or pause icon matching the current state, unless kids
        // mode is on or the video has not started.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isKidsMode) return true;
                    //if the video is not started the return
                    if (!isVideoStarted) return true;
                    int imageRes = isPlaying ? R.drawable.pause : R.drawable.play;
                    //change the player icon to play if its pause and vice versa
                    ivPlayOrPause.setImageResource(imageRes);
                    //display the controllers
                    displayControllers();
                }
                return true;
            }
        });
        if (!SharedPref.getBoolean("isNightMode", false))
            tvAdTitle.setTextColor(Color.BLACK);
        //if the android version is kitkat
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) WebView.setWebContentsDebuggingEnabled(true);
        // Favorite, history and playlist already called execute above. Running the same AsyncTask
        // a second time would throw IllegalStateException, so they are excluded here.
        if (!clickType.equals("favorite") && !clickType.equals("history") && !clickType.equals("playlist"))
            asyncTask.execute();
        ivPlayOrPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playOrPause();
            }
        });
        sbVideoTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    if (seekBar.getProgress() < seekBar.getMax()) {
                        currentTime = seekBar.getProgress();
                        seekTo(currentTime);
                        tvCurrentTime.setText(sdf.format(progress * 1000));
                    }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Polling of the current time stops so that incoming values do not move the thumb
                // under the finger. Pending time-bar hiding is cancelled, and the time panel is
                // shown on its own, without the other controls.
                isSeeking = true;
                handler.removeCallbacks(runnableHideVideoTime);
                hideControllers();
                displayVideoTime();
                toGetCurrentTime = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // One and a half seconds after release, the time bar is hidden only if the other
                // controls are hidden too. Playback then resumes and polling restarts.
                isSeeking = false;
                handler.postDelayed(runnableHideVideoTime = new Runnable() {
                    @Override
                    public void run() {
                        if (viewBackground.getVisibility() == View.GONE)
                            hideVideoTime();
                    }
                }, 1500);
                play();
                toGetCurrentTime = true;
            }
        });
        // Both skip buttons compute their target from the last polled currentTime, plus or minus
        // 10 seconds, and send it to the page through seekTo.
        lottieMoreTen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekTo(currentTime + 10);
                lottieMoreTen.playAnimation();
            }
        });
        lottieLessTen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekTo(currentTime - 10);
                lottieLessTen.playAnimation();
            }
        });
        // The thumb starts fully transparent. The show and hide helpers toggle its alpha between
        // 255 and 0 rather than changing its visibility.
        sbVideoTime.getThumb().mutate().setAlpha(0);
    }

    /**
     * Both orientations share one adapter, so a single data set and VideoAdapter.currentPosition
     * describe the queue in either layout.
     */
    private void setAdapter() {
        rvLandVideos.setAdapter(videoAdapter);
        rvPortVideos.setAdapter(videoAdapter);
    }

    private void setTabletPortGridLayout() {
        gridLayoutManager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        rvPortVideos.setLayoutManager(gridLayoutManager);
    }

    private void setSmartphonePortLayout() {
        mLayoutManager = new LinearLayoutManager(this);
        rvPortVideos.setLayoutManager(mLayoutManager);
    }

    /**
     * Each orientation change reported here switches between the portrait and fullscreen layouts
     * built in code.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                changeToNormalScreen();
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                changeToFullScreen();
                break;
        }
    }

    /**
     * Inflated once, with the decor view supplying layout params but not attached to it. The peek
     * height is set in the show listener because the sheet has no measured height until it is laid
     * out; this way the whole sheet is visible when opened.
     */
    private void initOptionSheet() {
        //init the option player bottom sheet dialog
        optionsSheetView = getLayoutInflater().inflate(R.layout.popup_player_option,
                (ViewGroup) getWindow().getDecorView().getRootView(), false);
        optionDialog = new BottomSheetDialog(this);
        optionDialog.setContentView(optionsSheetView);

        optionBehavior = BottomSheetBehavior.from((View) optionsSheetView.getParent());
        optionDialog.setOnShowListener(dialog ->
                optionBehavior.setPeekHeight(optionsSheetView.getHeight()));
    }

    private void displayVideoTime() {
        Animations.newFadeInImage(ivBottomGradient);
        Animations.newFadeInImage(contVideoTime);
        sbVideoTime.getThumb().mutate().setAlpha(255);
    }

    /**
     * In fullscreen the seek bar fades away entirely. In portrait it stays on screen, and only its
     * thumb is made transparent.
     */
    private void hideVideoTime() {
        Animations.newFadeOutImage(ivBottomGradient);
        Animations.newFadeOutImage(contVideoTime);
        sbVideoTime.getThumb().mutate().setAlpha(0);
        if (isFullScreen) Animations.newFadeOutImage(sbVideoTime);
    }

    /**
     * Does nothing when the overlay is not visible, so overlay visibility is what marks the
     * controls as shown. While the user is seeking, the time panel and seek bar are left in place.
     */
    private void hideControllers() {
        if (viewBackground.getVisibility() == View.VISIBLE) {
            if (!isSeeking) Animations.newFadeOutImage(contVideoTime);
            //hide all the controllers
            Animations.newFadeOutImage(viewBackground);
            Animations.newFadeOutImage(ivPlayOrPause);
            Animations.newFadeOutImage(contHeader);
            Animations.newFadeOutImage(lottieMoreTen);
            Animations.newFadeOutImage(lottieLessTen);
            sbVideoTime.getThumb().mutate().setAlpha(0);
            //change the status of the bottom scrollable view to hide
            moreVideosBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            contOption.setVisibility(View.VISIBLE);
            contCloseBs.setVisibility(View.GONE);
            if (isFullScreen && !isSeeking)
                Animations.newFadeOutImage(sbVideoTime);
        }
    }

    private void displayControllers() {
        // The skip animations are capped at frame 16 and played once, the first time the controls
        // are shown.
        if (toDisplayTensAnimation) {
            lottieMoreTen.setMaxFrame(16);
            lottieLessTen.setMaxFrame(16);
            lottieMoreTen.playAnimation();
            lottieLessTen.playAnimation();
            toDisplayTensAnimation = false;
        }
        //if the device orientation is landscape then display the bottomScrollableView
        if (isFullScreen) {
            //change the status of the bottom scrollable view to collapsed
            moreVideosBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            Animations.newFadeInImage(contMoreVideos);
            Animations.newFadeInImage(sbVideoTime);
        }
        // Any pending hide is cancelled and then re-posted for 3.2 s. The hide runs only if the
        // video is still playing, so a paused video keeps its controls on screen.
        handler.removeCallbacks(runnableHideController);
        Animations.newFadeInImage(contVideoTime);
        Animations.fadeInBackground(viewBackground);
        Animations.newFadeInImage(ivPlayOrPause);
        Animations.newFadeInImage(contHeader);
        Animations.newFadeInImage(lottieMoreTen);
        Animations.newFadeInImage(lottieLessTen);
        sbVideoTime.getThumb().mutate().setAlpha(255);
        //hide all controllers after 3 seconds
        handler.postDelayed(runnableHideController = new Runnable() {
            @Override
            public void run() {
                if (isPlaying) hideControllers();
            }
        }, 3200);
    }

    /**
     * Sets the page's media currentTime in seconds. It only cancels the auto-hide and does not
     * re-post it.
     */
    void seekTo(int time) {
        webView.loadUrl("javascript:document.querySelector('.video-stream').currentTime = " + time);
        handler.removeCallbacks(runnableHideController);
    }

    /**
     * Toggles based on the local isPlaying flag, which the poll keeps in step with the page. After
     * resuming, the controls hide 1 s later.
     */
    void playOrPause() {
        if (isPlaying) {
            webView.loadUrl("javascript:document.querySelector('.video-stream').pause();");
            displayPlayImage();
            isPlaying = false;
        } else {
            webView.loadUrl("javascript:document.querySelector('.video-stream').play();");
            isPlaying = true;
            displayPauseImage();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideControllers();
                }
            }, 1000);
        }
    }

    /**
     * Resumes through the page without changing the play or pause icon or the controls.
     */
    void play() {
        //play the video
        webView.loadUrl("javascript:document.querySelector('.video-stream').play();");
        isPlaying = true;
    }

    /**
     * Both icon helpers also bring the controls back when the overlay is hidden.
     */
    void displayPlayImage() {
        Animations.newFadeOutImage(ivPlayOrPause);
        ivPlayOrPause.setImageResource(R.drawable.play);
        Animations.newFadeInImage(ivPlayOrPause);
        if (viewBackground.getVisibility() == View.GONE)
            displayControllers();
    }

    void displayPauseImage() {
        Animations.newFadeOutImage(ivPlayOrPause);
        ivPlayOrPause.setImageResource(R.drawable.pause);
        Animations.newFadeInImage(ivPlayOrPause);
        if (viewBackground.getVisibility() == View.GONE)
            displayControllers();
    }

    /**
     * Toggles membership in the favorite-videos table and shows a toast matching the action taken.
     */
    void addVideoToFavorite(VideoItem videoItem) {
        //check if exist in the favorite database or not
        if (!dbVideos.isFavoriteExist(videoItem)) {
            dbVideos.addFavorite(videoItem);
            Toast.makeText(this, "הסרטון נוסף לסרטונים שאהבתי", Toast.LENGTH_SHORT).show();
        } else {
            dbVideos.removeFavorite(videoItem);
            Toast.makeText(this, "הסרטון הוסר מסרטונים שאהבתי", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Type 3 marks an entry that is already in the open playlist, so the action removes it from
     * the playlist under the intent's key and refreshes the adapter with the shared queue. Any
     * other type goes to the add flow.
     */
    void addToPlaylist(VideoItem videoItem) {
        if (videoItem.type != 3)
            PlaylistsUtils.addToPlaylist(this, videoItem);
        else {
            PlaylistsUtils.removeFromPlaylist(this, getIntent().getStringExtra("playlistKey"), allVideosArrayList, videoItem);
            videoAdapter.notifyFromNormalScreen(allVideosArrayList);
        }
    }

    /**
     * Works only once a channel is known, from the intent or from GetChannelItemTask; otherwise it
     * shows a loading toast. It restarts the controls' auto-hide, toggles the channel in the
     * favorites table and spins the star 720 degrees over 3.5 s when adding.
     */
    void addChannelToFavorite() {
        if (channelItem != null) {
            handler.removeCallbacks(runnableHideController);
            handler.postDelayed(runnableHideController, 3200);
            //check if exist in the favorite database or not
            if (!dbChannels.isExist(channelItem)) {
                Toast.makeText(this, "הערוץ נוסף למועדפים", Toast.LENGTH_SHORT).show();
                dbChannels.add(channelItem);
                ivStarred.setVisibility(View.VISIBLE);
                ObjectAnimator animator = ObjectAnimator.ofFloat(ivStarred, "rotation", 720f, 0f);
                animator.setDuration(3500);
                animator.start();
            } else {
                Toast.makeText(this, "הערוץ הוסר מהמועדפים", Toast.LENGTH_SHORT).show();
                dbChannels.remove(channelItem);
                ivStarred.setVisibility(View.INVISIBLE);
            }
            // The main screen's context is cast to RefreshFavorite, and both of its adapters are
            // refreshed. The search screen's channel adapter is refreshed too, but only when
            // searchContext returns non-null.
            refreshFavorite = (RefreshFavorite) MainActivity.getMainActivityContext();
            refreshFavorite.refreshFavoriteAdapter();
            refreshFavorite.refreshChannelAdapter();
            if (SearchActivity.searchContext() != null) {
                refreshFavorite = (RefreshFavorite) SearchActivity.searchContext();
                refreshFavorite.refreshChannelAdapter();
            }
        } else Toast.makeText(this, "טוען נתונים...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the AssetManager from getResources() in place of the default lookup.
     */
    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A sign-up or VIP result finishes this player when the result is OK.
        if ((requestCode == MainActivity.MAIN_REGISTERED || requestCode == MainActivity.USER_GET_VIP)
                && resultCode == RESULT_OK)
            finish();
    }

    /**
     * Entering fullscreen also starts playback, so play() is needed only when already in
     * fullscreen. The flag blocks seek-bar touches and player taps; onBackPressed clears it before
     * doing anything else.
     */
    private void enableKidsMode() {
        if (!isFullScreen) changeToFullScreen();
        else play();
        Toast.makeText(this, "מצב ילדים פעיל, לחץ על כפתור \"אחורה\" כדי לצאת ממנו",
                Toast.LENGTH_LONG).show();
        isKidsMode = true;
    }

    private void disableKidsMode() {
        Toast.makeText(this, "מצב ילדים בוטל", Toast.LENGTH_SHORT).show();
        isKidsMode = false;
    }

    /**
     * Builds a new dialog each time. The dial is in minutes and starts at 30. Apply starts
     * TimerService with the chosen minutes; cancel sends the stop flag through startIntentService.
     * The cancel toast appears only if the timer was started from this screen.
     */
    private void closeAppTimer() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_timer, null);
        android.app.AlertDialog alert = new android.app.AlertDialog.Builder(this)
                .setView(dialogView).create();
        circularSeekBar = dialogView.findViewById(R.id.sbTimer);
        tvTimer = dialogView.findViewById(R.id.tvTimer);
        circularSeekBar.setOnSeekBarChangeListener(this);
        circularSeekBar.setProgress(30);
        tvTimer.setText(circularSeekBar.getProgress() + " דקות");
        //close app timer
        dialogView.findViewById(R.id.btnApply).setOnClickListener(view -> {
            Intent shutdownIntent = new Intent(this, TimerService.class);
            shutdownIntent.putExtra("shutdownTime", circularSeekBar.getProgress());
            startService(shutdownIntent);
            if (circularSeekBar.getProgress() == 1)
                Toast.makeText(this, "כושרטיוב יסגר בעוד דקה", Toast.LENGTH_SHORT).show();
            else if (circularSeekBar.getProgress() == 60)
                Toast.makeText(this, "כושרטיוב יסגר בעוד שעה", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, "כושרטיוב יסגר בעוד " + circularSeekBar.getProgress()
                        + " דקות", Toast.LENGTH_SHORT).show();
            isShutdownServiceRunning = true;
            alert.dismiss();
        });
        dialogView.findViewById(R.id.btnCancel).setOnClickListener(view -> {
            //cancel app timer
            Intent shutdownIntent = new Intent(this, TimerService.class);
            shutdownIntent.putExtra("isStopService", true);
            startIntentService(shutdownIntent);
            if (isShutdownServiceRunning) {
                Toast.makeText(this, "הספירה לאחור בוטלה", Toast.LENGTH_SHORT).show();
                isShutdownServiceRunning = false;
            }
            alert.dismiss();
        });
        alert.show();
    }

    /**
     * Toggles between the two layouts according to the static isFullScreen flag.
     */
    public void fullscreen() {
        if (!isFullScreen)
            changeToFullScreen();
        else changeToNormalScreen();
    }

    /**
     * Forces landscape, then after 3.2 s hands orientation back to the sensor, so physically
     * rotating the device can later return to portrait. A new horizontal LinearLayoutManager
     * replaces mLayoutManager, which the landscape scroll listener reads. The player fills the
     * screen, the time panel and bar are pinned to the bottom using dimension margins, the
     * portrait list is hidden and playback resumes.
     */
    private void changeToFullScreen() {
        int margin16 = (int) getResources().getDimension(R.dimen.seekbar_right_left_margin);
        int bottomMargin = (int) getResources().getDimension(R.dimen.sb_and_video_time_bottom_margin);
        int margin10 = (int) getResources().getDimension(R.dimen._10dp);
        isFullScreen = true;
        mLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        rvLandVideos.setLayoutManager(mLayoutManager);
        rvLandVideos.setNestedScrollingEnabled(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }, 3200);
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contPlayer.setLayoutParams(layoutParams);
        webView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewBackground.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ivBottomGradient.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        landVideoTimeMarginParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        landVideoTimeMarginParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        landVideoTimeMarginParams.setMargins(0, 0, 0, bottomMargin);
        contVideoTime.setLayoutParams(landVideoTimeMarginParams);
        sbVideoTimeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sbVideoTimeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        sbVideoTimeParams.setMargins(margin16, 0, margin16, bottomMargin);
        sbVideoTime.setLayoutParams(sbVideoTimeParams);
        sbVideoTime.setPadding(margin10, 0, margin10, 0);
        ivFullscreen.setImageResource(R.drawable.minimizescreen);
        contRvPortVideo.setVisibility(View.GONE);
        webView.loadUrl("javascript:document.querySelector('.video-stream').play();");
        isPlaying = true;
        hideControllers();
    }

    /**
     * Mirrors changeToFullScreen in the other direction: it forces portrait for 3.2 s, restores
     * the saved portrait params and sets the WebView and overlay to the player_height dimension. A
     * fresh portrait layout manager is created on every call.
     */
    private void changeToNormalScreen() {
        isFullScreen = false;
        if (is7Tablet) setTabletPortGridLayout();
        else setSmartphonePortLayout();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }, 3200);
        float playerHeight = getResources().getDimension(R.dimen.player_height);
        contPlayer.setLayoutParams(contPlayerPortParams);
        ivBottomGradient.setLayoutParams(bottomGradientPortParams);
        contVideoTime.setLayoutParams(videoTimePortParams);
        sbVideoTime.setLayoutParams(seekbarPortParams);
        sbVideoTime.setPadding(0, 0, 0, 0);
        webView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) playerHeight));
        viewBackground.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) playerHeight));
        ivFullscreen.setImageResource(R.drawable.fullscreen);
        contRvPortVideo.setVisibility(View.VISIBLE);
        webView.loadUrl("javascript:document.querySelector('.video-stream').play();");
        isPlaying = true;
        hideControllers();
    }

    /**
     * Kids mode takes priority and is simply switched off. Tablets finish at once. On phones the
     * first back press leaves fullscreen, and the second one finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (isKidsMode) {
            disableKidsMode();
            return;
        }
        if (is7Tablet) {
            super.onBackPressed();
            return;
        }
        //if the orientation is landscape change it to portrait, otherwise finish the activity
        if (isFullScreen) changeToNormalScreen();
        else super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isPaused)//if its not paused then play it when the activity is stopped
            webView.loadUrl("javascript:document.getElementsByClassName(\"video-stream\")[0].play();");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * With the keepLastTime preference on, a resume point is stored under the video id only when
     * playback is at least 30 s in and more than 10 s from the end. Otherwise 0 is stored.
     * Example: a 200 s video stopped at 195 stores 0, while one stopped at 120 stores 120.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoItem != null && SharedPref.getBoolean("keepLastTime", false)) {
            if (currentTime >= 30 && currentTime < durationInSeconds - 10)
                SharedPref.putLong(videoItem.getVideoId(), currentTime);
            else SharedPref.putLong(videoItem.getVideoId(), 0L);
        }
        // Tear-down: it cancels the channel lookup and the activity-handler runnables, destroys
        // the WebView, resets VideoAdapter's static position flags and the shared queue, stops
        // VideoService and unregisters the receiver.
        asyncTask.cancel(true);
        handler.removeCallbacks(runnableCheckIfPlaying);
        handler.removeCallbacks(runnableAskAddToFavorite);
        handler.removeCallbacks(runnableRemoveBlackBackground);
        webView.clearCache(true);
        webView.destroy();
        VideoAdapter.currentPosition = 0;
        isFullScreen = false;
        VideoAdapter.changePositiontoZero = false;
        allVideosArrayList.clear();
        stopService(new Intent(this, VideoService.class));
        LocalBroadcastManager.getInstance(this).unregisterReceiver(videoReceiver);
    }

    /**
     * The end check is disarmed so that the old video's time cannot trigger an end. The position
     * is set before changeVideo(true), so the tapped item plays without the position advancing.
     */
    @Override
    public void videoClicked(VideoItem videoItem, int position) {
        checkIfEnd = false;
        this.videoItem = videoItem;
        //set the position of the current playing video
        VideoAdapter.currentPosition = position;
        changeVideo(true);
    }

    @Override
    public void onContextMenuClick(VideoItem videoItem, int position, String videoId) {

    }

    /**
     * Fallback if no playback signal arrives: after 8 s the overlay and spinner are removed anyway
     * so the page itself is visible. If the video did start, the runnable returns without doing
     * anything. The body repeats the start path in YoutubeWebViewClient.
     */
    void showErrorScreen() {
        handler.postDelayed(runnableRemoveBlackBackground = new Runnable() {
            @Override
            public void run() {
                if (isVideoStarted) return;
                Animations.newFadeOutImage(viewBackground);
                pbPlayer.setVisibility(View.GONE);
                toGetCurrentTime = true;
                if (is7Tablet && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (!isSwipeShowed) {
                        lottieSwipeUp.playAnimation();
                        isSwipeShowed = true;
                    }
                    Animations.newFadeOutImage(sbVideoTime);
                    Animations.newFadeOutImage(contMoreVideos);
                }
            }
        }, 8000);
    }

    /**
     * Each broadcast carries a page under "video", and it is appended to the shared queue before
     * any checks. An error flag, or a queue that is still empty, finishes the activity.
     */
    public class StablePlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            videosArrayList = (ArrayList<VideoItem>) intent.getSerializableExtra("video");
            allVideosArrayList.addAll(videosArrayList);
            if (intent.getBooleanExtra("videoError", false) || allVideosArrayList.size() == 0) {
                finish();
            } else {
                // The single | operator evaluates both sides; with booleans the result is the same
                // as ||. Favorite and history keep the video from the intent, and every other mode
                // starts with the page's first item.
                if (firstLoading | (videoItem != null && clickedFromAd)) {
                    videoItem = clickType.equals("favorite") | clickType.equals("history")
                            ? videoItem : videosArrayList.get(0);
                    setAdapter();
                    videoAdapter.addVideos(videosArrayList);
                    checkVideo(videoItem.getVip());
                    firstLoading = false;
                } else if (channelPage <= 1 || videosArrayList.size() <= 0) {
                    Toast.makeText(context, "אין סרטונים נוספים", Toast.LENGTH_SHORT).show();
                    layoutLandScrolling.setVisibility(View.GONE);
                } else {
                    layoutLandScrolling.setVisibility(View.GONE);
                    videoAdapter.addVideos(videosArrayList);
                    loading = false;
                }
                pbScrolling.setVisibility(View.GONE);
                layoutScrolling.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The overlay and spinner are reset and the controls hidden first. In loop mode the current
     * video is rewound to 0 without reloading, and the end check is re-armed after 2 s. Otherwise
     * the position advances unless sameVideo is true; going past the last item shows the
     * no-more-videos panel and stops.
     */
    public void changeVideo(boolean sameVideo) {
        isVideoStarted = false;
        handler.removeCallbacks(runnableHideController);
        hideControllers();
        handler.removeCallbacks(runnableRemoveBlackBackground);
        pbPlayer.setVisibility(View.VISIBLE);
        viewBackground.setVisibility(View.VISIBLE);
        viewBackground.setAlpha(1);
        if (isLoop) {
            webView.loadUrl("javascript:document.getElementsByClassName(\"video-stream\")[0].currentTime = 0;");
            handler.postDelayed(() -> checkIfEnd = true, 2000);
            return;
        } else {
            checkIfEnd = false;
            flNoMoreVideos.setVisibility(View.GONE);
            if (!sameVideo) {
                VideoAdapter.currentPosition++;
                if (VideoAdapter.currentPosition >= allVideosArrayList.size()) {
                    flNoMoreVideos.setVisibility(View.VISIBLE);
                    return;
                }
                // The end-of-list check runs before shuffle, so shuffle also stops once the
                // sequential position passes the last item. nextInt(size - 1) + 1 picks an index
                // from 1 to size - 1; with 10 items that is 1 to 9, never 0.
                if (isShuffle)
                    VideoAdapter.currentPosition = new Random().nextInt(allVideosArrayList.size() - 1) + 1;
                currentTime = 0;
                durationInSeconds = 0;
                durationInMilliseconds = 0;
                videoItem = allVideosArrayList.get(VideoAdapter.currentPosition);
                // Clears any saved resume point, so a video reached by advancing always starts
                // from 0. The adapter is refreshed to move its current-item marking, and the
                // portrait list scrolls to the new position.
                SharedPref.putLong(videoItem.getVideoId(), 0L);
                videoAdapter.notifyDataSetChanged();
                rvPortVideos.smoothScrollToPosition(VideoAdapter.currentPosition);
            }
        }
        checkVideo(videoItem.getVip());
        // The end check is re-armed 2 s later, which gives the new page time to report fresh times
        // instead of the previous video's.
        handler.postDelayed(() -> checkIfEnd = true, 2000);
    }

    /**
     * Builds a plain-text share message containing the video's watch link and opens the system
     * chooser.
     */
    private void shareVideo(VideoItem videoItem) {
        //share the video
        String shareBody = "סרטון זה שותף ע\"י KosherTube,  מאגר הסרטונים המפוקחים הגדול בעולם! " + "https://www.youtube.com/watch?v=" + videoItem.getVideoId();
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "סרטון חובה לצפיה!");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "שתף"));
    }

    /**
     * Each snippet hides the first element matching one class in the embed's chrome. If an element
     * is absent, only that snippet fails inside the page, because each one is a separate load.
     */
    private void loadYoutubeScripts() {
        //hide all the next settings views from the player
        webView.loadUrl("javascript:(function() {document.querySelector('.ytp-menuitem').style.display='none'})()");
        webView.loadUrl("javascript:(function() {document.querySelector('.ytp-gradient-bottom').style.display='none'})()");
        webView.loadUrl("javascript:(function() {document.querySelector('.branding-context-container-outer').style.display='none'})()");
        webView.loadUrl("javascript:(function() {document.querySelector('.branding-img-container').style.display='none'})()");
        webView.loadUrl("javascript:(function() {document.querySelector('.annotation').style.display='none'})()");
        webView.loadUrl("javascript:(function() {document.querySelector('.ytp-youtube-button').style.display='none'})()");
        webView.loadUrl("javascript:(function() {document.querySelector('.video-annotations').style.display='none'})()");
        webView.loadUrl("javascript:(function() {document.querySelector('.ytp-chrome-top').style.display='none'})()");
        webView.loadUrl("javascript:(function() {document.querySelector('.ytp-gradient-top').style.display='none'})()");
        webView.loadUrl("javascript:(function() {document.querySelector('.ytp-watermark').style.display='none'})()");
    }

    /**
     * The 8 s fallback is scheduled before anything else. A video flagged vip 1 plays only for VIP
     * users; for others the page is blanked and the spinners and seek bar are hidden. initPlayer
     * restores the seek bar later.
     */
    public void checkVideo(int vip) {
        showErrorScreen();
        //init the header of the video (avatar, video title, ad bar, ad title)
        initHeader(videoItem);
        if (vip == 1)
            if (!isVip) {
                pbPlayer.setVisibility(View.GONE);
                pbScrolling.setVisibility(View.GONE);
                sbVideoTime.setVisibility(View.GONE);
                webView.loadUrl("about:blank");
            } else {
                initPlayer();
            }
        else initPlayer();
    }

    /**
     * Both title views receive the video title, and both images are loaded from the same
     * channel-id image path. Every video shown is also recorded in history.
     */
    public void initHeader(VideoItem videoItem) {
        //set the title of the video and the ad
        tvAdTitle.setText(videoItem.getTitle());
        tvVideoTitle.setText(videoItem.getTitle());
        //set the image of the ad
        Picasso.with(this).load("https://media.example/images/"
                + videoItem.getChannelId() + ".jpg").into(ivAdImage);
        //set the image of the channel
        Picasso.with(this).load("https://media.example/images/"
                + videoItem.getChannelId() + ".jpg").into(ivChannelImage);
        dbVideos.addHistory(videoItem);
    }

    /**
     * Cancels navigation away from the embed and uses resource loads as playback and clean-up
     * hooks.
     */
    private class YoutubeWebViewClient extends WebViewClient {

        /**
         * The first request whose URL contains the playback-stats path is taken as the sign that
         * playback began. The overlay lifts 200 ms later. On every resource load, the first four
         * end-screen elements and the branding image are hidden again, because the page can add
         * them at any time.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            if (url.contains("https://www.youtube.com/api/stats/playback")) {
                isVideoStarted = true;
                loadYoutubeScripts();
                handler.postDelayed(runnableRemoveBlackBackground = new Runnable() {
                    @Override
                    public void run() {
                        //set the background of the loading image invisible
                        Animations.newFadeOutImage(viewBackground);
                        //set the progressbar invisible
                        pbPlayer.setVisibility(View.GONE);
                        toGetCurrentTime = true;
                        if (is7Tablet && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            if (!isSwipeShowed) {
                                lottieSwipeUp.playAnimation();
                                isSwipeShowed = true;
                            }
                            Animations.newFadeOutImage(sbVideoTime);
                            Animations.newFadeOutImage(contMoreVideos);
                        }
                    }
                }, 200);
            }

            //hide all the next settings views from the player
            webView.loadUrl("javascript:(function() {document.querySelectorAll('.ytp-ce-element')[0].style.display='none'})()");
            webView.loadUrl("javascript:(function() {document.querySelectorAll('.ytp-ce-element')[1].style.display='none'})()");
            webView.loadUrl("javascript:(function() {document.querySelectorAll('.ytp-ce-element')[2].style.display='none'})()");
            webView.loadUrl("javascript:(function() {document.querySelectorAll('.ytp-ce-element')[3].style.display='none'})()");
            webView.loadUrl("javascript:(function() {document.querySelector('.branding-img').style.display='none'})()");
            super.onLoadResource(view, url);
        }

        /**
         * Returning true cancels every navigation started from inside the page, so the WebView
         * stays on the embed.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String s) {
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
        }
    }

    /**
     * Finds the ChannelItem for the current video off the UI thread. With no video it returns the
     * intent's channel. Otherwise it searches the saved channel list linearly by channel id and
     * returns null when nothing matches or the list is missing or empty; onPostExecute then does
     * nothing.
     */
    public class GetChannelItemTask extends AsyncTask<Void, Void, ChannelItem> {

        @Override
        protected ChannelItem doInBackground(Void... voids) {
            if (videoItem == null) return channelItem;
                //get all channels from the saved data
            else {
                ArrayList<ChannelItem> allChannelsArray = SharedPref.getChannelArrayList("allChannelsArray", null);
                if (allChannelsArray != null && allChannelsArray.size() > 0) {
                    for (ChannelItem channelItem : allChannelsArray)
                        //check if match the current channel id
                        if (channelItem.getChannelId().equals(videoItem.getChannelId()))
                            return channelItem;
                }
            }
            //no matching channel found
            return null;
        }

        @Override
        protected void onPostExecute(ChannelItem channelItem) {
            super.onPostExecute(channelItem);
            if (channelItem == null) return;
            StablePlayerActivity.this.channelItem = channelItem;
            // For channels that are not favorites, a per-channel view counter is kept in
            // preferences under the channel id. When it reaches 30, 60 or 90, an add-to-favorites
            // prompt appears 1.5 s later. Example: a stored 29 becomes 30 and triggers the prompt.
            if (!dbChannels.isExist(StablePlayerActivity.this.channelItem)) {
                SharedPref.putInt(StablePlayerActivity.this.channelItem.getChannelId(),
                        SharedPref.getInt(StablePlayerActivity.this.channelItem.getChannelId(),
                                0) + 1);
                int count = SharedPref.getInt(StablePlayerActivity.this.channelItem.getChannelId(),
                        0);
                if (count == 30 || count == 60 || count == 90)
                    handler.postDelayed(runnableAskAddToFavorite = () ->
                            new android.app.AlertDialog.Builder(StablePlayerActivity.this)
                                    .setTitle("הוסף למועדפים")
                                    .setMessage("האם להוסיף את " + StablePlayerActivity.this.channelItem.getTitle()
                                            + " למועדפים?")
                                    .setPositiveButton("הוסף!", (dialog, which) -> addChannelToFavorite())
                                    .setNegativeButton("אין צורך", null)
                                    .create()
                                    .show(), 1500);
            }
            if (dbChannels.isExist(StablePlayerActivity.this.channelItem))
                ivStarred.setVisibility(View.VISIBLE);
            else ivStarred.setVisibility(View.INVISIBLE);
            // Favorite and history start VideoService only here, because the request needs the
            // resolved channel. If no channel was found, the early return above means these modes
            // never request a list.
            if (clickType.equals("favorite") || clickType.equals("history")) {
                Intent intent = new Intent(StablePlayerActivity.this, VideoService.class);
                intent.putExtra("channelItem", StablePlayerActivity.this.channelItem);
                intent.putExtra("videoItem", videoItem);
                intent.putExtra("random", "random");
                startIntentService(intent);
            }
        }
    }

    /**
     * A duration in H:M:S form is converted once to a millisecond string and written back into the
     * item, so later calls skip the split. The text must have exactly three colon-separated parts.
     * Example: "0:03:05" gives 5000 + 180000 + 0 = 185000 ms, which is 185 s shown as 03:05.
     */
    private void initPlayer() {
        this.durationInSeconds = 0;
        this.durationInMilliseconds = 0;
        currentTime = 0;
        tvCurrentTime.setText("00:00");
        if (videoItem != null && videoItem.getDuration().contains(":")) {
            String[] time = videoItem.getDuration().split(":");
            int seconds = Integer.parseInt(time[2]) * 1000;
            int minutes = Integer.parseInt(time[1]) * 60000;
            int hours = Integer.parseInt(time[0]) * 3600000;
            videoItem.setDuration(String.valueOf(seconds + minutes + hours));
        }
        this.durationInMilliseconds = Integer.parseInt(videoItem.getDuration());
        this.durationInSeconds = this.durationInMilliseconds / 1000;
        sbVideoTime.setMax(this.durationInSeconds);
        // Below one hour the time is shown as mm:ss, and HH:mm:ss from 3600000 ms up.
        sdf = this.durationInMilliseconds < 3600000 ? new SimpleDateFormat("mm:ss") : new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(tz);
        tvDuration.setText(sdf.format(new Date(this.durationInMilliseconds)));
        sbVideoTime.setProgress(0);
        // A time bar hidden for a blocked VIP video shows again outside full screen.
        if (!isFullScreen) sbVideoTime.setVisibility(View.VISIBLE);

        videoLastTime = SharedPref.getLong(videoItem.getVideoId(), 0);

        // Playback resumes 2 seconds before the saved point so that a little context is replayed.
        // A stored 120 becomes start=118, and 0 stays 0.
        videoLastTime = videoLastTime != 0 ? videoLastTime - 2 : 0;

        // Blanking first discards the previous video's page before the new embed loads.
        webView.loadUrl("about:blank");

        // The embed runs autoplaying, without its own controls or fullscreen button, since the
        // native overlay replaces them. The caption suffix, when set, goes at the end.
        url = "https://www.youtube.com/embed/" + videoItem.getVideoId() +
                "?autoplay=1&controls=0&fs=0&rel=0&start=" + videoLastTime + "&theme=light&color=white&loop=1&showinfo=0" + isTranslate;


        // A Referer header is added to the embed request.
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Referer", "https://youtube.com");
        webView.loadUrl(url, extraHeaders);

        pbScrolling.setVisibility(View.GONE);
    }

    public class MyJavaScriptInterface {

        public MyJavaScriptInterface(StablePlayerActivity activity) {
        }

        @JavascriptInterface
        public void Toaster() {
            Toast.makeText(StablePlayerActivity.this, "js working", Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void isPaused(boolean isPaused) {
            StablePlayerActivity.this.isPaused = isPaused;
            isPlaying = !isPaused;
        }

        @JavascriptInterface
        public void getCurrentTime(int time) {
            currentTime = time;
        }
    }

    /**
     * A new bottom sheet is inflated each time. The row for the current speed gets a visible grey
     * check mark. The choices route back to onClick, where isRateClicked, set just before this
     * call, sends them to the rate branch.
     */
    private void videoRate() {
        rateDialog = new BottomSheetDialog(this);
        rateSheetView = getLayoutInflater().inflate(R.layout.popup_video_rate,
                (ViewGroup) getWindow().getDecorView().getRootView(), false);

        ImageView checked = rateSheetView.findViewById(R.id.checkedRegular);
        hideCheckedRate();
        switch (currentRate) {
            case "0.25":
                checked = rateSheetView.findViewById(R.id.checked025);
                rateSheetView.findViewById(R.id.checked025)
                        .setVisibility(View.VISIBLE);
                break;
            case "0.50":
                checked = rateSheetView.findViewById(R.id.checked050);
                rateSheetView.findViewById(R.id.checked050)
                        .setVisibility(View.VISIBLE);
                break;
            case "רגילה":
                checked = rateSheetView.findViewById(R.id.checkedRegular);
                rateSheetView.findViewById(R.id.checkedRegular).setVisibility(View.VISIBLE);
                break;
            case "1.25":
                checked = rateSheetView.findViewById(R.id.checked125);
                rateSheetView.findViewById(R.id.checked125).setVisibility(View.VISIBLE);
                break;
            case "1.50":
                checked = rateSheetView.findViewById(R.id.checked150);
                rateSheetView.findViewById(R.id.checked150).setVisibility(View.VISIBLE);
                break;
            case "2":
                checked = rateSheetView.findViewById(R.id.checked2);
                rateSheetView.findViewById(R.id.checked2).setVisibility(View.VISIBLE);
                break;
        }
        checked.setImageResource(R.drawable.checked_gray);

        rateDialog.setContentView(rateSheetView);

        rateBehavior = BottomSheetBehavior.from((View) rateSheetView.getParent());
        rateDialog.setOnShowListener(dialog ->
                rateBehavior.setPeekHeight(rateSheetView.getHeight()));

        rateDialog.show();
        rateSheetView.findViewById(R.id.pop025).setOnClickListener(this);
        rateSheetView.findViewById(R.id.pop050).setOnClickListener(this);
        rateSheetView.findViewById(R.id.pop1).setOnClickListener(this);
        rateSheetView.findViewById(R.id.pop125).setOnClickListener(this);
        rateSheetView.findViewById(R.id.pop150).setOnClickListener(this);
        rateSheetView.findViewById(R.id.pop2).setOnClickListener(this);
    }

    /**
     * Clears all six check marks so that only the current rate's mark is shown afterwards.
     */
    private void hideCheckedRate() {
        rateSheetView.findViewById(R.id.checked025).setVisibility(View.INVISIBLE);
        rateSheetView.findViewById(R.id.checked050).setVisibility(View.INVISIBLE);
        rateSheetView.findViewById(R.id.checkedRegular).setVisibility(View.INVISIBLE);
        rateSheetView.findViewById(R.id.checked125).setVisibility(View.INVISIBLE);
        rateSheetView.findViewById(R.id.checked150).setVisibility(View.INVISIBLE);
        rateSheetView.findViewById(R.id.checked2).setVisibility(View.INVISIBLE);
    }

    /**
     * Cancels the controls' auto-hide and recomputes every label on each open: speed, loop,
     * shuffle, like or unlike, and add or remove from playlist. Click listeners are attached after
     * the dialog is shown. The captions row is always hidden.
     */
    public void options() {
        handler.removeCallbacks(runnableHideController);
        optionsSheetView.findViewById(R.id.popCC).setVisibility(View.GONE);
        int imageId = R.drawable.mt_like;
        if (dbVideos.isFavoriteExist(videoItem))
            imageId = R.drawable.dislike;

        TextView tvRate = optionsSheetView.findViewById(R.id.tvRate);
        TextView tvShuffle = optionsSheetView.findViewById(R.id.tvShuffle);
        TextView tvLoop = optionsSheetView.findViewById(R.id.tvLoop);
        TextView tvLike = optionsSheetView.findViewById(R.id.tvLike);
        TextView tvPlaylist = optionsSheetView.findViewById(R.id.tvPlaylist);

        ImageView ivLike = optionsSheetView.findViewById(R.id.ivLike);

        // "1", stored by the rate menu, is shown as the default-speed label.
        currentRate = currentRate.equals("1") || currentRate.equals("רגילה") ? "רגילה" : currentRate;

        ivLike.setImageResource(imageId);

        String addLike = "הוסף ל";

        if (dbVideos.isFavoriteExist(videoItem)) addLike = "הסר מ";

        String addPlaylist = videoItem.type == 3 ? "הסר מהפלייליסט" : "הוסף לפלייליסט";

        String shuffleMode = "כבוי";

        if (isShuffle) shuffleMode = "פעיל";


        String loopMode = "כבוי";

        if (isLoop) loopMode = "פעיל";

        tvRate.setText("מהירות הסרטון - " + currentRate);
        tvLoop.setText("חזור - " + loopMode);
        tvShuffle.setText("ערבב - " + shuffleMode);
        tvLike.setText(addLike + "סרטונים שאהבתי");
        tvPlaylist.setText(addPlaylist);

        optionDialog.show();
        optionsSheetView.findViewById(R.id.popShare).setOnClickListener(this);
        optionsSheetView.findViewById(R.id.popLike).setOnClickListener(this);
        optionsSheetView.findViewById(R.id.popPlaylist).setOnClickListener(this);
        optionsSheetView.findViewById(R.id.popReport).setOnClickListener(this);
        optionsSheetView.findViewById(R.id.popShuffle).setOnClickListener(this);
        optionsSheetView.findViewById(R.id.popLoop).setOnClickListener(this);
        optionsSheetView.findViewById(R.id.popRate).setOnClickListener(this);
        optionsSheetView.findViewById(R.id.popTimer).setOnClickListener(this);
        optionsSheetView.findViewById(R.id.popKids).setOnClickListener(this);
    }

    /**
     * Header controls are handled in the first switch, and everything else falls to default.
     * popRate returns early and leaves isRateClicked set. The next click, a speed choice, then
     * skips the inner switch, dismisses the sheets, applies the rate and clears the flag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contFullscreen:
                fullscreen();
                break;
            case R.id.flVip:
                break;
            case R.id.ivChannelImage:
                addChannelToFavorite();
                break;
            case R.id.contOption:
                options();
                return;
            case R.id.contCloseBs:
                //close the bottom sheet
                hideControllers();
                return;
            default:
                switch (v.getId()) {
                    case R.id.popLike:
                        addVideoToFavorite(videoItem);
                        break;
                    case R.id.popPlaylist:
                        addToPlaylist(videoItem);
                        break;
                    case R.id.popShare:
                        shareVideo(videoItem);
                        break;
                    case R.id.popReport:
                        ReportVideo.reportDialog(this, videoItem, VideoAdapter.currentPosition, videoAdapter, UserService.userItem);
                        break;
                    case R.id.popTimer:
                        closeAppTimer();
                        break;
                    case R.id.popShuffle:
                        // Shuffle and loop are mutually exclusive: turning one on switches the
                        // other off.
                        isShuffle = !isShuffle;
                        if (isShuffle && isLoop) isLoop = false;
                        break;
                    case R.id.popLoop:
                        isLoop = !isLoop;
                        if (isShuffle && isLoop) isShuffle = false;
                        break;
                    case R.id.popKids:
                        enableKidsMode();
                        break;
                    case R.id.popRate:
                        isRateClicked = true;
                        videoRate();
                        optionDialog.dismiss();
                        return;
                }
                optionDialog.dismiss();
                videoAdapter.notifyDataSetChanged();
                if (isRateClicked) {
                    switch (v.getId()) {
                        case R.id.pop025:
                            currentRate = "0.25";
                            break;
                        case R.id.pop050:
                            currentRate = "0.50";
                            break;
                        case R.id.pop1:
                            currentRate = "1";
                            break;
                        case R.id.pop125:
                            currentRate = "1.25";
                            break;
                        case R.id.pop150:
                            currentRate = "1.50";
                            break;
                        case R.id.pop2:
                            currentRate = "2";
                            break;
                    }
                    // The chosen rate text is inserted directly as the media element's
                    // playbackRate. If the page reported a pause, playback is resumed.
                    webView.loadUrl("javascript:document.querySelector('.video-stream').playbackRate = " + currentRate);
                    if (isPaused) {
                        webView.loadUrl("javascript:document.querySelector('.video-stream').play();");
                        isPlaying = true;
                    }
                    rateDialog.dismiss();
                    isRateClicked = false;
                }
                hideControllers();
                break;
        }
    }

    /**
     * The timer dial cannot go below one minute: 0 is pushed back to 1. The label uses the
     * singular forms at 1 and 60 and "N minutes" otherwise.
     */
    @Override
    public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
        if (progress == 0) {
            tvTimer.setText("דקה");
            circularSeekBar.setProgress(1);
        } else if (progress == 1)
            tvTimer.setText("דקה");
        else if (progress == 60)
            tvTimer.setText("שעה");
        else
            tvTimer.setText(progress + " דקות");
    }

    @Override
    public void onStartTrackingTouch(CircularSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(CircularSeekBar seekBar) {

    }

    /**
     * Binds every view field, and creates DBVideos, before onCreate attaches listeners that use
     * them.
     */
    public void variables() {
        dbVideos = new DBVideos(this, 1);
        viewBackground = findViewById(R.id.viewBackground);
        layoutScrolling = findViewById(R.id.layoutScrolling);
        layoutLandScrolling = findViewById(R.id.layoutLandScrolling);
        pbScrolling = findViewById(R.id.pbScrolling);
        contRvPortVideo = findViewById(R.id.contRvPortVideo);
        contPlayer = findViewById(R.id.contPlayer);
        ivFullscreen = findViewById(R.id.ivFullscreen);
        rvPortVideos = findViewById(R.id.rvVideos);
        tvVideoTitle = findViewById(R.id.tvVideoTitle);
        ivChannelImage = findViewById(R.id.ivChannelImage);
        ivStarred = findViewById(R.id.ivStarred);
        ivAdImage = findViewById(R.id.ivAdImage);
        tvAdTitle = findViewById(R.id.tvAdTitle);
        flVip = findViewById(R.id.flVip);
        flNoMoreVideos = findViewById(R.id.flNoMoreVideos);
        contHeader = findViewById(R.id.contHeader);
        contFullscreen = findViewById(R.id.contFullscreen);
        contOption = findViewById(R.id.contOption);
        contCloseBs = findViewById(R.id.contCloseBs);
        webView = findViewById(R.id.webview);
        pbPlayer = findViewById(R.id.pbPlayer);
        contMoreVideos = findViewById(R.id.contMoreVideos);
        rvLandVideos = findViewById(R.id.rvLandVideos);
        lottieSwipeUp = findViewById(R.id.lottieSwipeUp);
        lottieMoreTen = findViewById(R.id.lottieMoreTen);
        lottieLessTen = findViewById(R.id.lottieLessTen);
        ivPlayOrPause = findViewById(R.id.ivPlayOrPause);
        sbVideoTime = findViewById(R.id.sbVideoTime);
        tvDuration = findViewById(R.id.tvDuration);
        tvCurrentTime = findViewById(R.id.tvCurrentTime);
        contVideoTime = findViewById(R.id.contVideoTime);
        ivBottomGradient = findViewById(R.id.ivBottomGradient);
    }

    /**
     * From Android 8.0 a service started this way must call startForeground soon after starting,
     * or the system stops it.
     */
    void startIntentService(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else startService(intent);
    }

    /**
     * Downloads a JSON array of banners, each with adTitle, adImg and adLink, into the adArray
     * field. Any IO or JSON failure returns null. onPostExecute reads the field, not the
     * parameter.
     */
    public class LoadBanner extends AsyncTask<Void, Void, ArrayList<AdItem>> {
        int counter;

        @Override
        protected ArrayList<AdItem> doInBackground(Void... voids) {
            adArray = new ArrayList<>();
            StringBuilder builder = new StringBuilder();
            HttpsURLConnection connection = null;
            try {
                URL url = new URL("https://api.example/new_api/YOUR_API_TOKEN/banners/get?sortBy=random");
                connection = (HttpsURLConnection) url.openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) onResume();
                builder.setLength(0);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = reader.readLine();
                while (line != null) {
                    builder.append(line);
                    line = reader.readLine();
                }
                JSONArray jsonArray = new JSONArray(builder.toString());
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
                if (connection != null) connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<AdItem> adArray) {
            super.onPostExecute(adArray);
            Handler handler = new Handler();
            TextView tvAdTitle = findViewById(R.id.tvAdTitle);
            counter = 0;
            if (StablePlayerActivity.this.adArray != null && StablePlayerActivity.this.adArray.size() > 0)
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String adImage = StablePlayerActivity.this.adArray.get(counter).getAdImg();
                        String adTitle = StablePlayerActivity.this.adArray.get(counter).getAdTitle();
                        String adLink = StablePlayerActivity.this.adArray.get(counter).getAdLink();
                        Picasso.with(StablePlayerActivity.this)
                                .load("https://media.example/adImages/" + adImage + ".jpg")
                                .into(new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        ((ImageView) findViewById(R.id.ivAdImage)).setImageBitmap(bitmap);
                                        tvAdTitle.setText(adTitle);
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
                        counter++;
                        if (counter == StablePlayerActivity.this.adArray.size())
                            counter = 0;
                        // The click listener is replaced on every rotation, so tapping the banner
                        // opens WebviewActivity with the link of the ad most recently scheduled.
                        findViewById(R.id.layoutAd).setOnClickListener(view -> {
                            Intent intent = new Intent(StablePlayerActivity.this, WebviewActivity.class);
                            intent.putExtra("adLink", adLink);
                            startActivity(intent);
                        });
                        if (StablePlayerActivity.this.adArray.size() > 1)
                            handler.postDelayed(this, 30000);
                    }
                }, 1000);
            else
                Toast.makeText(StablePlayerActivity.this, StablePlayerActivity.this.adArray.size() + "", Toast.LENGTH_SHORT).show();
        }
    }
}
