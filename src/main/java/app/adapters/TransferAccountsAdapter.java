/*
 * Lists transfer entries. Each row shows the account subtitle, the amount in the chosen currency,
 * a numbered recipient label and the same amount converted with the exchange rate. The currency
 * and exchange rate must be supplied before rows are bound. setListener must be called before
 * setTransfers, because setTransfers notifies the listener before redrawing. Edit and remove taps
 * go to the listener with the transfer and its position, and the caller makes any change to the
 * list.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.Locale;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.model.Bank;
import app.model.ExchangeRate;
import app.model.PaymentCard;
import app.model.TransferAccount;

public class TransferAccountsAdapter extends RecyclerView.Adapter<TransferAccountsAdapter.TransferAccountViewHolder> {
    private static final String TAG = TransferAccountsAdapter.class.getSimpleName();
    Context context;
    public double total = 0.0;
    public int selectedIndex = 0;
    public String searchText = "";
    public Bank selectedAccount = null;
    protected SharedPreferences prefs;
    private ArrayList<TransferAccount> transfers;
    private TransferAccountListener listener;
    /**
     * Only its currency code is read, as the label for each row's amount.
     */
    private PaymentCard currency;
    private ExchangeRate exchangeRate;

    public TransferAccountsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public TransferAccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transfer_accounts_adapter, parent, false);
        return new TransferAccountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TransferAccountViewHolder holder, final int position) {
        prefs = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

        final TransferAccount transfer = transfers.get(position);
        transfer.getTitle();

        holder.accountNumberView.setText(transfer.getSubtitle());
        // Two decimals under Locale.ENGLISH; for example, an amount of 12.5 with code EUR shows "=
        // EUR 12.50".
        holder.amountView.setText("= " + currency.getCurrencyCode() + " " + String.format(Locale.ENGLISH, "%.2f", transfer.getAmount()));
        // The label number is the position plus one, so labels renumber when the list changes and
        // is redrawn.
        holder.titleView.setText(context.getString(R.string.recipient) + " " + (position + 1));

        // The converted figure is the amount times getLkrAmount; for example, 10 at a rate of 300
        // gives 3000 before CryptoUtils.formatAmount formats it.
        holder.lkrAmountView.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(transfer.getAmount() * exchangeRate.getLkrAmount()));

        holder.editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the position captured at bind time; the listener decides what editing
                // does.
                listener.onEdit(transfer, position);
            }
        });

        holder.removeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRemove(transfer, position);
            }
        });
    }

    public void setTransfers(Object transfers) {
        // Unchecked cast: an argument that is not an ArrayList throws a ClassCastException here.
        this.transfers = (ArrayList<TransferAccount>) transfers;
        // The listener is notified before notifyDataSetChanged, so setListener has to have been
        // called already.
        listener.onDataChanged();
        notifyDataSetChanged();
    }

    public void setExchangeRate(ExchangeRate exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public void setListener(TransferAccountListener listener) {
        this.listener = listener;
    }

    public void setCurrency(PaymentCard currency) {
        this.currency = currency;
    }

    @Override
    public int getItemCount() {
        // A null list, as before setTransfers is first called, counts as zero rows.
        return transfers != null ? transfers.size() : 0;
    }

    public interface TransferAccountListener {
        void onEdit(TransferAccount transfer, int position);

        void onRemove(TransferAccount transfer, int position);

        void onDataChanged();
    }

    /**
     * Finds the row's views once; the fields are final because they are only assigned here.
     */
    public class TransferAccountViewHolder extends RecyclerView.ViewHolder {
        private final CustomFontTextView accountNumberView;
        private final CustomFontTextView amountView;
        private final CustomFontTextView titleView;
        private final LinearLayout editLayout, removeLayout;
        private final CustomFontTextView lkrAmountView;

        public TransferAccountViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tvTitle);
            accountNumberView = itemView.findViewById(R.id.tvAccountNumber);
            amountView = itemView.findViewById(R.id.tvAmount);

            editLayout = itemView.findViewById(R.id.llEdit);
            removeLayout = itemView.findViewById(R.id.llRemove);

            lkrAmountView = itemView.findViewById(R.id.tvLKRAmount);
        }


    }
}
