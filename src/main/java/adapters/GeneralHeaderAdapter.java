/*
 * Shows a list of header items, each row pairing a category image loaded over the network with the
 * item's title. Tapping a row opens the category screen. The adapter keeps the list it was given
 * and the context, and inflates row_general_header for each row. onBindViewHolder passes the item
 * at the bound position to the holder's bind, which loads the image, sets the text and attaches
 * the tap handler.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velderel.CategoryActivity;
import com.velderel.R;
import com.squareup.picasso.Picasso;

import items.GeneralHeaderItem;

import java.util.ArrayList;

public class GeneralHeaderAdapter extends RecyclerView.Adapter<GeneralHeaderAdapter.GeneralHeaderHolder> {

    /**
     * Only the reference is stored, so clear() empties the caller's list as well.
     */
    private ArrayList<GeneralHeaderItem> generalHeaderArray;
    private Context context;

    public GeneralHeaderAdapter(Context context, ArrayList<GeneralHeaderItem> generalHeaderArray) {
        this.context = context;
        this.generalHeaderArray = generalHeaderArray;
    }

    @Override
    public GeneralHeaderAdapter.GeneralHeaderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // use a layout inflater to get a reference to our view created from xml
        View view = LayoutInflater.from(context).inflate(R.layout.row_general_header, parent, false);
        return new GeneralHeaderAdapter.GeneralHeaderHolder(view);
    }

    @Override
    public void onBindViewHolder(GeneralHeaderAdapter.GeneralHeaderHolder holder, int position) {
        holder.bind(generalHeaderArray.get(position));
    }

    // clear the items
    public void clear(){
        // The list is emptied before the notify call, so the redraw sees a count of zero.
        generalHeaderArray.clear();
        notifyDataSetChanged();
    }

    // return the number of passed items
    @Override
    public int getItemCount() { return generalHeaderArray.size(); }


    // all items in row_general_header.xml
    class GeneralHeaderHolder extends RecyclerView.ViewHolder {
        private ImageView ivChannel;
        private TextView tvChannel;

        GeneralHeaderHolder(View itemView) {
            super(itemView);

            ivChannel = itemView.findViewById(R.id.ivChannel);
            tvChannel = itemView.findViewById(R.id.tvChannel);
        }

        void bind(final GeneralHeaderItem generalHeaderItem) {
            // The image address is the fixed images base plus the category and ".jpg", so the
            // category "music" loads an image named "music.jpg".
            Picasso.with(context).load("https://images.example/images/" + generalHeaderItem.getCategory() + ".jpg").into(ivChannel);
            tvChannel.setText(generalHeaderItem.getTitle());
            // The listener is set again on every bind because holders are reused, and the captured
            // final item makes a tap open the row's current item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // CategoryActivity gets the title under EXTRA_TITLE and the category under
                    // "category".
                    Intent intent = new Intent(context, CategoryActivity.class);
                    intent.putExtra(Intent.EXTRA_TITLE, generalHeaderItem.getTitle());
                    intent.putExtra("category", generalHeaderItem.getCategory());
                    // The activity is started from the row view's own context, not the adapter's
                    // context field.
                    itemView.getContext().startActivity(intent);
                }
            });
        }
    }
}
