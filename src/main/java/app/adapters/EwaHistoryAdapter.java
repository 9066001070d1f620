/*
 * Lists EWA history entries, one row each. A row shows the amount and the fee in the currency
 * string with no decimals, then the paid-on date formatted as dd-MM-yyyy, then a status icon.
 * setItems replaces the list and rebinds every row. addItems appends to the current list without
 * notifying, so the caller must refresh after appending. Both items and the fee pattern are
 * formatted with Locale.ENGLISH, so digits stay the same whatever the device locale.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

import app.config.CryptoUtils;
import app.data.EwaHistoryItem;

/**
 * This class represents the adapter class of the EWA History item.
 */
public class EwaHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<EwaHistoryItem> items = new ArrayList<>();
    private final Context context;
    private EwaHistoryListener listener;
    private final FragmentManager fragmentManager;
    private static final String TAG = EwaHistoryAdapter.class.getSimpleName();
    private final int mode;
    private boolean isSelectable = false;

    private JSONArray extras = new JSONArray();

    public EwaHistoryAdapter(Context context, int mode) {
        this.context = context;
        this.mode = mode;
        // The context must be an AppCompatActivity, or this cast throws ClassCastException.
        this.fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
    }

    public void addItems(ArrayList<EwaHistoryItem> items) {
        // Appends into the list stored by setItems, which is the caller's own list, so that list
        // grows too.
        this.items.addAll(items);
    }

    @Override
    public EwaHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ewa_history_item, parent, false);

        return new EwaHistoryViewHolder(itemView);
    }

    public void setItems(ArrayList<EwaHistoryItem> items) {
        // Stores the caller's list itself, not a copy.
        this.items = items;
        notifyDataSetChanged();
    }

    public void setListener(EwaHistoryListener listener) {
        this.listener = listener;
    }

    public interface EwaHistoryListener {
    }

    /**
     * This class represents the EWA history view holder.
     */
    public class EwaHistoryViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView dateText;
        CustomFontTextView amountText;
        CustomFontTextView feeText;
        AppCompatImageView statusImage;

        public EwaHistoryViewHolder(@NonNull View itemView) {
            super(itemView);

            this.amountText = itemView.findViewById(R.id.tvAmount);
            this.feeText = itemView.findViewById(R.id.tvFee);
            this.dateText = itemView.findViewById(R.id.tvDate);
            this.statusImage = itemView.findViewById(R.id.ivStatus);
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
        EwaHistoryViewHolder h = (EwaHistoryViewHolder) holder;
        EwaHistoryItem items = this.items.get(position);

        // Populate item data
        String formattedAmount = String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.0f", items.getAmount());
        // The fee text is built as a pattern with its own placeholder and formatted in the next
        // statement. Java's %.0f rounds half up, so amount 1500.5 and fee 49.5 give "<lkr> 1501
        // (<fee> <lkr> 50)".
        String formattedFee = "(" + context.getString(R.string.fee) + " " + context.getString(R.string.lkr) + " %.0f)";

        h.amountText.setText(formattedAmount + " " + String.format(Locale.ENGLISH, formattedFee, items.getFee()));
        // The paid-on prefix and date are joined with a single space, for example "<paid_on>
        // 05-03-2024" for the pattern dd-MM-yyyy.
        h.dateText.setText(context.getString(R.string.paid_on) + " " + CryptoUtils.formatDate(items.getDate(), "dd-MM-yyyy"));

        String status = items.getStatus();

        // Every row gets the same verified icon.
        h.statusImage.setImageDrawable(context.getDrawable(R.drawable.ic_new_verified));
    }
}
