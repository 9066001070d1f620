/*
 * Shows FAQ answers from a List<FaqAnswer>, one item_faq_answer row each. The answer's language is
 * chosen on every bind from the SELECTED_LANGUAGE value in the app's shared preferences. setItems
 * swaps the list and refreshes all rows.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.model.FaqAnswer;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.List;

public class FaqAnswerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = FaqAnswerAdapter.class.getSimpleName();
    private final Context context;
    /**
     * Must be non-null, because getItemCount calls size() on it directly.
     */
    private List<FaqAnswer> items;

    public FaqAnswerAdapter(Context context,List<FaqAnswer> items, int language) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public FaqViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_faq_answer, parent, false);
        return new FaqViewHolder(v);
    }
    public void setItems(List<FaqAnswer> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Defers to the base adapter, which returns RecyclerView.NO_ID because stable ids are not
        // enabled.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FaqAnswer faq = items.get(position);
        FaqViewHolder faqHolder = (FaqViewHolder) holder;
        // Read on every bind, so a language change shows up on the next rebind without recreating
        // the adapter. Value 16 selects getAnswerSi and 17 selects getAnswerTa. Anything else,
        // including the default 15 used when nothing is stored, selects getAnswerEn.
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        int lan = prefs.getInt("SELECTED_LANGUAGE",15);
        if(lan == 16){
            faqHolder.questionText.setText(faq.getAnswerSi());
        }else if(lan == 17){
            faqHolder.questionText.setText(faq.getAnswerTa());
        }else{
            faqHolder.questionText.setText(faq.getAnswerEn());
        }



    }

    public class FaqViewHolder extends RecyclerView.ViewHolder {
        LinearLayout background;
        CustomFontTextView questionText;

        public FaqViewHolder(View view) {
            super(view);
            background = view.findViewById(R.id.llBackground);
            // The answer text goes into the view held as questionText.
            questionText = view.findViewById(R.id.tvQuestion);
        }
    }
}
