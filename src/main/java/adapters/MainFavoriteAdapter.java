/*
 * Shows the favorite channels stored in the local DBChannels database as image tiles. A tap opens
 * either a category screen or the player, and a long press removes the channel after a
 * confirmation. The list is read from the database in the constructor and again by refresh, while
 * remove and clear change only the in-memory list. After a database removal the adapter does not
 * edit its own list; instead it calls both RefreshFavorite methods so the owner reloads this
 * adapter and the channel list. Each holder loads the channel image and shows the star only when
 * that load succeeds.
 */
package adapters;

import DataBase.DBChannels;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.velderel.CategoryActivity;
import com.velderel.R;
import com.velderel.StablePlayerActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import items.ChannelItem;

import java.util.ArrayList;

import listeners.RefreshFavorite;

import su.j2e.rvjoiner.RvJoiner;

public class MainFavoriteAdapter extends RecyclerView.Adapter<MainFavoriteAdapter.MainFavoriteHolder> {

    private ArrayList<ChannelItem> arrayList;
    private Context context;
    private DBChannels dbChannels;
    private RefreshFavorite refreshFavorite;
    /**
     * Created with no joiner; its getRealPosition result is used as the index into arrayList by
     * the click handlers.
     */
    private RvJoiner.RealPositionProvider realPositionProvider;

    public MainFavoriteAdapter(Context context, RefreshFavorite refreshFavorite) {
        this.context = context;
        this.refreshFavorite = refreshFavorite;
        realPositionProvider = new RvJoiner.RealPositionProvider(null);
        dbChannels = new DBChannels(context);
        // The list is loaded once here; refresh() reloads it from the database.
        arrayList = dbChannels.getAll();
    }

    @Override
    public MainFavoriteAdapter.MainFavoriteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // use a layout inflater to get a reference to our view created from xml
        View view = LayoutInflater.from(context).inflate(R.layout.row_main_favorite, parent, false);
        return new MainFavoriteHolder(view);
    }

    @Override
    public void onBindViewHolder(MainFavoriteHolder holder, int position) {
        holder.bind(arrayList.get(position));

        // The tap handler looks up this item once at bind time and captures it.
        final ChannelItem channelItem = arrayList.get(realPositionProvider.getRealPosition(holder.getAdapterPosition()));

        holder.ivFavoriteChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The category screen opens only for items with a non-null category and a channel
                // id of "recipes" or "kids", with the channel id passed as the category. Every
                // other item opens the player in "channel" mode, including those ids when the
                // category is null.
                if (channelItem.getCategory() != null && (channelItem.getChannelId().equals("recipes") || channelItem.getChannelId().equals("kids"))) {
                    Intent intent = new Intent(context, CategoryActivity.class);
                    intent.putExtra(Intent.EXTRA_TITLE, channelItem.getTitle());
                    intent.putExtra("category", channelItem.getChannelId());
                    intent.putExtra("channelItem", channelItem);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the context is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, StablePlayerActivity.class);
                    intent.putExtra("clickType", "channel");
                    intent.putExtra("channelId", channelItem.getChannelId());
                    intent.putExtra("channelItem", channelItem);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });

        holder.ivFavoriteChannel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The long press looks the item up again at press time, using the holder's current
                // adapter position.
                final ChannelItem channelItem = arrayList.get(realPositionProvider.getRealPosition(holder.getAdapterPosition()));

                try {
                    // Confirming removes the channel from the database and then refreshes both
                    // lists. The cancel button has a null listener, so it only dismisses the
                    // dialog.
                    new AlertDialog.Builder(context)
                            .setTitle("הסרת ערוץ")
                            .setMessage("האם אתה בטוח שברצונך להסיר את " + channelItem.getTitle() + " מהמועדפים?")
                            .setPositiveButton("אישור", (dialog, which) -> {
                                Toast.makeText(context, "הערוץ הוסר מהמועדפים", Toast.LENGTH_SHORT).show();
                                dbChannels.remove(channelItem);
                                // The database removal comes before the refresh calls, so the
                                // reloads read the updated rows.
                                refreshFavorite.refreshFavoriteAdapter();
                                refreshFavorite.refreshChannelAdapter();
                            })
                            .setNegativeButton("ביטול", null)
                            .create().show();

                    return true;
                } catch (Exception ex) {
                    // the dialog could not be shown, so remove right away
                    Toast.makeText(context, "הערוץ הוסר מהמועדפים", Toast.LENGTH_SHORT).show();
                    // Same three steps as the confirm button, in the same order.
                    dbChannels.remove(channelItem);
                    refreshFavorite.refreshFavoriteAdapter();
                    refreshFavorite.refreshChannelAdapter();
                    return true;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public class MainFavoriteHolder extends RecyclerView.ViewHolder {
        private ImageView ivFavoriteChannel, ivStarred;
        /**
         * Holds the id from the most recent bind.
         */
        private String channelId;

        public MainFavoriteHolder(View itemView) {
            super(itemView);
            ivFavoriteChannel = itemView.findViewById(R.id.ivFavoriteChannel);
            ivStarred = itemView.findViewById(R.id.ivStarred);
        }

        public void bind(final ChannelItem channelItem) {
            channelId = channelItem.getChannelId();
            // Channel id "kids" loads "kids.jpg". On success the star is shown; on error the star
            // is hidden and the gray circle drawable takes the image's place.
            Picasso.with(context).load("https://images.example/images/" + channelId + ".jpg").into(ivFavoriteChannel, new Callback() {
                @Override
                public void onSuccess() {
                    ivStarred.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    ivStarred.setVisibility(View.GONE);
                    ivFavoriteChannel.setImageResource(R.drawable.gray_circle);
                }
            });
        }
    }

    /**
     * Relies on ChannelItem equality to find the entry. The database is not touched.
     */
    public void remove(ChannelItem channelItem) {
        arrayList.remove(channelItem);
        notifyDataSetChanged();
    }

    public void refresh() {
        // Replaces the list with a fresh database read, which undoes any earlier clear() or
        // remove() on the in-memory list.
        arrayList = dbChannels.getAll();
        notifyDataSetChanged();
    }

    public void clear() {
        // Only the in-memory list is emptied; the database rows stay.
        arrayList.clear();
        notifyDataSetChanged();
    }
}
