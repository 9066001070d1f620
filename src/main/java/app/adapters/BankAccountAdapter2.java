/*
 * Lists the bank account details held by payment cards in a RecyclerView, one row per card with a
 * masked account number, the bank name and a display name. Delete and share taps on a row go to a
 * BankAccountActionListener. The constructor keeps the caller's list by reference, so addItems
 * grows that same list and then redraws every row. A listener has to be set through
 * setActionListener before any delete or share area is tapped, because the click handlers call it
 * directly.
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
import app.model.PaymentCard;

import java.util.ArrayList;
import java.util.List;

public class BankAccountAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = BankAccountAdapter2.class.getSimpleName();

    private final Context context;
    /**
     * Not final because clearItems replaces it. Until then it is the list object passed to the
     * constructor, so changes the caller makes to that list show up here after the next notify.
     */
    private List<PaymentCard> items;
    private BankAccountActionListener actionListener;

    // data is passed into the constructor
    public BankAccountAdapter2(Context context, List<PaymentCard> data) {

        this.context = context;
        this.items = data;
    }

    /**
     * Appends to the current list in place, so that list must support addAll. notifyDataSetChanged
     * then rebinds every row, not only the new ones.
     */
    public void addItems(List<PaymentCard> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Points the adapter at a new empty list instead of clearing the old one, so the caller's list
     * is left unchanged. No change notification is sent, so getItemCount reports 0 at once but
     * rows already on screen stay until the adapter is next notified.
     */
    public void clearItems() {
        items = new ArrayList<>();
    }

    public PaymentCard getItem(int position) {
        return items.get(position);
    }

    // inflates the cell layout from xml when needed
    @Override
    public BankAccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_receive_money_bank_accounts, parent, false);

        return new BankAccountViewHolder(view);
    }

    public void setActionListener(BankAccountActionListener itemClickListener) {
        this.actionListener = itemClickListener;
    }

    // total number of cells
    @Override
    public int getItemCount() {
        return items.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class BankAccountViewHolder extends RecyclerView.ViewHolder {

        private final CustomFontTextView accountNumberText;
        private final CustomFontTextView bankBranchText;
        private final LinearLayout deleteLayout;
        private final LinearLayout shareLayout;
        private final CustomFontTextView displayNameText;

        public BankAccountViewHolder(View itemView) {
            super(itemView);
            accountNumberText = itemView.findViewById(R.id.tvAccountNumber);
            bankBranchText = itemView.findViewById(R.id.tvBankBranch);
            deleteLayout = itemView.findViewById(R.id.llDelete);
            shareLayout = itemView.findViewById(R.id.llShare);
            displayNameText = itemView.findViewById(R.id.tvDisplayName);
        }
    }

    @Override
    public long getItemId(int position) {
        // Defers to RecyclerView's default, which reports NO_ID for every position.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder fholder, final int fpos) {
        final BankAccountViewHolder holder = (BankAccountViewHolder) fholder;

        final PaymentCard item = items.get(fpos);
        // Shows four asterisks followed by the value CryptoUtils.lastCharacters returns for a
        // count of 4, so the full account number is not written into the row.
        holder.accountNumberText.setText("****" + CryptoUtils.lastCharacters(item.getAccountDetails().getAccountNumber(), 4));
        holder.bankBranchText.setText(item.getAccountDetails().getBankName());
        holder.displayNameText.setText(item.getAccountDetails().getReceiveMoneyDisplayName());

        // Each bind attaches new listeners that capture this row's card, so a reused holder
        // reports the card it was last bound to.
        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                actionListener.onDeleteClick(item);
            }
        });

        holder.shareLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                actionListener.onShareClick(item);
            }
        });
    }

    // receives delete and share clicks for an account
    public interface BankAccountActionListener {
        void onDeleteClick(PaymentCard item);

        void onShareClick(PaymentCard item);
    }
}
