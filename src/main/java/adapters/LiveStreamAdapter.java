/*
 * Binds live stream items to rows, shows an on-air badge for active items and picks the channel
 * image by the kind of stream. Tapping an active row opens a player, and tapping an inactive one
 * shows a short toast. Items whose channel id is "fixed" use bundled drawables chosen by their
 * image key and open VideoStream with a stream address chosen by title. All other items load a
 * network image and open YoutubeStream with the whole item. The list and context come from the
 * constructor, and onBindViewHolder hands each position's item to bind.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.velderel.R;
import com.velderel.VideoStream;
import com.velderel.YoutubeStream;
import com.squareup.picasso.Picasso;

import items.LiveStreamItem;

import java.util.ArrayList;

public class LiveStreamAdapter extends RecyclerView.Adapter<LiveStreamAdapter.LiveStreamHolder> {

    private ArrayList<LiveStreamItem> liveStreamArray;
    private Context context;

    public LiveStreamAdapter(Context context, ArrayList<LiveStreamItem> liveStreamArray) {
        this.context = context;
        this.liveStreamArray = liveStreamArray;
    }

    @Override
    public LiveStreamAdapter.LiveStreamHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // use a layout inflater to get a reference to our view created from xml
        View view = LayoutInflater.from(context).inflate(R.layout.row_livestream, parent, false);
        return new LiveStreamAdapter.LiveStreamHolder(view);
    }

    @Override
    public void onBindViewHolder(LiveStreamAdapter.LiveStreamHolder holder, int position) {
        holder.bind(liveStreamArray.get(position));
    }

    // return the number of passed items
    @Override
    public int getItemCount() {
        return liveStreamArray.size();
    }


    // all items in row_livestream.xml
    class LiveStreamHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle, tvOnTheAir;
        private ImageView ivChannelImage, ivOnTheAir;

        LiveStreamHolder(View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvOnTheAir = itemView.findViewById(R.id.tvOnTheAir);

            ivChannelImage = itemView.findViewById(R.id.ivChannelImage);
            ivOnTheAir = itemView.findViewById(R.id.ivOnTheAir);
        }

        void bind(final LiveStreamItem liveStreamItem) {
            // isActive is an int flag, and only exactly 1 counts as active; any other value hides
            // both badge views. GONE is used rather than INVISIBLE, so the hidden views take no
            // space.
            if (liveStreamItem.getIsActive() == 1) {
                tvOnTheAir.setVisibility(View.VISIBLE);
                ivOnTheAir.setVisibility(View.VISIBLE);
            } else {
                tvOnTheAir.setVisibility(View.GONE);
                ivOnTheAir.setVisibility(View.GONE);
            }

            if (liveStreamItem.getChannelId().equals("fixed")) {
                // Only the keys "orHachaim" and "kotel" map to bundled drawables. Any other key
                // leaves the image view unchanged in this branch.
                if (liveStreamItem.getImgUrl().equals("orHachaim")) {
                    ivChannelImage.setImageResource(R.drawable.or);
                } else if (liveStreamItem.getImgUrl().equals("kotel")) {
                    ivChannelImage.setImageResource(R.drawable.kotel);
                }

                tvTitle.setText(liveStreamItem.getTitle());
            } else {
                // The literal text "null", not a null reference, means no image key, so the
                // channel id names the image instead. With imgUrl "null" and channelId "abc",
                // "abc.jpg" is loaded.
                if (!liveStreamItem.getImgUrl().equals("null")) {
                    Picasso.with(context).load("https://images.example/images/" + liveStreamItem.getImgUrl() + ".jpg").into(ivChannelImage);
                } else {
                    Picasso.with(context).load("https://images.example/images/" + liveStreamItem.getChannelId() + ".jpg").into(ivChannelImage);
                }

                tvTitle.setText(liveStreamItem.getTitle());
            }

            // The click checks isActive on the item captured at bind time, so the state at binding
            // decides which path runs.
            itemView.setOnClickListener(v -> {
                if (liveStreamItem.getIsActive() == 1) {
                    if (liveStreamItem.getChannelId().equals("fixed")) {
                        Intent intent = new Intent(context, VideoStream.class);

                        // fixed streams are picked by their title
                        switch (liveStreamItem.getTitle()) {
                            // Each title contains a newline and must match the item's title
                            // exactly. A title that matches no case starts VideoStream with no
                            // "videoUrl" extra.
                            case "ישיבת\nאור החיים":
                                intent.putExtra("videoUrl", "https://IL28.cast-tv.net/22898_LIVE_Or_Hachiem1/_definst_/22898_LIVE_Or_Hachiem1_2/playlist.m3u8");
                                break;
                            case "הכותל\nרחבת תפילה":
                                // Both wall views take their stream address from the item's video
                                // id rather than from a fixed address.
                                intent.putExtra("videoUrl", liveStreamItem.getVideoId());
                                break;
                            case "הכותל\nקשת וילסון":
                                intent.putExtra("videoUrl", liveStreamItem.getVideoId());
                                break;
                        }

                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, YoutubeStream.class);
                        // The whole item is sent as an extra, so LiveStreamItem has to be
                        // Parcelable or Serializable for this putExtra call.
                        intent.putExtra("liveStreamItem", liveStreamItem);
                        context.startActivity(intent);
                    }
                } else {
                    // This toast is shown for every item whose isActive is not 1.
                    Toast.makeText(context, "השידור אינו זמין כרגע, נא לנסות מאוחר יותר", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
