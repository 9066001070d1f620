/*
 * Renders a history of fund transfers as RecyclerView rows: masked destination and source
 * accounts, reference, formatted date, amount with a currency label, payee name, a status label
 * and a transfer type label. onBindViewHolder maps the numeric record status, destination type and
 * source type onto string resources and layout visibility. Rows are marked non-recyclable on every
 * bind, so each bound position keeps its own holder. The list comes from the constructor and is
 * then grown by addItems or swapped by setItems, both of which redraw all rows.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.CryptoUtils;
import app.model.TransferRecord2;

import java.util.List;

public class FundTransferAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = FundTransferAdapter.class.getSimpleName();

    private final Context context;
    private final int statusPending = 1;
    private final int statusFailed = -1;
    private final int statusCompleted = 2;
    private final int statusRefunded = 0;
    /**
     * Held by reference: addItems mutates it and setItems replaces it.
     */
    private List<TransferRecord2> items;
    private FundTransferListener listener;

    // data is passed into the constructor
    public FundTransferAdapter(Context context, List<TransferRecord2> data, int pageNumber) {

        this.context = context;
        this.items = data;
    }

    /**
     * Appends to the current list in place, so the list in use must accept addAll. Every row is
     * then redrawn.
     */
    public void addItems(List<TransferRecord2> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    // inflates the cell layout from xml when needed
    @Override
    public FundTransferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_fund_transfer, parent, false);

        return new FundTransferViewHolder(view);
    }

    /**
     * Swaps in the given list by reference and redraws. Later changes the caller makes to that
     * list show up after the next notify.
     */
    public void setItems(List<TransferRecord2> transactions) {
        this.items = transactions;
        notifyDataSetChanged();
    }

    public void setListener(FundTransferListener itemClickListener) {
        this.listener = itemClickListener;
    }

    // total number of cells
    @Override
    public int getItemCount() {
        return items.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class FundTransferViewHolder extends RecyclerView.ViewHolder {

        private final CustomFontTextView nameText;
        private final CustomFontTextView statusText;
        private final CustomFontTextView totalAmountText;
        private final CustomFontTextView dateText;
        private final CustomFontTextView accountNumberText;
        private final CustomFontTextView toNumberText;
        private final CustomFontTextView referenceText;
        private final CustomFontTextView typeText;
        private final LinearLayout typeLayout;
        private final CustomFontTextView yourReferenceText;
        private final LinearLayout yourReferenceLayout;
        private final LinearLayout nameLayout;

        public FundTransferViewHolder(View itemView) {
            super(itemView);
            toNumberText = itemView.findViewById(R.id.tvToNumber);
            totalAmountText = itemView.findViewById(R.id.tvTotalAmount);
            nameText = itemView.findViewById(R.id.tvName);
            statusText = itemView.findViewById(R.id.tvStatus);
            dateText = itemView.findViewById(R.id.tvDate);
            accountNumberText = itemView.findViewById(R.id.tvYourAccountNumber);
            typeText = itemView.findViewById(R.id.tvType);
            typeLayout = itemView.findViewById(R.id.llType);
            nameLayout = itemView.findViewById(R.id.llName);
            referenceText = itemView.findViewById(R.id.tvReference);
            yourReferenceText = itemView.findViewById(R.id.tvYourReference);
            yourReferenceLayout = itemView.findViewById(R.id.llYourReference);
        }
    }

    @Override
    public long getItemId(int position) {
        // Keeps the adapter default, so every position reports NO_ID.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder fholder, final int fpos) {
        // With recycling turned off, a holder is never handed to another position. Fields the
        // branches below leave unset, such as the status text for an unknown code, therefore keep
        // what the layout was inflated with.
        fholder.setIsRecyclable(false);

        final FundTransferViewHolder holder = (FundTransferViewHolder) fholder;

        final TransferRecord2 item = items.get(fpos);
        // The destination number is masked without a null check, while the source number below is
        // checked for null first.
        holder.toNumberText.setText("****" + CryptoUtils.lastCharacters(item.getToAccountNumber(), 4));
        if (item.getFromAccountNumber() != null) {
            holder.accountNumberText.setText("****" + CryptoUtils.lastCharacters(item.getFromAccountNumber(), 4));
        } else {
            holder.accountNumberText.setText("");
        }

        holder.referenceText.setText(item.getReference());
        // getDate must hold a whole number in text form that fits a long, or Long.parseLong throws
        // NumberFormatException and the bind fails. The parsed value goes to
        // CryptoUtils.formatDate with a day-month-year, 12-hour pattern.
        holder.dateText.setText(CryptoUtils.formatDate(Long.parseLong(item.getDate()), "dd-MM-yyyy hh:mm a"));
        // Formats the amount to two decimal places in the default locale, so 1500.5 becomes
        // "1500.50" after the currency label and a space. The decimal separator can vary by
        // locale.
        holder.totalAmountText.setText(context.getString(R.string.lkr) + " " + String.format("%.2f", item.getAmount()));
        holder.nameText.setText(item.getPayeeName());
        // Status codes map as follows: 1 is pending approval, -1 failed, 2 completed and 0
        // refunded. Any other code leaves the status text unchanged.
        if (item.getRecordStatus() == 1) {
            holder.statusText.setText(context.getString(R.string.loan_pending_approval));
        } else if (item.getRecordStatus() == -1) {
            holder.statusText.setText(context.getString(R.string.money_transfer_failed));
        } else if (item.getRecordStatus() == 2) {
            holder.statusText.setText(context.getString(R.string.loan_completed));
        } else if (item.getRecordStatus() == 0) {
            holder.statusText.setText(context.getString(R.string.refunded));
        }

        // Destination type 4 shows the payee name and the user's own reference. Types 1 to 3 set
        // the type label, and 2 and 3 also hide the name row. Any other type shows the name but
        // sets no type label. Every type except 4 hides the own-reference row.
        if (item.getToType() == 4) {
            holder.nameLayout.setVisibility(View.VISIBLE);
            holder.typeText.setText(context.getString(R.string.bank_to_bank));
            holder.yourReferenceLayout.setVisibility(View.VISIBLE);
            holder.yourReferenceText.setText(item.getUserReference());
        } else {
            if (item.getToType() == 1) {
                holder.nameLayout.setVisibility(View.VISIBLE);
                holder.typeText.setText(context.getString(R.string.credit_card));
            } else if (item.getToType() == 2) {
                holder.nameLayout.setVisibility(View.GONE);
                holder.typeText.setText(context.getString(R.string.ez_cash));
            } else if (item.getToType() == 3) {
                holder.nameLayout.setVisibility(View.GONE);
                holder.typeText.setText(context.getString(R.string.m_cash));
            } else {
                holder.nameLayout.setVisibility(View.VISIBLE);
            }
            holder.yourReferenceLayout.setVisibility(View.GONE);
        }

        // Holds the masked source number, or an empty string when there is none. The branches
        // below overwrite whatever the earlier null check put into the source field.
        String number = "";
        if (item.getFromAccountNumber() != null) {
            number = "****" + CryptoUtils.lastCharacters(item.getFromAccountNumber(), 4);
        }

        // Only source type 2 differs, showing the refunded points label instead of a number. Types
        // 1, 3 and any other value show the masked number or empty text.
        if (item.getFromType() == 3) {
            holder.accountNumberText.setText(number);
        } else if (item.getFromType() == 1) {
            holder.accountNumberText.setText(number);
        } else if (item.getFromType() == 2) {
            holder.accountNumberText.setText(context.getString(R.string.refunded_money_transfer_points));
        } else {
            holder.accountNumberText.setText(number);
        }
    }

    public interface FundTransferListener {
    }
}
