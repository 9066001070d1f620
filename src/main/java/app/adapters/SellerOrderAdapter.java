/*
 * Displays a seller's order items as cards. Each card shows a title chosen by the adapter's mode,
 * the quantity, the delivery time, the total price, a status badge and a product image. The badge
 * and the controls shown come from the item's shop record status, sometimes refined by its buyer
 * record status. Accept, reject, deliver and update-time taps, plus checkbox changes, all go to
 * one OrderActionListener, which must be set with setListener first. Checkbox changes also write
 * the selected flag back into the shared item list that getItems returns.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import app.cart.OrderItem;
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

public class SellerOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = SellerOrderAdapter.class.getSimpleName();
    private final Context context;
    private OrderActionListener listener;
    /**
     * The constructor replaces this empty list with its argument. getItemCount has no null check,
     * so a null list passed in here or to setItems fails on the first count.
     */
    private List<OrderItem> orderItems = new ArrayList();
    private final int mode;
    private final String authToken;

    /**
     * Returns the concrete OrderViewHolder although the adapter is typed on
     * RecyclerView.ViewHolder. onBindViewHolder casts back to it, so every holder must come from
     * here.
     */
    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View appointmentCard = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_marketplace_seller_ongoing_order_item, viewGroup, false);
        return new OrderViewHolder(appointmentCard);
    }

    /**
     * Keeps the caller's list by reference and redraws all rows. Later changes the caller makes to
     * that same list show up on the next bind.
     */
    public void setItems(List<OrderItem> orderItems) {
        this.orderItems = orderItems;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so callers see the selected flags that the row checkboxes have
     * written into its items.
     */
    public List<OrderItem> getItems() {
        return orderItems;
    }

    public void setListener(OrderActionListener listener) {
        this.listener = listener;
    }

    public SellerOrderAdapter(Context ctx, List<OrderItem> orderItems, int mode, String authToken) {
        this.context = ctx;
        this.orderItems = orderItems;
        this.mode = mode;
        this.authToken = authToken;
    }

    @Override
    public int getItemCount() {
        return orderItems.size();
    }

    @Override
    public long getItemId(int i) {
        // Defers to the base adapter, which returns RecyclerView.NO_ID.
        return super.getItemId(i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Marks the holder as not reusable, so RecyclerView makes fresh holders instead of handing
        // this one, with its listeners and visibility settings, to another position.
        viewHolder.setIsRecyclable(false);
        final OrderViewHolder holder = (OrderViewHolder) viewHolder;
        final OrderItem orderItem = orderItems.get(position);
        // the shown title depends on the adapter's mode
        if (mode == 16) {
            // Mode 16 shows the secondary title and mode 17 the tertiary one. Any other value
            // falls back to the primary title.
            holder.titleText.setText(orderItem.getShopProduct().getProduct().getNameSi());
        } else if (mode == 17) {
            holder.titleText.setText(orderItem.getShopProduct().getProduct().getNameTa());
        } else {
            holder.titleText.setText(orderItem.getShopProduct().getProduct().getNameEn());
        }
        // Shop status 0: if the buyer has checked out, the badge reads pending and the update
        // layout is shown. Otherwise it reads awaiting buyer checkout and the layout is hidden.
        // The deliver button and checkbox are hidden either way.
        if (orderItem.getShopRecordStatus() == 0) {
            if (orderItem.isCheckedOut()) {
                holder.updateStatusLayout.setVisibility(View.VISIBLE);
                holder.statusText.setText(context.getString(R.string.pending));
            } else {
                holder.updateStatusLayout.setVisibility(View.GONE);
                holder.statusText.setText(context.getString(R.string.awaiting_buyer_checkout));
            }
            holder.updateTimeIcon.setVisibility(View.VISIBLE);
            holder.statusText.setBackground(context.getResources().getDrawable(R.drawable.border_yellow));
            holder.deliverButton.setVisibility(View.GONE);
            holder.selectCheckBox.setVisibility(View.GONE);
        } else if (orderItem.getShopRecordStatus() == 2) {
            holder.updateStatusLayout.setVisibility(View.GONE);
            holder.updateTimeIcon.setVisibility(View.GONE);
            if (orderItem.getBuyerRecordStatus() == 3) {
                holder.statusText.setText(context.getString(R.string.delivered));
            } else {
                holder.statusText.setText(context.getString(R.string.dispatched));
            }
            holder.statusText.setBackground(context.getResources().getDrawable(R.drawable.border_green));
            holder.deliverButton.setVisibility(View.GONE);
            holder.selectCheckBox.setVisibility(View.GONE);
        } else if (orderItem.getShopRecordStatus() == 1) {
            holder.updateStatusLayout.setVisibility(View.GONE);
            holder.updateTimeIcon.setVisibility(View.GONE);
            holder.statusText.setText(context.getString(R.string.no_stock));
            holder.statusText.setBackground(context.getResources().getDrawable(R.drawable.border_red));
            holder.deliverButton.setVisibility(View.GONE);
            holder.selectCheckBox.setVisibility(View.GONE);
        } else if (orderItem.getShopRecordStatus() == 3) {
            holder.updateStatusLayout.setVisibility(View.GONE);
            holder.updateTimeIcon.setVisibility(View.GONE);
            holder.statusText.setText(context.getString(R.string.ready));
            holder.statusText.setBackground(context.getResources().getDrawable(R.drawable.border_yellow));
            holder.deliverButton.setVisibility(View.GONE);
            holder.selectCheckBox.setVisibility(View.VISIBLE);
        } else if (orderItem.getShopRecordStatus() == 4) {
            holder.updateStatusLayout.setVisibility(View.GONE);
            holder.updateTimeIcon.setVisibility(View.GONE);
            holder.updateStatusLayout.setVisibility(View.VISIBLE);
            if (orderItem.getBuyerRecordStatus() == 2) {
                holder.deliverButton.setVisibility(View.GONE);
                holder.selectCheckBox.setVisibility(View.VISIBLE);
                holder.updateStatusLayout.setVisibility(View.GONE);
                holder.statusText.setText(context.getString(R.string.time_delayed) + " " + context.getString(R.string.confirmed));
                holder.statusText.setBackground(context.getResources().getDrawable(R.drawable.border_yellow));
            } else {
                holder.deliverButton.setVisibility(View.GONE);
                holder.selectCheckBox.setVisibility(View.GONE);
                holder.statusText.setText(context.getString(R.string.time_delayed));
                holder.statusText.setBackground(context.getResources().getDrawable(R.drawable.border_red));
            }
        } else {
            holder.updateStatusLayout.setVisibility(View.GONE);
            holder.updateTimeIcon.setVisibility(View.GONE);
            holder.statusText.setText("-");
            holder.statusText.setBackground(context.getResources().getDrawable(R.drawable.pending_yellow_border));
            holder.deliverButton.setVisibility(View.GONE);
            holder.selectCheckBox.setVisibility(View.GONE);
        }
        // Runs after every branch, so the update-time icon ends up hidden on every row whatever
        // the branch above set.
        holder.updateTimeIcon.setVisibility(View.GONE);
        holder.qtyText.setText(orderItem.getQty() + "");
        // Puts the delivering_in string, a space, and the text CryptoUtils.formatDeliveryTime
        // makes from the hour count.
        holder.deliveryTimeText.setText(context.getString(R.string.delivering_in) + " " + CryptoUtils.formatDeliveryTime(orderItem.getDeliverInHours()));
        // Locale.ENGLISH keeps a dot as the decimal separator on any device locale, and %.2f
        // rounds to two places. A total of 1234.5 shows as the lkr string, a space and 1234.50.
        holder.amountText.setText(context.getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", orderItem.getTotalPrice()));
        // These handlers capture the item bound at this position and call the listener without a
        // null check.
        holder.acceptIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAccept(orderItem);
            }
        });
        holder.rejectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onReject(orderItem);
            }
        });
        holder.deliverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDeliver(orderItem);
            }
        });
        holder.updateTimeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onUpdateTime(orderItem);
            }
        });
        // A null or empty image name shows the bundled default image and starts no network load.
        if (orderItem.getShopProduct().getProduct().getImage() == null || orderItem.getShopProduct().getProduct().getImage().equalsIgnoreCase("")) {
            holder.productImage.setVisibility(View.VISIBLE);
            holder.productImage.setImageDrawable(context.getResources().getDrawable(R.drawable.default_product_image));
        } else {
            // The URL is the base URL, the image path and the marketplace prefix followed by the
            // image name. Glide sends authToken under the AppConstants.AUTHORIZATION header key
            // through LazyHeaders.
            String url = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + AppConstants.MARKETPLACE_PRODUCT_IMAGE_PREFIX + orderItem.getShopProduct().getProduct().getImage();
            GlideUrl imageRequest = new GlideUrl(url,
                    new LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, authToken).build());
            // A spinning circular progress drawable stands in as the placeholder until the image
            // arrives.
            CircularProgressDrawable progressDrawable = new CircularProgressDrawable(context);
            progressDrawable.setStrokeWidth(8f);
            progressDrawable.setCenterRadius(10f);
            progressDrawable.start();
            Glide.with(context).load(imageRequest).apply(new RequestOptions().placeholder(progressDrawable)).into(holder.productImage);
        }
        // The stored selection is applied before the change listener is attached, so restoring the
        // checked state does not report a selection change.
        if (orderItem.isSelected()) {
            holder.selectCheckBox.setChecked(true);
        } else {
            holder.selectCheckBox.setChecked(false);
        }
        // Writes the new state into the item in the adapter's list, then notifies the listener
        // with the bound item, so getItems reflects the choice.
        holder.selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    orderItems.get(position).setSelected(true);
                } else {
                    orderItems.get(position).setSelected(false);
                }
                listener.onSelectionChanged(orderItem);
            }
        });

        // Hides the llCheckBox layout on every row, after and regardless of the status branches
        // above.
        holder.checkBoxLayout.setVisibility(View.GONE);

    }

    public interface OrderActionListener {
        void onAccept(OrderItem item);

        void onReject(OrderItem item);

        void onDeliver(OrderItem item);

        void onUpdateTime(OrderItem item);

        void onSelectionChanged(OrderItem item);
    }

    public class OrderViewHolder extends RecyclerView.ViewHolder {

        CustomFontTextView titleText, qtyText, deliveryTimeText, amountText, statusText;
        AppCompatImageView acceptIcon, rejectIcon, updateTimeIcon;
        CustomFontButton deliverButton;
        AppCompatImageView productImage;
        AppCompatCheckBox selectCheckBox;
        LinearLayout updateStatusLayout;
        LinearLayout checkBoxLayout;

        public OrderViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tvTitle);
            qtyText = (CustomFontTextView) itemView.findViewById(R.id.tvQty);
            deliveryTimeText = (CustomFontTextView) itemView.findViewById(R.id.tvDeliveryTime);
            amountText = (CustomFontTextView) itemView.findViewById(R.id.tvAmount);
            acceptIcon = itemView.findViewById(R.id.ivAccept);
            rejectIcon = (AppCompatImageView) itemView.findViewById(R.id.ivReject);
            deliverButton = itemView.findViewById(R.id.btnDeliver);
            updateTimeIcon = (AppCompatImageView) itemView.findViewById(R.id.btnUpdateTime);
            productImage = itemView.findViewById(R.id.ivIcon);
            selectCheckBox = itemView.findViewById(R.id.checkBox);
            checkBoxLayout = itemView.findViewById(R.id.llCheckBox);
            updateStatusLayout = itemView.findViewById(R.id.llUpdateStatus);
            statusText = (CustomFontTextView) itemView.findViewById(R.id.tvItemStatus);
        }
    }

}
