/*
 * Plays the video at the URL passed in the "videoUrl" intent extra in a full-screen VideoView with
 * standard media controls. The loading layout is hidden once playback is prepared. When the
 * activity is destroyed it pauses playback and starts LiveStreamService.
 */
package com.velderel;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import services.LiveStreamService;

public class VideoStream extends AppCompatActivity {

    private VideoView videoView;
    private String videoUrl;
    private LinearLayout linearLayoutLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        linearLayoutLoading = findViewById(R.id.linearLayoutLoading);
        videoView = findViewById(R.id.videoView);
        videoUrl = getIntent().getStringExtra("videoUrl");

        // Setup errors, such as a missing or unparsable extra, are logged and swallowed instead of
        // closing the activity.
        try {
            MediaController mediaController= new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(Uri.parse(videoUrl));

        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        videoView.requestFocus();

        // Playback starts only once the media is prepared, and the loading overlay is hidden at
        // the same moment.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mp) {
                // When video Load Done
                videoView.start();
                linearLayoutLoading.setVisibility(View.GONE);
            }
        });

        // setNavigationBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.pause();
        // LiveStreamService is started each time this activity is destroyed, after playback is
        // paused.
        startService(new Intent(this, LiveStreamService.class));
    }

}
