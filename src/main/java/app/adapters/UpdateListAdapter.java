/*
 * Shows a single-choice list of banks as radio buttons labelled with the bank names. A tap stores
 * the tapped bank as the selection, redraws every row so that only that bank's button stays
 * checked, and then passes the bank to the ItemClickListener. The selection lives only in the
 * adapter and starts empty, so no row is checked before the first tap.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Bank;

import com.zenvinix.mobile.R;

import java.util.List;

public class UpdateListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(Bank item);
    }

    private static final String TAG = UpdateListAdapter.class.getSimpleName();
    private ItemClickListener listener;
    /**
     * Compared by reference, so a bank counts as selected only while it is the same object as in
     * the list. replaceItems does not clear it, and a new list with new objects shows nothing
     * checked.
     */
    private Bank selectedBank;
    private final Context context;
    private List<Bank> items;

    public UpdateListAdapter(Context context, List<Bank> items) {
        this.context = context;
        // The caller's list is kept as given and must not be null, because getItemCount calls size
        // on it.
        this.items = items;
    }

    @Override
    public HeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(com.zenvinix.mobile.R.layout.item_update_with_list, parent, false);
        return new HeaderViewHolder(v);
    }

    public void replaceItems(List<Bank> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        final HeaderViewHolder itemHolder = (HeaderViewHolder) holder;;

        final Bank bank = items.get(position);

        // Radio checked state is set from the selected bank, so a recycled row does not keep
        // the checked state of whatever it showed before.
        HeaderViewHolder.getRadioButton(itemHolder).setText(bank.getBankName());
        HeaderViewHolder.getRadioButton(itemHolder).setChecked(bank == selectedBank);
        HeaderViewHolder.getRadioButton(itemHolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is stored before the redraw, so the rebind checks only this bank
                // and unchecks the one chosen before.
                selectedBank = bank;
                notifyDataSetChanged();
                // The listener is called after the redraw is requested and must be set before any
                // tap.
                listener.onItemClick(bank);
            }
        });
    }


    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        static AppCompatRadioButton getRadioButton(HeaderViewHolder holder) {
            return holder.radioButton;
        }

        private final AppCompatRadioButton radioButton;
        private final LinearLayout headerBackground;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerBackground = itemView.findViewById(R.id.llHeaderBackground);
            radioButton = itemView.findViewById(com.facebook.applinks.R.id.title);
        }
    }
}
