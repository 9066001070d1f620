/*
 * Lists refunded foreign cash transfers, each row showing the beneficiary account and bank, the
 * total amount in USD, a redo action and, for refundable transfers, a refund action. Data arrives
 * only through setItems, and until then the adapter reports zero rows. Both actions pass the
 * transfer and its bind-time position to the RefundedTransferListener from setListener.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.Locale;

import app.config.AppConstants;
import app.model.Bank;
import app.model.ForeignCashTransfer;

public class RefundedTransferAdapter2 extends RecyclerView.Adapter<RefundedTransferAdapter2.RefundedTransferViewHolder> {

    private static final String TAG = RefundedTransferAdapter2.class.getSimpleName();

    /**
     * Both callbacks receive the transfer and the adapter position it had when its row was bound.
     */
    public interface RefundedTransferListener {
        void onRedo(ForeignCashTransfer transfer, int position);
        void onRefund(ForeignCashTransfer transfer, int position);
    }

    protected SharedPreferences preferences;

    public double total = 0d;
    public int count = 0;
    public String currency="";
    public Bank selectedItem = null;
    Context context;
    private ArrayList<ForeignCashTransfer> refunds;
    private RefundedTransferAdapter2.RefundedTransferListener listener;

    /**
     * Starts with no list, so getItemCount reports 0 until setItems runs.
     */
    public RefundedTransferAdapter2(Context context) {
        this.context = context;
    }

    @Override
    public RefundedTransferAdapter2.RefundedTransferViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_fmt_refunded_transfer
                        , parent, false);
        return new RefundedTransferAdapter2.RefundedTransferViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RefundedTransferAdapter2.RefundedTransferViewHolder holder, int position) {
        preferences = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        final ForeignCashTransfer transfer = refunds.get(position);

        // The title reads as account then bank in brackets, such as "123456 (Some Bank)".
        holder.titleView.setText(transfer.getBeneficiaryAccountNumber() + " (" + transfer.getBeneficiaryBankName() + ")");
        // Locale.ENGLISH keeps '.' as the separator, so 99.5 shows as the usd string followed by "
        // 99.50".
        holder.numberView.setText(String.format(Locale.ENGLISH, context.getString(R.string.usd) + " %.2f", transfer.getTotalAmount()));

        holder.redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRedo(transfer, position);
            }
        });

        // Reused holders may have shown a refund button before, so the button is hidden explicitly
        // for transfers that aren't refundable.
        if (transfer.isRefundable()) {
            holder.refundButton.setVisibility(View.VISIBLE);
            holder.refundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onRefund(transfer, position);
                }
            });
        } else {
            holder.refundButton.setVisibility(View.GONE);
        }
    }

    /**
     * The value must be an ArrayList of ForeignCashTransfer or null; another collection type fails
     * the cast here, and null reads as zero rows.
     */
    public void setItems(Object items) {
        this.refunds = (ArrayList<ForeignCashTransfer>) items;
        notifyDataSetChanged();
    }

    public void setListener(RefundedTransferListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Guards against setItems not having been called yet, or having been called with null.
        if (refunds != null)
            return refunds.size();
        else
            return 0;
    }

    public class RefundedTransferViewHolder extends RecyclerView.ViewHolder {
        private final CustomFontTextView titleView;
        private final CustomFontTextView numberView;
        private final RelativeLayout redoButton;
        private final RelativeLayout refundButton;

        public RefundedTransferViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.tvTitle);
            this.numberView = view.findViewById(R.id.tvNumber);
            this.redoButton = view.findViewById(R.id.rlRedo);
            this.refundButton = view.findViewById(R.id.rlRefund);
        }
    }

}
