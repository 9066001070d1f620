/*
 * Binds the items of an ongoing order into rows inflated from
 * item_marketplace_consumer_ongoing_order_item. For each OrderItem, onBindViewHolder picks the
 * product name by the status value given at construction. It derives the status badge first from
 * the item's shop and buyer record statuses and then from the parent order read through
 * statusProvider. It also shows favourite state, quantity and price, and loads the product image
 * through Glide with the auth token as a request header. Taps on heart, accept and reject are
 * forwarded to the OrderActionListener given through setListener.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.config.AppConstants;
import app.cart.OngoingOrder;
import app.cart.OrderItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;

public class OngoingOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = OngoingOrderAdapter.class.getSimpleName();

    /**
     * Kept by reference and read directly for the count and each bind; setOrders swaps it out.
     */
    private List<OrderItem> orders;

    private final Context context;

    /**
     * Fixed at construction; onBindViewHolder uses it only to choose which product name getter to
     * call.
     */
    private final int status;

    /**
     * Sent as the value of the AppConstants.AUTHORIZATION header with every product image request.
     */
    private final String authToken;

    private OrderActionListener listener;

    /**
     * Source of the parent order: getOrder() is called again on each bind, so the order's record
     * and shop statuses are read at bind time, and neither the provider nor its order may be null.
     */
    private OngoingOrder statusProvider;

    public OngoingOrderAdapter(Context context, List<OrderItem> orders, int status, String authToken, OngoingOrder statusProvider) {
        this.orders = new ArrayList<>();
        this.context = context;
        this.orders = orders;
        this.status = status;
        this.authToken = authToken;
        this.statusProvider = statusProvider;
    }

    @NotNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_marketplace_consumer_ongoing_order_item, parent, false);
        return new OrderViewHolder(view);
    }

    /**
     * Replaces the list reference and rebinds every row through notifyDataSetChanged.
     */
    public void setOrders(List<OrderItem> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    public void setListener(OrderActionListener l) {
        this.listener = l;
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public long getItemId(int adapterPosition) {
        return super.getItemId(adapterPosition);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {

        // Kept out of RecyclerView's recycled pool, so a row scrolled away is dropped rather than
        // rebound for another item.
        holder.setIsRecyclable(false);
        OrderViewHolder orderViewHolder = (OrderViewHolder) holder;
        OrderItem item = orders.get(position);

        // 16 selects getNameSi, 17 selects getNameTa, and any other value falls back to getNameEn.
        if (status == 16) {
            orderViewHolder.titleText.setText(item.getShopProduct().getProduct().getNameSi());
        } else if (status == 17) {
            orderViewHolder.titleText.setText(item.getShopProduct().getProduct().getNameTa());
        } else {
            orderViewHolder.titleText.setText(item.getShopProduct().getProduct().getNameEn());
        }

        // The badge starts visible and three later steps can hide it: a shop record status of 0 on
        // an order whose shop status is neither 6 nor 2, an order record status of 6, or an order
        // record status other than 2, 3 or 4. So it shows only for order record status 2, 3 or 4,
        // and for a status-0 item only when the order's shop status is also 6 or 2.
        orderViewHolder.itemStatusText.setVisibility(View.VISIBLE);

        // Shop record status 0 shows the pending string on a yellow border.
        if (item.getShopRecordStatus() == 0) {
            orderViewHolder.itemStatusText.setText(context.getString(R.string.pending));
            orderViewHolder.itemStatusText.setBackground(context.getResources().getDrawable(R.drawable.border_yellow));
            if (statusProvider.getOrder().getShopStatus() == 6 || statusProvider.getOrder().getShopStatus() == 2) {
                orderViewHolder.itemStatusText.setVisibility(View.VISIBLE);
            } else {
                orderViewHolder.itemStatusText.setVisibility(View.GONE);
            }
            orderViewHolder.updateStatusLayout.setVisibility(View.GONE);
        } else {
            // 2 shows item received when the buyer record status is 3 and dispatched otherwise,
            // both on green; 1 shows no stock on red; 3 shows ready on yellow; 4 splits on the
            // buyer record status.
            if (item.getShopRecordStatus() == 2) {
                orderViewHolder.updateStatusLayout.setVisibility(View.GONE);
                if (item.getBuyerRecordStatus() == 3) {
                    orderViewHolder.itemStatusText.setText(context.getString(R.string.item_received));
                } else {
                    orderViewHolder.itemStatusText.setText(context.getString(R.string.dispatched));
                }
                orderViewHolder.itemStatusText.setBackground(context.getResources().getDrawable(R.drawable.border_green));
            } else if (item.getShopRecordStatus() == 1) {
                orderViewHolder.updateStatusLayout.setVisibility(View.VISIBLE);
                orderViewHolder.itemStatusText.setText(context.getString(R.string.no_stock));
                orderViewHolder.itemStatusText.setBackground(context.getResources().getDrawable(R.drawable.border_red));
            } else if (item.getShopRecordStatus() == 3) {
                orderViewHolder.updateStatusLayout.setVisibility(View.GONE);
                orderViewHolder.itemStatusText.setText(context.getString(R.string.ready));
                orderViewHolder.itemStatusText.setBackground(context.getResources().getDrawable(R.drawable.border_yellow));
            } else if (item.getShopRecordStatus() == 4) {
                // A buyer record status of 2 gives time delayed followed by confirmed on yellow;
                // any other value gives time delayed alone on red.
                if (item.getBuyerRecordStatus() != 2) {
                    orderViewHolder.updateStatusLayout.setVisibility(View.VISIBLE);
                    orderViewHolder.itemStatusText.setText(context.getString(R.string.time_delayed));
                    orderViewHolder.itemStatusText.setBackground(context.getResources().getDrawable(R.drawable.border_red));
                } else {
                    orderViewHolder.updateStatusLayout.setVisibility(View.GONE);
                    orderViewHolder.itemStatusText.setText(context.getString(R.string.time_delayed) + " " + context.getString(R.string.confirmed));
                    orderViewHolder.itemStatusText.setBackground(context.getResources().getDrawable(R.drawable.border_yellow));
                }
            } else {
                // Codes not listed, such as 5, show a dash with the pending_yellow_border
                // drawable.
                orderViewHolder.updateStatusLayout.setVisibility(View.GONE);
                orderViewHolder.itemStatusText.setText("-");
                orderViewHolder.itemStatusText.setBackground(context.getResources().getDrawable(R.drawable.pending_yellow_border));
            }
        }

        // Order record status 6 replaces the item's text with the order_cancelled string on red
        // and hides the badge, whatever the item's own status.
        if (statusProvider.getOrder().getRecordStatus() == 6) {
            orderViewHolder.updateStatusLayout.setVisibility(View.GONE);
            orderViewHolder.itemStatusText.setText(context.getString(R.string.order_cancelled));
            orderViewHolder.itemStatusText.setBackground(context.getResources().getDrawable(R.drawable.border_red));
            orderViewHolder.itemStatusText.setVisibility(View.GONE);
        }

        if (statusProvider.getOrder().getRecordStatus() == 2) {
            if (statusProvider.getOrder().getShopStatus() == 6) {
                orderViewHolder.updateStatusLayout.setVisibility(View.VISIBLE);
            } else {
                orderViewHolder.updateStatusLayout.setVisibility(View.GONE);
            }
        } else if (statusProvider.getOrder().getRecordStatus() == 3 || statusProvider.getOrder().getRecordStatus() == 4) {
            orderViewHolder.updateStatusLayout.setVisibility(View.VISIBLE);
        } else {
            orderViewHolder.updateStatusLayout.setVisibility(View.GONE);
            orderViewHolder.itemStatusText.setVisibility(View.GONE);
        }

        // the status update controls end up hidden in every case
        orderViewHolder.updateStatusLayout.setVisibility(View.GONE);

        // The heart icon mirrors isFavourite; the row does not flip it itself, it only reports
        // taps to the listener.
        if (item.isFavourite()) {
            orderViewHolder.heartIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.heart_fill));
        } else {
            orderViewHolder.heartIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.heart_no_fill));
        }

        // Each click handler captures the item bound here. The listener field is read at tap time,
        // so setListener must have been called before any tap, or the tap throws
        // NullPointerException.
        orderViewHolder.updateFavouriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onHeartClick(item);
            }
        });

        // String concatenation turns the quantity into text, so 3 becomes "3".
        orderViewHolder.qtyText.setText("" + item.getQty());
        // Filled here, then hidden at the end of this method.
        orderViewHolder.deliveryTimeText.setText(context.getString(R.string.delivering_in) + " " + item.getDeliverInHours() + " " + context.getString(R.string.hours));
        // Printed with two decimals under Locale.ENGLISH, so a total price of 1250.5 shows as the
        // lkr string followed by 1250.50.
        orderViewHolder.amountText.setText(context.getString(R.string.lkr) + " " + String.format(
                Locale.ENGLISH, "%.2f", item.getTotalPrice()));

        orderViewHolder.acceptIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAccept(item);
            }
        });

        orderViewHolder.rejectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onReject(item);
            }
        });

        // A null or empty image name falls back to the bundled default drawable. Otherwise the URL
        // is BASE_URL, GET_PROFILE_IMAGE, the product image prefix and the name, joined with no
        // separators added.
        if (!(item.getShopProduct().getProduct().getImage() == null) && !item.getShopProduct().getProduct().getImage().equalsIgnoreCase("")) {
            String url = AppConstants.BASE_URL +
                    AppConstants.GET_PROFILE_IMAGE +
                    AppConstants.MARKETPLACE_PRODUCT_IMAGE_PREFIX + item.getShopProduct().getProduct().getImage();

            // GlideUrl carries the header set with the request, so the image fetch is sent with
            // the authorization header.
            Headers headers = new LazyHeaders.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, authToken).build();
            GlideUrl imageRequest = new GlideUrl(url, headers);
            // A spinner with stroke 8 and center radius 10 is started and used as the placeholder
            // until Glide puts the loaded image into the icon.
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(8f);
            circularProgressDrawable.setCenterRadius(10f);
            circularProgressDrawable.start();

            Glide.with(context)
                    .load(imageRequest)
                    .apply(new RequestOptions().placeholder(circularProgressDrawable))
                    .into(orderViewHolder.productIcon);
        } else {
            orderViewHolder.productIcon.setVisibility(View.VISIBLE);
            orderViewHolder.productIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.default_product_image));
        }

        orderViewHolder.deliveryTimeText.setVisibility(View.GONE);
    }

    /**
     * Its fields are package-visible and read directly by the adapter during binding; they are
     * filled once from the layout's IDs in the constructor.
     */
    public class OrderViewHolder extends RecyclerView.ViewHolder {

        CustomFontTextView titleText;
        CustomFontTextView qtyText;
        CustomFontTextView deliveryTimeText;
        CustomFontTextView amountText;
        LinearLayout updateStatusLayout;
        CustomFontTextView itemStatusText;
        AppCompatImageView acceptIcon;
        AppCompatImageView rejectIcon;
        AppCompatImageView heartIcon;
        LinearLayout updateFavouriteLayout;
        AppCompatImageView productIcon;

        public OrderViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.tvTitle);
            qtyText = view.findViewById(R.id.tvQty);
            deliveryTimeText = view.findViewById(R.id.tvDeliveryTime);
            amountText = view.findViewById(R.id.tvAmount);
            updateStatusLayout = view.findViewById(R.id.llUpdateStatus);
            itemStatusText = view.findViewById(R.id.tvItemStatus);
            acceptIcon = view.findViewById(R.id.ivAccept);
            rejectIcon = view.findViewById(R.id.ivReject);
            heartIcon = view.findViewById(R.id.ivHeart);
            updateFavouriteLayout = view.findViewById(R.id.llUpdateFavourite);
            productIcon = view.findViewById(R.id.ivIcon);
        }
    }

    /**
     * Callbacks fired by a row's accept icon, reject icon and favourite layout, each passed the
     * OrderItem that row was bound to.
     */
    public interface OrderActionListener {
        void onAccept(OrderItem transaction);
        void onReject(OrderItem transaction);
        void onHeartClick(OrderItem transaction);
    }
}
