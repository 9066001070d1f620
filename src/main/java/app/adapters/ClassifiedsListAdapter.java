/*
 * Lists classified categories as tappable rows, titled in the language picked by the mode passed
 * in, and reports a tapped row to the ClassifiedsListListener. setCategories replaces the list and
 * addCategories appends to it, and each is followed by a full refresh. The listener must be set
 * before the first tap.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.model2.Category;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

public class ClassifiedsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ClassifiedsListListener listener;
    /**
     * Starts empty but is replaced by the constructor's list; addCategories appends into whichever
     * list is current, so that list must accept additions.
     */
    private List<Category> categories = new ArrayList<>();
    private final Context context;
    private static final String TAG = ClassifiedsListAdapter.class.getSimpleName();
    /**
     * Language code fixed for the adapter's whole life.
     */
    private final int mode;
    private final String token;

    public ClassifiedsListAdapter(Context context, List<Category> categories, int mode, String token) {
        this.context = context;
        this.categories = categories;
        this.mode = mode;
        this.token = token;
    }

    @Override
    public ClassifiedsListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_classifieds_categories, parent, false);
        return new ClassifiedsListViewHolder(view);
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    public void addCategories(List<Category> categories) {
        this.categories.addAll(categories);
        notifyDataSetChanged();
    }

    public void setListener(ClassifiedsListListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Rows are never recycled, so each holder stays tied to its category and keeps the click
        // listener set below.
        holder.setIsRecyclable(false);
        final ClassifiedsListViewHolder viewHolder = (ClassifiedsListViewHolder) holder;
        final Category category = categories.get(position);
        // Language codes 16 and 17 pick the localized names, anything else the default one
        if (mode == 16) {
            viewHolder.titleView.setText(category.getNameSi());
        } else if (mode == 17) {
            viewHolder.titleView.setText(category.getNameTa());
        } else {
            viewHolder.titleView.setText(category.getNameEn());
        }

        // Reports the bound Category object itself, not the position.
        viewHolder.containerLayout.setOnClickListener(v -> listener.onCategorySelected(category));
    }

    public class ClassifiedsListViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView titleView;
        RelativeLayout containerLayout;
        public ClassifiedsListViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tvTitle);
            containerLayout = itemView.findViewById(R.id.llBackground);
        }
    }

    /**
     * Callback for a chosen category.
     */
    public interface ClassifiedsListListener {
        void onCategorySelected(Category category);
    }
}
