/*
 * Fills RecyclerView rows from a list of question-and-answer items, inflating row_faq for each
 * row. QnaHolder looks up its two text views once, and bind fills them. The adapter keeps the
 * caller's list by reference, and getItemCount follows that list's size.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velderel.R;

import items.FaqItem;

import java.util.ArrayList;

public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.QnaHolder> {

    private ArrayList<FaqItem> faqArrayList;
    private Context context;

    public FaqAdapter(Context context, ArrayList<FaqItem> faqArrayList) {
        this.context = context;
        this.faqArrayList = faqArrayList;
    }

    @NonNull
    @Override
    public QnaHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_faq, viewGroup, false);
        return new QnaHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull QnaHolder qnaHolder, int i) {
        // Holders are reused across items, so bind overwrites both text views each time.
        qnaHolder.bind(faqArrayList.get(i));
    }

    @Override
    public int getItemCount() {
        return faqArrayList.size();
    }

    class QnaHolder extends RecyclerView.ViewHolder {

        private TextView tvQuestion, tvAnswer;

        QnaHolder(@NonNull View itemView) {
            super(itemView);
            tvQuestion = itemView.findViewById(R.id.tvQuestion);
            tvAnswer = itemView.findViewById(R.id.tvAnswer);
        }

        void bind(FaqItem qnaItem) {
            tvQuestion.setText(qnaItem.getQuestion());
            tvAnswer.setText(qnaItem.getAnswer());
        }
    }
}
