/*
 * Lists CardInfo entries in a RecyclerView, each row showing the mobile number and the amount with
 * two decimals after the lkr string resource. A remove icon appears only when more than one entry
 * is present. Callers fill the list through addAccounts, which appends, or empty it with clear;
 * neither triggers a redraw, so the caller must notify the adapter afterwards. Taps on the edit
 * and remove icons go to the AccountListener given to setListener, which must be set before any
 * tap.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.model.CardInfo;
import app.model.PaymentCard;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import java.util.ArrayList;
import java.util.Locale;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {
    private final static String TAG = AccountAdapter.class.getSimpleName();
    Context context;
    public PaymentCard account;
    private ArrayList<CardInfo> accounts;
    public interface AccountListener{
        void onEdit(CardInfo account, int position);
        void onRemove(CardInfo account, int position);
    }
    private AccountListener listener;
    private final SharedPreferences prefs;

    public AccountAdapter(Context context) {
        this.context = context;
        // Preferences are opened from the application instance rather than from the context passed
        // in.
        prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        accounts = new ArrayList<>();
    }

    public void clear() {
        // Swaps in a fresh empty list without notifying, so rows already on screen stay until the
        // caller redraws.
        accounts = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(final AccountViewHolder holder, final int position) {
        // Bound holders are kept out of the recycle pool, so each row keeps the click listeners
        // that captured its own position.
        holder.setIsRecyclable(false);
        try {
            final CardInfo account = accounts.get(position);
            String accountNumber = account.getMobileNumber();
            // A null or non-numeric amount throws here and is caught below, leaving the row's
            // texts as the layout had them; "1250.5" becomes "1250.50".
            double amountDouble = Double.parseDouble(account.getAmount());
            String amount = String.format(Locale.ENGLISH, "%.2f", amountDouble);
            holder.accountNumberView.setText(accountNumber);
            holder.amountView.setText(context.getResources().getString(R.string.lkr) + " " + amount);
            // The edit icon is hidden on every bind although a click listener is still attached to
            // it.
            holder.editIcon.setVisibility(View.GONE);
            holder.editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEdit(account, position);
                }
            });
            // With a single entry the remove icon is hidden, so the last account can never be
            // removed through this icon.
            if (accounts.size()>1) {
                holder.removeIcon.setVisibility(View.VISIBLE);
                holder.removeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onRemove(account, position);
                    }
                });
            } else {
                holder.removeIcon.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public AccountViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        final View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_account_and_amount, viewGroup, false);
        return new AccountViewHolder(view);
    }

    /**
     * Casts the argument to ArrayList<CardInfo> and appends each element in order without checking
     * for duplicates. A null argument or one that is not an ArrayList throws and is caught, adding
     * nothing.
     */
    public void addAccounts(Object vehicleList) {
        try {
            ArrayList<CardInfo> vehicles = (ArrayList<CardInfo>) vehicleList;
            for (int i=0;i<vehicles.size();i++){
                accounts.add(vehicles.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the row's view lookups once per inflated layout for onBindViewHolder.
     */
    public class AccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView accountNumberView;
        private final TextView amountView;
        private final TextView cashbackDiscountView;
        private final AppCompatImageView editIcon;
        private final AppCompatImageView removeIcon;

        public AccountViewHolder(View itemView) {
            super(itemView);
            accountNumberView = itemView.findViewById(R.id.tvAccountNumber);
            amountView =  itemView.findViewById(R.id.tvAmount);
            editIcon = itemView.findViewById(R.id.ivEdit);
            removeIcon = itemView.findViewById(R.id.ivRemove);
            cashbackDiscountView =  itemView.findViewById(R.id.tvCashbackDiscount);
        }

        @Override
        public void onClick(View v) {

        }
    }

    @Override
    public int getItemCount() {
        return accounts != null ? accounts.size() : 0;
    }

    public void setListener(AccountListener listener) {
        this.listener = listener;
    }
}
