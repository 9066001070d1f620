/*
 * Lists the user's bank accounts, each showing its bank name and the account number passed through
 * CryptoUtils.lastCharacters with 4. Record status and NIC verification status choose whether a
 * row offers identity verification, shows a pending state or shows neither. Taps become
 * FavoriteAction objects that carry this adapter, a view id, the account and its bind-time
 * position, and these go to the AccountListener. The listener tells the actions apart by view id:
 * llVerified for verification, paymentCardTv for remove and isDefaultLl for choosing the selected
 * account. onCardClicked and onDefaultClicked build those last two actions and are public, so they
 * can also be called from outside the rows.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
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

import java.util.List;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.listeners.AccountListener;
import app.model.BankAccount;
import app.model.FavoriteAction;

/**
 * This class represents the manage account adapter in the application.
 */
public class ManageAccountAdapter extends RecyclerView.Adapter<ManageAccountAdapter.ManageAccountViewHolder> {
    Context context;
    private boolean selectionMode = false;
    private BankAccount selectedAccount;
    private AccountListener listener;
    private static final String TAG = ManageAccountAdapter.class.getSimpleName();
    /**
     * Null until setAccounts is called; getItemCount reports zero in that case.
     */
    private List<BankAccount> accounts;

    public ManageAccountAdapter(Context context) {
        this.context = context;
    }

    public void setAccounts(Object accounts) {
        // Unchecked cast. A non-List argument throws ClassCastException here. A list of other
        // element types fails only when a row is bound and get returns a non-BankAccount.
        this.accounts = (List<BankAccount>) accounts;
        notifyDataSetChanged();
    }

    public void setListener(AccountListener listener) {
        this.listener = listener;
    }

    public class ManageAccountViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView verifyText, accountNumberText, bankNameText;
        LinearLayout pendingLayout, removeLayout, verifiedLayout, contentLayout, selectorLayout;
        AppCompatRadioButton selectRadio;
        public RelativeLayout foregroundLayout;

        public ManageAccountViewHolder(View view) {
            super(view);

            this.verifyText = view.findViewById(R.id.tvVerify);
            this.pendingLayout = view.findViewById(R.id.llPending);
            this.accountNumberText = view.findViewById(R.id.tvAccountNumber);
            this.bankNameText = view.findViewById(R.id.tvBankName);
            this.foregroundLayout = view.findViewById(R.id.viewForeground);
            this.removeLayout = view.findViewById(R.id.llRemoveItem);
            this.verifiedLayout = view.findViewById(R.id.llVerified);
            this.selectRadio = view.findViewById(R.id.radioButton);
            this.contentLayout = view.findViewById(R.id.rlContent1);
            this.selectorLayout = view.findViewById(R.id.llSelector2);
        }
    }

    @Override
    public void onBindViewHolder(ManageAccountViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        BankAccount bankAccount = accounts.get(position);

        holder.accountNumberText.setText(CryptoUtils.lastCharacters(bankAccount.getAccountNumber(), 4));
        holder.bankNameText.setText(bankAccount.getBankName());

        SharedPreferences preferences = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        boolean value = preferences.getBoolean("use_device_default_for_delete", false);

        Log.d(TAG, "account recordStatus: " + bankAccount.getRecordStatus());
        Log.d(TAG, "account isNicVerifcationCompleted: " + bankAccount.getNicVerificationStatus());
        Log.d(TAG, "account accountId: " + bankAccount.getId());

        // Handle verification status
        if (bankAccount.getRecordStatus() != 1 && (bankAccount.getNicVerificationStatus() == 3 || bankAccount.getNicVerificationStatus() == 0)) {
            // Identity verification required
            holder.verifiedLayout.setVisibility(View.VISIBLE);
            // Reached when record status is not 1 and NIC status is 0 or 3. For example, record 2
            // with NIC 0 lands here, because this test runs before the record-2 check further
            // down.
            holder.pendingLayout.setVisibility(View.GONE);
            holder.verifyText.setText(context.getString(R.string.identity_verification));

            holder.verifiedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FavoriteAction action = new FavoriteAction();
                    action.setAdapter(ManageAccountAdapter.this);
                    action.setView(R.id.llVerified);
                    action.setObject(accounts.get(position));
                    action.setPosition(position);

                    listener.onItemClicked(action);
                }
            });
        } else if (bankAccount.getNicVerificationStatus() == 1) {
            // Verification pending
            holder.verifiedLayout.setVisibility(View.GONE);
            // Every account with NIC status 1 lands here, whatever its record status, since the
            // first test needs NIC 0 or 3.
            holder.pendingLayout.setVisibility(View.VISIBLE);
            holder.removeLayout.setVisibility(View.GONE);
        } else {
            // Reached when NIC status is not 0, 1 or 3, or when record status is 1. Record 2 then
            // shows neither layout, while record 1 with NIC 3, for example, shows the verification
            // layout.
            if (bankAccount.getRecordStatus() == 2) {
                holder.verifiedLayout.setVisibility(View.GONE);
                holder.pendingLayout.setVisibility(View.GONE);
            } else {
                holder.verifiedLayout.setVisibility(View.VISIBLE);
                holder.pendingLayout.setVisibility(View.GONE);

                // Sends the same llVerified action as the identity-verification branch, so the
                // listener cannot tell the two cases apart by view id.
                holder.verifiedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FavoriteAction action = new FavoriteAction();
                        action.setAdapter(ManageAccountAdapter.this);
                        action.setView(R.id.llVerified);
                        action.setObject(accounts.get(position));
                        action.setPosition(position);

                        listener.onItemClicked(action);
                    }
                });
            }
        }

        // Rows are matched to the selected account by getId. Only the matching row gets tap
        // handlers on its content and selector layouts, and both handlers lead to
        // onDefaultClicked.
        if (selectionMode) {
            holder.selectRadio.setVisibility(View.VISIBLE);

            if (selectedAccount != null && selectedAccount.getId() == bankAccount.getId()) {
                holder.selectRadio.setChecked(true);

                holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onDefaultClicked(position);
                    }
                });

                holder.selectorLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onDefaultClicked(position);
                    }
                });
            } else {
                holder.selectRadio.setChecked(false);
            }
        } else {
            // Outside selection mode the content layout is hidden as well as the radio.
            holder.selectRadio.setVisibility(View.GONE);
            holder.contentLayout.setVisibility(View.GONE);
        }

        // Undoes the GONE set in the pending branch, so rows with NIC status 1 end up showing the
        // remove control.
        if (bankAccount.getNicVerificationStatus() == 1) {
            holder.removeLayout.setVisibility(View.VISIBLE);
        }

        // Every row sends remove taps through onCardClicked, whatever its verification state.
        holder.removeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCardClicked(position);
            }
        });
    }

    @Override
    public ManageAccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_manage_account, parent, false);
        itemView.setLongClickable(true);

        return new ManageAccountViewHolder(itemView);
    }

    /**
     * Tags the action with R.id.paymentCardTv rather than the remove layout's own id, so the
     * listener must match on that id.
     */
    public void onCardClicked(int position) {
        FavoriteAction action = new FavoriteAction();
        action.setAdapter(ManageAccountAdapter.this);
        action.setView(R.id.paymentCardTv);
        action.setObject(accounts.get(position));
        action.setPosition(position);

        // Called without a null check, so setListener must be called before any tap.
        listener.onItemClicked(action);
    }

    /**
     * Reads accounts at the given index when called, so the position must still be valid in the
     * current list.
     */
    public void onDefaultClicked(int position) {
        FavoriteAction action = new FavoriteAction();
        action.setAdapter(ManageAccountAdapter.this);
        action.setView(R.id.isDefaultLl);
        action.setObject(accounts.get(position));
        action.setPosition(position);

        listener.onItemClicked(action);
    }

    @Override
    public int getItemCount() {
        // Guards the period before setAccounts, while accounts is still null.
        return accounts != null ? accounts.size() : 0;
    }
}
