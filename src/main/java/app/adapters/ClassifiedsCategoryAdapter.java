/*
 * Shows classified categories as selectable chips in a RecyclerView. Each chip shows a name in the
 * language stored in shared preferences, is highlighted when it matches the selected category, and
 * has a heart icon. Taps on a chip or on its heart go to the CategoryClickListener, which must be
 * set before the list can be tapped. The list and the selection are replaced by setters that do
 * not notify the RecyclerView, so the caller must call notifyDataSetChanged or a similar method
 * for the change to appear.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.model2.Category;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import java.util.ArrayList;

public class ClassifiedsCategoryAdapter extends RecyclerView.Adapter<ClassifiedsCategoryAdapter.CategoryViewHolder> {
    Context context;
    private CategoryClickListener listener;
    /**
     * Holds the rows in display order; getItemCount and onBindViewHolder both read it, so an
     * adapter position indexes straight into it.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    private static final String TAG = ClassifiedsCategoryAdapter.class.getSimpleName();
    /**
     * The chosen category, matched to rows by id rather than by object identity, so a separate
     * copy of the same category still highlights; null means no chip is highlighted.
     */
    private Category selectedCategory;

    private SharedPreferences prefs;

    public ClassifiedsCategoryAdapter(Context context)
    {
        this.context = context;
        // Opens the same preferences file that onBindViewHolder reads; every bind replaces this
        // field with a lookup through the adapter's context.
        prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        this.categories = new ArrayList<>();
    }
    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_classifieds_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, @SuppressLint("RecyclerView") int position) {
        Category category = categories.get(position);
        // Preferences are reread on every bind, so a language change shows on the next rebind
        // without recreating the adapter; when no language was saved the value read is 15, which
        // takes the last branch.
        prefs = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // Language codes 16 and 17 pick the localized names, anything else the default one
        int selectedLanguage = prefs.getInt("SELECTED_LANGUAGE", 15);
        if (selectedLanguage == 16) {
            holder.nameView.setText(category.getNameSi());
        } else if (selectedLanguage == 17) {
            holder.nameView.setText(category.getNameTa());
        } else {
            holder.nameView.setText(category.getNameEn());
        }

        // The selected chip gets the purple background with white text and all others get white
        // with purple text; both branches set both properties because a reused holder keeps
        // whatever the previous row left.
        if (selectedCategory != null && selectedCategory.getId() == category.getId()) {
            holder.colorLayout.setBackground(context.getDrawable(R.drawable.history_category_purple_round_button_background));
            holder.nameView.setTextColor(context.getResources().getColor(R.color.colorWhite));
        } else {
            holder.colorLayout.setBackground(context.getDrawable(R.drawable.history_category_white_round_button_background));
            holder.nameView.setTextColor(context.getResources().getColor(R.color.colorPrimaryTextPurple));
        }

        // The lambda captures this row's Category object, so the callback receives the item
        // itself; setListener must have been called before any tap.
        holder.backgroundLayout.setOnClickListener(v -> {
            listener.onCategoryClick(category);
        });

        // A favourite always shows the filled heart; only rows that are not favourites vary, using
        // the white outline on the purple selected background and the plain outline elsewhere.
        if (!category.isFavourite()) {
            if (selectedCategory != null && selectedCategory.getId() == category.getId()) {
                holder.favouriteIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.heart_no_fill_white));
            } else {
                holder.favouriteIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.heart_no_fill));

            }
        } else {
            holder.favouriteIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.heart_fill));
        }

        // Only forwards the tap; the icon changes once the caller updates the category's favourite
        // flag and the row is bound again.
        holder.favouriteLayout.setOnClickListener(v -> {
            listener.onFavouriteClick(category);
        });
    }

    /**
     * Appends to the current list, which after setCategories is the caller's own list object, so
     * that list grows too; no change notification is sent.
     */
    public void addCategories(ArrayList<Category> list) {
        categories.addAll(list);
    }

    /**
     * Keeps the caller's list object without copying it, so later changes to that list appear on
     * the next bind.
     */
    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    public void setListener(CategoryClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the selection; rows restyle once they are bound again.
     */
    public void setSelectedCategory(Category selectedCategory) {
        this.selectedCategory = selectedCategory;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        private final RelativeLayout backgroundLayout;
        private final LinearLayout colorLayout;
        private final LinearLayout favouriteLayout;
        private final AppCompatImageView favouriteIcon;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.nameTv);
            backgroundLayout = itemView.findViewById(R.id.itembg);
            colorLayout = itemView.findViewById(R.id.llColorBackground);
            favouriteLayout = itemView.findViewById(R.id.llFavourite);
            favouriteIcon = itemView.findViewById(R.id.ivFavourite);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Implemented by the screen hosting the chips; both callbacks receive the bound Category.
     */
    public interface CategoryClickListener {
        void onCategoryClick(Category category);
        void onFavouriteClick(Category category);
    }
}
