/*
 * Lists products that sellers have added to the marketplace, each with title and description in
 * the language chosen by the mode passed in, plus price, shop, stock, delivery time and plus/minus
 * controls for a chosen quantity. The quantity is stored in each product's position field, and
 * every change triggers a full refresh so the count is redrawn. The add-to-cart button hands the
 * whole product to the ProductListener, which must be set before the button can be tapped. Product
 * images are fetched with the token supplied at construction.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import app.cart.MarketplaceProduct;
import app.config.AppConstants;
import app.config.CryptoUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ProductListener listener;

    private List<MarketplaceProduct> products = new ArrayList<>();

    private final Context context;
    private static final String TAG = ProductAdapter.class.getSimpleName();
    /**
     * Language code fixed at construction; showing a different language needs a new adapter.
     */
    private final int mode;
    /**
     * Sent under the authorization header on every image request; it stays the same for the
     * adapter's whole life.
     */
    private final String token;

    public ProductAdapter(Context context, List<MarketplaceProduct> products, int mode, String token) {
        this.context = context;
        this.products = products;
        this.mode = mode;
        this.token = token;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_marketplace_seller_added_product, parent, false);
        return new ProductViewHolder(view);
    }

    public void setProducts(List<MarketplaceProduct> products) {
        this.products = products;
        notifyDataSetChanged();
    }

    public void setListener(ProductListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * Enables the button with the active blue background or disables it with the inactive one, so
     * its look and its clickability always match.
     */
    public void updateAddButton(boolean canSend, ProductViewHolder viewHolder) {
        if (canSend) {
            viewHolder.addToCartButton.setEnabled(true);
            viewHolder.addToCartButton.setBackground(ContextCompat.getDrawable(context, R.drawable.round_button_blue));
        } else {
            viewHolder.addToCartButton.setEnabled(false);
            viewHolder.addToCartButton.setBackground(ContextCompat.getDrawable(context, R.drawable.inactive_round_button_blue));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Holders are never recycled, so each row keeps its own views and the listeners set below
        // stay tied to the product at this position.
        holder.setIsRecyclable(false);
        final ProductViewHolder viewHolder = (ProductViewHolder) holder;
        final MarketplaceProduct product = products.get(position);

        viewHolder.shopNameText.setText(product.getMarketplaceShop().getName());
        viewHolder.availableQtyText.setText(context.getString(R.string.available_colon) + " " + product.getQty());
        // The product's position field holds the quantity chosen so far, not the product's place
        // in the list.
        viewHolder.selectedQtyText.setText(product.getPosition() + "");
        // Locale.ENGLISH keeps a dot as the decimal separator, so a price of 99.5 shows as the
        // label followed by " 99.50" on any device.
        viewHolder.amountText.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f", product.getPrice()));
        // The hour estimate is turned into text by CryptoUtils.formatDeliveryTime and placed after the
        // localized prefix.
        viewHolder.deliveryTimeText.setText(context.getString(R.string.delivering_in) + " " + CryptoUtils.formatDeliveryTime(product.getEstimatedDeliveryTimeInHours()));

        // Adds one to the chosen quantity, for example from 2 to 3, while it is below the available
        // stock, then refreshes every row so the new count is drawn on rebind.
        viewHolder.addLayout.setOnClickListener(v -> {
            if (products.get(position).getPosition() < products.get(position).getQty()) {
                products.get(position).setPosition(products.get(position).getPosition() + 1);
                notifyDataSetChanged();
            }
        });

        // Subtracts one only while the quantity is above zero, so it never drops below 0; at 0 a
        // tap does nothing.
        viewHolder.removeLayout.setOnClickListener(v -> {
            if (product.getPosition() != 0) {
                products.get(position).setPosition(products.get(position).getPosition() - 1);
                notifyDataSetChanged();
            }
        });

        // Called with true here, so the add-to-cart button is enabled on every bind.
        updateAddButton(true, viewHolder);

        // Passes the product with its current quantity in the position field, so the listener can
        // read how many were chosen.
        viewHolder.addToCartButton.setOnClickListener(v -> listener.onAddToCart(product));

        // Language codes 16 and 17 pick the localized texts, anything else the default ones
        if (mode == 16) {
            viewHolder.titleText.setText(product.getProduct().getNameSi());
            viewHolder.descriptionText.setText(product.getProduct().getDescriptionSi());
        } else if (mode == 17) {
            viewHolder.titleText.setText(product.getProduct().getNameTa());
            viewHolder.descriptionText.setText(product.getProduct().getDescriptionTa());
        } else {
            viewHolder.titleText.setText(product.getProduct().getNameEn());
            viewHolder.descriptionText.setText(product.getProduct().getDescriptionEn());
        }

        // Only a non-null, non-empty image name starts a download; otherwise the bundled default
        // image is shown.
        if (product.getProduct().getImage() != null && !product.getProduct().getImage().equalsIgnoreCase("")) {

            // Product images use the profile image endpoint, with the marketplace product prefix
            // placed before the file name.
            String imageUrl = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + AppConstants.MARKETPLACE_PRODUCT_IMAGE_PREFIX + product.getProduct().getImage();

            GlideUrl imageRequest = new GlideUrl(imageUrl, new LazyHeaders.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, token)
                    .build());

            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(8f);
            circularProgressDrawable.setCenterRadius(10f);
            circularProgressDrawable.start();

            Glide.with(context).load(imageRequest)
                    .apply(new RequestOptions().placeholder(circularProgressDrawable))
                    .into(viewHolder.iconImage);
        } else {
            // Shows the default picture directly, with no network request.
            viewHolder.iconImage.setVisibility(View.VISIBLE);
            viewHolder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.default_product_image));
        }

        viewHolder.backgroundLayout.setOnClickListener(v -> {
        });
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout backgroundLayout;
        LinearLayout addLayout, removeLayout;
        AppCompatImageView iconImage;
        CustomFontTextView titleText, descriptionText, selectedQtyText, availableQtyText, shopNameText,
        deliveryTimeText, amountText;
        CustomFontButton addToCartButton;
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
            deliveryTimeText = itemView.findViewById(R.id.tvDeliveryTime);

        }
    }

    /**
     * Single callback for the add-to-cart button.
     */
    public interface ProductListener {
        void onAddToCart(MarketplaceProduct product);
    }
}
