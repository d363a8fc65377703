/*
 * Shows channels in a RecyclerView. Each row has a title, a video count, last-update text, an
 * image and a favorite toggle backed by DBChannels. Tapping a row opens StablePlayerActivity for
 * that channel. Tapping the favorite area adds the channel to the database or removes it, then
 * calls RefreshFavorite. A long press either offers Glatt filtering or confirms removing the
 * channel. Removal updates several SharedPref entries: a comma-joined blacklist, a removal
 * counter, the stored "allChannelsArray" list and one per-category flag. It also sets
 * SearchAdapter.isChannelRemoved. getSectionTitle gives the fast-scroller each title's first
 * character.
 */
package adapters;

import DataBase.DBChannels;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.velderel.R;
import com.velderel.SettingsActivity;
import com.velderel.StablePlayerActivity;
import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;
import com.squareup.picasso.Picasso;

import items.ChannelItem;

import java.util.ArrayList;

import listeners.RefreshFavorite;

import utils.SharedPref;
import utils.YouTubeDateCreatedCalculate;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelHolder> implements SectionTitleProvider {

    /**
     * Starts empty for the two-argument constructor; the three-argument one replaces it with the
     * caller's list object, so add and remove then change that same list.
     */
    private ArrayList<ChannelItem> arrayList = new ArrayList<>();

    private Context context;
    private RefreshFavorite refreshFavorite;
    private DBChannels dbChannels;
    private String myChannelBlackList = "";
    /**
     * Read from SharedPref only in the constructors, so later preference changes reach the
     * long-press check only through a new adapter.
     */
    private boolean isRegistered, isGlattUser;

    public ChannelAdapter(Context context, RefreshFavorite refreshFavorite) {
        this.context = context;
        this.refreshFavorite = refreshFavorite;
        dbChannels = new DBChannels(context);
        isRegistered = SharedPref.getBoolean("isRegistered", false);
        isGlattUser = SharedPref.getBoolean("isGlattUser", false);

    }

    public ChannelAdapter(Context context, RefreshFavorite refreshFavorite, ArrayList<ChannelItem> arrayList) {
        this.context = context;
        this.refreshFavorite = refreshFavorite;
        this.arrayList = arrayList;
        dbChannels = new DBChannels(context);
        isRegistered = SharedPref.getBoolean("isRegistered", false);
        isGlattUser = SharedPref.getBoolean("isGlattUser", false);
    }

    @NonNull
    @Override
    public ChannelHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_channel, viewGroup, false);
        return new ChannelHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelHolder channelHolder, int i) {
        channelHolder.bind(arrayList.get(i));
        // A new listener is attached on each bind and replaces the one from the holder's previous
        // item.
        channelHolder.addToFavoriteLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not taken from i, so it stays
                // correct after items move or are removed. NO_POSITION means the holder no longer
                // stands for an item, and the click is ignored.
                if (channelHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                ChannelItem item = arrayList.get(channelHolder.getAdapterPosition());
                // Acts as a toggle. A stored channel is removed and the animation snaps to its
                // first frame; otherwise the channel is added and the animation plays from 20% to
                // the end. In both cases RefreshFavorite is called afterwards.
                if (!dbChannels.isExist(item)) {
                    Toast.makeText(context, "הערוץ נוסף למועדפים", Toast.LENGTH_SHORT).show();
                    dbChannels.add(item);
                    channelHolder.addToFavorite.setMinAndMaxProgress(.2f, 1f);
                    channelHolder.addToFavorite.playAnimation();

                } else {
                    Toast.makeText(context, "הערוץ הוסר מהמועדפים", Toast.LENGTH_SHORT).show();
                    dbChannels.remove(item);
                    channelHolder.addToFavorite.setMinAndMaxProgress(0f, 0f);
                }
                refreshFavorite.refreshFavoriteAdapter();
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * ArrayList.remove(Object) drops the first element equal to the item, and notifyDataSetChanged
     * redraws every row instead of animating one.
     */
    public void remove(ChannelItem channelItem) {
        arrayList.remove(channelItem);
        notifyDataSetChanged();
    }

    public void add(ArrayList<ChannelItem> list) {
        arrayList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public String getSectionTitle(int i) {
        return arrayList.get(i).getTitle().substring(0, 1);
    }

    public class ChannelHolder extends RecyclerView.ViewHolder {
        private LottieAnimationView addToFavorite;
        private ImageView ivChannelImage;
        private TextView tvTitle, tvCount, tvLastUpdate;
        private LinearLayout addToFavoriteLL;
        /**
         * Set by bind and read by the listeners created once in the constructor, so a recycled
         * holder acts on the item it currently shows.
         */
        private String channelId;
        private ChannelItem channelItem;

        public ChannelHolder(@NonNull View itemView) {
            super(itemView);
            addToFavorite = itemView.findViewById(R.id.addToFavorite);
            addToFavoriteLL = itemView.findViewById(R.id.addToFavoriteLL);
            ivChannelImage = itemView.findViewById(R.id.ivChannelImage);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvCount = itemView.findViewById(R.id.tvCount);
            tvLastUpdate = itemView.findViewById(R.id.tvLastUpdate);

            // Sends both the id and the whole item as extras, with clickType marking a channel
            // launch. putExtra with the item requires ChannelItem to be Parcelable or
            // Serializable.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, StablePlayerActivity.class);
                    intent.putExtra("clickType", "channel");
                    intent.putExtra("channelId", channelItem.getChannelId());
                    intent.putExtra("channelItem", channelItem);
                    itemView.getContext().startActivity(intent);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Counter values 1, 5 and 10 send the long press to the Glatt prompt instead
                    // of the removal dialog. Declining adds one, so the next long press reaches
                    // removal (1 becomes 2). Accepting opens SettingsActivity with makeMeGlatt and
                    // leaves the counter unchanged.
                    int removeChannelCounter = SharedPref.getInt("removeChannelCounter", 0);
                    // registered non-glatt users are offered glatt filtering after the 1st, 5th and 10th removal
                    if ((isRegistered && !isGlattUser && removeChannelCounter == 1) ||
                            (isRegistered && !isGlattUser && removeChannelCounter == 5) ||
                            (isRegistered && !isGlattUser && removeChannelCounter == 10)) {
                        new AlertDialog.Builder(context)
                                .setCancelable(false)
                                .setTitle("סינון גלאט")
                                .setMessage("האם תרצה לבחור בסינון גלאט?")
                                .setPositiveButton("בטח!", (dialog, which) -> {
                                    Intent intent = new Intent(context, SettingsActivity.class);
                                    intent.putExtra("makeMeGlatt", true);
                                    context.startActivity(intent);
                                })
                                .setNegativeButton("לא, זה בסדר", (dialog, which) -> {
                                    SharedPref.putInt("removeChannelCounter", SharedPref.getInt("removeChannelCounter", 0) + 1);
                                })
                                .create().show();
                        // Returning true consumes the long press, so the row's plain click
                        // listener does not also fire.
                        return true;
                    }
                    new androidx.appcompat.app.AlertDialog.Builder(context)
                            .setTitle("הסרת ערוץ")
                            .setMessage("האם אתה בטוח שברצונך להסיר את " + channelItem.getTitle() + "?\nשים לב! פעולה זאת אינה ניתנת לביטול")
                            .setPositiveButton("הסר!", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The blacklist is a comma-joined string of ids, empty when
                                    // none is stored.
                                    myChannelBlackList = SharedPref.getString("myChannelBlackList", "");
                                    // Each confirmation appends the id and a comma, so "" becomes
                                    // "abc," and then "abc,def,"; nothing here takes ids out
                                    // again.
                                    myChannelBlackList += (channelId + ",");
                                    SharedPref.putString("myChannelBlackList", myChannelBlackList);
                                    // Drops the row from this adapter's list first, then counts
                                    // the removal toward the prompt thresholds checked above.
                                    remove(channelItem);
                                    SharedPref.putInt("removeChannelCounter", SharedPref.getInt("removeChannelCounter", 0) + 1);
                                    SearchAdapter.isChannelRemoved = true;
                                    Toast.makeText(context, "הערוץ הוסר", Toast.LENGTH_SHORT).show();
                                    // This needs "allChannelsArray" to be stored already, because
                                    // the default is null and the loop calls size() on the result.
                                    ArrayList<ChannelItem> array = SharedPref.getChannelArrayList("allChannelsArray", null);
                                    for (int i1 = 0; i1 < array.size(); i1++) {
                                        // The match is a substring test against the whole
                                        // blacklist string. The loop stops at the first hit, so
                                        // each confirmation drops and saves at most one entry. The
                                        // flag set below depends on the category of the removed
                                        // row, not of the entry found.
                                        if (myChannelBlackList.contains(array.get(i1).getChannelId())) {
                                            array.remove(i1);
                                            SharedPref.putChannelArrayList("allChannelsArray", array);
                                            // Every category other than tora, songs and general
                                            // shares the updateCategoryBl flag.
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
                                                    break;
                                            }
                                            break;
                                        }
                                    }
                                }
                            })
                            .setNegativeButton("ביטול", null)
                            .create().show();
                    return true;
                }
            });
        }

        public void bind(ChannelItem channelItem) {
            this.channelItem = channelItem;
            channelId = channelItem.getChannelId();
            tvTitle.setText(channelItem.getTitle());
            tvCount.setText(channelItem.getTotalChannelVideos() + " סרטונים");
            // Only an exact empty string blanks the label; a null last-update goes to the else
            // branch and is passed to getDateFromNow.
            if (channelItem.getLastUpdate() != null && channelItem.getLastUpdate().equals("")) {
                tvLastUpdate.setText("");
            } else {
                tvLastUpdate.setText("עודכן לאחרונה " + YouTubeDateCreatedCalculate.getDateFromNow(channelItem.getLastUpdate()));
            }
            tvTitle.setTypeface(null, Typeface.NORMAL);


            // The tag records the image address this view is meant to show, the same address
            // Picasso loads below.
            ivChannelImage.setTag("https://media.example/images/" + channelId + ".jpg");
            // On each bind the icon is set to a fixed frame taken from the database: the last
            // frame when the channel is stored, the first otherwise. This runs one query for every
            // bound row.
            if (dbChannels.isExist(channelItem)) {
                addToFavorite.setMinAndMaxProgress(1F, 1F);
            } else {
                addToFavorite.setMinAndMaxProgress(0F, 0F);
            }
            Picasso.with(context).load("https://media.example/images/" + channelId + ".jpg").into(ivChannelImage);
        }
    }
}
