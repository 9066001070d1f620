/*
 * Lists shop offers as cart items. Each row shows a title and description in one language, the
 * shop name, available and selected quantities, price, an image and an add-to-cart button. Plus
 * and minus controls change the item's selected quantity in place and redraw the whole list.
 * Add-to-cart and a tap on the card report the item to the ProductSelectionListener. The language
 * comes from productType, fixed at construction, and image requests send authToken as the
 * authorization header.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.cart.CartItem2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProductSelectAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = ProductSelectAdapter2.class.getSimpleName();
    private final Context context;
    /**
     * The constructor replaces this default with the caller's list itself, not a copy. addProducts
     * therefore appends to that caller-owned list, which must support addAll.
     */
    private List<CartItem2> products = new ArrayList<>();
    private final int productType;
    private final String authToken;
    private ProductSelectionListener listener;

    public ProductSelectAdapter2(Context context, List<CartItem2> products, int productType, String authToken) {
        this.context = context;
        this.products = products;
        this.productType = productType;
        this.authToken = authToken;
    }

    /**
     * Appends rather than replaces: 3 shown items plus 2 new ones give 5 rows. Use setProducts to
     * replace the list.
     */
    public void addProducts(List<CartItem2> productList) {
        this.products.addAll(productList);
        notifyDataSetChanged();

    }

    /**
     * Sets both the enabled state and the background drawable, so the button's look matches
     * whether it can be tapped.
     */
    public void updateAddButton(boolean value, ProductViewHolder holder) {
        if (value) {
            holder.addToCartButton.setEnabled(true);
            holder.addToCartButton.setBackground(ContextCompat.getDrawable(context, R.drawable.round_button_blue));
        } else {
            holder.addToCartButton.setEnabled(false);
            holder.addToCartButton.setBackground(ContextCompat.getDrawable(context, R.drawable.inactive_round_button_blue));
        }
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_marketplace_consumer_landing_select_a_product, viewGroup, false);
        return new ProductViewHolder(view);
    }

    public void setProducts(List<CartItem2> instance) {
        products = instance;
        notifyDataSetChanged();
    }

    public void setListener(ProductSelectionListener listener) {
        this.listener = listener;
    }

    public interface ProductSelectionListener {
        void onProductSelected(CartItem2 product);

        void onProductDeselected(CartItem2 product);
    }

    @Override
    public int getItemCount() {
        // Requires a non-null list from the constructor and setProducts, since size() is called
        // directly.
        return products.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Marks this holder as not recyclable, so RecyclerView does not put it back in its
        // recycled-view pool for reuse.
        holder.setIsRecyclable(false);
        final ProductViewHolder viewHolder = (ProductViewHolder) holder;
        final CartItem2 item = products.get(position);
        viewHolder.shopNameText.setText(item.getShopProduct().getMarketplaceShop().getName());
        viewHolder.availableQtyText.setText(context.getString(R.string.available_colon) + " " + item.getShopProduct().getQty());
        viewHolder.selectedQtyText.setText(item.getShopProduct().getSelectedQty() + "");
        // Locale.ENGLISH fixes the decimal point and two decimals. A price of 1234.5 shows as the
        // lkr string followed by 1234.50.
        viewHolder.amountText.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f", item.getShopProduct().getPrice()));
        viewHolder.addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds only while the selected quantity is below the available quantity. With 5
                // available, taps raise it 0, 1 and so on up to 5, then stop. The new value is
                // written to the model, and notifyDataSetChanged rebinds every row to show it.
                if (item.getShopProduct().getQty() > item.getShopProduct().getSelectedQty()) {
                    products.get(position).getShopProduct().setSelectedQty(products.get(position).getShopProduct().getSelectedQty() + 1);
                    notifyDataSetChanged();
                }
            }
        });

        viewHolder.removeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at zero, so this control never makes the selected quantity negative.
                if (item.getShopProduct().getSelectedQty() != 0) {
                    products.get(position).getShopProduct().setSelectedQty(products.get(position).getShopProduct().getSelectedQty() - 1);
                    notifyDataSetChanged();
                }
            }
        });

        // Enabled on every bind, whatever the selected quantity, including 0.
        updateAddButton(true, viewHolder);

        viewHolder.addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // listener is read at tap time and must be set before the user taps.
                listener.onProductSelected(item);
            }
        });

        // 16 selects the Si name and description, and 17 selects the Ta ones. Any other
        // productType uses the En ones.
        if (productType == 16) {
            viewHolder.titleText.setText(item.getShopProduct().getProduct().getNameSi());
            viewHolder.descriptionText.setText(item.getShopProduct().getProduct().getDescriptionSi());
        } else if (productType == 17) {
            viewHolder.titleText.setText(item.getShopProduct().getProduct().getNameTa());
            viewHolder.descriptionText.setText(item.getShopProduct().getProduct().getDescriptionTa());
        } else {
            viewHolder.titleText.setText(item.getShopProduct().getProduct().getNameEn());
            viewHolder.descriptionText.setText(item.getShopProduct().getProduct().getDescriptionEn());
        }

        // A null or empty image name skips the network load and shows the bundled default image
        // instead.
        if (item.getShopProduct().getProduct().getImage() != null && !item.getShopProduct().getProduct().getImage().equalsIgnoreCase("")) {

            // Joins the base URL, the image endpoint and the product-image prefix directly to the
            // image name, with no separator added here.
            String imageUrl = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + AppConstants.MARKETPLACE_PRODUCT_IMAGE_PREFIX + item.getShopProduct().getProduct().getImage();

            // image request carrying the authorization header
            com.bumptech.glide.load.model.GlideUrl glideUrl = new com.bumptech.glide.load.model.GlideUrl(imageUrl, new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, authToken).build());

            // A spinning ring shown as the placeholder until Glide delivers the image.
            final CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(8);
            circularProgressDrawable.setCenterRadius(10);
            circularProgressDrawable.start();
            Glide.with(context).load(glideUrl).apply(new com.bumptech.glide.request.RequestOptions().placeholder(circularProgressDrawable)).into(viewHolder.icon);

        } else {
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.default_product_image));
        }

        // A tap on the card body reports onProductDeselected. This is separate from the
        // add-to-cart button, which reports onProductSelected.
        viewHolder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProductDeselected(item);
            }
        });


    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {

        CustomFontTextView titleText;
        CustomFontTextView descriptionText;
        AppCompatImageView icon;
        RelativeLayout background;
        LinearLayout removeLayout, addLayout;
        CustomFontTextView selectedQtyText;
        CustomFontTextView availableQtyText;
        CustomFontButton addToCartButton;
        CustomFontTextView amountText;
        CustomFontTextView shopNameText;


        public ProductViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.tvTitle);
            descriptionText = itemView.findViewById(R.id.tvDescription);
            icon = itemView.findViewById(R.id.ivIcon);
            background = itemView.findViewById(R.id.llBackground);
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
