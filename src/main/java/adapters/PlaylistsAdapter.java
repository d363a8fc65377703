/*
 * Lists saved playlists, each a name mapped to its videos, showing the name, the video count and
 * the first video's thumbnail. Tapping a row opens the player for that playlist, and a long press
 * offers to delete it. Two structures hold the same data: mData holds the ordered rows, and
 * mPlaylists is the map written back to SharedPref under "playlists". Every removal updates both
 * and then saves the map, so the stored playlists match the rows shown.
 */
package adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.velderel.R;
import com.velderel.StablePlayerActivity;
import com.squareup.picasso.Picasso;

import items.VideoItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import utils.SharedPref;

public class PlaylistsAdapter extends RecyclerView.Adapter<PlaylistsAdapter.PlaylistHolder> {

    /**
     * Rows are the map's entries in the reverse of its iteration order. HashMap order is
     * unspecified, so rows are not sorted by name.
     */
    private final ArrayList<Map.Entry<String, ArrayList<VideoItem>>> mData = new ArrayList<>();
    private final HashMap<String, ArrayList<VideoItem>> mPlaylists = new HashMap<>();
    private Context context;

    public PlaylistsAdapter(Context context, HashMap<String, ArrayList<VideoItem>> playlists) {
        mData.addAll(playlists.entrySet());
        Collections.reverse(mData);
        // putAll fills a separate map, so later removals do not change the caller's map.
        mPlaylists.putAll(playlists);
        this.context = context;
        // empty playlists are dropped from the rows and the stored playlists before any row binds
        for (Map.Entry<String, ArrayList<VideoItem>> item : playlists.entrySet()) {
            if (item.getValue().size() == 0) {
                // Entry equality compares both key and value, so this finds the matching row.
                mData.remove(item);
                mPlaylists.remove(item.getKey());
                SharedPref.putArrayListHashMap("playlists", mPlaylists);
            }
        }
    }

    public Map.Entry<String, ArrayList<VideoItem>> getItem(int position) {
        return mData.get(position);
    }

    @Override
    public PlaylistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_playlist, parent, false);
        return new PlaylistHolder(view);
    }

    @Override
    public void onBindViewHolder(PlaylistHolder holder, int position) {
        holder.bind(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    class PlaylistHolder extends RecyclerView.ViewHolder {
        ImageView ivVideoImage;
        TextView tvKey, tvCount;

        PlaylistHolder(View itemView) {
            super(itemView);
            ivVideoImage = itemView.findViewById(R.id.ivVideoImage);
            // The row layout uses the platform text1 and text2 ids for the name and the count.
            tvKey = itemView.findViewById(android.R.id.text1);
            tvCount = itemView.findViewById(android.R.id.text2);
        }

        void bind(final Map.Entry<String, ArrayList<VideoItem>> item){
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, StablePlayerActivity.class);
                    // The player receives only the "playlist" click type and the playlist name
                    // under "playlistKey", not the videos.
                    intent.putExtra("clickType", "playlist");
                    intent.putExtra("playlistKey", item.getKey());
                    itemView.getContext().startActivity(intent);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle("מחיקת פלייליסט");
                    dialog.setMessage("האם אתה בטוח שברצונך למחוק את " + item.getKey() + "?");
                    dialog.setNegativeButton("בטל", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    dialog.setPositiveButton("מחק", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Removes from both structures, saves the map, then notifies, so the
                            // deleted row disappears and stays gone after a restart.
                            mData.remove(item);
                            mPlaylists.remove(item.getKey());
                            SharedPref.putArrayListHashMap("playlists", mPlaylists);
                            notifyDataSetChanged();
                            Toast.makeText(context, "הפלייליסט נמחק", Toast.LENGTH_SHORT).show();
                        }
                    });
                    dialog.show();
                    return true;
                }
            });
            // The thumbnail comes from the first video's id, so get(0) needs at least one video.
            // An empty playlist sets none of these views.
            if (item.getValue().size() > 0) {
                Picasso.with(context).load("https://i.ytimg.com/vi/" + item.getValue().get(0).getVideoId() + "/mqdefault.jpg").into(ivVideoImage);

                tvKey.setText(item.getKey());
                // Any count other than 1 shows the number followed by the plural word, so 3 gives
                // "3 סרטונים". Exactly 1 shows a fixed singular phrase.
                tvCount.setText(item.getValue().size() != 1 ? item.getValue().size() + " סרטונים" : "סרטון אחד");
            }
        }
    }
}
