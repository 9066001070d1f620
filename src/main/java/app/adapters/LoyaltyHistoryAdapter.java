/*
 * Lists loyalty point history from TransactionRecord2 items. Each row shows a formatted date, a
 * whole-number point amount and the fixed reason "Rewarded points" on a white background. The list
 * comes from the constructor and can be extended by addItems or swapped by replaceItems, both of
 * which redraw. Holders are marked as not recyclable when bound, and the HistoryListener interface
 * declares no methods.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.config.CryptoUtils;
import app.model.TransactionCategory;
import app.model.TransactionRecord2;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.List;

public class LoyaltyHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface HistoryListener {
    }

    private static final String TAG = LoyaltyHistoryAdapter.class.getSimpleName();
    private HistoryListener listener;
    private final Context context;
    /**
     * The caller's list is kept as given. addItems calls addAll on it, so it must be non-null and
     * mutable.
     */
    private List<TransactionRecord2> items;
    private TransactionCategory dateFilter = null;

    public LoyaltyHistoryAdapter(Context context, List<TransactionRecord2> items, int layoutId) {
        this.context = context;
        this.items = items;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(com.zenvinix.mobile.R.layout.item_loyalty_points_history, parent, false);
        return new HistoryViewHolder(v);
    }

    /**
     * Adds to whatever list is current, including one that was handed to replaceItems.
     */
    public void addItems(List<TransactionRecord2> list) {
        this.items.addAll(list);
        notifyDataSetChanged();
    }

    public void replaceItems(List<TransactionRecord2> list) {
        this.items = list;
        notifyDataSetChanged();
    }

    public void setListener(HistoryListener listener) {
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

        // A holder marked not recyclable is not reused by RecyclerView for another row.
        holder.setIsRecyclable(false);

        final HistoryViewHolder itemHolder = (HistoryViewHolder) holder;;

        TransactionRecord2 info = (TransactionRecord2) items.get(position);

        HistoryViewHolder.getDateText(itemHolder).setText(CryptoUtils.formatDate(info.getCreatedDate(), "dd-MM-yyyy hh:mm a"));
        // "%.0f" rounds half up to a whole number in the default locale, so 12.5 shows as "13 Pts"
        // and 12.4 as "12 Pts".
        HistoryViewHolder.getAmountText(itemHolder).setText(String.format("%.0f", info.getAmountInPoints())+ " Pts");
        HistoryViewHolder.getReasonText(itemHolder).setText("Rewarded points");

        int rowParity = position % 2;
        int backgroundColor = R.color.colorWhite;
        // getColor turns the color resource id into an actual color value; passing the id itself
        // would be read as a color.
        HistoryViewHolder.getContainer(itemHolder).setBackgroundColor(context.getResources().getColor(backgroundColor));
    }


    /**
     * Looks up its four views once; the static getters let the adapter reach them.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder {

        static LinearLayout getContainer(HistoryViewHolder holder) {
            return holder.container;
        }

        static CustomFontTextView getAmountText(HistoryViewHolder holder) {
            return holder.amountText;
        }

        static CustomFontTextView getDateText(HistoryViewHolder holder) {
            return holder.dateText;
        }

        static CustomFontTextView getReasonText(HistoryViewHolder holder) {
            return holder.reasonText;
        }

        private final CustomFontTextView dateText;
        private final CustomFontTextView amountText;
        private final CustomFontTextView reasonText;
        private final LinearLayout container;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.tvDate);
            amountText = itemView.findViewById(R.id.tvAmount);
            container = itemView.findViewById(R.id.llMain);
            reasonText = itemView.findViewById(R.id.tvReason);
        }
    }

}
