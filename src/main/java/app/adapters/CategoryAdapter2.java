/*
 * Shows transaction categories as rows of a RecyclerView. Each row is labelled in the language
 * stored in shared preferences. A row is coloured dark when its id matches the selected category
 * and in the disabled colour otherwise. The host supplies rows with setItems, a tap handler with
 * setListener and the highlight with setSelectedCategory. None of these setters notifies the
 * adapter, so the host must refresh the list after calling them. A tap on a row's background
 * passes that row's category to the listener.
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

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import java.util.ArrayList;

import app.config.AppConstants;
import app.model.TransactionCategory;

/**
 * This class represents the category adapter in the application.
 */
public class CategoryAdapter2 extends RecyclerView.Adapter<CategoryAdapter2.CategoryViewHolder> {
    Context context;
    private ArrayList<TransactionCategory> items;
    private CategorySelectListener listener;
    /**
     * Filled from the application instance in the constructor, then replaced on every bind by the
     * same-named preferences file opened through the context.
     */
    private SharedPreferences preferences;
    private static final String TAG = CategoryAdapter2.class.getSimpleName();
    /**
     * Null means no category is selected, so every row gets the disabled text colour.
     */
    private TransactionCategory selectedCategory;

    public CategoryAdapter2(Context context) {
        this.context = context;

        this.preferences = PayMasterApplication.getInstance()
                .getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

        items = new ArrayList<>();
    }

    public interface CategorySelectListener {
        void onCategorySelected(TransactionCategory category);
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show up
     * after the next refresh.
     */
    public void setItems(ArrayList<TransactionCategory> items) {
        this.items = items;
    }

    public void setListener(CategorySelectListener listener) {
        this.listener = listener;
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameText;
        private final RelativeLayout itemBackground;
        private final LinearLayout colorBackground;

        public CategoryViewHolder(View view) {
            super(view);

            this.nameText = view.findViewById(R.id.nameTv);
            this.itemBackground = view.findViewById(R.id.itembg);
            this.colorBackground = view.findViewById(R.id.llColorBackground);
        }

        @Override
        public void onClick(View view) {
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_new_history_category, parent, false);

        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {

        TransactionCategory category = items.get(position);

        preferences = context
                .getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // When no language is stored, the default 15 is used and falls through to the English
        // name. Only 16 selects the Sinhala name and only 17 the Tamil name.
        int languageId = preferences.getInt("SELECTED_LANGUAGE", 15);

        if (languageId == 16) {
            holder.nameText.setText(category.getSinhalaName());
        } else if (languageId == 17) {
            holder.nameText.setText(category.getTamilName());
        } else {
            holder.nameText.setText(category.getEnglishName());
        }

        // Categories are matched by id; a null selection marks none.
        if (selectedCategory != null && selectedCategory.getCategoryId() == category.getCategoryId()) {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.new_dark_text_color));
        } else {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.new_disabled_text));
        }


        // The category is captured at bind time. The listener must be set before the first tap,
        // because the call is made without a null check.
        holder.itemBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCategorySelected(category);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Changes only the highlight drawn on later binds. The host must notify the adapter for
     * visible rows to recolour.
     */
    public void setSelectedCategory(TransactionCategory selectedCategory) {
        this.selectedCategory = selectedCategory;
    }
}
