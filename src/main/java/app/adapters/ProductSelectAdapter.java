/*
 * Lists marketplace products for the user to pick, each row showing a name and description in one
 * language, the shop, the price, the available and selected quantities, and a product image. Plus
 * and minus controls change the selected quantity stored on the MarketplaceProduct itself and then
 * redraw every row. The add-to-cart button and a tap on the row pass the product to the
 * ProductSelectListener, which must be set with setListener first. listType chooses the language
 * of the text, and accessToken is sent with every image request.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import app.config.AppConstants;
import app.cart.MarketplaceProduct;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProductSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = ProductSelectAdapter.class.getSimpleName();

    private final Context context;
    private List<MarketplaceProduct> items;
    private final int listType;
    private final String accessToken;
    private ProductSelectListener listener;

    public ProductSelectAdapter(Context context, List<MarketplaceProduct> items, int listType, String accessToken) {
        new ArrayList<>();
        this.context = context;
        this.items = items;
        this.listType = listType;
        this.accessToken = accessToken;
    }

    /**
     * Adds to the list held by reference, so the caller's list changes too and must be mutable.
     */
    public void addItems(List<MarketplaceProduct> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_marketplace_consumer_select_a_product, parent, false);
        ProductViewHolder vh = new ProductViewHolder(v);

        return vh;
    }

    public void setItems(List<MarketplaceProduct> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setListener(ProductSelectListener listener) {
        this.listener = listener;
    }

    public interface ProductSelectListener {
        void onProductClick(MarketplaceProduct object);

        void onAddToCart(MarketplaceProduct object);
    }

    /**
     * Changes the enabled state and the background drawable together so the button's look always
     * matches whether it accepts taps.
     */
    public void updateAddButton(boolean enable, ProductViewHolder holder) {
        if (enable) {
            holder.addToCartButton.setEnabled(true);
            holder.addToCartButton.setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.round_button_blue));
        } else {
            holder.addToCartButton.setEnabled(false);
            holder.addToCartButton.setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.inactive_round_button_blue));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Holders are never reused, so the listeners below, which capture this position and
        // product, stay with this row.
        viewHolder.setIsRecyclable(false);

        ProductViewHolder holder = (ProductViewHolder) viewHolder;
        MarketplaceProduct object = items.get(position);

        holder.shopNameText.setText(object.getMarketplaceShop().getName());
        // Shows the available-label text, a space, then the stock count.
        holder.availableQtyText.setText(context.getString(R.string.available_colon) + " " + object.getQty());
        // Concatenating with an empty string turns the quantity into text before it reaches
        // setText.
        holder.selectedQtyText.setText(object.getSelectedQty() + "");
        // Two decimals with ASCII digits: a price of 250 shows as the lkr text followed by 250.00,
        // and 99.5 as 99.50.
        holder.amountText.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f", object.getPrice()));

        holder.addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count can rise only while it is below the stock, so with qty 3 and 3
                // selected a tap does nothing. The new count is written into the list item, and
                // notifyDataSetChanged rebinds every row so the label shows it.
                if (object.getQty() > object.getSelectedQty()) {
                    // object and items.get(position) are the same element while the list is
                    // unchanged since this bind.
                    items.get(position).setSelectedQty(items.get(position).getSelectedQty() + 1);
                    notifyDataSetChanged();
                }
            }
        });

        holder.removeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count stops at zero: from 1 a tap gives 0, and further taps change nothing.
                if (object.getSelectedQty() != 0) {
                    items.get(position).setSelectedQty(items.get(position).getSelectedQty() - 1);
                    notifyDataSetChanged();
                }
            }
        });

        // Every bind enables the button, so the false branch of updateAddButton is reached only
        // through outside calls.
        updateAddButton(true, holder);

        holder.addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener has no null check. The product is passed with whatever selected
                // quantity the plus and minus taps have left on it.
                listener.onAddToCart(object);
            }
        });

        // 16 picks the Si fields, 17 the Ta fields, and every other value falls back to the En
        // fields.
        if (listType == 16) {
            holder.titleText.setText(object.getProduct().getNameSi());
            holder.descriptionText.setText(object.getProduct().getDescriptionSi());
        } else if (listType == 17) {
            holder.titleText.setText(object.getProduct().getNameTa());
            holder.descriptionText.setText(object.getProduct().getDescriptionTa());
        } else {
            holder.titleText.setText(object.getProduct().getNameEn());
            holder.descriptionText.setText(object.getProduct().getDescriptionEn());
        }

        // The server image is loaded only when the image name is neither null nor empty; otherwise
        // the bundled default image is shown.
        if (object.getProduct().getImage() != null && !object.getProduct().getImage().equalsIgnoreCase("")) {
            // The address is the base URL, the image path, the marketplace prefix and the
            // product's image name, joined with no separators added.
            String url = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + AppConstants.MARKETPLACE_PRODUCT_IMAGE_PREFIX + object.getProduct().getImage();

            // image URL with the authorization header attached
            com.bumptech.glide.load.model.GlideUrl headerUrl = new com.bumptech.glide.load.model.GlideUrl(url, new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, accessToken).build());

            CircularProgressDrawable drawable = new CircularProgressDrawable(context);
            drawable.setStrokeWidth(8f);
            drawable.setCenterRadius(10f);
            drawable.start();

            com.bumptech.glide.Glide.with(context).load(headerUrl).apply(new com.bumptech.glide.request.RequestOptions().placeholder(drawable)).into(holder.iconImage);
        } else {
            // Only this branch sets visibility, which makes the view visible for the default
            // image.
            holder.iconImage.setVisibility(View.VISIBLE);
            holder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.default_product_image));
        }

        // Tapping anywhere on the row reports the product; the plus, minus and add-to-cart
        // controls keep their own handlers.
        holder.backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProductClick(object);
            }
        });
    }

    /**
     * Holds every view a product row binds, looked up once when the row is inflated.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView titleText;
        CustomFontTextView descriptionText;
        AppCompatImageView iconImage;
        RelativeLayout backgroundLayout;
        LinearLayout removeLayout;
        LinearLayout addLayout;
        CustomFontTextView selectedQtyText;
        CustomFontTextView availableQtyText;
        CustomFontButton addToCartButton;
        CustomFontTextView amountText;
        CustomFontTextView shopNameText;

        public ProductViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.tvTitle);
            descriptionText = itemView.findViewById(R.id.tvDescription);
            iconImage = itemView.findViewById(R.id.ivIcon);
            backgroundLayout = itemView.findViewById(R.id.llBackground);
            removeLayout = itemView.findViewById(R.id.llRemove);
            addLayout = itemView.findViewById(R.id.llAdd);
            selectedQtyText = itemView.findViewById(R.id.tvSelectedQty);
            availableQtyText = itemView.findViewById(R.id.tvAvailableQty);
            addToCartButton = itemView.findViewById(R.id.btnAddToCart);
            amountText = itemView.findViewById(R.id.tvAmount);
            shopNameText = itemView.findViewById(R.id.tvShopName);
        }
    }
}
