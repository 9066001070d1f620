/*
 * Lists sent-money transactions. Each row shows the account number, the amount with two decimals
 * after the currency string, the display name, the description, the reference and a 12-hour
 * date-time. Set-reminder, notify and more taps pass the row's transaction to MoneySendListener.
 * The list given to the constructor is used directly. addItems appends into it and refreshes,
 * while setItems swaps in another list and refreshes. Every bind hides the more layout, so a
 * reused row never keeps the expanded state of its previous item.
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

import java.util.List;

import app.config.CryptoUtils;
import app.model.MoneyTransaction;

/**
 * This class represents the adapter class of the new history money send item.
 */
public class MoneySendHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Must be non-null and, for addItems, modifiable. getItemCount and addItems use it directly,
     * and a fixed-size list throws UnsupportedOperationException on addAll.
     */
    private List<MoneyTransaction> items;
    private final Context context;
    private static final String TAG = MoneySendHistoryAdapter.class.getSimpleName();
    private MoneySendListener listener;

    public MoneySendHistoryAdapter(Context context, List<MoneyTransaction> items) {
        this.context = context;
        this.items = items;
    }

    public void addItems(List<MoneyTransaction> items) {
        // Appends to the list passed in by the caller, so the caller's list grows as well.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public MoneySendViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_money_send_history, parent, false);

        return new MoneySendViewHolder(itemView);
    }

    public void setItems(List<MoneyTransaction> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setListener(MoneySendListener listener) {
        this.listener = listener;
    }

    public interface MoneySendListener {
        void onMore(MoneyTransaction item);
        void onSetReminder(MoneyTransaction item);
        void onNotify(MoneyTransaction item);
    }

    /**
 * This class represents the money send view holder.
 */
public class MoneySendViewHolder extends RecyclerView.ViewHolder {
        private final CustomFontTextView accountNumberText;
        private final CustomFontTextView amountText;
        private final CustomFontTextView dateTimeText;
        private final CustomFontTextView descriptionText;
        private final CustomFontTextView referenceText;
        private final CustomFontTextView displayNameText;
        private final RelativeLayout moreLayout;
        private final LinearLayout detailsLayout;
        private final CustomFontButton setReminderButton;
        private final CustomFontButton notifyButton;


        public MoneySendViewHolder(View view) {
            super(view);
            this.moreLayout = view.findViewById(R.id.rlMore);
            this.detailsLayout = view.findViewById(R.id.llDetails);
            this.setReminderButton = view.findViewById(R.id.btnSetReminder);
            this.notifyButton = view.findViewById(R.id.btnNotifyMoneyReceived);
            this.accountNumberText = view.findViewById(R.id.tvAccountNumber);
            this.amountText = view.findViewById(R.id.tvAmount);
            this.displayNameText = view.findViewById(R.id.tvDisplayName);
            this.descriptionText = view.findViewById(R.id.tvDescription);
            this.referenceText = view.findViewById(R.id.tvReference);
            this.dateTimeText = view.findViewById(R.id.tvDateTime);
        }
    }

    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MoneySendViewHolder h = (MoneySendViewHolder) holder;
        MoneyTransaction item = this.items.get(position);

        // Collapse more shit
        h.moreLayout.setVisibility(View.GONE);

        // Populate the data
        h.accountNumberText.setText(item.getAccountNumber());
        // No locale is given, so the device locale decides the decimal separator. For example,
        // 1500.5 shows as "<lkr> 1500.50" in English but "<lkr> 1500,50" in a comma-decimal
        // locale.
        h.amountText.setText(String.format(context.getString(R.string.lkr) + " %.2f", item.getAmount()));
        h.displayNameText.setText(item.getDisplayName());
        h.descriptionText.setText(item.getDescription());

        // Shown when the reference is missing. Null, the text "null" in any case (for example
        // "NULL") and the empty string all give "-". A string of spaces is kept, since nothing is
        // trimmed.
        String reference = "-";
        if (!(item.getReference() == null
                || item.getReference().equalsIgnoreCase("null")
                || item.getReference().equalsIgnoreCase(""))) {

            reference = item.getReference();
        }

        h.referenceText.setText(reference);

        // hh gives a 12-hour clock from 01 to 12, and a adds the AM/PM marker, for example
        // "05-03-2024 02:30 PM".
        String dateString = CryptoUtils.formatDate(item.getDateTime(), "dd-MM-yyyy hh:mm a");
        h.dateTimeText.setText(dateString);

        // The transaction is captured at bind time. The listener must be set before any tap, since
        // it is called without a null check.
        h.setReminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSetReminder(item);
            }
        });

        // Handle notify me button click
        h.notifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onNotify(item);
            }
        });

        // Bind hides this layout, so its tap reaches the listener only once something else makes
        // it visible again.
        h.moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMore(item);
            }
        });
    }
}
