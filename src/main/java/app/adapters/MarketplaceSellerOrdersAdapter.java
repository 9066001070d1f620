/*
 * Lists seller orders in a RecyclerView. Each row shows the cart's order id and a received or
 * delivered label with the cart's created date, and reports taps to the OnOrderClickListener. The
 * list is held by reference, so addOrders appends to the same list that was given to the
 * constructor or setOrders. Both calls redraw the whole list.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.cart.Order;
import app.config.CryptoUtils;

import java.util.ArrayList;
import java.util.List;

public class MarketplaceSellerOrdersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = MarketplaceSellerOrdersAdapter.class.getSimpleName();
    private List<Order> orders = new ArrayList<>();
    private OnOrderClickListener listener;
    private final Context context;
    private final int mode;
    private final String token;

    public MarketplaceSellerOrdersAdapter(Context mContext, List<Order> items, int displayMode, String authToken) {

        this.context = mContext;
        this.orders = items;
        this.mode = displayMode;
        this.token = authToken;
    }

    public void addOrders(List<Order> items) {
        this.orders.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_marketplace_seller_ongoing_order, parent, false);
        return new OrderViewHolder(v);
    }

    public void setOrders(List<Order> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    public void setListener(OnOrderClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows are marked non-recyclable, so each bound view stays with its position rather than
        // going to the shared pool.
        holder.setIsRecyclable(false);
        OrderViewHolder vHolder = (OrderViewHolder) holder;
        Order order = orders.get(position);

        vHolder.orderIdView.setText("Order Id: #" + order.getCart().getOrderId());
        // The description line is hidden on every row.
        vHolder.descriptionView.setVisibility(View.GONE);

        vHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read when the row is tapped, so setListener must be called
                // before any tap.
                listener.onOrderClick(order);
            }
        });

        // A record status of 4 labels the date as delivered; every other status, including unknown
        // ones, uses the received label. Both labels show the cart's created date, formatted with
        // the pattern below.
        int status = order.getCart().getRecordStatus();

        vHolder.dateView.setText((status == 4 ? context.getString(R.string.delivered_colon) : context.getString(R.string.received_colon))
                + " " + CryptoUtils.formatDate(order.getCart().getCreatedDate(),"dd-MM-yyyy hh:mm a"));


    }

    public class OrderViewHolder extends RecyclerView.ViewHolder {

        CustomFontTextView orderIdView;
        CustomFontTextView dateView;
        CustomFontTextView descriptionView;
        RelativeLayout containerLayout;

        public OrderViewHolder(View itemView) {
            super(itemView);
            orderIdView = itemView.findViewById(R.id.tvTitle);
            descriptionView = itemView.findViewById(R.id.tvDescription);
            containerLayout = itemView.findViewById(R.id.llBackground);
            dateView = itemView.findViewById(R.id.tvDate);
        }
    }

    /**
     * Called with the Order whose row was tapped.
     */
    public interface OnOrderClickListener {
        void onOrderClick(Order clickedItem);
    }
}
