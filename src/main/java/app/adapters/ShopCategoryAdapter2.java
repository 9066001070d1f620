/*
 * Renders each ShopCategory as a titled section that holds a nested two-column grid of its
 * products. Every bind creates a fresh ProductAdapter, gives it the category's items and the
 * access token from shared preferences, and relays its add-to-cart callbacks to the
 * ShopProductListener set through setListener. setCategories replaces the list and redraws all
 * sections.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.cart.MarketplaceProduct;
import app.cart.ShopCategory;

import java.util.ArrayList;
import java.util.List;

public class ShopCategoryAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = ShopCategoryAdapter2.class.getSimpleName();

    private final Context context;

    private List<ShopCategory> categories;
    private ShopProductListener listener;

    /**
     * Passed unchanged to every nested ProductAdapter.
     */
    private final int categoryId;
    private final String token;

    /**
     * Refers only to the adapter from the most recent bind; each section keeps its own adapter on
     * its nested RecyclerView.
     */
    private ProductAdapter productAdapter;


    public ShopCategoryAdapter2(Context context, List<ShopCategory> categories, int categoryId, String token) {
        this.context = context;
        this.categories = categories;
        this.categoryId = categoryId;
        this.token = token;
    }

    @NonNull
    @Override
    public ShopCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_marketplace_consumer_shop_category, parent, false);
        return new ShopCategoryViewHolder(view);
    }

    public void setCategories(List<ShopCategory> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    public void setListener(ShopProductListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Keeping section holders out of the recycled pool means each bind builds its nested grid
        // from scratch instead of reusing another section's.
        holder.setIsRecyclable(false);
        ShopCategoryViewHolder viewHolder = (ShopCategoryViewHolder) holder;

        ShopCategory item = categories.get(position);

        // read the access token from shared preferences
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

        // Lays the products out in two columns that scroll vertically.
        viewHolder.productList.setLayoutManager(new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false));

        // Starts with an empty list and takes the token from shared preferences, falling back to
        // an empty string when none is stored.
        productAdapter = new ProductAdapter(context, new ArrayList<>(), categoryId,
                sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""));
        viewHolder.productList.setAdapter(productAdapter);

        // Forwards an add-to-cart tap as a product click, so setListener must have been called
        // first.
        productAdapter.setListener(new ProductAdapter.ProductListener() {
            @Override
            public void onAddToCart(MarketplaceProduct product) {
                listener.onProductClick(product);
            }
        });

        // Loads this category's items into the new nested adapter.
        productAdapter.setProducts(item.getItems());
        productAdapter.notifyDataSetChanged();

        viewHolder.title.setText(item.getName());
    }

    public class ShopCategoryViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView title;
        RecyclerView productList;
        public ShopCategoryViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tvTitle);
            productList = view.findViewById(R.id.rvProduct);
        }
    }

    /**
     * Click listener for adapter
     */
    public interface ShopProductListener {
        void onProductClick(MarketplaceProduct product);
    }
}
