/*
 * Shows transaction categories in a RecyclerView. Each row is labelled in one of three languages,
 * and the row whose category id matches the selected category is highlighted. The caller supplies
 * the list, the selection and a listener through setters. None of the setters refreshes the view,
 * so the caller must call notifyDataSetChanged after changing them. Tapping a row passes its
 * category to the listener.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import app.config.AppConstants;
import app.model.TransactionCategory;

import java.util.ArrayList;

public class HistoryCategoryAdapter extends RecyclerView.Adapter<HistoryCategoryAdapter.HistoryCategoryViewHolder> {

    private static final String TAG = HistoryCategoryAdapter.class.getSimpleName();
    Context context;
    private SharedPreferences prefs;
    private OnCategorySelectedListener listener;
    private ArrayList<TransactionCategory> categories;
    private TransactionCategory selectedCategory;

    public HistoryCategoryAdapter(Context context) {
        this.context = context;
        // onBindViewHolder reads this again on every bind, so the value fetched here is replaced
        // before it is used.
        prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        categories = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself, so later changes the caller makes to it show up after the
     * next refresh.
     */
    public void setCategories(ArrayList<TransactionCategory> categories) {
        this.categories = categories;
    }

    @NonNull
    @Override
    public HistoryCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_history_category, parent, false);
        return new HistoryCategoryViewHolder(view);
    }

    public void setListener(OnCategorySelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull final HistoryCategoryViewHolder holder, int position) {
        final TransactionCategory category = categories.get(position);

        // The setting is reread on every bind, so a change to the stored language appears as soon
        // as rows are rebound. A stored 16 picks the English name and 17 the Tamil name. Anything
        // else, including the default 15 used when nothing is stored, picks the Sinhala name.
        int selectedLanguage = (prefs = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE)).getInt("SELECTED_LANGUAGE", 15);

        if (selectedLanguage == 16) {
            holder.nameText.setText(category.getEnglishName());
        } else if (selectedLanguage == 17) {
            holder.nameText.setText(category.getTamilName());
        } else {
            holder.nameText.setText(category.getSinhalaName());
        }

        // Matching is by id, not by object, so a selection object built elsewhere still highlights
        // the right row. Both colour branches are needed because recycled holders would otherwise
        // keep the colour of an earlier row.
        if (selectedCategory != null && selectedCategory.getCategoryId() == category.getCategoryId()) {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.new_dark_text_color));
        } else {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.new_disabled_text));
        }

        // setListener must have been called before any row is tapped, because the handler calls
        // the listener without a null check.
        holder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCategorySelected(category);
            }
        });
    }

    /**
     * Only stores the selection; row colours change after the caller refreshes the adapter.
     */
    public void setSelectedCategory(TransactionCategory selectedCategory) {
        this.selectedCategory = selectedCategory;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public interface OnCategorySelectedListener {
        void onCategorySelected(TransactionCategory category);
    }

    public class HistoryCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView nameText;

        private final RelativeLayout background;
        private final LinearLayout colorBackground;


        public HistoryCategoryViewHolder(@NonNull View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.nameTv);
            background = itemView.findViewById(R.id.itembg);
            colorBackground = itemView.findViewById(R.id.llColorBackground);
        }

        @Override
        public void onClick(View v) {

        }
    }
}
