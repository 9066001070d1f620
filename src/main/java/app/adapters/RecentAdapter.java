/*
 * Binds TransactionRecord items to dashboard rows that show a date label, a name, an account
 * number and a title chosen from the transaction type. Taps go to
 * OnRecentActionListener.onItemClicked with the row's record. SMH payment rows are the exception:
 * they stay dimmed and disabled unless the isSMHEnabled preference is true. The adapter is also
 * each row's context-menu listener, so building a context menu for a row calls onRemoveRequested
 * without saying which row. setListener must be called before rows are tapped or long pressed,
 * because the handlers call the listener directly.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.model.TransactionRecord;

import java.util.ArrayList;
import java.util.List;

public class RecentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        View.OnClickListener, View.OnCreateContextMenuListener {

    private static final String TAG = RecentAdapter.class.getSimpleName();
    /**
     * Held by reference. setItems swaps in a new list and notifies, while clear swaps in an empty
     * list without notifying.
     */
    private List<TransactionRecord> items;
    private OnRecentActionListener listener;
    private final Context context;

    public interface OnRecentActionListener {
        void onItemClicked(TransactionRecord item);
        void onRemoveRequested();
    }

    public RecentAdapter(Context context, List<TransactionRecord> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dashboard_recent, parent, false);
        return new RecentViewHolder(v);
    }

    public void clear() {
        this.items = new ArrayList<>();
    }

    public class RecentViewHolder extends RecyclerView.ViewHolder {

        CustomFontTextView titleView;
        CustomFontTextView nameView;
        RelativeLayout rowLayout;
        CustomFontTextView dateView;
        CustomFontTextView accountNumberView;

        public RecentViewHolder(View itemView) {
            super(itemView);

            this.rowLayout = itemView.findViewById(R.id.rlRedo);
            this.titleView = itemView.findViewById(R.id.tvTitle);
            this.nameView = itemView.findViewById(R.id.tvName);
            this.dateView = itemView.findViewById(R.id.tvDate);
            this.accountNumberView = itemView.findViewById(R.id.tvAccountNumber);
        }
    }

    public void setItems(List<TransactionRecord>items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Called whenever a context menu is built for a row. No menu items are added here, and the
        // listener receives no record or position.
        listener.onRemoveRequested();
    }

    @Override
    public long getItemId(int position) {
        // RecyclerView.Adapter returns NO_ID here by default, so rows have no stable ids.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        RecentViewHolder myHolder = (RecentViewHolder) holder;
        final TransactionRecord item = this.items.get(position);

        // Read on every bind, so a change to isSMHEnabled shows up at the next rebind.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

        // getCreatedDate is epoch milliseconds, as DateUtils.isToday expects. Records from today
        // get the today label, and records from yesterday get the yesterday label. Any other
        // record shows its date as day-month-year digits following dd-MM-yyyy.
        if (DateUtils.isToday(item.getCreatedDate())) {
            myHolder.dateView.setText(context.getString(R.string.today));
        } else if (! CryptoUtils.isYesterday(item.getCreatedDate())) {
            myHolder.dateView.setText(CryptoUtils.formatDate(item.getCreatedDate(), "dd-MM-yyyy"));
        } else {
            myHolder.dateView.setText(context.getString(R.string.yesterday));
        }

        // The bill title wins over the display name. A value that is null, empty or the text
        // "null" in any case is skipped. A title of "NULL" with display name "Home" shows "Home".
        // When both values are skipped, the name line is hidden with GONE.
        if(item.getBillTitle() != null && !item.getBillTitle().equalsIgnoreCase("") && !item.getBillTitle().equalsIgnoreCase("null")) {
            myHolder.nameView.setText(item.getBillTitle());
            myHolder.nameView.setVisibility(View.VISIBLE);
        } else if(item.getDisplayName() != null && !item.getDisplayName().equalsIgnoreCase("") && !item.getDisplayName().equalsIgnoreCase("null")) {
            myHolder.nameView.setText(item.getDisplayName());
            myHolder.nameView.setVisibility(View.VISIBLE);
        } else {
            myHolder.nameView.setVisibility(View.GONE);
        }

        // Set before the type chain because types 158 and SMH_PAYMENT overwrite it below.
        myHolder.accountNumberView.setText(item.getMobileOrAccountNumber());

        int mode = item.getTransactionType();

        // The first matching branch sets the title, so branch order decides the result if two
        // constants share a value. Several branches take their title from
        // CryptoUtils.getBillTypeName, passing the record's own type.
        if(mode == AppConstants.TOPUP_KNOWN) {
            myHolder.titleView.setText("");
        } else if(mode == AppConstants.TOPUP_MORE || mode == AppConstants.TOPUP_LESS) {
            myHolder.titleView.setText(CryptoUtils.getBillTypeName(item.getType(), context, true));
        } else if(mode == AppConstants.TOPUP_FRANCHISE) {
            myHolder.titleView.setText(context.getString(R.string.postpaid));
        } else if(mode == AppConstants.TOPUP_NOTIFY_ME) {
            myHolder.titleView.setText(context.getString(R.string.topup));
        } else if(mode == AppConstants.SERVICE_PAYMENT) {
            myHolder.titleView.setText(CryptoUtils.getBillTypeName(item.getType(), context, true));
        } else if(mode == AppConstants.TRANSACTION_TYPE_HELP_FRIEND) {
            myHolder.titleView.setText(R.string.help_help_friend);
        } else if(mode == AppConstants.TRANSACTION_TYPE_PROMOTION || mode == AppConstants.TRANSACTION_TYPE_OFFER) {
            myHolder.titleView.setText(R.string.promotion);
        } else if(mode == AppConstants.TRANSACTION_TYPE_DAILY_REWARD || mode == AppConstants.TRANSACTION_TYPE_DAILY_REWARD_2 || mode == AppConstants.TRANSACTION_TYPE_DAILY_REWARD_3) {
            myHolder.titleView.setText(R.string.daily_rewards);
        } else if(mode == AppConstants.TRANSACTION_TYPE_COMMISSION_WITHDRAWAL) {
            myHolder.titleView.setText(R.string.commission_withdrawal);
        } else if(mode == AppConstants.REFERRAL_SIGNUP_BONUS) {
            myHolder.titleView.setText("Points earned for inviting friend");
        } else if(mode == AppConstants.BILL_FRANCHISE) {
            myHolder.titleView.setText(CryptoUtils.getBillTypeName(item.getType(), context, true));
        } else if(mode == AppConstants.TRANSACTION_TYPE_POST) {
            myHolder.titleView.setText(context.getString(R.string.postpaid));
        } else if(mode == AppConstants.TRANSACTION_TYPE_WATER || mode == AppConstants.TRANSACTION_TYPE_ELECTRICITY || mode == 72 ||mode == 70) {
            myHolder.titleView.setText(CryptoUtils.getBillTypeName(item.getType(), context, true));
        } else if(mode == 21) {
            myHolder.titleView.setText(context.getResources().getString(R.string.service_fee_normal));
        } else if(mode == 75) {
            myHolder.titleView.setText("Points earned for inviting friend");
        } else if(mode == 113 || mode == 115) {
            myHolder.titleView.setText(context.getString(R.string.insurance));
        } else if(mode == 134) {
            myHolder.titleView.setText(context.getString(R.string.qr));
        } else if(mode == Integer.parseInt("152")) {
            myHolder.titleView.setText(context.getString(R.string.credit_card));
        } else if(mode == 153) {
            myHolder.titleView.setText(CryptoUtils.getBillTypeName(item.getType(), context, true));
        } else if(mode == 118) {
            myHolder.titleView.setText(context.getString(R.string.in_app_credit));
        } else if(mode == 154) {
            myHolder.titleView.setText(context.getString(R.string.insurance));
        } else if(mode  ==  158) {
            myHolder.titleView.setText(context.getString(R.string.money_sent));
            // For this type, the account line shows the utility reference instead of the mobile or
            // account number.
            myHolder.accountNumberView.setText(item.getUtilRef());
        } else if(mode  ==  159) {
            myHolder.titleView.setText(context.getString(R.string.receive_money_default));
        } else if(mode == AppConstants.PAYMASTER_TRANSFER || mode == AppConstants.PAYMASTER_TRANSFER_SENT || mode == AppConstants.PAYMASTER_TRANSFER_RECEIVED) {
            myHolder.titleView.setText(context.getString(R.string.dashboard_recent_money_transfer));
        } else if(mode == AppConstants.SMH_PAYMENT) {
            // SMH payments show the SMH account number in place of the mobile or account number.
            myHolder.accountNumberView.setText(item.getSmhAccountNumber());
            myHolder.titleView.setText(context.getString(R.string.smsl));
        } else {
            // Any unmatched type falls back to a points label. A positive amount shows Points
            // Earned, and zero or less shows Points Spent.
            if(item.getAmountInPoints() > 0) {
                myHolder.titleView.setText("Points Earned");
            } else {
                myHolder.titleView.setText("Points Spent");
            }
        }

        // Alpha and enabled are set in every branch because holders are recycled here. Without
        // this, a reused row could keep a dimmed or disabled look from the record it showed
        // before.
        if(mode != AppConstants.SMH_PAYMENT) {
            myHolder.rowLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    listener.onItemClicked(item);
                }
            });
            myHolder.rowLayout.setAlpha(1f);
            myHolder.rowLayout.setEnabled(true);
        } else {
            // The preference defaults to false when absent, so SMH rows stay disabled until it is
            // stored as true. No new click listener is set here. Because the row is disabled, a
            // listener left from an earlier bind does not fire on tap.
            if(!prefs.getBoolean(AppConstants.isSMHEnabled, false)) {
                myHolder.rowLayout.setAlpha(0.5f);
                myHolder.rowLayout.setEnabled(false);
            } else {
                myHolder.rowLayout.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        listener.onItemClicked(item);
                    }
                });

                myHolder.rowLayout.setAlpha(1f);
                myHolder.rowLayout.setEnabled(true);
            }
        }

        // Registers the adapter so a context-menu request on the row's item view reaches
        // onCreateContextMenu.
        holder.itemView.setOnCreateContextMenuListener(RecentAdapter.this);
    }



    public void setListener(OnRecentActionListener listener) {
        this.listener = listener;
    }

    private final MenuItem.OnMenuItemClickListener menuListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Item id 1 maps to a remove request and consumes the click. Any other id returns
            // false, leaving the click to other handlers.
            switch (item.getItemId()) {
                case 1:
                    listener.onRemoveRequested();
                    return true;
                default:
                    return false;
            }
        }
    };
}
