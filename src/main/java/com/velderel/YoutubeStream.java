/*
 * Plays a YouTube live stream in the embedded player inside a full-screen WebView, with autoplay,
 * no controls and no user input. The video id comes from a LiveStreamItem intent extra; without an
 * id the activity shows a toast and finishes. A WebViewClient runs scripts that hide player
 * overlays when the page finishes loading and again whenever a playback-stats request is seen. On
 * destroy the WebView is torn down and LiveStreamService is started.
 */
package com.velderel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import items.LiveStreamItem;

import java.util.HashMap;
import java.util.Map;

import services.LiveStreamService;

public class YoutubeStream extends AppCompatActivity {

    private WebView streamWebview;
    private ProgressBar pbStream;
    private Handler handler = new Handler();
    private boolean wvLoadingFinished, isVideoStarted;
    private LiveStreamItem liveStreamItem;
    private int i = 0;
    private String url;
    private Map<String, String> extraHeaders = new HashMap<>();
    /**
     * Desktop user-agent string sent in place of the WebView's default one.
     */
    private String newUA= "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_stream);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        streamWebview = findViewById(R.id.streamWebview);
        pbStream = findViewById(R.id.pbStream);

        streamWebview.getSettings().setJavaScriptEnabled(true);
        // Lets the autoplay=1 embed start without a tap, which is needed because every touch is
        // consumed below.
        streamWebview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        streamWebview.getSettings().setUserAgentString(newUA);

        streamWebview.setWebViewClient(new YoutubeWebViewClient());
        // Returning true consumes every touch, so the page never receives taps. Together with the
        // hidden controls, the viewer cannot interact with the player.
        streamWebview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Consuming long-clicks as well suppresses the WebView's selection and context menu.
        streamWebview.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });

        liveStreamItem = (LiveStreamItem) getIntent().getSerializableExtra("liveStreamItem");

        // A missing video id ends the activity. onCreate still runs to its end after finish(), so
        // the navigation bar colour is set either way.
        if (liveStreamItem.getVideoId() == null) {
            Toast.makeText(this, "השידור אינו זמין, נסה מאוחר יותר", Toast.LENGTH_SHORT).show();
            finish();

        } else {
            // Embed parameters turn on autoplay and looping and turn off controls and the
            // fullscreen button. Extra headers passed to loadUrl apply to this initial request.
            url = "https://www.youtube.com/embed/" + liveStreamItem.getVideoId() + "?autoplay=1&controls=0&fs=0&rel=0&theme=light&color=white&loop=1&showinfo=0";
            extraHeaders.put("Referer", "https://youtube.com");
            streamWebview.loadUrl(url, extraHeaders);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

    }

    private class YoutubeWebViewClient extends WebViewClient {

        /**
         * Called for each resource the page requests. A request to the playback stats endpoint is
         * taken as a sign that the video has started, and the hiding scripts run again so they
         * also apply after playback begins, not only at page finish.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            if (url.contains("https://www.youtube.com/api/stats/playback")) {
                isVideoStarted = true;
                loadYoutubeScripts();
            }
            super.onLoadResource(view, url);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The hiding scripts run here for the first time, and the progress bar is removed once
            // the page has loaded.
            wvLoadingFinished = true;
            loadYoutubeScripts();
            pbStream.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

    } // yt client

    /**
     * Each javascript: URL runs a function in the current page that hides the first element
     * matching a class selector. If no element matches, querySelector returns null and that one
     * script throws. The other elements are still hidden, because each script is loaded
     * separately.
     */
    private void loadYoutubeScripts() {
        streamWebview.loadUrl("javascript:(function() {" +
                "document.querySelector('.ytp-menuitem').style.display='none'})()");

        streamWebview.loadUrl("javascript:(function() {" +
                "document.querySelector('.ytp-gradient-bottom').style.display='none'})()");

        streamWebview.loadUrl("javascript:(function() {" +
                "document.querySelector('.branding-context-container-outer').style.display='none'})()");

        streamWebview.loadUrl("javascript:(function() {" +
                "document.querySelector('.branding-img-container').style.display='none'})()");

        streamWebview.loadUrl("javascript:(function() {" +
                "document.querySelector('.annotation').style.display='none'})()");

        streamWebview.loadUrl("javascript:(function() {" +
                "document.querySelector('.ytp-youtube-button').style.display='none'})()");

        streamWebview.loadUrl("javascript:(function() {" +
                "document.querySelector('.video-annotations').style.display='none'})()");

        streamWebview.loadUrl("javascript:(function() {" +
                "document.querySelector('.ytp-chrome-top').style.display='none'})()");

        streamWebview.loadUrl("javascript:(function() {" +
                "document.querySelector('.ytp-gradient-top').style.display='none'})()");

        streamWebview.loadUrl("javascript:(function() {" +
                "document.querySelector('.ytp-watermark').style.display='none'})()");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pausing, navigating to about:blank and then destroying ends media playback before the
        // WebView is released; the null check covers a view that was never found.
        if (streamWebview != null) {
            streamWebview.onPause();
            streamWebview.loadUrl("about:blank");
            streamWebview.destroy();
        }
        startService(new Intent(this, LiveStreamService.class));
    }

}
