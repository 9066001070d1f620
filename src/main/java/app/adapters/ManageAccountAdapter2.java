/*
 * Lists bank accounts as rows from item_manage_account, each showing a masked account number, the
 * bank name and a radio button. The radio button is checked for the account whose id matches the
 * one passed to setSelectedAccount. The button is disabled, so taps on a row's content area only
 * report the account to ManageAccountClickListener. A new selection shows only after
 * setSelectedAccount is followed by a refresh, such as another setAccounts call.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.model.BankAccount;

import java.util.List;

public class ManageAccountAdapter2 extends RecyclerView.Adapter<ManageAccountAdapter2.ManageAccountViewHolder> {
    Context context;
    /**
     * Null until setAccounts; getItemCount treats null as an empty list.
     */
    private List<BankAccount> accounts;
    private ManageAccountClickListener listener;
    private static final String TAG = ManageAccountAdapter2.class.getSimpleName();
    private BankAccount selectedAccount;
    private boolean swipeEnabled = true;
    private boolean showStatus = false;

    public ManageAccountAdapter2(Context context) {
        this.context = context;

    }


    @Override
    public void onBindViewHolder(final ManageAccountViewHolder holder, int position) {
        final BankAccount account = accounts.get(position);
        // Only the last 4 digits stay visible, as decided by the count passed to lastCharacters.
        holder.accountNumberText.setText(CryptoUtils.lastCharacters(account.getAccountNumber(), 4));
        holder.bankNameText.setText(account.getBankName());

        context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

        // Holders are recycled here, so these three sections are hidden on every bind. That way a
        // reused row never keeps a section shown earlier.
        holder.removeLayout.setVisibility(View.GONE);
        holder.verifiedLayout.setVisibility(View.GONE);
        holder.pendingLayout.setVisibility(View.GONE);

        // Disabling the button stops a direct tap from toggling it, so its checked state comes
        // only from selectedAccount.
        holder.radioButton.setEnabled(false);

        // A row is checked only when its id equals the selected account's id. With no selected
        // account every row is unchecked.
        holder.radioButton.setChecked(selectedAccount != null && selectedAccount.getId() == account.getId());

        Log.d(TAG, "selectedAccountDetails.getId(): " + (selectedAccount != null ? selectedAccount.getId() : null));
        Log.d(TAG, "item.getId: " + account.getId());
        if (selectedAccount != null && selectedAccount.getId() == account.getId())
            holder.radioButton.setChecked(true);
        else
            holder.radioButton.setChecked(false);

        // Only the content area reports taps; the listener must be set before the first tap.
        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAccountClicked(account);
            }
        });
    }

    @Override
    public ManageAccountViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_manage_account, viewGroup, false);
        // Every row root is made long-clickable when it is created.
        v.setLongClickable(true);

        return new ManageAccountViewHolder(v);
    }

    public void setAccounts(List<BankAccount> accounts) {
        this.accounts = accounts;
        notifyDataSetChanged();
    }

    public void setListener(ManageAccountClickListener listener) {
        this.listener = listener;
    }

    /**
     * Does not notify, so visible rows keep their old radio state until the next refresh.
     */
    public void setSelectedAccount(BankAccount account) {
        this.selectedAccount = account;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public void setShowStatus(boolean showStatus) {
        this.showStatus = showStatus;
    }

    @Override
    public int getItemCount() {
        return accounts != null ? accounts.size() : 0;
    }

    public interface ManageAccountClickListener {
        void onAccountClicked(BankAccount account);
    }

    public class ManageAccountViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView accountNumberText;
        CustomFontTextView bankNameText;
        public RelativeLayout foregroundLayout;
        LinearLayout removeLayout;
        AppCompatRadioButton radioButton;
        LinearLayout contentLayout;
        LinearLayout selectorLayout;
        LinearLayout verifiedLayout;
        LinearLayout pendingLayout;

        public ManageAccountViewHolder(View v) {
            super(v);
            accountNumberText = v.findViewById(R.id.tvAccountNumber);
            bankNameText = v.findViewById(R.id.tvBankName);
            foregroundLayout = v.findViewById(R.id.viewForeground);
            removeLayout = v.findViewById(R.id.llRemoveItem);
            radioButton = v.findViewById(R.id.radioButton);
            contentLayout = v.findViewById(R.id.rlContent1);
            selectorLayout = v.findViewById(R.id.llSelector2);
            verifiedLayout = v.findViewById(R.id.llVerified);
            pendingLayout = v.findViewById(R.id.llPending);

        }
    }

}
