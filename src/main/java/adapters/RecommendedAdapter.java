/*
 * Feeds a RecyclerView of recommended videos, optionally topped by a row that holds a horizontally
 * scrolling favorites list. Whether that top row exists depends on the shared "is7Tablet" flag.
 * When the flag is off, position 0 is the favorites row and every video sits one position lower;
 * when it is on, positions map straight onto the list. addVideos appends to the backing list and
 * triggers a full rebind, and tapping a video row starts the player activity with that item. Row
 * layouts, the channel avatar and the duration text also vary with the tablet flags read from
 * SharedPref.
 */
package adapters;

import DataBase.DBChannels;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velderel.R;
import com.velderel.StablePlayerActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import items.VideoItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import listeners.RefreshFavorite;

import utils.SharedPref;
import utils.YouTubeDurationUtils;

public class RecommendedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * Sentinel view type for the favorites row. It differs from the 0 that the base
     * getItemViewType returns for every other row.
     */
    private final int HORIZONTAL = -1;
    private ArrayList<VideoItem> arrayList = new ArrayList<>();
    private DBChannels dbChannels;
    private RefreshFavorite refreshFavorite;
    /**
     * Scratch value shared by all VideoHolder instances. Each bind overwrites it before reading it
     * back, so it carries nothing between rows.
     */
    private String duration;

    public RecommendedAdapter(Context context, RefreshFavorite refreshFavorite) {
        this.context = context;
        this.refreshFavorite = refreshFavorite;
        dbChannels = new DBChannels(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The favorites row gets its own layout, and video rows pick a tablet or phone layout. The
        // choice rests on the same "is7Tablet" flag that getItemViewType and getItemCount read, so
        // all three must agree.
        LayoutInflater inflater = LayoutInflater.from(context);
        RecyclerView.ViewHolder viewHolder;
        //If viewType is HORIZONTAL create a view and return HorizontalViewHolder
        if (viewType == HORIZONTAL) {
            View view = inflater.inflate(R.layout.rv_main_favorites, parent, false);
            viewHolder = new HorizontalViewHolder(view);
        } else {
            View view;
            if (SharedPref.getBoolean("is7Tablet", false)) {
                view = inflater.inflate(R.layout.tablet_row_main, parent, false);
            } else {
                view = inflater.inflate(R.layout.row_main, parent, false);
            }
            viewHolder = new VideoHolder(view);
        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        //If not on a 7" tablet and position is 0 return HORIZONTAL, otherwise the horizontal_rv isn't shown
        if (position == 0 && !SharedPref.getBoolean("is7Tablet", false)) {
            return HORIZONTAL;
        }

        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // The extra slot is the favorites row at position 0. For example, three videos give a
        // count of 4 on phones and 3 on a 7" tablet.
        if (!SharedPref.getBoolean("is7Tablet", false)) {
            return arrayList.size() + 1;
        } else {
            return arrayList.size();
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == HORIZONTAL) {
            horizontalView((HorizontalViewHolder) holder);
        } else {
            // On phones, adapter position 3 binds arrayList index 2, the third video.
            if (!SharedPref.getBoolean("is7Tablet", false)) {
                ((VideoHolder) holder).bind(arrayList.get(position - 1)); // position - 1 to ignore the horizontal view
            } else {
                if (holder.getItemViewType() != HORIZONTAL)
                    ((VideoHolder) holder).bind(arrayList.get(position));
            }
        }
    }

    private void horizontalView(HorizontalViewHolder holder) {
        // A fresh MainFavoriteAdapter is built each time the favorites row is bound, so nothing
        // from an earlier bind of this row is reused.
        MainFavoriteAdapter adapter = new MainFavoriteAdapter(context, refreshFavorite);
        holder.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        holder.recyclerView.setAdapter(adapter);
    }

    public void addVideos(ArrayList<VideoItem> videoItems) {
        // Appends rather than replaces, and notifyDataSetChanged rebinds every row, the favorites
        // row included.
        arrayList.addAll(videoItems);
        notifyDataSetChanged();
    }

    public class VideoHolder extends RecyclerView.ViewHolder {
        private TextView tvDuration, tvTitle, tvChannelName;
        private ImageView ivChannelImage, ivVideoImage;
        private int videoDuration;
        /**
         * Formatting in UTC makes a Date built from a millisecond count print as elapsed time,
         * with no local offset added.
         */
        private TimeZone tz = TimeZone.getTimeZone("UTC");
        private SimpleDateFormat mmssFormat = new SimpleDateFormat("mm:ss");
        private SimpleDateFormat hhmmssFormat = new SimpleDateFormat("HH:mm:ss");

        public VideoHolder(@NonNull View itemView) {
            super(itemView);
            tvDuration = itemView.findViewById(R.id.tvDuration);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvChannelName = itemView.findViewById(R.id.tvChannelName);
            ivChannelImage = itemView.findViewById(R.id.ivChannelImage);
            ivVideoImage = itemView.findViewById(R.id.ivVideoImage);
        }

        public void bind(VideoItem video) {
            // The listener captures this bind's video, so a recycled holder opens the item it
            // currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, StablePlayerActivity.class);
                    intent.putExtra("clickType", "single");
                    intent.putExtra("videoItem", video);
                    context.startActivity(intent);
                }
            });
            tvTitle.setText(video.getTitle());

            // Duration Section
            duration = video.getDuration(); // Gets the duration of the video

            // Three forms are accepted: an ISO 8601 string passed to YouTubeDurationUtils, an
            // hours:minutes:seconds string, or a value already in milliseconds. Each ends as a
            // string that is parsed below and treated as milliseconds.
            if (duration.contains("PT")) { // It means that the duration is an ISO8601 duration
                duration = String.valueOf(YouTubeDurationUtils.convertYouTubeDuration(duration));
            } else if (duration.contains(":")) { // It means that the duration is HH:MM:SS (3 parts)
                // Expects exactly three colon-separated fields, and tokens[2] must exist. For
                // example, "01:02:03" gives 3*1000 + 2*60000 + 1*3600000 = 3723000 ms.
                String[] tokens = duration.split(":");
                int secondsToMs = Integer.parseInt(tokens[2]) * 1000;
                int minutesToMs = Integer.parseInt(tokens[1]) * 60000;
                int hourToMs = Integer.parseInt(tokens[0]) * 3600000;
                duration = String.valueOf(secondsToMs + minutesToMs + hourToMs);
            }

            videoDuration = Integer.parseInt(duration);

            // If duration is less than an hour, then use MM:SS format
            // If duration is more than an hour, then use HH:MM:SS format
            if (videoDuration < 3600000) {
                mmssFormat.setTimeZone(tz);
                tvDuration.setText(mmssFormat.format(new Date(videoDuration)));
            } else {
                hhmmssFormat.setTimeZone(tz);
                tvDuration.setText(hhmmssFormat.format(new Date(videoDuration)));
            }


            // The condition reduces to "not a 7" tablet, or a 10" tablet". Only a device flagged
            // as 7" and not 10" skips loading the channel avatar.
            if (!SharedPref.getBoolean("is7Tablet", false) && !SharedPref.getBoolean("is10Tablet", false)
                    || SharedPref.getBoolean("is10Tablet", false)) {
                Picasso.with(ivChannelImage.getContext()).load("https://media.example/images/" + video.getChannelId() + ".jpg").into(ivChannelImage);
            }

            tvChannelName.setText(video.getChannelName());

            // Get high quality image and if not exist, get medium quality
            Picasso.with(context).load("https://i.ytimg.com/vi_webp/" + video.getVideoId() + "/maxresdefault.webp").into(ivVideoImage, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    Picasso.with(context).load("https://i.ytimg.com/vi_webp/" + video.getVideoId() + "/mqdefault.webp").into(ivVideoImage);
                }
            });
        }
    }

    /**
     * Holds the nested list that horizontalView fills with favorites.
     */
    public class HorizontalViewHolder extends RecyclerView.ViewHolder {

        RecyclerView recyclerView;

        HorizontalViewHolder(@NonNull View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.inner_horizontal_recyclerView);
        }
    }

}
