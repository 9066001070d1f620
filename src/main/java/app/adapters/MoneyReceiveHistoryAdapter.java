/*
 * Lists incoming money transfer requests in a RecyclerView, one row per TransferRequest, showing
 * the mobile number, the amount, the description and the creation time. A row whose id is -99
 * shows the more container in place of the transfer details. The notify and set-reminder buttons
 * appear only while their flag isn't 1. Their taps, like a tap on the more container, go to the
 * MoneyReceiveListener given by setListener. The list is held by reference and changed through
 * setItems, addItems and clear, each of which redraws all rows.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

import app.config.CryptoUtils;
import app.model.TransferRequest;

public class MoneyReceiveHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = MoneyReceiveHistoryAdapter.class.getSimpleName();

    /**
     * Callbacks for the three row actions; each receives the transfer bound to the tapped row.
     */
    public interface MoneyReceiveListener {
        void onNotify(TransferRequest transfer);
        void onSetReminder(TransferRequest transfer);
        void onDetails(TransferRequest transfer);
    }

    /**
     * Appends to the current list, which is the caller's own list when it came from the
     * constructor or setItems, then redraws all rows.
     */
    public void addItems(List<TransferRequest> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Replaces the list with an empty one and notifies the adapter.
     */
    public void clear() {
        this.items = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Returns the list the adapter binds from, not a copy, so edits made through it show after the
     * next notify.
     */
    public List<TransferRequest> getItems() {
        return this.items;
    }

    /**
     * Holds the views of one row, looked up once when the row is created.
     */
    public class MoneyReceiveViewHolder  extends RecyclerView.ViewHolder {
        private final RelativeLayout moreContainer;
        private final LinearLayout detailsLayout;
        private final CustomFontButton reminderButton;
        private final CustomFontButton notifyButton;
        private final CustomFontTextView accountNumberView;
        private final CustomFontTextView amountView;
        private final CustomFontTextView descriptionView;
        private final CustomFontTextView dateTimeView;

        public MoneyReceiveViewHolder(View view) {
            super(view);
            this.moreContainer = view.findViewById(R.id.rlMore);
            this.detailsLayout = view.findViewById(R.id.llDetails);
            this.reminderButton = view.findViewById(R.id.btnSetReminder);
            this.notifyButton = view.findViewById(R.id.btnNotifyMoneyReceived);
            this.accountNumberView = view.findViewById(R.id.tvAccountNumber);
            this.amountView = view.findViewById(R.id.tvAmount);
            this.descriptionView = view.findViewById(R.id.tvDescription);
            this.dateTimeView = view.findViewById(R.id.tvDateTime);
        }
    }

    private final Context context;
    private List<TransferRequest> items;
    private MoneyReceiveHistoryAdapter.MoneyReceiveListener listener;

    /**
     * Keeps the given list itself; getItemCount reads its size directly, so it must not be null.
     */
    public MoneyReceiveHistoryAdapter(Context context, List<TransferRequest> transfers) {
        this.context = context;
        this.items = transfers;
    }

    @NonNull
    @Override
    public MoneyReceiveHistoryAdapter.MoneyReceiveViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_money_receive_history, parent, false);
        return new MoneyReceiveHistoryAdapter.MoneyReceiveViewHolder(view);
    }

    public void setItems(List<TransferRequest> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setListener(MoneyReceiveListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the default id, so rows have no stable ids.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        MoneyReceiveHistoryAdapter.MoneyReceiveViewHolder h = (MoneyReceiveHistoryAdapter.MoneyReceiveViewHolder) holder;
        final TransferRequest item = items.get(i);

        // An id of -99 marks the "more" row instead of a transfer
        if (item.getId() != -99L) {
            h.moreContainer.setVisibility(View.GONE);
            h.detailsLayout.setVisibility(View.VISIBLE);
        } else {
            h.moreContainer.setVisibility(View.VISIBLE);
            h.detailsLayout.setVisibility(View.GONE);
        }
        // The fields below are filled for every row, the more row included.
        h.accountNumberView.setText(item.getMobileNumber());
        // The amount is formatted to two decimals in the device's default locale, so 250 shows as
        // the lkr string followed by " 250.00" where '.' is the separator.
        h.amountView.setText(context.getString(R.string.lkr) + " " + String.format("%.2f", item.getAmount()));
        h.descriptionView.setText(item.getDescription());
        // Uses a 12-hour clock with an AM/PM marker, so a transfer created at 14:30 shows its time
        // as "02:30 PM".
        h.dateTimeView.setText(CryptoUtils.formatDate(item.getCreatedDateTimestamp(),"dd-MM-yyyy hh:mm a"));

        // A flag of 1 hides the button; any other value shows it and attaches the click listener.
        if (item.getNotifiedSender() == 1) {
            h.notifyButton.setVisibility(View.GONE);
        } else {
            h.notifyButton.setVisibility(View.VISIBLE);
            h.notifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onNotify(item);
                }
            });
        }

        // Same rule for the reminder: 1 hides the button, any other value shows it and attaches
        // the click listener.
        if (item.getReminderSent() == 1) {
            h.reminderButton.setVisibility(View.GONE);
        } else {
            h.reminderButton.setVisibility(View.VISIBLE);
            h.reminderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSetReminder(item);
                }
            });
        }

        // The more container gets its click listener on every row, though only the -99 row makes
        // it visible.
        h.moreContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDetails(item);
            }
        });
    }
}
