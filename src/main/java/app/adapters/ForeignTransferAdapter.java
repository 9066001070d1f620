/*
 * Renders a read-only confirmation list of foreign transfers from
 * item_foreign_fund_transfer_confirmation rows. Each row shows the amount in the selected card's
 * currency (USD when none is set) and its LKR equivalent from the exchange rate. It also shows the
 * recipient, bank, account, note and the card number as the source. setExchangeRate,
 * setRequesterNote and the public currency field do not notify, so they must be set before
 * setTransfers, whose notifyDataSetChanged triggers binding. Until setTransfers runs the item
 * count is 0 and nothing binds.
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

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.model.Bank;
import app.model.ExchangeRate;
import app.model.PaymentCard;
import app.model.TransferAccount;

import java.util.ArrayList;
import java.util.Locale;

public class ForeignTransferAdapter extends RecyclerView.Adapter<ForeignTransferAdapter.ForeignTransferViewHolder> {

    private static final String TAG = ForeignTransferAdapter.class.getSimpleName();
    /**
     * Null until setTransfers is called; getItemCount reports 0 meanwhile.
     */
    private ArrayList<TransferAccount> transfers;
    Context context;
    /**
     * Public and read at bind time. When null, amounts are labelled USD and the source text is
     * left untouched.
     */
    public PaymentCard currency;
    private ExchangeRate exchangeRate;
    protected SharedPreferences prefs;
    private ForeignTransferListener listener;
    public double totalAmount = 0;
    public int position = 0;
    public String note = "";
    public Bank selectedBank = null;
    /**
     * An empty string means no requester note. Any non-empty value hides the To and mobile-number
     * sections on every row and shows that row's transfer reference.
     */
    private String requesterNote = "";


    public interface ForeignTransferListener {
    }

    public ForeignTransferAdapter(Context context) {
        this.context = context;

    }


    @Override
    public void onBindViewHolder(final ForeignTransferViewHolder holder, int position) {
        prefs = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

        final TransferAccount transfer = transfers.get(position);

        // Only whether the note is empty is checked. The note's own text is never displayed, since
        // rows show each transfer's reference instead.
        if (!requesterNote.equalsIgnoreCase("")) {
            holder.getToLayout().setVisibility(View.GONE);
            holder.getMobileNumberLayout().setVisibility(View.GONE);
            holder.getRequesterNoteLayout().setVisibility(View.VISIBLE);
            holder.getRequesterNoteText().setText(transfer.getReference());
        } else {
            holder.getRequesterNoteLayout().setVisibility(View.GONE);
        }
        holder.getAccountNumberText().setText(transfer.getSubtitle());
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale. For
        // example, code EUR and amount 12.5 give "EUR 12.50".
        holder.getAmountText().setText(String.format(Locale.ENGLISH, (currency != null ? currency.getCurrencyCode() : "USD") + " %.2f", transfer.getAmount()));
        holder.getRecipientNameText().setText(transfer.getTitle());
        holder.getBankNameText().setText(transfer.getType().getBankName());
        // The LKR figure is amount times exchangeRate.getLkrAmount(); for example 12.5 × 300 =
        // 3750, passed through CryptoUtils.formatAmount and put in parentheses after the lkr
        // label. exchangeRate must be set before any row binds.
        holder.getLkrAmountText().setText("(" + context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(transfer.getAmount() * exchangeRate.getLkrAmount()) + ")");
        if (currency != null) {
            holder.getFromText().setText(currency.getCardNumber());
        }
        // The mobile-number field is filled from the transfer's status value.
        holder.getMobileNumberText().setText(transfer.getStatus());

        // An empty note is shown as "-" so the field never looks blank. getDate must not return
        // null.
        boolean isEmpty = transfer.getDate().equalsIgnoreCase("");
        holder.getNoteText().setText(!isEmpty ? transfer.getDate() : "-");

    }

    @Override
    public ForeignTransferViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_foreign_fund_transfer_confirmation, viewGroup, false);
        return new ForeignTransferViewHolder(v);
    }

    /**
     * Anything that is not an ArrayList throws ClassCastException here. The element type is not
     * checked until onBindViewHolder reads each entry.
     */
    public void setTransfers(Object transfers) {
        this.transfers = (ArrayList<TransferAccount>) transfers;
        notifyDataSetChanged();
    }

    /**
     * Does not refresh rows, so it must be called before setTransfers.
     */
    public void setExchangeRate(ExchangeRate exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public void setListener(ForeignTransferListener listener) {
        this.listener = listener;
    }

    /**
     * Does not refresh rows, so it must be called before setTransfers for the note layout to
     * apply.
     */
    public void setRequesterNote(String requesterNote) {
        this.requesterNote = requesterNote;
    }

    @Override
    public int getItemCount() {
        return transfers != null ? transfers.size() : 0;
    }

    /**
     * The outer adapter can call these private getters because Java lets an enclosing class reach
     * private members of its inner classes.
     */
    public class ForeignTransferViewHolder extends RecyclerView.ViewHolder {

        private final CustomFontTextView requesterNoteText;
        private final LinearLayout requesterNoteLayout;
        private final LinearLayout mobileNumberLayout;
        private final LinearLayout toLayout;
        private final CustomFontTextView accountNumberText;
        private final CustomFontTextView amountText;
        private final CustomFontTextView bankNameText;
        private final CustomFontTextView fromText;
        private final CustomFontTextView mobileNumberText;
        private final CustomFontTextView accountNameText;
        private final CustomFontTextView noteText;
        private final LinearLayout noteLayout;
        private final CustomFontTextView lkrAmountText;
        private final CustomFontTextView recipientNameText;


        public ForeignTransferViewHolder(View v) {
            super(v);
            requesterNoteText = v.findViewById(R.id.tvRequestersNote);
            requesterNoteLayout = v.findViewById(R.id.llRequestersNote);
            mobileNumberLayout = v.findViewById(R.id.llMobileNumber);
            toLayout = v.findViewById(R.id.llTo);
            accountNumberText = v.findViewById(R.id.tvAccountNumber);
            amountText = v.findViewById(R.id.tvAmount);
            bankNameText = v.findViewById(R.id.tvBankName);
            fromText = v.findViewById(R.id.tvFrom);
            mobileNumberText = v.findViewById(R.id.tvMobileNumber);
            accountNameText = v.findViewById(R.id.tvAccountName);
            noteText = v.findViewById(R.id.tvNote);
            noteLayout = v.findViewById(R.id.llNote);
            lkrAmountText = v.findViewById(R.id.tvLKRAmount);
            recipientNameText = v.findViewById(R.id.tvRecipientName);

        }

        private LinearLayout getMobileNumberLayout() {
            return mobileNumberLayout;
        }

        private LinearLayout getRequesterNoteLayout() {
            return requesterNoteLayout;
        }

        private LinearLayout getToLayout() {
            return toLayout;
        }

        private CustomFontTextView getAccountNumberText() {
            return accountNumberText;
        }

        private CustomFontTextView getAmountText() {
            return amountText;
        }

        private CustomFontTextView getBankNameText() {
            return bankNameText;
        }

        private CustomFontTextView getFromText() {
            return fromText;
        }

        private CustomFontTextView getLkrAmountText() {
            return lkrAmountText;
        }

        private CustomFontTextView getMobileNumberText() {
            return mobileNumberText;
        }

        private CustomFontTextView getNoteText() {
            return noteText;
        }

        private CustomFontTextView getRecipientNameText() {
            return recipientNameText;
        }

        private CustomFontTextView getRequesterNoteText() {
            return requesterNoteText;
        }
    }

}
