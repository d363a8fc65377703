/*
 * Shows reviews one row per ReviewItem, filling the author and text into the row_review layout.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velderel.R;

import items.ReviewItem;

import java.util.ArrayList;

public class ReviewsAdapter extends RecyclerView.Adapter<ReviewsAdapter.ReviewHolder> {

    private Context context;
    private ArrayList<ReviewItem> mReviews;

    public ReviewsAdapter(Context context, ArrayList<ReviewItem> mReviews) {
        this.context = context;
        // Keeps the caller's list reference, so later changes to it appear once the adapter is
        // notified.
        this.mReviews = mReviews;
    }

    @Override
    public ReviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_review, parent, false);

        return new ReviewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReviewHolder holder, int position) {
        holder.bind(mReviews.get(position));
    }

    @Override
    public int getItemCount() {
        return mReviews.size();
    }

    class ReviewHolder extends RecyclerView.ViewHolder {
        private TextView tvAuthor, tvText;

        ReviewHolder(View itemView) {
            super(itemView);
            tvAuthor = itemView.findViewById(R.id.tvAuthor);
            tvText = itemView.findViewById(R.id.tvText);
        }

        /**
         * Holders are recycled, so bind sets both text views every time to overwrite the previous
         * review.
         */
        void bind(ReviewItem review) {
            tvAuthor.setText(review.getAuthor());
            tvText.setText(review.getText());
        }


    }
}
