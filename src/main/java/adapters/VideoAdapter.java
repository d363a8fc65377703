/*
 * Lists videos in a RecyclerView, each row showing title, age, duration and thumbnail, with a tap
 * handler and an options menu wired at bind time. A tap sets the static currentPosition, reports
 * to the RecyclerOnClickListener and redraws, so the highlight follows the tapped row. The menu
 * shares, toggles favorites or history in DBVideos, edits playlists or opens a report dialog. Drag
 * and swipe callbacks change StablePlayerActivity.allVideosArrayList and this adapter's list at
 * the same index, so both must hold the same videos in the same order.
 */
package adapters;

import DataBase.DBVideos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.velderel.R;
import com.velderel.StablePlayerActivity;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.Picasso;

import items.VideoItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import listeners.RecyclerOnClickListener;
import listeners.RefreshRemoveVideo;

import services.UserService;

import utils.ItemTouchHelperAdapter;
import utils.PlaylistsUtils;
import utils.ReportVideo;
import utils.SharedPref;
import utils.YouTubeDateCreatedCalculate;
import utils.YouTubeDurationUtils;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> implements ItemTouchHelperAdapter, RefreshRemoveVideo {

    /**
     * Shared by every VideoAdapter instance: the index of the row drawn highlighted, set when a
     * row is tapped.
     */
    public static int currentPosition;
    /**
     * One-shot flag read after a tap: when set, the highlight goes to row 0 instead of the tapped
     * row, and the flag is cleared.
     */
    public static boolean changePositiontoZero;
    private ArrayList<VideoItem> videosArrayList = new ArrayList<>();
    private RecyclerOnClickListener mListener;
    private String mPlaylistName;
    private Context context;
    private DBVideos dbVideos;
    /**
     * When true, onBindViewHolder leaves row backgrounds as the layout gives them, so no row is
     * highlighted.
     */
    private boolean removeSelectedLine;
    public boolean is10Tablet,is7Tablet;

    public VideoAdapter(Context context, RecyclerOnClickListener mListener, String playListName, boolean removeSelectedLine) {
        dbVideos = new DBVideos(context, 1);
        this.context = context;
        this.mListener = mListener;
        this.mPlaylistName = playListName;
        this.removeSelectedLine = removeSelectedLine;
    }


    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        // The layout is chosen when a holder is created, so holders made before isFullScreen
        // changes keep their old layout until they are recreated.
        if (StablePlayerActivity.isFullScreen)
            view = LayoutInflater.from(context).inflate(R.layout.row_video_land, parent, false);
        else
            view = LayoutInflater.from(context).inflate(R.layout.row_video, parent, false);

        return new VideoHolder(view);
    }


    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        holder.bind(videosArrayList.get(position));
        holder.clickOnVideo(videosArrayList.get(position), position);
        holder.options(videosArrayList.get(position), position);
        // Highlights only outside full screen. Night mode draws the current row grey against the
        // night background color, and day mode draws it light grey against white.
        if (!removeSelectedLine) {
            if (!StablePlayerActivity.isFullScreen) {
                if (SharedPref.getBoolean("isNightMode", false)) {
                    if (position == currentPosition)
                        holder.videoRow.setBackgroundColor(Color.parseColor("#FF555C64"));
                    else
                        holder.videoRow.setBackgroundColor(context.getResources().getColor(R.color.nightAccentBackground));
                } else {
                    if (position == currentPosition)
                        holder.videoRow.setBackgroundColor(Color.parseColor("#bdbdbd"));
                    else
                        holder.videoRow.setBackgroundColor(Color.parseColor("#ffffff"));
                }
            }
        }
    }


    @Override
    public int getItemCount() {
        return videosArrayList.size();
    }

    /**
     * Appends to what is already shown, so calling it twice with the same list shows each video
     * twice.
     */
    public void addVideos(ArrayList<VideoItem> videosArr) {
        videosArrayList.addAll(videosArr);
        notifyDataSetChanged();
    }


    /**
     * Replaces the contents instead of appending. The elements are copied into this adapter's own
     * list, so later changes to the argument list do not reach it.
     */
    public void notifyFromNormalScreen(ArrayList<VideoItem> videosArr) {
        videosArrayList.clear();
        videosArrayList.addAll(videosArr);
        notifyDataSetChanged();
    }


    public void remove(int position) {
        videosArrayList.remove(position);
        notifyItemRemoved(position);
        // The full refresh rebinds every row, so the positions captured by the tap and menu
        // handlers of rows after the removed one are updated. Without it, those rows would still
        // report their old index.
        notifyDataSetChanged();
    }

    public void clear() {
        videosArrayList.clear();
        notifyDataSetChanged();
    }


    private void share(VideoItem videoItem) {
        String shareText = "סרטון זה שותף ע\"י KosherTube, מאגר הסרטונים המפוקחים הגדול בעולם! https://www.youtube.com/watch?v=" + videoItem.getVideoId();
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "KosherTube");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        // The chooser is started before the write below, so the video is marked as shared whether
        // or not the user finishes sharing.
        context.startActivity(Intent.createChooser(intent, "שתף"));
        // Writes true under share/<videoId> in Firebase Realtime Database; sharing the same video
        // again leaves that single value unchanged.
        FirebaseDatabase.getInstance().getReference().child("share").child(videoItem.getVideoId()).setValue(true);
    }


    /**
     * Reorders StablePlayerActivity.allVideosArrayList and this adapter's own list together.
     * Adjacent swaps move one item and shift the ones between, e.g. from 1 to 4 gives A,C,D,E,B
     * from A,B,C,D,E.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        // Both lists are swapped at the same indices, so allVideosArrayList must be at least as
        // long as videosArrayList and in the same order. Otherwise the two drift apart or the swap
        // throws IndexOutOfBoundsException.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(StablePlayerActivity.allVideosArrayList, i, i + 1);
                Collections.swap(videosArrayList, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(StablePlayerActivity.allVideosArrayList, i, i - 1);
                Collections.swap(videosArrayList, i, i - 1);
            }
        }
        // One move notification covers the whole chain of adjacent swaps.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the same index from both lists to keep them aligned.
        StablePlayerActivity.allVideosArrayList.remove(position);
        videosArrayList.remove(position);
        notifyItemRemoved(position);
    }


    @Override
    public void refreshRemoveVideo(int position) {
        remove(position);

    }


    /**
     * Holds one row's views plus its own date formatters. As an inner class it reaches the
     * adapter's context, listener, database, share and remove.
     */
    public class VideoHolder extends RecyclerView.ViewHolder implements RefreshRemoveVideo {

        private TextView tvDateCreated, tvDuration, tvTitle;
        private LinearLayout videoRow;
        private ImageView ivVideoImage, ivOption;
        private String duration;
        private int videoDuration;
        /**
         * Formatting in UTC makes a millisecond count read as elapsed time rather than as a clock
         * time shifted by the device's offset.
         */
        private TimeZone tz = TimeZone.getTimeZone("UTC");
        private SimpleDateFormat mmssFormat = new SimpleDateFormat("mm:ss");
        private SimpleDateFormat hhmmssFormat = new SimpleDateFormat("HH:mm:ss");


        public VideoHolder(View itemView) {
            super(itemView);

            videoRow = itemView.findViewById(R.id.videoRow);
            tvDateCreated = itemView.findViewById(R.id.tvDateCreated);
            tvDuration = itemView.findViewById(R.id.tvDuration);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            ivVideoImage = itemView.findViewById(R.id.ivVideoImage);
            ivOption = itemView.findViewById(R.id.ivOption);

        }

        private void bind(VideoItem videoItem) {

            tvDateCreated.setText(YouTubeDateCreatedCalculate.getDateFromNow(videoItem.getPublishedAt()));
            tvDuration.setTextColor(Color.WHITE);
            tvTitle.setText(videoItem.getTitle());
            duration = videoItem.getDuration();

            // Duration comes either as ISO 8601 ("PT...") or as "HH:mm:ss"; both are normalized to milliseconds
            if (duration != null && duration.contains("PT")) {
                duration = String.valueOf(YouTubeDurationUtils.convertYouTubeDuration(duration));
            } else if (duration != null && duration.contains(":")) {
                // Expects three fields, hours first: "1:02:03" gives 3600000 + 120000 + 3000 =
                // 3723000. With fewer fields, units[2] throws.
                String[] units = duration.split(":");
                int hours = Integer.parseInt(units[0]) * 3600000;
                int minutes = Integer.parseInt(units[1]) * 60000;
                int seconds = Integer.parseInt(units[2]) * 1000;
                duration = String.valueOf(hours + minutes + seconds);
            }


            // A string that takes neither branch must already be a plain millisecond count, or
            // parseInt throws; a video without a duration shows none.
            videoDuration = duration != null ? Integer.parseInt(duration) : 0;
            if (duration == null) {
                tvDuration.setText("");
            } else if (videoDuration < 3600000) {
                mmssFormat.setTimeZone(tz);
                tvDuration.setText(mmssFormat.format(new Date(videoDuration)));
            } else {
                hhmmssFormat.setTimeZone(tz);
                tvDuration.setText(hhmmssFormat.format(new Date(videoDuration)));
            }


            // Picasso loads the thumbnail asynchronously into the view; the address depends only
            // on the video id.
            Picasso.with(context).load("https://i.ytimg.com/vi/" + videoItem.getVideoId() + "/mqdefault.jpg").into(ivVideoImage);
        }


        private void clickOnVideo(VideoItem videoItem, int position) {
            // The handler captures position at bind time, which is why remove rebinds all rows.
            // currentPosition is set before videoClicked so the listener already sees the new
            // index, and the full refresh repaints both the old and the new highlighted row.
            itemView.setOnClickListener(view -> {
                currentPosition = position;
                mListener.videoClicked(videoItem, position);
                if (changePositiontoZero) {
                    currentPosition = 0;
                    changePositiontoZero = false;
                }
                notifyDataSetChanged();

            });
        }

        private void options(VideoItem videoItem, int position) {

            ivOption.setOnClickListener(view -> {

                // Labels are rebuilt on every tap. Type 3 offers playlist removal, and type 2
                // offers history removal in place of favorites. Otherwise the favorites label
                // depends on a DBVideos lookup made at that moment.
                String addToPlayList = videoItem.type == 3 ? "הסר מהפלייליסט" : "הוסף לפלייליסט";
                String addToFavorite = "";
                if (videoItem.type != 2)
                    if (dbVideos.isFavoriteExist(videoItem))
                        addToFavorite = "הסר מסרטונים שאהבתי";
                    else
                        addToFavorite = "הוסף לסרטונים שאהבתי";
                else
                    addToFavorite = "הסר מהיסטוריה";


                String[] menu = new String[]{"שתף", addToFavorite, addToPlayList, "דווח / הסר"};
                PopupMenu popupMenu = new PopupMenu(ivOption.getContext(), ivOption);
                for (String option : menu) {
                    popupMenu.getMenu().add(option);
                }
                popupMenu.setOnMenuItemClickListener(item -> {
                    // Dispatch is by exact title text, so each label in menu and its case here
                    // must stay identical; a label with no matching case does nothing.
                    switch (item.getTitle().toString()) {
                        case "שתף":

                            share(videoItem);
                            break;

                        case "הוסף לסרטונים שאהבתי":
                            dbVideos.addFavorite(videoItem);
                            Toast.makeText(context, "הסרטון נוסף לסרטונים שאהבתי", Toast.LENGTH_SHORT).show();
                            break;

                        case "הסר מסרטונים שאהבתי":
                            dbVideos.removeFavorite(videoItem);
                            Toast.makeText(context, "הסרטון הוסר מסרטונים שאהבתי", Toast.LENGTH_SHORT).show();
                            // The removal cases pass the chosen title to the listener so the host
                            // can react; in these cases the adapter does not drop the row itself.
                            mListener.onContextMenuClick(videoItem, position, item.getTitle().toString());
                            break;

                        case "הסר מהיסטוריה":
                            dbVideos.removeHistory(videoItem);
                            Toast.makeText(context, "הסרטון הוסר מההיסטוריה", Toast.LENGTH_SHORT).show();
                            mListener.onContextMenuClick(videoItem, position, item.getTitle().toString());
                            break;

                        case "הוסף לפלייליסט":
                            PlaylistsUtils.addToPlaylist(context, videoItem);
                            break;

                        case "הסר מהפלייליסט":
                            // Passes this adapter's own list along with the playlist name, then
                            // rebinds every row.
                            PlaylistsUtils.removeFromPlaylist(context, mPlaylistName, videosArrayList, videoItem);
                            mListener.onContextMenuClick(videoItem, position, item.getTitle().toString());
                            notifyDataSetChanged();
                            break;

                        case "דווח / הסר":
                            // Inside the lambda, this is the VideoHolder. It is passed as a
                            // RefreshRemoveVideo so the dialog can call back into
                            // refreshRemoveVideo and remove the row at position.
                            ReportVideo.reportDialog(context, videoItem, position, this, UserService.userItem);
                            break;


                    }
                    // Returning false tells PopupMenu the click was not consumed.
                    return false;
                });

                popupMenu.show();


            });

        }

        @Override
        public void refreshRemoveVideo(int position) {
            // Delegates to the adapter's remove, so a removal made from the report dialog notifies
            // and rebinds all rows the same way.
            remove(position);
        }
    }


}
