/*
 * Lists marketplace shop offers, each a CartItem2, showing shop name, stock, selected quantity,
 * price, localized title and description, and an image fetched with Glide. The plus and minus
 * controls change the selected quantity kept on the item's shop product and then rebind every row.
 * The add-to-cart button and a row tap go to the ProductListener, which setListener must supply
 * before any tap. setProducts replaces the list while addProducts appends to it, so the list in
 * use must be mutable.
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

import app.config.AppConstants;
import app.cart.CartItem2;

import com.bumptech.glide.Glide;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MarketplaceProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = MarketplaceProductAdapter.class.getSimpleName();
    private final Context context;
    /**
     * The constructor replaces this empty list with its argument, so getItemCount relies on that
     * argument being non-null.
     */
    private List<CartItem2> products = new ArrayList<>();
    private ProductListener listener;
    private final String authToken;
    /**
     * Language code fixed at construction: 16 picks the Si texts, 17 the Ta texts, and any other
     * value the En texts.
     */
    private final int language;


    public MarketplaceProductAdapter(Context context, List<CartItem2> products, int lan,String authToken) {
        this.context = context;
        this.products = products;
        this.language = lan;
        this.authToken = authToken;
    }
    /**
     * Appends into the current list object, which is the list passed to the constructor or to
     * setProducts. An unmodifiable list makes addAll throw.
     */
    public void addProducts(List<CartItem2> products){
        this.products.addAll(products);
        notifyDataSetChanged();
    }
    /**
     * Switches the enabled state and the active or inactive blue background together, so the
     * button's look matches whether it accepts taps.
     */
    public void updateAddToCartButton(boolean enable, ProductViewHolder holder){
        if (enable) {
            holder.addToCartButton.setEnabled(true);
            holder.addToCartButton.setBackground(ContextCompat.getDrawable(context, R.drawable.round_button_blue));
        } else {
            holder.addToCartButton.setEnabled(false);
            holder.addToCartButton.setBackground(ContextCompat.getDrawable(context, R.drawable.inactive_round_button_blue));
        }
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_marketplace_consumer_select_a_product, parent, false);
        return new ProductViewHolder(v);
    }
    public void setProducts(List<CartItem2> products) {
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
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Marks the holder as not recyclable, so RecyclerView does not return it to its pool for
        // reuse at another position.
        holder.setIsRecyclable(false);
        ProductViewHolder productHolder = (ProductViewHolder) holder;
        CartItem2 item = products.get(position);
        productHolder.shopNameText.setText(item.getShopProduct().getMarketplaceShop().getName());
        // The price uses Locale.ENGLISH so the decimal separator is a point: price 1250.5 shows as
        // the lkr string followed by " 1250.50".
        productHolder.availableQtyText.setText(context.getString(R.string.available_colon) + " " + item.getShopProduct().getQty());
        productHolder.selectedQtyText.setText(item.getShopProduct().getSelectedQty()+"");
        productHolder.amountText.setText(String.format(Locale.ENGLISH,context.getString(R.string.lkr)+" %.2f", item.getShopProduct().getPrice()));
        productHolder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected quantity stays within 0 and the available qty. With qty 3 and
                // selected 3 the plus tap does nothing, and with selected 0 the minus tap does
                // nothing. Each change rebinds the whole list so the count text refreshes.
                if(item.getShopProduct().getQty() > item.getShopProduct().getSelectedQty()) {
                    products.get(position).getShopProduct().setSelectedQty(products.get(position).getShopProduct().getSelectedQty() + 1);
                    notifyDataSetChanged();
                }
            }
        });
        productHolder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(item.getShopProduct().getSelectedQty() != 0) {
                    products.get(position).getShopProduct().setSelectedQty(products.get(position).getShopProduct().getSelectedQty() - 1);
                    notifyDataSetChanged();
                }
            }
        });
        // The button is enabled on every bind, whatever the selected quantity.
        updateAddToCartButton(true, productHolder);
        productHolder.addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAddToCart(item);
            }
        });
        if(language == 16){
            productHolder.titleText.setText(item.getShopProduct().getProduct().getNameSi());
            productHolder.descriptionText.setText(item.getShopProduct().getProduct().getDescriptionSi());
        }else if(language == 17){
            productHolder.titleText.setText(item.getShopProduct().getProduct().getNameTa());
            productHolder.descriptionText.setText(item.getShopProduct().getProduct().getDescriptionTa());
        }else{
            productHolder.titleText.setText(item.getShopProduct().getProduct().getNameEn());
            productHolder.descriptionText.setText(item.getShopProduct().getProduct().getDescriptionEn());
        }
        // A null or empty image name falls back to the bundled default image. Otherwise the URL
        // joins the base URL, image path, product prefix and file name in that order.
        if(item.getShopProduct().getProduct().getImage() != null&&!item.getShopProduct().getProduct().getImage().equalsIgnoreCase("")) {
            StringBuilder sb = new StringBuilder();
            sb.append(AppConstants.BASE_URL)
                    .append(AppConstants.GET_PROFILE_IMAGE)
                    .append(AppConstants.MARKETPLACE_PRODUCT_IMAGE_PREFIX)
                    .append(item.getShopProduct().getProduct().getImage());
            String url = sb.toString();
            // image request carrying the authorization header
            com.bumptech.glide.load.model.GlideUrl imageRequest = new com.bumptech.glide.load.model.GlideUrl(url, new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, authToken).build());
            // This spinner is the placeholder shown while Glide loads the image with the
            // authorization header.
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(8f);
            circularProgressDrawable.setCenterRadius(10f);
            circularProgressDrawable.start();
            Glide.with(context)
                    .load(imageRequest)
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(circularProgressDrawable))
                    .into(productHolder.productImage);
        }else{
            productHolder.productImage.setVisibility(View.VISIBLE);
            productHolder.productImage.setImageDrawable(context.getResources().getDrawable(R.drawable.default_product_image));
        }
        productHolder.itemBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProductClick(item);
            }
        });
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView productImage;
        CustomFontTextView titleText,descriptionText,amountText,selectedQtyText,shopNameText,availableQtyText;
        LinearLayout addButton,removeButton;
        RelativeLayout itemBackground;
        CustomFontButton addToCartButton;

        public ProductViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.tvTitle);
            descriptionText = view.findViewById(R.id.tvDescription);
            productImage = view.findViewById(R.id.ivIcon);
            itemBackground = view.findViewById(R.id.llBackground);
            addToCartButton = view.findViewById(R.id.btnAddToCart);
            shopNameText = view.findViewById(R.id.tvShopName);
            amountText = view.findViewById(R.id.tvAmount);
            selectedQtyText = view.findViewById(R.id.tvSelectedQty);
            availableQtyText = view.findViewById(R.id.tvAvailableQty);
            addButton = view.findViewById(R.id.llAdd);
            removeButton = view.findViewById(R.id.llRemove);
        }
    }
    public interface ProductListener{
        void onProductClick(CartItem2 item);
        void onAddToCart(CartItem2 item);
    }
}
