/*
 * Shows a list of suggestion titles in a RecyclerView, one row_suggest row per item, with each
 * title in a single text view. The host hands over a whole new list through addSuggest, which
 * swaps it in and redraws every row. Rows are created by inflating the layout and filled by the
 * holder's bind.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velderel.R;

import items.SuggestItem;

import java.util.ArrayList;

public class SuggestAdapter extends RecyclerView.Adapter<SuggestAdapter.SuggestHolder> {

    private ArrayList<SuggestItem> suggestArr = new ArrayList<>();
    private Context context;


    public SuggestAdapter(Context context) {
        this.context = context;

    }

    @Override
    public SuggestHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_suggest,parent,false);
        return new SuggestHolder(view);
    }


    @Override
    public void onBindViewHolder(SuggestHolder holder, int position) {
        holder.bind(suggestArr.get(position));
    }

    public void addSuggest(ArrayList<SuggestItem> suggestItems){
        // Keeps the caller's list object itself rather than a copy, so changes the caller makes to
        // it later reach getItemCount and binding without another notify.
        suggestArr = suggestItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() { return suggestArr.size(); }



    class SuggestHolder extends RecyclerView.ViewHolder{

        private TextView tvSuggest;

        SuggestHolder(View itemView) {
            super(itemView);
            // Looked up once per holder and reused by bind each time the row is recycled.
            tvSuggest = itemView.findViewById(R.id.tvSuggest);

        }


        void bind(SuggestItem item){
            tvSuggest.setText(item.getTitle());
        }

    }



}
