/*
 * Shows marketplace categories as tappable pill buttons, labelled in the language stored in shared
 * preferences. The category given to setSelectedCategory is drawn purple with white text, and all
 * others white with purple text. Matching is by id, not by object. A tap hands the category to the
 * listener, and the caller decides whether to change the selection and redraw. None of
 * setCategories, addCategories or setSelectedCategory notify the adapter, so each needs a notify
 * from the caller before rows change.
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

import app.config.AppConstants;
import app.cart.CountrySection;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import java.util.ArrayList;

public class MarketplaceCategoryAdapter2 extends RecyclerView.Adapter<MarketplaceCategoryAdapter2.CategoryViewHolder> {

    private static final String TAG = MarketplaceCategoryAdapter2.class.getSimpleName();

    /**
     * While this is null, no row is highlighted.
     */
    private CountrySection selectedCategory;
    Context context;
    /**
     * Set in the constructor from the application instance, then replaced on each bind from the
     * adapter's context.
     */
    private SharedPreferences prefs;

    private ArrayList<CountrySection> categories = new ArrayList<>();

    private OnCategorySelectedListener listener;

    public MarketplaceCategoryAdapter2(Context context) {
        this.context = context;
        prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        this.categories = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, int position) {
        final CountrySection category = categories.get(position);
        // Re-reading the preferences each bind picks up a language change on the next redraw; 15,
        // the default, shows the default name.
        prefs = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // 16 and 17 select the localized names, anything else the default one
        int langId = prefs.getInt("SELECTED_LANGUAGE", 15);
        if (langId == 16) {
            holder.nameText.setText(category.getNameSi());
        } else if (langId == 17) {
            holder.nameText.setText(category.getNameTa());
        } else {
            holder.nameText.setText(category.getNameEn());
        }

        // Ids are compared, so a different object with the same id still counts as selected. For
        // example, a selected id of 4 highlights the category whose id is 4.
        if (selectedCategory != null && selectedCategory.getId() == category.getId()) {
            holder.colorBackground.setBackground(context.getDrawable(R.drawable.history_category_purple_round_button_background));
            holder.nameText.setTextColor(context.getResources().getColor(R.color.colorWhite));
        } else {
            holder.colorBackground.setBackground(context.getDrawable(R.drawable.history_category_white_round_button_background));
            holder.nameText.setTextColor(context.getResources().getColor(R.color.colorPrimaryTextPurple));
        }

        // The listener is called without a null check and must be set before the user can tap.
        holder.itemBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCategorySelected(category);
            }
        });
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_marketplace_category, parent, false);
        return new CategoryViewHolder(view);
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up at the next redraw.
     */
    public void setCategories(ArrayList<CountrySection> items) {
        this.categories = items;
    }

    public void setListener(OnCategorySelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Copies each category into the held list in order; duplicates are kept.
     */
    public void addCategories(ArrayList<CountrySection> items) {
        for (int x = 0; x < items.size(); x++) {
            categories.add(items.get(x));
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Stores the category whose id will be highlighted; the caller must redraw for the change to
     * show.
     */
    public void setSelectedCategory(CountrySection category) {
        this.selectedCategory = category;
    }

    public interface OnCategorySelectedListener {

        void onCategorySelected(CountrySection category);
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameText;
        private final RelativeLayout itemBackground;
        private final LinearLayout colorBackground;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            this.nameText = itemView.findViewById(R.id.nameTv);
            this.itemBackground = itemView.findViewById(R.id.itembg);
            this.colorBackground = itemView.findViewById(R.id.llColorBackground);
        }

        @Override
        public void onClick(View view) {

        }
    }
}
