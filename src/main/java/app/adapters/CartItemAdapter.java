/*
 * Shows marketplace cart entries as rows with shop, title, description, stock, selected quantity,
 * price, delivery time and a product image. The list reference comes from the constructor or
 * replaceCartItems, and addCartItems appends to it. Each bind sets the texts, chooses the
 * localized name and description from the language id given at construction, and loads the image
 * through Glide with the auth token as a header. The plus and minus buttons change the quantity in
 * place, redraw, then report the item to the listener. The remove button also reports through the
 * listener, and both are wired only for items whose shop status is not 1.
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

import app.config.AppConstants;
import app.config.CryptoUtils;
import com.bumptech.glide.request.RequestOptions;
import app.cart.CartItem;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import com.bumptech.glide.Glide;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CartItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = CartItemAdapter.class.getSimpleName();



    private final Context context;
    private final int languageCode;
    private final String authToken;
    /**
     * This is replaced by the constructor's list, so the adapter works on the caller's list object
     * rather than a copy.
     */
    private List<CartItem> cartItems = new ArrayList<>();
    private OnCartActionListener listener;



    /**
     * The language id is fixed for this adapter's lifetime. A change of language needs a new
     * adapter.
     */
    public CartItemAdapter(Context context, List<CartItem> page, int languageId, String authToken) {
        this.context = context;
        this.languageCode = languageId;
        this.authToken = authToken;
        this.cartItems = page;
    }

    @Override
    public CartItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_marketplace_consumer_cart, parent, false);
        return new CartItemHolder(view);
    }

    /**
     * Swaps in the new list reference and redraws every row.
     */
    public void replaceCartItems(List<CartItem> page) {
        this.cartItems = page;
        notifyDataSetChanged();
    }

    /**
     * Appends into the list currently held. That is the caller's own list object, so the caller's
     * list grows too.
     */
    public void addCartItems(List<CartItem> pagesToAdd) {
        cartItems.addAll(pagesToAdd);
        notifyDataSetChanged();
    }

    public void setListener(OnCartActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return cartItems.size();
    }

    /**
     * Defers to the base adapter, so rows have no stable ids of their own.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Marking the holder as not recyclable keeps it from being reused for another position, so
        // the views and the position and item captured by the click handlers below stay with this
        // row.
        holder.setIsRecyclable(false);
        final CartItemHolder _holder = (CartItemHolder) holder;
        final CartItem item = cartItems.get(position);

        _holder.shopNameText.setText(item.getShopProduct().getMarketplaceShop().getName());
        // Shows the shop's stock for the product, not the quantity the user picked.
        _holder.availableQtyText.setText(context.getString(R.string.available_colon) + " " + item.getShopProduct().getQty());
        // Appending "" turns the int quantity into text; for example qty 3 shows "3".
        _holder.selectedQtyText.setText(item.getQty() + "");

        // The English locale keeps a dot as the decimal separator on every device. A price of
        // 1250.5 shows as the currency label, a space and "1250.50".
        _holder.amountText.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f", item.getShopProduct().getPrice()));
        // Formatting of the estimated hours is left to CryptoUtils.formatDeliveryTime; this line
        // only prefixes the localized label.
        _holder.deliveryTimeText.setText(context.getString(R.string.delivering_in) + " " + CryptoUtils.formatDeliveryTime(item.getShopProduct().getEstimatedDeliveryTimeInHours()));

        // Status 1 marks an item that can no longer be ordered
        if (item.getShopRecordStatus() == 1) {
            // The row is drawn at half opacity with the red-bordered status label. The
            // remove-from-cart control is hidden, and this branch attaches no click handlers.
            _holder.wholeItem.setAlpha(0.5f);
            _holder.statusText.setBackground(context.getResources().getDrawable(R.drawable.border_red));
            _holder.statusText.setVisibility(View.VISIBLE);
            _holder.removeFromCartButton.setVisibility(View.GONE);
        } else {
            _holder.statusText.setVisibility(View.GONE);
            _holder.wholeItem.setAlpha(1.0f);
            // The plus button raises the stored quantity by one, redraws so the count updates, and
            // then hands the same item to the listener. For example, qty 2 becomes 3.
            _holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cartItems.get(position).setQty(cartItems.get(position).getQty() + 1);
                    notifyDataSetChanged();
                    listener.onQuantityChanged(item);
                }
            });

            _holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Decrements only while the quantity is not 1, so the minus button cannot take
                    // it below 1. At qty 3 it becomes 2; at qty 1 a tap does nothing and the
                    // listener is not called.
                    if (item.getQty() != 1) {
                        cartItems.get(position).setQty(cartItems.get(position).getQty() - 1);
                        notifyDataSetChanged();
                        listener.onQuantityChanged(item);
                    }
                }
            });

            // Wired only for orderable items, although the button is hidden further down in every
            // bind.
            _holder.addToCartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAddToCart(item);
                }
            });

            _holder.removeFromCartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onRemoveFromCart(item);
                }
            });
        }

        // Styles the add-to-cart button as active only when the shop has stock, for example qty 0
        // gives the inactive style.
        if (item.getShopProduct().getQty() > 0) {
            updateAddButton(true, _holder);
        } else {
            updateAddButton(false, _holder);
        }

        // Hidden on every row whatever the styling above decided.
        _holder.addToCartButton.setVisibility(View.GONE);

        // 16 and 17 select the localized texts, anything else the default ones
        if (languageCode == 16) {
            _holder.titleText.setText(item.getShopProduct().getProduct().getNameSi());
            _holder.descriptionText.setText(item.getShopProduct().getProduct().getDescriptionSi());
        } else if (languageCode == 17) {
            _holder.titleText.setText(item.getShopProduct().getProduct().getNameTa());
            _holder.descriptionText.setText(item.getShopProduct().getProduct().getDescriptionTa());
        } else {
            _holder.titleText.setText(item.getShopProduct().getProduct().getNameEn());
            _holder.descriptionText.setText(item.getShopProduct().getProduct().getDescriptionEn());
        }

        // A null or empty image name falls through to the bundled default image.
        if (item.getShopProduct().getProduct().getImage() != null && !item.getShopProduct().getProduct().getImage().equalsIgnoreCase("")) {
            // The image URL is the base URL, the image path and the marketplace product prefix
            // followed by the stored file name.
            String imagePath = AppConstants.BASE_URL
                    + AppConstants.GET_PROFILE_IMAGE
                    + AppConstants.MARKETPLACE_PRODUCT_IMAGE_PREFIX
                    + item.getShopProduct().getProduct().getImage();

            // Glide sends the auth token in the authorization header, so image requests carry the
            // same credentials as other calls.
            GlideUrl imageRequest = new GlideUrl(imagePath, new LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, authToken).build());
            // A small spinning drawable is shown as the placeholder until the image arrives.
            CircularProgressDrawable progressDrawable = new CircularProgressDrawable(context);
            progressDrawable.setStrokeWidth(8f);
            progressDrawable.setCenterRadius(10f);
            progressDrawable.start();
            Glide.with(context)
                    .load(imageRequest)
                    .apply(new RequestOptions()
                    .placeholder(progressDrawable))
                    .into(_holder.iconImage);

        } else {
            // Visibility is reset only in this branch; the Glide branch leaves it as the layout
            // set it.
            _holder.iconImage.setVisibility(View.VISIBLE);
            _holder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.default_product_image));
        }
    }

    /**
     * Switches the add-to-cart button between enabled with the blue background and disabled with
     * the inactive background.
     */
    public void updateAddButton(boolean isBtnActive, CartItemHolder holder) {
        if (isBtnActive) {
            holder.addToCartButton.setEnabled(true);
            holder.addToCartButton.setBackground(ContextCompat.getDrawable(context, R.drawable.round_button_blue));
        } else {
            holder.addToCartButton.setEnabled(false);
            holder.addToCartButton.setBackground(ContextCompat.getDrawable(context, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Callbacks receive the cart item itself, already holding any new quantity when
     * onQuantityChanged fires.
     */
    public interface OnCartActionListener {

        void onAddToCart(CartItem offer);
        void onRemoveFromCart(CartItem offer);
        void onQuantityChanged(CartItem offer);
    }

    /**
     * Holds the row's views, looked up once so binding does not search the layout again.
     */
    public class CartItemHolder extends RecyclerView.ViewHolder {

        CustomFontTextView statusText;
        RelativeLayout wholeItem;
        CustomFontTextView titleText;
        CustomFontTextView descriptionText;
        AppCompatImageView iconImage;

        RelativeLayout backgroundLayout;
        LinearLayout removeButton;
        LinearLayout addButton;
        CustomFontTextView selectedQtyText;
        CustomFontTextView availableQtyText;

        CustomFontButton addToCartButton;
        CustomFontTextView amountText;
        CustomFontTextView shopNameText;

        LinearLayout removeFromCartButton;

        CustomFontTextView deliveryTimeText;

        public CartItemHolder(View itemView) {
            super(itemView);

            statusText = itemView.findViewById(R.id.tvItemStatus);
            wholeItem = itemView.findViewById(R.id.rlWholeItem);
            titleText = itemView.findViewById(R.id.tvTitle);
            descriptionText = itemView.findViewById(R.id.tvDescription);
            iconImage = itemView.findViewById(R.id.ivIcon);

            backgroundLayout = itemView.findViewById(R.id.llBackground);
            removeButton = itemView.findViewById(R.id.llRemove);
            addButton = itemView.findViewById(R.id.llAdd);
            selectedQtyText = itemView.findViewById(R.id.tvSelectedQty);
            availableQtyText = itemView.findViewById(R.id.tvAvailableQty);
            addToCartButton = itemView.findViewById(R.id.btnAddToCart);
            amountText = itemView.findViewById(R.id.tvAmount);
            shopNameText = itemView.findViewById(R.id.tvShopName);
            removeFromCartButton = itemView.findViewById(R.id.llRemoveFromCart);
            deliveryTimeText = itemView.findViewById(R.id.tvDeliveryTime);
        }
    }
}
