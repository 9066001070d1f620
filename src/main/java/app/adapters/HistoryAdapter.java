/*
 * Shows top-up history items as rows in one of two forms, chosen by the item's type: 2 for a
 * deposit and 1 for a purchase. The list is set at construction or by setTransactions, which
 * replaces it, and addTransactions appends to the list currently held. Each of the two methods
 * triggers a full redraw. formatDate turns a millisecond timestamp into the date text shown on
 * each row.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.model.TopupHistoryItem;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = HistoryAdapter.class.getSimpleName();
    private final Context context;
    private List<TopupHistoryItem> transactions;

    public HistoryAdapter(Context context, List<TopupHistoryItem> transactions) {
        this.context = context;
        this.transactions = transactions;
    }

    /*
    Takes a timestamp and returns a formatted date string
     */
    public static String formatDate(long timestamp) {
        Date currentDate = new Date();
        currentDate.setTime(timestamp);
        // Uses the device's default locale and time zone. The pattern gives a short weekday name,
        // day-month-year, 24-hour time and a trailing space, and three y letters still print the
        // full year.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, dd-MM-yyy HH:mm ");
        return simpleDateFormat.format(currentDate);
    }

    public void addTransactions(List<TopupHistoryItem> items) {
        // Appends into whichever list was passed in last, so the caller's own list grows too.
        transactions.addAll(items);
        notifyDataSetChanged();
    }


    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_history_adaptor_item, parent, false);
        return new HistoryViewHolder(listItem);
    }

    public void setTransactions(List<TopupHistoryItem> transactions) {
        this.transactions = transactions;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

        final HistoryViewHolder vh = (HistoryViewHolder) holder;
        TopupHistoryItem item = transactions.get(position);
        // Deposits show the mobile number with "-****" added and make the extra line visible,
        // while purchases hide that line. Each branch sets the visibility itself because holders
        // are reused between rows.
        if (item.getType() == 2) {//Deposits
            vh.requestedByView.setText("ID: " + item.getReference());
            vh.pointsView.setText("Rs " + item.getAmount());
            vh.pointsView.setTextColor(context.getResources().getColor(R.color.colorGreen));
            String topupNumber = item.getMobileNumber() + "-****";
            vh.topUpDateView.setText(topupNumber);
            vh.topUpDateView.setVisibility(View.VISIBLE);
            vh.dateView.setText("Top up on " + formatDate(item.getTimestamp()));
        } else if (item.getType() == 1) {//Purchases
            vh.topUpDateView.setVisibility(View.GONE);
            item.getStatus();
            vh.requestedByView.setText(item.getDescription());
            // Purchases show the amount with a leading minus in red, and deposits show it without
            // one in green.
            vh.pointsView.setText("Rs -" + item.getAmount());
            vh.pointsView.setTextColor(context.getResources().getColor(R.color.colorRed));
            vh.dateView.setText("Paid on " + formatDate(item.getTimestamp()));
        }
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView requestedByView;
        TextView pointsView;
        TextView dateView;
        TextView topUpDateView;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            this.requestedByView = itemView.findViewById(R.id.requestedByTv);
            this.pointsView = itemView.findViewById(R.id.points_tv);
            this.dateView = itemView.findViewById(R.id.dateTv);
            this.topUpDateView = itemView.findViewById(R.id.topUpDateTv);
        }
    }
}
