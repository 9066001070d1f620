/*
 * Shows marketplace orders as rows with an order number, a status badge and a creation date, and
 * reports a tap on a row to an OrderClickListener. setOrders replaces the list and addOrders
 * appends to it, and each redraws all rows. onBindViewHolder turns the order's record status, and
 * for status 2 its shop status, into the badge text and border drawable.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.CryptoUtils;
import app.cart.OngoingOrder;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	@SuppressWarnings("unused")
	private static final String TAG = OrderAdapter.class.getSimpleName();

	private final Context context;
	private final int statusFlag;
	private final String authToken;
	/**
	 * The constructor always replaces this initial empty list with its own argument.
	 */
	private List<OngoingOrder> orders = new ArrayList<>();

	private OrderClickListener listener;
	
	public OrderAdapter(Context context, List<OngoingOrder> orders, int statusFlag, String authToken) {
		this.context = context;
		this.orders = orders;
		this.statusFlag = statusFlag;
		this.authToken = authToken;
	}

	/**
	 * Appends into the list the adapter holds, which is the one given to the constructor or
	 * setOrders, so that list must be modifiable.
	 */
	public void addOrders(List<OngoingOrder> orders) {
		
		this.orders.addAll(orders);
		
		notifyDataSetChanged();
	}

	@NonNull
	@Override
	public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_marketplace_consumer_ongoing_order, parent, false);
		return new OrderViewHolder(view);
	}

	public void setOrders(List<OngoingOrder> orders) {

		this.orders = orders;
		
		notifyDataSetChanged();
	}

	public void setListener(OrderClickListener listener) {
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
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder , int position) {

		// Marking the holder non-recyclable keeps RecyclerView from reusing it for another
		// position while the flag is set.
		holder.setIsRecyclable(false);
		OrderViewHolder viewHolder = (OrderViewHolder) holder;

		final OngoingOrder order = orders.get(position);

		// The title is the order_id_colon string, then " #", then the id, so an order with id 42
		// ends in " #42".
		viewHolder.titleText.setText(context.getResources().getString(R.string.order_id_colon) + " #" + order.getOrder().getOrderId());

		// Status text and badge colour depend on the order's status code; unknown codes leave both unchanged
		if(order.getOrder().getRecordStatus() == 1 ) {
			// Red borders mark statuses 1, 5 and 6, yellow marks status 2, and green marks
			// statuses 3 and 4. Statuses 1 and 5 use fixed text rather than string resources.
			viewHolder.descriptionText.setText("Active");
			viewHolder.descriptionText.setBackground(context.getResources().getDrawable(R.drawable.border_red));
		} else if(order.getOrder().getRecordStatus() == 2) {
			// Within status 2, sub-status 6 and 3 get their own text; every other sub-status shows
			// waiting for the shop.
			if(order.getOrder().getShopStatus() == 6) {
				viewHolder.descriptionText.setText(context.getString(R.string.item_status_updated));
			} else if (order.getOrder().getShopStatus() == 3) {
				viewHolder.descriptionText.setText(context.getString(R.string.awaiting_dispatch));
			} else {
				viewHolder.descriptionText.setText(context.getString(R.string.waiting_for_shop_to_accept));
			}
			// Every sub-status of record status 2 gets the yellow border. For example, shop status
			// 3 shows awaiting_dispatch on yellow, and shop status 0 shows
			// waiting_for_shop_to_accept.
			viewHolder.descriptionText.setBackground(context.getResources().getDrawable(R.drawable.border_yellow));
		} else if(order.getOrder().getRecordStatus() == 3) {
			viewHolder.descriptionText.setText(context.getString(R.string.order_dispatched));
			viewHolder.descriptionText.setBackground(context.getResources().getDrawable(R.drawable.border_green));
		} else if(order.getOrder().getRecordStatus() == 4) {
			viewHolder.descriptionText.setText(context.getString(R.string.order_completed));
			viewHolder.descriptionText.setBackground(context.getResources().getDrawable(R.drawable.border_green));
		} else if(order.getOrder().getRecordStatus() == 5) {
			viewHolder.descriptionText.setText("Cart Deleted");
			viewHolder.descriptionText.setBackground(context.getResources().getDrawable(R.drawable.border_red));
		} else if(order.getOrder().getRecordStatus() == 6) {
			viewHolder.descriptionText.setText(context.getString(R.string.order_cancelled));
			viewHolder.descriptionText.setBackground(context.getResources().getDrawable(R.drawable.border_red));
		}

		// The tap target is the row's llBackground view, so the whole row opens the order through
		// the listener, which must be set beforehand.
		viewHolder.statusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onOrderClick(order);
			}
		});

		viewHolder.dateText.setText(CryptoUtils.formatDate(order.getOrder().getCreatedDate() , "dd-MM-yyyy hh:mm a"));
	}

	public interface OrderClickListener {

		void onOrderClick(OngoingOrder order);

	}

	public class OrderViewHolder extends RecyclerView.ViewHolder {

		/**
		 * This field holds the llBackground view, so it covers the whole row rather than a
		 * separate button.
		 */
		RelativeLayout statusButton;

		CustomFontTextView titleText;
		CustomFontTextView descriptionText;
		CustomFontTextView dateText;

		public OrderViewHolder(View v) {
			super(v);

			titleText = v.findViewById(R.id.tvTitle);
			descriptionText = v.findViewById(R.id.tvDescription);
			statusButton = v.findViewById(R.id.llBackground);
			dateText = v.findViewById(R.id.tvDate);
		}
	}
}
