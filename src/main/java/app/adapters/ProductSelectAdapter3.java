/*
 * Shows marketplace products as rows with shop name, stock, price, delivery time, a localized
 * title and description, and an image fetched with an authorization header. Each
 * MarketplaceProduct's position value serves as the row's chosen quantity. The plus and minus
 * controls change it in place in the products list and rebind every row, so the count shown is
 * read back from the model. Both the add-to-cart button and the row itself report the product to
 * OnProductSelectListener, which must be set before rows are tapped. displayMode picks the
 * language fields: 16 for Si, 17 for Ta and anything else En.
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

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.cart.MarketplaceProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProductSelectAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = ProductSelectAdapter3.class.getSimpleName();
    private final Context context;
    /**
     * Held by reference. Quantity changes from the row buttons are written into these same
     * objects, so the caller sees them.
     */
    private List<MarketplaceProduct> products;
    private final String authorization;
    private OnProductSelectListener listener;
    private final int displayMode;

    public ProductSelectAdapter3(Context context, List<MarketplaceProduct> products, int mode, String authorization) {
        new ArrayList<>();
        this.context = context;
        this.products = products;
        this.displayMode = mode;
        this.authorization = authorization;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_marketplace_consumer_shop_select_a_product, parent, false);
        return new ProductViewHolder(v);
    }

   /**
    * true enables the button with the blue background, and false disables it with the inactive
    * background. The only call, in onBindViewHolder, passes true, so every bound row starts with
    * an active button.
    */
   public void updateAddButton(boolean b, ProductViewHolder myHolder) {
        if(b) {
            myHolder.addToCartButton.setEnabled(true);
            myHolder.addToCartButton.setBackground(androidx.core.content.ContextCompat.getDrawable(this.context, R.drawable.round_button_blue));
        } else {
            myHolder.addToCartButton.setEnabled(false);
            myHolder.addToCartButton.setBackground(androidx.core.content.ContextCompat.getDrawable(this.context, R.drawable.inactive_round_button_blue));
        }
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {

        CustomFontTextView titleView;
        CustomFontTextView shopNameView;
        CustomFontTextView availableQtyView;
        CustomFontTextView selectedQtyView;
        LinearLayout removeButton;
        LinearLayout addButton;
        CustomFontTextView descriptionView;
        AppCompatImageView imageView;
        RelativeLayout rowView;
        CustomFontButton addToCartButton;
        CustomFontTextView amountView;
        CustomFontTextView deliveryTimeView;

        public ProductViewHolder(View itemView) {
            super(itemView);

            this.titleView = itemView.findViewById(R.id.tvTitle);
            this.descriptionView = itemView.findViewById(R.id.tvDescription);
            this.imageView = itemView.findViewById(R.id.ivIcon);
            this.rowView = itemView.findViewById(R.id.llBackground);
            this.removeButton = itemView.findViewById(R.id.llRemove);
            this.addButton = itemView.findViewById(R.id.llAdd);
            this.selectedQtyView = itemView.findViewById(R.id.tvSelectedQty);
            this.availableQtyView = itemView.findViewById(R.id.tvAvailableQty);
            this.addToCartButton = itemView.findViewById(R.id.btnAddToCart);
            this.amountView = itemView.findViewById(R.id.tvAmount);
            this.shopNameView = itemView.findViewById(R.id.tvShopName);
            this.deliveryTimeView = itemView.findViewById(R.id.tvDeliveryTime);
        }
    }

    public void setProducts(List<MarketplaceProduct>products) {
        this.products = products;
        notifyDataSetChanged();
    }

    public void setListener(OnProductSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.products.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Keeps bound holders out of the recycle pool.
        holder.setIsRecyclable(false);
        final ProductViewHolder myHolder = (ProductViewHolder)holder;
        final MarketplaceProduct product = this.products.get(position);
        myHolder.shopNameView.setText(product.getMarketplaceShop().getName());
        myHolder.availableQtyView.setText(context.getString(R.string.available_colon) + " " + product.getQty());
        // The selected quantity shown is the product's position field, so a value of 2 shows as
        // "2".
        myHolder.selectedQtyView.setText(""+product.getPosition());
        // The lkr string is joined into the format pattern itself, so it must not contain a %
        // sign. %.2f gives two decimals, so 250.5 becomes "<lkr> 250.50".
        myHolder.amountView.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f", product.getPrice()));

        // CryptoUtils.formatDeliveryTime turns the estimated hours into text, which is then
        // prefixed with the delivering_in label.
        myHolder.deliveryTimeView.setText(context.getString(R.string.delivering_in) + " " + CryptoUtils.formatDeliveryTime(product.getEstimatedDeliveryTimeInHours()));

        myHolder.addButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Raises the count by one on the list element itself and rebinds all rows, so 2
                // becomes 3.
                products.get(position).setPosition(products.get(position).getPosition() + 1);
                notifyDataSetChanged();
            }
        });

        myHolder.removeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // At 0 nothing happens, so this button never takes the count below zero. Otherwise
                // the count drops by one, so 1 becomes 0.
                if(product.getPosition() == 0) {

                } else {
                    products.get(position).setPosition(products.get(position).getPosition() - 1);
                    notifyDataSetChanged();
                }
            }
        });

        updateAddButton(true, myHolder);

        // Reports the product object, whose position field carries the chosen quantity, to the
        // listener.
        myHolder.addToCartButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                listener.onProductSelected(product);
            }
        });

        if(this.displayMode == 16) {
            myHolder.titleView.setText(product.getProduct().getNameSi());
            myHolder.descriptionView.setText(product.getProduct().getDescriptionSi());
        } else if(this.displayMode == 17) {
            myHolder.titleView.setText(product.getProduct().getNameTa());
            myHolder.descriptionView.setText(product.getProduct().getDescriptionTa());
        } else {
            myHolder.titleView.setText(product.getProduct().getNameEn());
            myHolder.descriptionView.setText(product.getProduct().getDescriptionEn());
        }

        // An image name that is null or empty falls back to the bundled default picture in the
        // else branch.
        if(product.getProduct().getImage() != null && !product.getProduct().getImage().equalsIgnoreCase("")) {
            // The URL is the base URL, the image endpoint and the product prefix, followed by the
            // file name. LazyHeaders attaches the authorization value as a request header.
            String url = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + AppConstants.MARKETPLACE_PRODUCT_IMAGE_PREFIX + product.getProduct().getImage();
            com.bumptech.glide.load.model.GlideUrl imageRequest = new com.bumptech.glide.load.model.GlideUrl(url, new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, authorization).build());
            // A spinning progress drawable serves as the placeholder until Glide finishes loading
            // into the row's image view.
            androidx.swiperefreshlayout.widget.CircularProgressDrawable circularProgressDrawable = new androidx.swiperefreshlayout.widget.CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(8f);
            circularProgressDrawable.setCenterRadius(10f);
            circularProgressDrawable.start();
            com.bumptech.glide.Glide.with(context).load(imageRequest)
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(circularProgressDrawable))
                    .into(myHolder.imageView);
        } else {
            myHolder.imageView.setVisibility(View.VISIBLE);
            myHolder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.default_product_image));
        }

        // A tap anywhere on the row reports the same product as the add-to-cart button.
        myHolder.rowView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                listener.onProductSelected(product);
            }
        });

    }

    public interface OnProductSelectListener {
        public void onProductSelected(MarketplaceProduct item);
    }
}
