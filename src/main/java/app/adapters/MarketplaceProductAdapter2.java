/*
 * Lists marketplace product offers in a RecyclerView. Each row shows the shop name, the available
 * and selected quantities, the price, a title and description chosen by the adapter type, and an
 * image. The plus and minus controls change the selected quantity on the list item itself and then
 * redraw every row, so the displayed count is always read back from the model. The add-to-cart
 * button and a tap on the row background hand the product to the ProductListener given to
 * setListener. Product images are loaded through Glide, with the stored auth token sent as a
 * request header.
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

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.config.AppConstants;
import app.cart.MarketplaceProduct;

public class MarketplaceProductAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = MarketplaceProductAdapter2.class.getSimpleName();
    private final Context context;
    /**
     * 16 selects the Si name and description, 17 the Ta ones, and any other value the En ones.
     */
    private final int type;
    /**
     * Sent as the authorization header value on every product image request.
     */
    private final String authToken;
    /**
     * Assigned from the constructor argument, so addProducts appends to the caller's own list,
     * which must therefore be mutable.
     */
    private List<MarketplaceProduct> products = new ArrayList<>();
    private ProductListener listener;

    public MarketplaceProductAdapter2(Context context, List<MarketplaceProduct> products, int type, String authToken) {
        this.context = context;
        this.products = products;
        this.type = type;
        this.authToken = authToken;
    }

    public void addProducts(List<MarketplaceProduct> products) {
        this.products.addAll(products);
        notifyDataSetChanged();
    }

    /**
     * Changes both the enabled flag and the background drawable, so the button's look always
     * matches whether it accepts clicks.
     */
    public void setAddButtonState(boolean shouldTurnOnButton, ProductViewHolder holder) {
        if (shouldTurnOnButton) {

            holder.addToCartButton.setEnabled(true);
            holder.addToCartButton.setBackground(ContextCompat.getDrawable(context, R.drawable.round_button_blue));
        } else {
            holder.addToCartButton.setEnabled(false);
            holder.addToCartButton.setBackground(ContextCompat.getDrawable(context, R.drawable.inactive_round_button_blue));
        }
    }

    public interface ProductListener {
        void onAddToCart(MarketplaceProduct product);

        void onProductClick(MarketplaceProduct product);
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_marketplace_consumer_landing_select_a_product, parent, false);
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
    public int getItemCount() {
        return products.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@androidx.annotation.NonNull RecyclerView.ViewHolder itemHolder, final int position) {
        // A non-recyclable holder keeps its views tied to this position while the rows are
        // repeatedly rebound after quantity changes.
        itemHolder.setIsRecyclable(false);
        ProductViewHolder holder = (ProductViewHolder) itemHolder;

        final MarketplaceProduct product = products.get(position);

        //region Title

        holder.shopNameView.setText(product.getMarketplaceShop().getName());

        holder.availableQtyView.setText(context.getString(R.string.available_colon) + " " + product.getQty());
        // Appending "" turns the count into a string. TextView.setText given an int would treat it
        // as a string resource id.
        holder.selectedQtyView.setText(product.getSelectedQty() + "");
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale; for
        // example, a price of 1250.5 shows as the lkr string followed by " 1250.50".
        holder.amountView.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f", product.getPrice()));

        holder.addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected count can only rise while it is below getQty(). For example, with a
                // quantity of 3 and 3 already selected, the tap does nothing.
                if (product.getQty() > product.getSelectedQty()) {
                    // The new count is stored on the list item, and notifyDataSetChanged rebinds
                    // the rows so selectedQtyView shows it.
                    products.get(position).setSelectedQty(products.get(position).getSelectedQty() + 1);
                    notifyDataSetChanged();
                }
            }
        });

        holder.removeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count only drops from a non-zero value, so this control never takes it below
                // zero.
                if (product.getSelectedQty() != 0) {
                    products.get(position).setSelectedQty(products.get(position).getSelectedQty() - 1);
                    notifyDataSetChanged();
                }
            }
        });

        // Every bound row gets the enabled, blue-backed button, whatever its selected quantity.
        setAddButtonState(true, holder);

        holder.addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands over the whole product object, which includes its current selected
                // quantity.
                listener.onAddToCart(product);
            }
        });

        // the adapter type picks the title and description variant
        if (type == 16) {
            holder.titleView.setText(product.getProduct().getNameSi());
            holder.descriptionView.setText(product.getProduct().getDescriptionSi());
        } else if (type == 17) {
            holder.titleView.setText(product.getProduct().getNameTa());
            holder.descriptionView.setText(product.getProduct().getDescriptionTa());
        } else {
            holder.titleView.setText(product.getProduct().getNameEn());
            holder.descriptionView.setText(product.getProduct().getDescriptionEn());
        }


        //endregion

        //region Image

        if (product.getProduct().getImage() != null && !product.getProduct().getImage().equalsIgnoreCase("")) {
            // Joins the base URL, the image path, the marketplace product prefix and the file
            // name, with no separators added here.
            String imageUrl = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + AppConstants.MARKETPLACE_PRODUCT_IMAGE_PREFIX + product.getProduct().getImage();

            // Wrapping the URL in GlideUrl with LazyHeaders is how the authorization header gets
            // attached to Glide's request.
            com.bumptech.glide.load.model.GlideUrl request = new com.bumptech.glide.load.model.GlideUrl(imageUrl, new com.bumptech.glide.load.model.LazyHeaders.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, authToken)
                    .build());

            // A small spinner serves as Glide's placeholder until the image arrives. start() is
            // needed for it to animate.
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(8.0f);
            circularProgressDrawable.setCenterRadius(10.0f);
            circularProgressDrawable.start();

            com.bumptech.glide.Glide.with(context).load(request).apply(new com.bumptech.glide.request.RequestOptions().placeholder(circularProgressDrawable)).into(holder.imageView);
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.default_product_image));
        }

        //endregion

        holder.backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must be set before a row is tapped, since the field is used here
                // without a check.
                listener.onProductClick(product);
            }
        });
    }

    /**
     * Holds the row's child views, found once per inflated row; the quantity and cart controls are
     * wired up in onBindViewHolder.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView shopNameView;
        CustomFontTextView titleView;
        CustomFontTextView availableQtyView;
        CustomFontTextView selectedQtyView;
        CustomFontButton addToCartButton;
        CustomFontTextView descriptionView;
        CustomFontTextView amountView;
        AppCompatImageView imageView;

        RelativeLayout backgroundLayout;
        LinearLayout removeLayout, addLayout;


        public ProductViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tvTitle);
            descriptionView = itemView.findViewById(R.id.tvDescription);
            imageView = itemView.findViewById(R.id.ivIcon);

            backgroundLayout = itemView.findViewById(R.id.llBackground);
            removeLayout = itemView.findViewById(R.id.llRemove);
            addLayout = itemView.findViewById(R.id.llAdd);

            shopNameView = itemView.findViewById(R.id.tvShopName);

            availableQtyView = itemView.findViewById(R.id.tvAvailableQty);
            selectedQtyView = itemView.findViewById(R.id.tvSelectedQty);

            addToCartButton = itemView.findViewById(R.id.btnAddToCart);

            amountView = itemView.findViewById(R.id.tvAmount);
        }
    }
}
