/*
 * Renders a list of TransactionRecord2 entries as detailed history cards inflated from
 * new_fmt_history_item. HistoryViewHolder looks up every sub-view once, and the adapter reaches
 * them only through static accessors. onBindViewHolder walks a fixed sequence of visibility
 * changes and text assignments in which later steps override earlier ones, so the final look of a
 * row depends on the order of steps inside that method. setItems replaces the list and rebinds
 * everything. Amounts are shown with the record's own currency code, while a second total is the
 * amount times the offered rate passed to CryptoUtils.formatAmount.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.Locale;

import app.config.CryptoUtils;
import app.model.TransactionCategory;
import app.model.TransactionRecord2;

public class HistoryAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = HistoryAdapter3.class.getSimpleName();

    /**
     * Held by reference and read directly by getItemCount and onBindViewHolder, so it must not be
     * null, and changes made to it show up only after a notify call such as the one in setItems.
     */
    private List<TransactionRecord2> transactions;

    /**
     * Supplies every color and string resource read during binding.
     */
    private final Context context;

    private OnHistoryClickListener listener;

    private TransactionCategory selection=null;
    /**
     * Read on every bind to pick the backgrounds of the total and reload layouts: light-blue
     * shades when true, white for both when false.
     */
    private boolean showHighlight=false;


    /**
     * Stores the context and list; the list is not copied, so the caller and the adapter share it.
     */
    public HistoryAdapter3(Context context, List<TransactionRecord2> transactions, int tokenType) {
        this.context = context;
        this.transactions = transactions;
    }

    @NotNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is not consulted.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_fmt_history_item, parent, false);
        return new HistoryViewHolder(view);
    }

    /**
     * Swaps in the new list reference and calls notifyDataSetChanged, so every visible row is
     * rebound; no per-item diffing is done.
     */
    public void setItems(List<TransactionRecord2> list){
        transactions = list;
        notifyDataSetChanged();
    }

    public void setListener(OnHistoryClickListener l) {
        listener=l;
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    @Override
    public long getItemId(int position) {
        // Defers to the base adapter's default, which returns RecyclerView.NO_ID.
        return super.getItemId(position);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {

        // While a holder is marked non-recyclable, RecyclerView does not put it back into its
        // recycled pool, so a row scrolled away is dropped rather than rebound for another record.
        holder.setIsRecyclable(false);

        // The cast holds because onCreateViewHolder only creates HistoryViewHolder instances.
        HistoryViewHolder historyViewHolder = (HistoryViewHolder) holder;
        TransactionRecord2 transaction = transactions.get(position);

//show hide options ===============================================================================
        if (showHighlight) {
            // The total layout gets colorSeparatorLightBlue and the reload layout the lighter
            // colorSeparatorLightBlue60 variant.
            HistoryViewHolder.getTotalLayout(historyViewHolder).setBackgroundColor(context.getResources().getColor(R.color.colorSeparatorLightBlue));
            HistoryViewHolder.getReloadLayout(historyViewHolder).setBackgroundColor(context.getResources().getColor(R.color.colorSeparatorLightBlue60));
        } else {
            HistoryViewHolder.getTotalLayout(historyViewHolder).setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
            HistoryViewHolder.getReloadLayout(historyViewHolder).setBackgroundColor(context.getResources().getColor(R.color.colorWhite));

        }

        // Baseline visibilities for this bind; the date layout shown here is hidden again at the
        // end, and the rate layout is hidden once more further down.
        HistoryViewHolder.getFeesOrDiscountLayout(historyViewHolder).setVisibility(View.GONE);
        HistoryViewHolder.getFeeLayout(historyViewHolder).setVisibility(View.GONE);
        HistoryViewHolder.getReferenceLayout(historyViewHolder).setVisibility(View.VISIBLE);
        HistoryViewHolder.getDateLayout(historyViewHolder).setVisibility(View.VISIBLE);
        HistoryViewHolder.getDateInAppLayout(historyViewHolder).setVisibility(View.GONE);
        HistoryViewHolder.getRateOfferedLayout(historyViewHolder).setVisibility(View.GONE);

        // Status 1 hides the status layout here and any other status gets its text from
        // CryptoUtils.getRecordStatusLabel. The visibility chosen here is overridden: the layout
        // is hidden at the next step and shown again before the per-code labels are applied.
        if (transaction.getRecordStatus() != 1) {
            HistoryViewHolder.getRecordStatusText(historyViewHolder).setText(CryptoUtils.getRecordStatusLabel(transaction.getRecordStatus(), context));
        } else {
            HistoryViewHolder.getRecordStatusLayout(historyViewHolder).setVisibility(View.GONE);
        }

        HistoryViewHolder.getReloadLayout(historyViewHolder).setVisibility(View.VISIBLE);


        // the transaction type is read but not used
        transaction.getTransactionType();
        // This hide is undone when the status layout is made visible again after the second total
        // is filled.
        HistoryViewHolder.getRecordStatusLayout(historyViewHolder).setVisibility(View.GONE);

        // The description written here is replaced two statements later by the account number, so
        // the account number is what the row ends up showing.
        HistoryViewHolder.getToNumberText(historyViewHolder).setText(transaction.getDescription());
        HistoryViewHolder.getBillAmountLabelText(historyViewHolder).setText(context.getString(R.string.amount));
        // This label is overwritten with R.string.fee once the fee text is set below.
        HistoryViewHolder.getFeesLabelText(historyViewHolder).setText(R.string.service_fee_default);

        // Rows are numbered from one: position 0 shows the recipient string followed by a space
        // and 1.
        HistoryViewHolder.getTypeText(historyViewHolder).setText(context.getString(R.string.recipient) + " " + (position + 1));
        HistoryViewHolder.getToNumberText(historyViewHolder).setText(transaction.getSmhAccountNumber());
        // The currency code is joined to the pattern and the amount is printed with two decimals.
        // Locale.ENGLISH keeps a dot as the decimal separator, so a code C and an amount of 12.5
        // give C 12.50. The bill amount below shows the same value in the same form.
        HistoryViewHolder.getTotalAmountText(historyViewHolder).setText(String.format(
                Locale.ENGLISH, transaction.getSmhCurrencyCode() + " %.2f", transaction.getSmhAmount()));
        HistoryViewHolder.getBillAmountText(historyViewHolder).setText(String.format(
                Locale.ENGLISH, transaction.getSmhCurrencyCode() + " %.2f", transaction.getSmhAmount()));

        // The raw fee is divided by 100.0 and printed to three places, so a fee of 250 with code C
        // shows as C 2.500.
        HistoryViewHolder.getFeesText(historyViewHolder).setText(String.format(
                Locale.ENGLISH, transaction.getSmhCurrencyCode() + " %.3f", transaction.getSmhFee() / 100.0));
        HistoryViewHolder.getFeesLabelText(historyViewHolder).setText(context.getString(R.string.fee));

        HistoryViewHolder.getNoteLayout(historyViewHolder).setVisibility(View.VISIBLE);

        // An empty note shows as a dash; reference, account name and bank name below follow the
        // same rule. Each getter must return a non-null string, because calling equalsIgnoreCase
        // on null throws NullPointerException.
        if (!transaction.getSmhNote().equalsIgnoreCase("")) {
            HistoryViewHolder.getNoteText(historyViewHolder).setText(transaction.getSmhNote());
        } else {
            HistoryViewHolder.getNoteText(historyViewHolder).setText("-");
        }

        if (!transaction.getSmhReference().equalsIgnoreCase("")) {
            HistoryViewHolder.getReferenceText(historyViewHolder).setText(transaction.getSmhReference());
        } else {
            HistoryViewHolder.getReferenceText(historyViewHolder).setText("-");
        }

        // The account name and bank name layouts are forced visible before their text is filled,
        // whatever an earlier bind left on the views.
        HistoryViewHolder.getAccountNameLayout(historyViewHolder).setVisibility(View.VISIBLE);
        if (!transaction.getSmhAccountName().equalsIgnoreCase("")) {
            HistoryViewHolder.getAccountNameText(historyViewHolder).setText(transaction.getSmhAccountName());
        } else {
            HistoryViewHolder.getAccountNameText(historyViewHolder).setText("-");
        }

        HistoryViewHolder.getBankNameLayout(historyViewHolder).setVisibility(View.VISIBLE);
        if (!transaction.getSmhBankName().equalsIgnoreCase("")) {
            HistoryViewHolder.getBankNameText(historyViewHolder).setText(transaction.getSmhBankName());
        } else {
            HistoryViewHolder.getBankNameText(historyViewHolder).setText("-");
        }

        // The rate layout stays hidden even though its text is filled on the next line.
        HistoryViewHolder.getRateOfferedLayout(historyViewHolder).setVisibility(View.GONE);

        // The offered rate is shown with the R.string.lkr prefix and the result of
        // CryptoUtils.formatAmount.
        HistoryViewHolder.getRateOfferedText(historyViewHolder).setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(transaction.getSmhRateOffered()));

        HistoryViewHolder.getLkrTotalText(historyViewHolder).setVisibility(View.VISIBLE);

        // The second total is the amount times the offered rate: an amount of 10 at a rate of 300
        // passes 3000 to CryptoUtils.formatAmount, which is shown after the R.string.lkr prefix.
        HistoryViewHolder.getLkrTotalText(historyViewHolder).setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(transaction.getSmhAmount() * transaction.getSmhRateOffered()));

        // Shown whatever the status, overriding both earlier hides, so every row ends with its
        // status layout visible.
        HistoryViewHolder.getRecordStatusLayout(historyViewHolder).setVisibility(View.VISIBLE);

        // Status codes map to labels: 0 transferred, 1 resent, 2 refunded, 3 failed, 4 pending.
        // Any other code keeps the text from getRecordStatusLabel set above.
        if (transaction.getRecordStatus() == 0) {
            HistoryViewHolder.getRecordStatusText(historyViewHolder).setText(context.getString(R.string.transferred));
        } else if (transaction.getRecordStatus() == 1) {
            HistoryViewHolder.getRecordStatusText(historyViewHolder).setText(context.getString(R.string.resent));
        } else if (transaction.getRecordStatus() == 2) {
            HistoryViewHolder.getRecordStatusText(historyViewHolder).setText(context.getString(R.string.refunded));
        } else if (transaction.getRecordStatus() == 3) {
            HistoryViewHolder.getRecordStatusText(historyViewHolder).setText(context.getString(R.string.failed));
        } else if (transaction.getRecordStatus() == 4) {
            HistoryViewHolder.getRecordStatusText(historyViewHolder).setText(context.getString(R.string.pending));
        }

        // The main date layout is hidden here and the in-app date layout was hidden at the start
        // of the bind, so both date texts are filled from getCreatedDate with the same pattern,
        // yet neither is on screen after this bind.
        HistoryViewHolder.getDateLayout(historyViewHolder).setVisibility(View.GONE);
        HistoryViewHolder.getDateText(historyViewHolder).setText(CryptoUtils.formatDate(transaction.getCreatedDate(), "dd-MM-yyyy hh:mm a"));
        HistoryViewHolder.getDateInAppText(historyViewHolder).setText(CryptoUtils.formatDate(transaction.getCreatedDate(), "dd-MM-yyyy hh:mm a"));
    }

    /**
     * Holds references to the card's sub-views, looked up once at creation; the adapter reaches
     * them only through the static accessors below, each taking the holder as its argument.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout moreLayout;
        private final LinearLayout reloadLayout;
        private final CustomFontTextView toNumberText;
        private final CustomFontTextView billAmountLabelText;
        private final CustomFontTextView billAmountText;
        private final CustomFontTextView feesLabelText;
        private final CustomFontTextView feesText;
        private final CustomFontTextView totalAmountText;
        private final CustomFontTextView referenceText;
        private final CustomFontTextView paymentOptionText;
        private final CustomFontTextView dateText;
        private final LinearLayout totalLayout;
        private final CustomFontTextView feesTypeText;
        private final CustomFontTextView typeText;
        private final LinearLayout feesOrDiscountLayout;
        private final LinearLayout feeLayout;
        private final RelativeLayout referenceLayout;
        private final LinearLayout dateLayout;

        private final CustomFontTextView viewMoreText;
        private final CustomFontTextView dateInAppText;
        private final LinearLayout dateInAppLayout;
        private final RelativeLayout recordStatusLayout;
        private final CustomFontTextView recordStatusText;
        private final CustomFontTextView lkrTotalText;
        private final LinearLayout rateOfferedLayout;
        private final CustomFontTextView rateOfferedText;

        private final LinearLayout noteLayout;
        private final CustomFontTextView noteText;
        private final CustomFontTextView accountNameText;
        private final LinearLayout accountNameLayout;
        private final CustomFontTextView bankNameText;
        private final LinearLayout bankNameLayout;


        /**
         * Every ID must exist in new_fmt_history_item. findViewById returns null for a missing ID,
         * and the matching accessor call during binding would then throw.
         */
        public HistoryViewHolder(View view) {
            super(view);

            moreLayout = view.findViewById(R.id.llMore);
            reloadLayout = view.findViewById(R.id.llReloadHistory);
            toNumberText = view.findViewById(R.id.tvToNumber);
            billAmountLabelText = view.findViewById(R.id.tvBillAmountLabel);
            billAmountText = view.findViewById(R.id.tvBillAmount);
            feesLabelText = view.findViewById(R.id.tvFeesLabel);
            feesText = view.findViewById(R.id.tvFees);
            totalAmountText = view.findViewById(R.id.tvTotalAmount);
            referenceText = view.findViewById(R.id.tvReference);
            paymentOptionText = view.findViewById(R.id.tvPaymentOption);
            dateText = view.findViewById(R.id.tvDate);
            totalLayout = view.findViewById(R.id.llTotal);
            feesTypeText = view.findViewById(R.id.tvFeesType);
            typeText = view.findViewById(R.id.tvType);
            feesOrDiscountLayout = view.findViewById(R.id.llFeeOrDiscount);
            feeLayout = view.findViewById(R.id.llAmount);
            referenceLayout = view.findViewById(R.id.llReferenceMain);
            dateLayout = view.findViewById(R.id.llDateMain);

            viewMoreText = view.findViewById(R.id.tvViewMore);
            dateInAppText = view.findViewById(R.id.tvDateInApp);
            dateInAppLayout = view.findViewById(R.id.llDateInApp);
            recordStatusLayout = view.findViewById(R.id.rlRecordStatus);
            recordStatusText = view.findViewById(R.id.tvRecordStatus);
            lkrTotalText = view.findViewById(R.id.tvLKRTotal);
            rateOfferedLayout = view.findViewById(R.id.llRateOffered);
            rateOfferedText = view.findViewById(R.id.tvRateOffered);

            noteLayout = view.findViewById(R.id.llNote);
            noteText = view.findViewById(R.id.tvNote);
            accountNameText = view.findViewById(R.id.tvAccountName);
            accountNameLayout = view.findViewById(R.id.llAccountName);
            bankNameText = view.findViewById(R.id.tvBankName);
            bankNameLayout = view.findViewById(R.id.llBankName);
        }

        static LinearLayout getAccountNameLayout(@NonNull HistoryViewHolder historyViewHolder) {
            return historyViewHolder.accountNameLayout;
        }

        static LinearLayout getFeeLayout(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.feeLayout;
        }

        static LinearLayout getBankNameLayout(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.bankNameLayout;
        }

        static LinearLayout getDateInAppLayout(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.dateInAppLayout;
        }

        static LinearLayout getDateLayout(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.dateLayout;
        }

        static LinearLayout getFeesOrDiscountLayout(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.feesOrDiscountLayout;
        }

        static LinearLayout getNoteLayout(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.noteLayout;
        }

        static LinearLayout getRateOfferedLayout(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.rateOfferedLayout;
        }


        /**
         * The reference and status containers are RelativeLayouts, unlike the LinearLayout
         * containers around them, so their accessors return that type.
         */
        static RelativeLayout getReferenceLayout(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.referenceLayout;
        }

        static LinearLayout getReloadLayout(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.reloadLayout;
        }

        static LinearLayout getTotalLayout(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.totalLayout;
        }


        static RelativeLayout getRecordStatusLayout(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.recordStatusLayout;
        }


        static CustomFontTextView getAccountNameText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.accountNameText;
        }

        static CustomFontTextView getBankNameText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.bankNameText;
        }

        static CustomFontTextView getBillAmountText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.billAmountText;
        }

        static CustomFontTextView getBillAmountLabelText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.billAmountLabelText;
        }

        static CustomFontTextView getDateText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.dateText;
        }

        static CustomFontTextView getDateInAppText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.dateInAppText;
        }

        static CustomFontTextView getFeesText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.feesText;
        }

        static CustomFontTextView getFeesLabelText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.feesLabelText;
        }


        static CustomFontTextView getLkrTotalText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.lkrTotalText;
        }

        static CustomFontTextView getNoteText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.noteText;
        }

        static CustomFontTextView getRateOfferedText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.rateOfferedText;
        }

        static CustomFontTextView getRecordStatusText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.recordStatusText;
        }

        static CustomFontTextView getReferenceText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.referenceText;
        }

        static CustomFontTextView getToNumberText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.toNumberText;
        }

        static CustomFontTextView getTotalAmountText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.totalAmountText;
        }

        static CustomFontTextView getTypeText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.typeText;
        }
    }
    /**
     * Declares no methods; setListener stores an instance of it.
     */
    public interface OnHistoryClickListener {
    }
}
