/*
 * Shows refunded cash transfers, one per row, with the push account number and bank name as the
 * title and a two-decimal amount. replaceItems swaps the list and redraws. setSelectedItem records
 * the chosen transfer, and each bind checks the radio button whose transfer id equals that item's
 * id. setSelectedItem does not redraw, so the radio buttons change only at the next bind. The redo
 * area on each row passes its transfer and position to the SelectionListener.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.model.CashTransfer;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.Locale;

public class RefundedTransferAdapter extends RecyclerView.Adapter<RefundedTransferAdapter.TransferViewHolder> {

    public interface SelectionListener {
        void onItemSelected(CashTransfer transfer, int position);
    }

    private static final String TAG = RefundedTransferAdapter.class.getSimpleName();
    private SelectionListener listener;
    Context context;
    protected SharedPreferences preferences;
    private ArrayList<CashTransfer> items;
    public double amount = 0;
    public int selectedIndex = 0;
    public String selectedReference = "";
    /**
     * Public, and also set through setSelectedItem; null means no row is checked.
     */
    public CashTransfer selectedItem = null;

    public RefundedTransferAdapter(Context context) {
        this.context = context;
    }

    @Override
    public TransferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mt_refunded_transfer, parent, false);
        return new TransferViewHolder(v);
    }

    public void replaceItems(ArrayList<CashTransfer> list) {
        this.items = list;
        notifyDataSetChanged();
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setSelectedItem(CashTransfer selectedItem) {
        this.selectedItem = selectedItem;
    }

    @Override
    public int getItemCount() {
        // The list is null until replaceItems is first called, and the count is 0 until then.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(final TransferViewHolder holder, final int position) {

        preferences = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        final CashTransfer transfer = items.get(position);

        Log.d(TAG, "FMT resend: " + transfer.getToAccountNumber());

        // For account "1234" at bank "X" the title reads "1234 (X)". getBankInfo must return a
        // non-null value for every transfer.
        TransferViewHolder.getTitleText(holder).setText(transfer.getPushAccountNumber() + " (" + transfer.getBankInfo().getBankName() + ")");
        // Locale.ENGLISH keeps the decimal point a dot whatever the device locale, so 1500 becomes
        // the lkr string followed by " 1500.00". The lkr string becomes part of the format
        // pattern, so a % inside it would be read as a format specifier.
        TransferViewHolder.getNumberText(holder).setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f", (transfer.getAmount())));
        TransferViewHolder.getRedoButton(holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemSelected(transfer, position);
            }
        });

        // Matches rows by id, not by object, so a selected transfer taken from another list still
        // checks the row with the same id. Setting both branches clears the check on recycled
        // rows.
        if (selectedItem!=null && selectedItem.getId() == transfer.getId()) {
            TransferViewHolder.getRadioButton(holder).setChecked(true);
        }else{
            TransferViewHolder.getRadioButton(holder).setChecked(false);
        }
    }

    /**
     * Static, so it holds no reference to the adapter; the static getters give the adapter access
     * to its views.
     */
    public static class TransferViewHolder extends RecyclerView.ViewHolder {

        private RadioButton radioButton;
        private final CustomFontTextView titleText;
        private LinearLayout container;
        private final CustomFontTextView numberText;
        private LinearLayout redoButton;

        public TransferViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tvTitle);
            radioButton = itemView.findViewById(R.id.rbSelection);
            numberText = itemView.findViewById(R.id.tvNumber);
            container = itemView.findViewById(R.id.llMain);
            redoButton = itemView.findViewById(R.id.llRedo);
        }

        static LinearLayout getRedoButton(TransferViewHolder holder) {
            return holder.redoButton;
        }

        static RadioButton getRadioButton(TransferViewHolder holder) {
            return holder.radioButton;
        }

        static CustomFontTextView getNumberText(TransferViewHolder holder) {
            return holder.numberText;
        }

        static CustomFontTextView getTitleText(TransferViewHolder holder) {
            return holder.titleText;
        }
    }
}
