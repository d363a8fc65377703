/*
 * Drives a channel search list that shows at most 13 channels and lets the user favorite, open or
 * permanently hide a channel. arraylistFull is the unfiltered source, while arraylist is what the
 * rows display. Each query rebuilds arraylist from arraylistFull and reports the outcome through
 * SearchListener. Favorite toggles go to DBChannels and then ask RefreshFavorite to refresh both
 * the favorites and channel adapters. A long press either offers glatt filtering or removes the
 * channel, writing a comma-terminated blacklist and a trimmed channel array back to SharedPref.
 */
package adapters;

import DataBase.DBChannels;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.velderel.R;
import com.velderel.SettingsActivity;
import com.velderel.StablePlayerActivity;
import com.squareup.picasso.Picasso;

import items.ChannelItem;

import java.util.ArrayList;
import java.util.Collections;

import listeners.RefreshFavorite;
import listeners.SearchListener;

import utils.SharedPref;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ItemHolder> implements Filterable {

    private Context context;
    private SearchListener searchListener;
    private ArrayList<ChannelItem> arraylist;
    /**
     * Unfiltered source for searches. For non-VIP users the constructor strips VIP channels from
     * it.
     */
    private ArrayList<ChannelItem> arraylistFull; // For filter
    private RefreshFavorite refreshFavorite;
    private DBChannels dbChannels;
    private boolean isRegistered, isGlattUser;
    private String myChannelBlackList;

    /**
     * Static and public, so its value outlives this adapter instance. The removal dialog sets it
     * to true.
     */
    public static boolean isChannelRemoved = false;

    public SearchAdapter(Context context, SearchListener searchListener, ArrayList<ChannelItem> arraylist, RefreshFavorite refreshFavorite) {
        this.context = context;
        this.searchListener = searchListener;
        this.arraylist = arraylist;

        // The copy lets filtering clear and refill arraylist without losing channels. The i--
        // re-checks the element that shifts into slot i after a removal, so two adjacent VIP
        // channels are both dropped.
        arraylistFull = new ArrayList<>(arraylist);
        if (!SharedPref.getBoolean("isVip", false)) {
            for (int i = 0; i < arraylistFull.size(); i++) {
                if (arraylistFull.get(i).getIsVip() == 1) {
                    arraylistFull.remove(i);
                    i--;
                }
            }
        }
        this.refreshFavorite = refreshFavorite;
        dbChannels = new DBChannels(context);
        isRegistered = SharedPref.getBoolean("isRegistered", false);
        isGlattUser = SharedPref.getBoolean("isGlattUser", false);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_search, parent, false);

        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {
        holder.bind(arraylist.get(position));

        // Add to favorite
        holder.addToFavoriteLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the live position at click time, since the bound position can be stale
                // after removals. NO_POSITION means the row has no current position, so the click
                // is ignored.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                ChannelItem channelItem = arraylist.get(pos);
                if (!dbChannels.isExist(channelItem)) {
                    Toast.makeText(context, "הערוץ נוסף למועדפים", Toast.LENGTH_SHORT).show();

                    dbChannels.add(channelItem);
                    // Progress 0.2 to 1 plays the fill-in animation. bind pins favorites at
                    // progress 1 and others at 0, so both states match after a rebind.
                    holder.addToFavorite.setMinAndMaxProgress(.2f, 1f);
                    holder.addToFavorite.playAnimation();

                } else {
                    Toast.makeText(context, "הערוץ הוסר מהמועדפים", Toast.LENGTH_SHORT).show();

                    dbChannels.remove(channelItem);
                    holder.addToFavorite.setMinAndMaxProgress(0f, 0f);
                }
                // Both refreshes run on add and on remove, so the other lists reflect the change.
                refreshFavorite.refreshFavoriteAdapter();
                refreshFavorite.refreshChannelAdapter();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Caps the rows at 13, the same limit the filter stops at. A longer list shows only its
        // first 13 entries.
        if (arraylist.size() >= 13) {
            return 13;
        } else {
            return arraylist.size();
        }
    }

    public Filter getFilter() {
        return searchFilter;
    }

    // performFiltering runs on a background thread
    private Filter searchFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            ArrayList<ChannelItem> filteredChannelList = new ArrayList<>();
            // The query is lower-cased and trimmed, then split on single spaces, and each piece
            // must occur in the lower-cased title. A query of only spaces is not empty, so it
            // becomes one empty piece that matches every title, giving the first 13 unique
            // channels unshuffled.
            String filterPattern = charSequence.toString().toLowerCase().trim();
            String searchCategory = SharedPref.getString("searchCategory", "כל הקטגוריות");
            String[] patterns = filterPattern.split(" "); // if wanted to search string which got spaces


            if (!SharedPref.getBoolean("isVip",false)){
                for (int i = 0; i < arraylistFull.size(); i++) {
                    if (arraylistFull.get(i).getIsVip() ==1 ) {
                        arraylistFull.remove(i);
                        break;
                    }
                }
            }

            // An empty query lists every channel in random order. This branch has no 13 cap, but
            // getItemCount still shows at most 13.
            if (charSequence.length() == 0) {
                filteredChannelList.addAll(arraylistFull);
                Collections.shuffle(filteredChannelList);

            } else {
                outerloop:
                for (ChannelItem item : arraylistFull) {
                    // A title must contain every piece. Any category setting other than the
                    // default, which stands for all categories, also requires an exact category
                    // match. A missing piece breaks out at once, while a category mismatch only
                    // clears isOK.
                    boolean isOK = true;
                    for (String p : patterns) {
                        if (item.getTitle().toLowerCase().contains(p)) {
                            if (!searchCategory.equals("כל הקטגוריות") && !item.getCategory().equals(searchCategory)) {
                                isOK = false;
                            }
                        } else {
                            isOK = false;
                            break;
                        }
                    }
                    if (isOK) {
                        // Channels with the same channelId are added once. The scan stays short
                        // because the list stops growing at 13.
                        boolean isDuplicate = false;
                        for (ChannelItem filteredItem : filteredChannelList) {
                            if (item.getChannelId().equals(filteredItem.getChannelId())) {
                                isDuplicate = true;
                                break;
                            }
                        }
                        if (!isDuplicate) {
                            filteredChannelList.add(item);
                        }
                        if (filteredChannelList.size() >= 13) {
                            break outerloop;
                        }
                    }
                }

            }
            FilterResults results = new FilterResults();
            results.values = filteredChannelList;
            // An empty result returns null, which publishResults reports as no results while
            // leaving the displayed list unchanged.
            if (filteredChannelList.size() > 0) {
                return results;
            } else {
                return null;
            }
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // arraylist is cleared and refilled in place, so the adapter keeps the same list
            // object.
            if (filterResults != null) {
                arraylist.clear();
                arraylist.addAll((ArrayList<ChannelItem>) filterResults.values);
                notifyDataSetChanged();
                searchListener.searchResults();
            } else {
                searchListener.noSearchResults();
            }
        }
    };

    /**
     * Removing from both lists keeps the channel out of later filter runs too.
     */
    public void remove(ChannelItem channelItem) {
        arraylist.remove(channelItem);
        arraylistFull.remove(channelItem);
        notifyDataSetChanged();
    }

    public class ItemHolder extends RecyclerView.ViewHolder {

        private ImageView ivChannelImage;
        private TextView tvTitle, tvChannelCategory;
        private LinearLayout addToFavoriteLL;
        private LottieAnimationView addToFavorite;
        private ChannelItem channelItem;
        private String channelId;
        private String categoryTitle = "";

        public ItemHolder(View itemView) {
            super(itemView);

            ivChannelImage = itemView.findViewById(R.id.ivChannelImage);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvChannelCategory = itemView.findViewById(R.id.tvChannelCategory);
            addToFavoriteLL = itemView.findViewById(R.id.addToFavoriteLL);
            addToFavorite = itemView.findViewById(R.id.addToFavorite);

            // Opens the channelItem stored by the latest bind, with FLAG_ACTIVITY_NEW_TASK on the
            // intent. The long-press listener below reads the same fields.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, StablePlayerActivity.class);
                    intent.putExtra("clickType", "channel");
                    intent.putExtra("channelItem", channelItem);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    itemView.getContext().startActivity(intent);
                }
            });

            // Long press offers glatt filtering or removing the channel
            itemView.setOnLongClickListener(v -> {

                // The glatt offer appears only for a registered non-glatt user whose removal
                // counter is exactly 1, 5 or 10, and any other state goes straight to the removal
                // dialog. Declining the offer increments the counter, as does each removal, while
                // accepting leaves it unchanged.
                int counting = SharedPref.getInt("removeChannelCounter", 0);
                if (isRegistered && !isGlattUser && counting == 1
                        || isRegistered && !isGlattUser && counting == 5
                        || isRegistered && !isGlattUser && counting == 10) {

                    new AlertDialog.Builder(context).setCancelable(false).setTitle("סינון גלאט")
                            .setMessage("האם תרצה לבחור בסינון גלאט?")
                            .setPositiveButton("בטח!", (dialogInterface, i) -> {
                                Intent intent = new Intent(context, SettingsActivity.class);
                                intent.putExtra("makeMeGlatt", true);
                                context.startActivity(intent);

                            }).setNegativeButton("לא, זה בסדר", (dialogInterface, i) -> {
                                SharedPref.putInt("removeChannelCounter", SharedPref.getInt("removeChannelCounter", 0) + 1);
                            }).create().show();

                } else {

                    new androidx.appcompat.app.AlertDialog.Builder(context)
                            .setTitle("הסרת ערוץ")
                            .setMessage("האם אתה בטוח שברצונך להסיר את " + channelItem.getTitle() + "?" + "\nשים לב! פעולה זאת אינה ניתנת לביטול")
                            .setPositiveButton("הסר!", (dialogInterface, i) -> {
                                // The blacklist is a run of comma-terminated ids. Removing channel
                                // abc with an empty blacklist stores "abc,".
                                myChannelBlackList = SharedPref.getString("myChannelBlackList", "");
                                myChannelBlackList += channelId + ",";
                                SharedPref.putString("myChannelBlackList", myChannelBlackList);
                                remove(channelItem);

                                SharedPref.putInt("removeChannelCounter", SharedPref.getInt("removeChannelCounter", 0) + 1);
                                isChannelRemoved = true;
                                Toast.makeText(context, "הערוץ הוסר", Toast.LENGTH_SHORT).show();

                                // Remove channel from the saved array
                                ArrayList<ChannelItem> copyAllChannels = SharedPref.getChannelArrayList("allChannelsArray", null);
                                for (int index = 0; index < copyAllChannels.size(); index++) {
                                    if (myChannelBlackList.contains(copyAllChannels.get(index).getChannelId())) {
                                        copyAllChannels.remove(index--);
                                        SharedPref.putChannelArrayList("allChannelsArray", copyAllChannels);

                                        // Flag the channel's category list for update
                                        switch (channelItem.getCategory()) {
                                            case "tora":
                                                SharedPref.putBoolean("updateToraBl", true);
                                                break;
                                            case "songs":
                                                SharedPref.putBoolean("updateSongsBl", true);
                                                break;
                                            case "general":
                                                SharedPref.putBoolean("updateGeneralBl", true);
                                                break;
                                            default:
                                                SharedPref.putBoolean("updateCategoryBl", true);
                                        }
                                    }
                                }

                            }).setNegativeButton("ביטול", null).create().show();
                }
                return true;
            });
        }

        /**
         * Stores the item and its id for the click and long-press listeners, which read them when
         * fired.
         */
        public void bind(ChannelItem channelItem) {
            this.channelItem = channelItem;
            channelId = channelItem.getChannelId();

            tvTitle.setText(channelItem.getTitle());
            tvTitle.setTypeface(null, Typeface.NORMAL);
            // The tag records which image URL this view is meant to show.
            ivChannelImage.setTag("https://media.example/images/" + channelId + ".jpg");
            Picasso.with(context).load("https://media.example/images/" + channelId + ".jpg").into(ivChannelImage);

            // isFavorite
            if (dbChannels.isExist(channelItem)) {
                addToFavorite.setMinAndMaxProgress(1f, 1f);
            } else {
                addToFavorite.setMinAndMaxProgress(0f, 0f);
            }

            // Category
            if (this.channelItem.getCategory().equals("tora")) {
                categoryTitle = "רבנים - ערוץ רשמי";
            } else if (this.channelItem.getCategory().equals("songs")) {
                categoryTitle = "זמרים - ערוץ רשמי";
            } else if (this.channelItem.getCategory().equals("general")) {
                categoryTitle = "כללי";
            } else {
                categoryTitle = this.channelItem.getCategory();
            }

            tvChannelCategory.setText(categoryTitle);
        }
    }
}
