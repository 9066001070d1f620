/*
 * Shows shop categories as rows, each with its name and its own nested two-column grid of
 * products. Each bind creates a new ProductSelectAdapter3 for that row, fills it with the
 * category's products and forwards its product-selected callback to the ShopProductListener from
 * setListener. setListener must therefore be called before a product is tapped. The category list
 * is held by reference and swapped through setCategories.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

import app.config.AppConstants;
import app.cart.MarketplaceProduct;
import app.cart.ShopCategory;

public class ShopCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = ShopCategoryAdapter.class.getSimpleName();

    public interface ShopProductListener {
        void onProductSelected(MarketplaceProduct product);
    }

    public class ShopCategoryViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView titleView;
        RecyclerView productList;

        public ShopCategoryViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.tvTitle);
            this.productList = itemView.findViewById(R.id.rvProduct);
        }
    }

    private final Context context;
    /**
     * Passed unchanged to every nested product adapter.
     */
    private final int itemLimit;
    private final String accessToken;
    private List<ShopCategory> categories = new ArrayList<>();
    /**
     * Replaced on each bind, so it refers to the nested adapter of the row bound last.
     */
    private ProductSelectAdapter3 productAdapter;
    private ShopProductListener listener;

    /**
     * Keeps the given list by reference; getItemCount reads it directly, so it must not be null.
     */
    public ShopCategoryAdapter(Context context, List<ShopCategory> categories, int itemLimit, String accessToken) {
        this.context = context;
        this.categories = categories;
        this.itemLimit = itemLimit;
        this.accessToken = accessToken;
    }

    @NonNull
    @Override
    public ShopCategoryAdapter.ShopCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_marketplace_consumer_shop_category, parent, false);
        return new ShopCategoryAdapter.ShopCategoryViewHolder(view);
    }

    public void setCategories(List<ShopCategory> items) {
        this.categories = items;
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
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        // Keeps this holder out of recycling, so each row keeps its own nested list and adapter.
        holder.setIsRecyclable(false);
        ShopCategoryAdapter.ShopCategoryViewHolder h = (ShopCategoryAdapter.ShopCategoryViewHolder) holder;
        ShopCategory item = categories.get(i);
        // The nested adapter's token is read from shared preferences, defaulting to "" when none
        // is stored, rather than taken from the accessToken field.
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // Two spans laid out vertically, not reversed, so products fill two per grid row: 5
        // products take 3 rows.
        h.productList.setLayoutManager(new GridLayoutManager(context, 2, LinearLayoutManager.VERTICAL, false));

        // Starts with an empty product list; the category's products are set after the listener is
        // attached.
        productAdapter = new ProductSelectAdapter3(context,
                new ArrayList<MarketplaceProduct>(), itemLimit,
                preferences.getString(AppConstants.ACCESS_TOKEN, ""));
        h.productList.setAdapter(productAdapter);

        // Forwards each product selection from the nested grid to this adapter's listener.
        productAdapter.setListener(new ProductSelectAdapter3.OnProductSelectListener() {
            @Override
            public void onProductSelected(MarketplaceProduct product) {
                listener.onProductSelected(product);
            }
        });

        // The products are handed over and then notified, so the grid draws them.
        productAdapter.setProducts(item.getItems());
        productAdapter.notifyDataSetChanged();

        h.titleView.setText(item.getName());
    }
}
