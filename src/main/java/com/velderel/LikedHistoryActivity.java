/*
 * Shows either the saved favorites or the watch history from DBVideos as a list of videos. The
 * "type" intent extra picks the list: 1 means favorites and any other value means history.
 * onCreate applies the day/night theme, loads the chosen list into a VideoAdapter, and calls
 * initLikedOrHistoryLayout to set the header, the empty-state text and the remove-all control. It
 * then picks the layout: a single column unless the is7Tablet flag is set, in which case it uses a
 * 2- or 3-column grid. Tapping a video opens StablePlayerActivity, and remove-all asks for
 * confirmation before clearing the matching table.
 */
package com.velderel;

import DataBase.DBVideos;

import adapters.VideoAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import items.VideoItem;

import java.util.ArrayList;

import listeners.RecyclerOnClickListener;

import utils.SharedPref;

public class LikedHistoryActivity extends AppCompatActivity implements RecyclerOnClickListener {
    /**
     * Read once in onCreate, defaulting to 0 when the extra is absent, so a missing extra shows
     * history; deleteAll and initLikedOrHistoryLayout both branch on it again.
     */
    private int videoType;
    private ArrayList<VideoItem> videoArrayList = new ArrayList<>();
    private TextView tvHeader,tvEmpty,tvRemoveAll;
    private RecyclerView rvVideo;
    private LinearLayoutManager mLayoutManager;
    private DBVideos dbVideos;
    private VideoAdapter videoAdapter;
    private GridLayoutManager gridLayoutManager;
    private RelativeLayout.LayoutParams rvLandParams;
    /**
     * Filled by initLikedOrHistoryLayout: the click type sent to the player, the header text that
     * also ends the delete prompt, and the empty-list text; deleteAll and videoClicked rely on
     * onCreate having set them first.
     */
    private String intentTextType,headerTextType,textEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SharedPref has to be initialised before the night-mode flag below can be read.
        SharedPref.init(this);

//////________________setting the theme______________////////////////////
        if (SharedPref.getBoolean("isNightMode",false)){
            // The theme is set before setContentView so the inflated views pick it up.
            setTheme(R.style.AppThemeNIGHT);
        }else {
            setTheme(R.style.AppThemeDAY);
        }


        setContentView(R.layout.activity_liked_history);

        videoType = getIntent().getIntExtra("type",0);

        tvHeader = findViewById(R.id.tvHeader);
        tvEmpty = findViewById(R.id.tvEmpty);
        tvRemoveAll = findViewById(R.id.tvRemoveAll);

        rvVideo = findViewById(R.id.rvVideos);


        //________________________setting the DB Videos______________
        dbVideos = new DBVideos(this,1);

        videoAdapter = new VideoAdapter(this,this,null,true);
        if (videoType == 1)
            videoArrayList = dbVideos.getAllFavorites();
        else
        videoArrayList = dbVideos.getAllHistory();

        videoAdapter.addVideos(videoArrayList);
        rvVideo.setAdapter(videoAdapter);

        // Runs after the adapter is filled and queries the database a second time to decide
        // whether the empty state applies.
        initLikedOrHistoryLayout();

        // is7Tablet is written by SchemeActivity from a resource boolean; phones get a vertical
        // list, tablets a grid of 3 columns in landscape and 2 in portrait.
        if (!SharedPref.getBoolean("is7Tablet", false)) {
            mLayoutManager = new LinearLayoutManager(this);
            rvVideo.setLayoutManager(mLayoutManager);
        }else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                initOrientationColumn(3);
            } else {
                initOrientationColumn(2);
            }
        }

        tvRemoveAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

        deleteAll();

            }
        });
    }


    /**
     * Only reached when the activity handles configuration changes itself; it rebuilds the grid
     * for the new orientation and, unlike onCreate, does not check is7Tablet first.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                initOrientationColumn(3);

                break;
            case Configuration.ORIENTATION_PORTRAIT:
                initOrientationColumn(2);

                break;
            default:
                break;
        }
    }


    /**
     * Each call builds a new GridLayoutManager with rowCol as the span count and replaces whatever
     * manager the RecyclerView had.
     */
    private void initOrientationColumn(int rowCol){
        gridLayoutManager = new GridLayoutManager(this, rowCol, RecyclerView.VERTICAL, false);
        rvVideo.setLayoutManager(gridLayoutManager);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared adapter flag that videoClicked sets just before opening the player.
        VideoAdapter.changePositiontoZero = false;
    }


    /**
     * Only the positive button touches the database; the adapter keeps its items, and the screen
     * instead hides the list and shows the empty text.
     */
    public void deleteAll(){
        AlertDialog.Builder dialogBuilders = new AlertDialog.Builder(this);
        dialogBuilders.setMessage("האם אתה בטוח שברצונך למחוק את כל ה"+headerTextType);
        dialogBuilders.setPositiveButton("אישור", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(videoType == 1)
                    dbVideos.deleteAllFavorites();
                else
                    dbVideos.deleteAllHistory();

                // The list is hidden rather than refreshed, so the cleared rows simply stop being
                // visible.
                tvEmpty.setVisibility(View.VISIBLE);
                tvRemoveAll.setVisibility(View.GONE);
                rvVideo.setVisibility(View.GONE);
                tvEmpty.setText(textEmpty);

                Toast.makeText(LikedHistoryActivity.this, "בוצע בהצלחה", Toast.LENGTH_SHORT).show();
            }
        });

        // An empty handler, so cancelling only closes the dialog.
        dialogBuilders.setNegativeButton("בטל", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });

        dialogBuilders.create().show();
    }


    /**
     * The position is not used; the flag is raised before startActivity and lowered again in
     * onDestroy.
     */
    @Override
    public void videoClicked(VideoItem videoItem, int position) {
        Intent intent = new Intent(this, StablePlayerActivity.class);
        intent.putExtra("clickType", intentTextType);
        intent.putExtra("videoItem", videoItem);
        VideoAdapter.changePositiontoZero = true;
        startActivity(intent);
    }


    /**
     * Removes the row only from the adapter at the given position; clickType is ignored here.
     */
    @Override
    public void onContextMenuClick(VideoItem videoItem, int position,String clickType) {
        videoAdapter.remove(position);
    }


    /**
     * A fresh row count decides the state: zero rows shows the empty text and hides remove-all,
     * any other count hides the empty text and shows remove-all.
     */
    private void initLikedOrHistoryLayout() {

        if (videoType == 1) {
            intentTextType = "favorite";
            headerTextType = "סרטונים שאהבתי";
            textEmpty = "לא נבחרו סרטונים";
            if (dbVideos.getAllFavorites().size() == 0) {
                tvEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText(textEmpty);
                tvRemoveAll.setVisibility(View.GONE);
            }else {
                tvEmpty.setVisibility(View.GONE);
                tvRemoveAll.setVisibility(View.VISIBLE);
            }

        } else {
            intentTextType = "history";
            headerTextType = "היסטוריה";
            textEmpty = "אין היסטוריית צפיות";
            if (dbVideos.getAllHistory().size() == 0) {
                tvEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText(textEmpty);
                tvRemoveAll.setVisibility(View.GONE);
            }else {
                tvEmpty.setVisibility(View.GONE);
                tvRemoveAll.setVisibility(View.VISIBLE);
            }
        }

        tvHeader.setText(headerTextType);

    }
}
