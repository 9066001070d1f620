/*
 * Shows bank accounts held in a JSONArray, one row for each array element. Each row is inflated
 * from merchant_bank_item and wrapped in a BankAccountViewHolder, which looks up its three
 * TextViews once. onBindViewHolder then fills them from the element's bankName, accountName and
 * accountNumber strings. The array is kept by reference, so its length and contents are read again
 * on every count and bind.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankAccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = BankAccountAdapter.class.getSimpleName();

    /**
     * Each element must be a JSONObject with the three string keys read in onBindViewHolder; the
     * row count is the array length.
     */
    private final JSONArray bankAccounts;

    private final Context context;

    public BankAccountAdapter(Context context, JSONArray bankAccounts) {
        this.context = context;
        this.bankAccounts = bankAccounts;
    }

    @NotNull
    @Override
    public BankAccountViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(
                parent.getContext()).inflate(R.layout.merchant_bank_item, parent, false
        );
        return new BankAccountViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return bankAccounts.length();
    }

    @Override
    public long getItemId(int adapterPosition) {
        // Defers to the base adapter's default, which returns RecyclerView.NO_ID.
        return super.getItemId(adapterPosition);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {
        try {
            // The cast holds because onCreateViewHolder only ever creates BankAccountViewHolder
            // instances.
            BankAccountViewHolder viewHolder = (BankAccountViewHolder) holder;

            // A non-object element throws JSONException here, and a missing key throws on the
            // reads below. All three keys are read before any setText, so on failure no field of
            // the row is updated and its views keep whatever text they already held.
            JSONObject account = bankAccounts.getJSONObject(position);

            String bank = account.getString("bankName");
            String name = account.getString("accountName");
            String number = account.getString("accountNumber");

            BankAccountViewHolder.getBankNameView(viewHolder).setText(bank);
            BankAccountViewHolder.getAccountNameView(viewHolder).setText(name);
            BankAccountViewHolder.getAccountNumberView(viewHolder).setText(number);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public class BankAccountViewHolder extends RecyclerView.ViewHolder {

        private final TextView bankNameView;
        private final TextView accountNumberView;
        private final TextView accountNameView;

        public BankAccountViewHolder(View view) {
            super(view);
            accountNameView = view.findViewById(R.id.acc_name_tv);
            accountNumberView = view.findViewById(R.id.acc_number_tv);
            // Each ID must exist in merchant_bank_item; findViewById returns null for a missing
            // ID, and the matching setText during binding would then throw.
            bankNameView = view.findViewById(R.id.bank_name_tv);
        }

        /**
         * The static accessors take the holder as an argument, and the adapter reaches the private
         * TextViews only through them.
         */
        static TextView getAccountNumberView(@NonNull BankAccountViewHolder bankAccountViewHolder) {
            return bankAccountViewHolder.accountNumberView;
        }

        static TextView getAccountNameView(@NonNull BankAccountViewHolder bankAccountViewHolder) {
            return bankAccountViewHolder.accountNameView;
        }

        static TextView getBankNameView(@NonNull BankAccountViewHolder bankAccountViewHolder) {
            return bankAccountViewHolder.bankNameView;
        }
    }
}
