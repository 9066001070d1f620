/*
 * Shows marketplace categories (IndexItem) as rows with a title, picking the name field from
 * displayType: 16 uses getNameSi, 17 uses getNameTa, and any other value uses getNameEn. A tap on
 * the row background passes the item to the OnMarketplaceCategorySelectedListener. The list given
 * to the constructor is kept by reference, so addCategories appends into the caller's list, while
 * setCategories swaps in another list. Both redraw every row.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.cart.IndexItem;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MarketplaceCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = MarketplaceCategoryAdapter.class.getSimpleName();
    private final Context context;
    private final String headerTitle;
    private List<IndexItem> categories = new ArrayList<>();
    private OnMarketplaceCategorySelectedListener listener;
    private final int displayType;

    public MarketplaceCategoryAdapter(Context context, List<IndexItem> items, int type, String headerTitle) {
        this.context = context;
        // items must not be null, because getItemCount calls size on it directly.
        this.categories = items;
        this.displayType = type;
        this.headerTitle = headerTitle;
    }

    public void addCategories(List<IndexItem> categories){
        // This changes the list passed to the constructor or to setCategories, then rebinds every
        // row.
        this.categories.addAll(categories);
        notifyDataSetChanged();
    }

    @Override
    public MarketplaceCategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View v = inflater.inflate(R.layout.item_marketplace_category, viewGroup, false);
        MarketplaceCategoryViewHolder viewHolder = new MarketplaceCategoryViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Rows are marked non-recyclable, so each bound holder stays tied to its position instead
        // of being reused.
        viewHolder.setIsRecyclable(false);
        final MarketplaceCategoryViewHolder holder = (MarketplaceCategoryViewHolder) viewHolder;
        final IndexItem item = categories.get(position);
        // For example, an adapter built with type 16 shows getNameSi for every row, while type 0
        // shows getNameEn.
        if(displayType == 16){
            holder.titleText.setText(item.getNameSi());
        }else if(displayType == 17){
            holder.titleText.setText(item.getNameTa());
        }else{
            holder.titleText.setText(item.getNameEn());
        }
        holder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setListener must have been called before a row is tapped.
                listener.onCategorySelected(item);
            }
        });
    }

    public void setCategories(List<IndexItem> categories){
        this.categories = categories;
        notifyDataSetChanged();
    }

    public void setListener(OnMarketplaceCategorySelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public long getItemId(int pos) {
        // Only delegates to the base class, which returns NO_ID, so this adapter has no stable
        // ids.
        return super.getItemId(pos);
    }

    public interface OnMarketplaceCategorySelectedListener {
        void onCategorySelected(IndexItem category);
    }


    public class MarketplaceCategoryViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView titleText;
        CircleImageView iconView;
        RelativeLayout background;

        public MarketplaceCategoryViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.tvTitle);
            iconView = view.findViewById(R.id.ivIcon);
            background = view.findViewById(R.id.llBackground);
        }
    }
}
