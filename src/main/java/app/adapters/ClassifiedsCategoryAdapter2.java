/*
 * Shows a vertical list of categories where each row holds a title, a heart icon and a horizontal
 * inner list of that category's classifieds. Each bind builds a new ClassifiedPostingsAdapter for
 * the row's inner RecyclerView and fills it with the category's classifieds. Posting clicks from
 * the inner adapter, and clicks on two row layouts, are forwarded to the CategoryClickListener.
 * Because every callback calls that listener directly, setListener must run before the user can
 * tap. addItems appends to the current list in place, while setItems swaps in a new list; both
 * then refresh every row.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.model2.CategoryWithClassifieds;
import app.model2.Classified;

import java.util.ArrayList;
import java.util.List;

public class ClassifiedsCategoryAdapter2 extends
    RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = ClassifiedsCategoryAdapter2.class.getSimpleName();
    private CategoryClickListener listener;
    private final Context context;
    /**
     * The constructor replaces this empty default with the caller's list object, so addItems later
     * appends to that same object.
     */
    private List<CategoryWithClassifieds> items = new ArrayList<>();
    /**
     * Holds only the adapter built by the most recent bind; each row keeps its own through its
     * RecyclerView.
     */
    private ClassifiedPostingsAdapter itemAdapter;
    private final int displayType;
    private final String accessToken;
    private boolean favouriteEnabled;

    public ClassifiedsCategoryAdapter2(Context context,
                                      List<CategoryWithClassifieds> items,
                                      int displayType,
                                      String accessToken,
                                      boolean favouriteEnabled) {
        this.context = context;
        this.items = items;
        this.displayType = displayType;
        this.accessToken = accessToken;
        this.favouriteEnabled = favouriteEnabled;
    }

    public void setListener(CategoryClickListener listener) {
        this.listener = listener;
    }

    /**
     * Appends to whichever list is current, either the constructor's or the last one given to
     * setItems, and rebinds all rows.
     */
    public void addItems(List<CategoryWithClassifieds> newData){

        this.items.addAll(newData);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                 int position) {

        // A non-recyclable holder is not reused for another position, so each row's inner
        // RecyclerView and its adapter are not handed to a different category.
        holder.setIsRecyclable(false);
        // The cast holds because onCreateViewHolder only ever returns a CategoryViewHolder.
        CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
        CategoryWithClassifieds category = this.items.get(position);

        // The title source depends on displayType: 16 uses getNameSi, 17 uses getNameTa, and
        // every other value uses getNameEn.
        if (displayType == 16) {
            categoryHolder.titleText.setText(category.getCategory().getNameSi());
        } else if(displayType == 17) {
            categoryHolder.titleText.setText(category.getCategory().getNameTa());
        }else{
            categoryHolder.titleText.setText(category.getCategory().getNameEn());
        }

        // The token for the inner adapter is read from preferences on every bind, falling back to
        // an empty string when none is stored.
        SharedPreferences prefs =
            context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        categoryHolder.itemsRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
            false));
        // Starts with an empty list; the category's classifieds are supplied after the adapter is
        // attached below.
        this.itemAdapter = new ClassifiedPostingsAdapter(context,
            new ArrayList<>(), displayType,
            prefs.getString(AppConstants.ACCESS_TOKEN, ""),
            favouriteEnabled);
        this.itemAdapter.setListener(new ClassifiedPostingsAdapter.PostingListener() {
            @Override
            public void onPostingClick(Classified item) {
                // Passes a tapped posting straight through to the outer listener as onItemClick.
                getListener().onItemClick(item);
            }
        });
        // The handler captures this row's category object, so a later tap reports the category
        // that was bound here.
        categoryHolder.favouriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onCategoryClick(category);
            }
        });
        // isFavourite picks the filled or empty heart icon.
        if(category.getCategory().isFavourite()){
            categoryHolder.favouriteIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.heart_fill));
        }else{
            categoryHolder.favouriteIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.heart_no_fill));
        }
        // Attach first, then hand over the postings; the explicit notify makes the inner list draw
        // them.
        categoryHolder.itemsRecycler.setAdapter(this.itemAdapter);
        this.itemAdapter.setPostings(category.getClassifieds());
        this.itemAdapter.notifyDataSetChanged();

        categoryHolder.backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onFavouriteClick(category);
            }
        });
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                 int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return new CategoryViewHolder(
            LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_classifieds_landing_category_and_items, parent,
                    false)
        );
    }

    /**
     * Replaces the list reference rather than copying it, so later addItems calls append to this
     * list.
     */
    public void setItems(List<CategoryWithClassifieds> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }


    /**
     * Looks up the row's views once when the holder is created, so binds do not search the view
     * tree again.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView titleText;
        AppCompatImageView iconImage;
        RecyclerView itemsRecycler;
        CustomFontTextView viewsText;
        CustomFontTextView expiryText;
        RelativeLayout backgroundLayout;
        LinearLayout textContainer;
        CustomFontTextView statusText;
        CustomFontTextView categoryText;
        CustomFontTextView descriptionText;
        LinearLayout favouriteLayout;
        AppCompatImageView favouriteIcon;


        public CategoryViewHolder(@NonNull View view) {
            super(view);
            titleText = view.findViewById(R.id.tvTitle);
            iconImage = view.findViewById(R.id.ivIcon);
            viewsText = view.findViewById(R.id.tvViews);
            expiryText = view.findViewById(R.id.tvExpiryDate);
            backgroundLayout = view.findViewById(R.id.llBackground);
            textContainer = view.findViewById(R.id.llTextContainers);
            statusText = view.findViewById(R.id.tvStatus);
            categoryText = view.findViewById(R.id.tvCategory);
            descriptionText = view.findViewById(R.id.tvDescription);
            itemsRecycler = view.findViewById(R.id.rvItems);
            favouriteLayout = view.findViewById(R.id.llFavourite);
            favouriteIcon = view.findViewById(R.id.ivFavourite);
        }
    }


    /**
     * onItemClick comes from the inner postings list; the other two callbacks come from taps on
     * the row's favourite and background layouts.
     */
    public interface CategoryClickListener {
        void onItemClick(Classified item);
        void onCategoryClick(CategoryWithClassifieds item);
        void onFavouriteClick(CategoryWithClassifieds item);

    }

    private CategoryClickListener getListener(){
        return this.listener;
    }

    @Override
    public long getItemId(int position){
        return super.getItemId(position);
    }
}
