/*
 * Shows the channels of one category. onCreate reads the category name from the launching intent,
 * applies orientation and theme from SharedPref, registers a local receiver for "actionCategory"
 * and starts CategoryService with that name. When the service broadcasts back, CategoryReceiver
 * either shows an error toast and closes the screen, or hides the progress bar and fills the
 * RecyclerView through a ChannelAdapter. The receiver is registered in onCreate and unregistered
 * in onDestroy, so replies reach it only while the activity exists.
 */
package com.velderel;

import adapters.ChannelAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import items.ChannelItem;

import java.util.ArrayList;

import listeners.RefreshFavorite;

import services.CategoryService;
import services.UserService;

import utils.SharedPref;

public class CategoryActivity extends AppCompatActivity {
    public ChannelAdapter channelAdapter;
    private RecyclerView rvChannels;
    private ProgressBar pbLoading;
    private ArrayList<ChannelItem> categoryArray;
    private String category;
    private CategoryReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The is7Tablet flag defaults to false, so the screen is locked to portrait unless the
        // flag was stored as true.
        if (!SharedPref.getBoolean("is7Tablet", false)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The theme is chosen before setContentView, so the inflated layout picks up the night or
        // day styles.
        if (SharedPref.getBoolean("isNightMode", false)) {
            setTheme(R.style.AppThemeNIGHT);
        } else {
            setTheme(R.style.AppThemeDAY);
        }

        setContentView(R.layout.activity_category);

        receiver = new CategoryReceiver();
        // The receiver is registered before the service is started, so the service's reply has a
        // listener waiting.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("actionCategory"));

        rvChannels = findViewById(R.id.rvChannels);
        pbLoading = findViewById(R.id.pbLoading);

        // The category name is passed unchanged to the service, which does the actual request.
        category = getIntent().getStringExtra("category");

        // start Service for channel array request
        Intent categoryIntent = new Intent(this, CategoryService.class);
        categoryIntent.putExtra("category", category);
        startService(categoryIntent);

        if (SharedPref.getBoolean("isNightMode", false)) {
            rvChannels.setBackgroundColor(getResources().getColor(R.color.nightAccentBackground));
        }

    }

    // Make sure that the user state in SharedPref will be updated at the start of this activity
    @Override
    protected void onStart() {
        super.onStart();
        UserService.userState(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This undoes the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    public class CategoryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The list is read before the error flag is checked, but only the success branch uses
            // it.
            categoryArray = (ArrayList<ChannelItem>) intent.getSerializableExtra("actionCategory");
            if (intent.getBooleanExtra("categoryError", false)) {
                Toast.makeText(context, "\u05dc\u05d0 \u05e0\u05d9\u05ea\u05df \u05dc\u05d4\u05e6\u05d9\u05d2 \u05d0\u05ea \u05d4\u05d3\u05e3 \u05e0\u05d0 \u05dc\u05e0\u05e1\u05d5\u05ea \u05de\u05d0\u05d5\u05d7\u05e8 \u05d9\u05d5\u05ea\u05e8", Toast.LENGTH_SHORT).show();
                // On error the activity closes instead of leaving the progress bar spinning over
                // an empty list.
                finish();
            } else {

                pbLoading.setVisibility(View.GONE);
                // Each successful broadcast builds a new layout manager and adapter, replacing
                // whatever list was shown before.
                rvChannels.setLayoutManager(new LinearLayoutManager(context));
                // The adapter gets MainActivity's context as its RefreshFavorite listener, along
                // with this activity and the received list.
                RefreshFavorite refreshFavorite = (RefreshFavorite) MainActivity.getMainActivityContext();
                channelAdapter = new ChannelAdapter(CategoryActivity.this, refreshFavorite, categoryArray);
                rvChannels.setAdapter(channelAdapter);
            }
        }
    }


}
