/*
 * Shows a history of Transaction records, one row each. The amount is shown as a positive value
 * after the lkr string, in green with an earned label when positive and in red with a paid label
 * otherwise. Each row also gets a title chosen from the numeric transaction type, plus optional
 * reference and description lines. The list arrives through the constructor and can be replaced
 * with setItems or extended with addItems, and both calls redraw every row. Holders are marked
 * non-recyclable, so visibility changes made while binding one row never carry over to another.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.model.Transaction;

import com.zenvinix.mobile.R;

import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class EarningsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = EarningsAdapter.class.getSimpleName();

    private List<Transaction> items;
    private final Context context;

    /**
     * Holds the caller's list itself, so addItems later writes into that same list.
     */
    public EarningsAdapter(Context context,List<Transaction> items,  int itemWidth) {
        this.context = context;
        this.items = items;
    }

    public void addItems(List<Transaction> transactions) {
        // Appends in place to the list given to the constructor or setItems. That list must
        // support addAll, or an unmodifiable or fixed-size list throws
        // UnsupportedOperationException.
        this.items.addAll(transactions);
        notifyDataSetChanged();
    }

    public void setItems(List<Transaction> items) {
        // Replaces the reference without copying, so later addItems calls extend this new list.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public EarningsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.earnings_item, parent, false);


        return new EarningsViewHolder(layoutView);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {

        // Passes the position straight to the base implementation; no id is derived from the
        // Transaction.
        int id = position;
        return super.getItemId(id);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each row gets its own holder, which matters because branches below hide llReference and
        // referenceTv without showing them again for other rows.
        holder.setIsRecyclable(false);
        EarningsViewHolder h = (EarningsViewHolder) holder;
        final Transaction model = items.get(position);


        String amount = model.getAmount();
        String dateTime = model.getDate();
        int type = Integer.valueOf(model.getType());

        // amountTv is always hidden; the value appears in amountInRsTv instead.
        h.getAmountTv().setVisibility(View.GONE);

        // A label counts as missing when it is null, empty or the literal text "null" in any case.
        // The alternate label is tried next, and if both are missing the reference row is hidden.
        if (model.getReferenceLabel() != null && !model.getReferenceLabel().equalsIgnoreCase("") && !model.getReferenceLabel().equalsIgnoreCase("null"))
            h.getTvReference().setText(model.getReferenceLabel());
        else if (model.getAlternateReferenceLabel() != null && !model.getAlternateReferenceLabel().equalsIgnoreCase("") && !model.getAlternateReferenceLabel().equalsIgnoreCase("null"))
            h.getTvReference().setText(model.getAlternateReferenceLabel());
        else {
            h.getTvReference().setText("");
            h.getLlReference().setVisibility(View.GONE);
        }

        boolean isEarn = true;

        // The stored amount must parse as a number, or Double.valueOf throws
        // NumberFormatException. It is divided by 100, so "12550" gives 125.5.
        double truncatedAmount = Double.valueOf(amount) / 100;

        // Zero and negative amounts take the paid branch. For example, "-3000" becomes -30.0, is
        // flipped to 30.0, is shown in red after "paid on", and sets isEarn to false.
        if (truncatedAmount > 0) {
            h.getDateTv().setText(context.getString(R.string.earned_on) + " " + dateTime);
            h.getAmountInRsTv().setTextColor(context.getResources().getColor(R.color.colorGreen));
        } else {
            truncatedAmount *= -1;
            h.getDateTv().setText(context.getString(R.string.paid_on) + " " + dateTime);
            h.getAmountInRsTv().setTextColor(context.getResources().getColor(R.color.colorRed));
            isEarn = false;

        }

        // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale, and %.2f
        // rounds to two places, so 125.5 shows as "125.50".
        h.getAmountInRsTv().setText(context.getResources().getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", truncatedAmount));

        // Cleared before the type chain because only the reload branch writes a description.
        h.getDescriptionTv().setText("");
        // The first match wins down this chain, so a named constant equal to one of the bare
        // numbers further down gets the earlier branch's label.
        if (type == AppConstants.TRANSACTION_TYPE_CAMPAIGN) {
            h.getEarnByTv().setText(context.getResources().getString(R.string.TRANSACTION_TYPE_CAMPAIGN));
        } else if (type == AppConstants.TRANSACTION_TYPE_ELECTRICITY) {
            h.getEarnByTv().setText(R.string.elec_payment);

        } else if (type == AppConstants.TRANSACTION_TYPE_TELE) {
            h.getEarnByTv().setText(R.string.tele_payment);
        } else if (type == AppConstants.TRANSACTION_TYPE_POST) {
            h.getEarnByTv().setText(R.string.post_payment);
        }else if (type == AppConstants.RELOAD_CODE) {
            h.getEarnByTv().setText(R.string.pre_paid_payment);

            if (model.getReference()!=null && model.getReference().length()>0){
                String fullRef = model.getReference();
                // the second '|'-separated part of the reference is shown as the amount
                StringTokenizer tokens = new StringTokenizer(fullRef, "|");
                // StringTokenizer skips empty tokens, so "A||500" still yields "500" as its second
                // token. By contrast, "|500" has only one token and leaves the description empty.
                if (tokens.countTokens() > 1) {
                    tokens.nextToken();
                    String recharameMount = tokens.nextToken();
                    h.getDescriptionTv().setText("( " + context.getResources().getString(R.string.lkr) + " " + CryptoUtils.formatAmount(recharameMount)  + ")");
                }

            }
        }else if (type == AppConstants.TRANSACTION_TYPE_WATER) {
            h.getEarnByTv().setText(R.string.water_payment);
        } else if (type == AppConstants.TRANSACTION_TYPE_HELP_FRIEND) {
            h.getEarnByTv().setText(R.string.help_help_friend);
        } else if (type == AppConstants.TRANSACTION_TYPE_PROMOTION || type == AppConstants.TRANSACTION_TYPE_OFFER) {
            h.getEarnByTv().setText(R.string.promotion);
        } else if (type == AppConstants.TRANSACTION_TYPE_DAILY_REWARD || type == AppConstants.TRANSACTION_TYPE_DAILY_REWARD_2 || type == AppConstants.TRANSACTION_TYPE_DAILY_REWARD_3) {
            h.getEarnByTv().setText(R.string.daily_rewards);
        } else if (type == AppConstants.TRANSACTION_TYPE_COMMISSION_WITHDRAWAL) {
            h.getEarnByTv().setText(R.string.commission_withdrawal);
        } else if (type == AppConstants.TRANSACTION_TYPE_INVITE_FRIEND) {
            h.getEarnByTv().setText("Points earned for inviting friend");
        } else if (type == AppConstants.TRANSACTION_TYPE_DISH_TV) {
            h.getEarnByTv().setText("Dish tv bill payment");
        } else if (type == AppConstants.TRANSACTION_TYPE_POST_2) {
            h.getEarnByTv().setText(R.string.post_payment);

        } else if (type == AppConstants.TRANSACTION_TYPE_DIALOG_TV) {
            h.getEarnByTv().setText("Dialog tv bill payment");
        } else if (type == AppConstants.TRANSACTION_TYPE_DIALOG_BROADBAND) {
            h.getEarnByTv().setText("Dialog broadband bill payment");
        } else if (type == 72) {
            h.getEarnByTv().setText("Dialog CDMA bill payment");
        } else if (type == 70) {
            h.getEarnByTv().setText("Dialog broadband bill payment");
        } else if (type == 21) {
            h.getEarnByTv().setText(R.string.bill_payment_fee);
        } else if (type == 75) {
            h.getEarnByTv().setText("Points earned for inviting friend");
        } else if (type == 113) {
            h.getEarnByTv().setText(context.getResources().getString(R.string.insurance_premium_pa));
        } else if (type == 115) {
            h.getEarnByTv().setText(context.getResources().getString(R.string.insurance_premium_motor));
        }else if (type == 134) {
            h.getEarnByTv().setText(context.getResources().getString(R.string.qr_payment_history_title));

            // For this type the raw reference goes into the reference row, replacing the label
            // chosen earlier and showing the row even if the label check hid it.
            if (model.getReference()!=null &&!model.getReference().equalsIgnoreCase("") && !model.getReference().equalsIgnoreCase("null")) {
                h.getLlReference().setVisibility(View.VISIBLE);
                h.getTvReference().setVisibility(View.VISIBLE);
                h.getTvReference().setText(model.getReference());
            }

        }
        else {
            // Unmatched types get a generic title that follows the sign of the amount, so a zero
            // amount reads as spent.
            if (isEarn) {
                h.getEarnByTv().setText("Points Earned");
            } else {
                h.getEarnByTv().setText("Points Spent");
            }
        }

        // getDescription must not be null, since equalsIgnoreCase is called on it. An empty
        // description hides referenceTv for every type, including 21, before the type 21 rule
        // below is reached.
        if (model.getDescription().equalsIgnoreCase("") || type == AppConstants.TRANSACTION_TYPE_DAILY_REWARD) {
            h.getReferenceTv().setVisibility(View.GONE);
        } else if (type == AppConstants.TRANSACTION_TYPE_DAILY_REWARD_2 || type == AppConstants.TRANSACTION_TYPE_DAILY_REWARD_3) {
            h.getReferenceTv().setVisibility(View.GONE);
        } else {
            // Type 21 shows the reference rather than the description on this line.
            if (type == 21) {
                h.getReferenceTv().setText(model.getReference());
            } else {
                h.getReferenceTv().setText(model.getDescription());
            }
        }


    }

    /**
     * Finds each child view once per holder in the constructor; the getters hand them to
     * onBindViewHolder.
     */
    public class EarningsViewHolder extends RecyclerView.ViewHolder {

        private final TextView amountTv;
        private final TextView dateTv;
        private final TextView earnByTv;
        private final TextView amountInRsTv;
        private final TextView referenceTv;
        private final TextView descriptionTv;
        private final TextView tvReference;
        private final LinearLayout llReference;

        public EarningsViewHolder(View itemView) {
            super(itemView);
            amountTv = itemView.findViewById(R.id.amount_tv);
            dateTv = itemView.findViewById(R.id.date_tv);
            earnByTv = itemView.findViewById(R.id.earnByTv);
            amountInRsTv = itemView.findViewById(R.id.amountInRsTv);
            referenceTv = itemView.findViewById(R.id.reference_tv);
            descriptionTv = itemView.findViewById(R.id.descriptionTv);
            tvReference = itemView.findViewById(R.id.tvReference);
            llReference = itemView.findViewById(R.id.llReference);
        }

        public TextView getAmountTv() {
            return amountTv;
        }

        public TextView getDateTv() {
            return dateTv;
        }

        public TextView getAmountInRsTv() {
            return amountInRsTv;
        }

        public TextView getEarnByTv() {
            return earnByTv;
        }

        public TextView getReferenceTv() {
            return referenceTv;
        }

        public TextView getDescriptionTv() {
            return descriptionTv;
        }

        public TextView getTvReference() {
            return tvReference;
        }

        public LinearLayout getLlReference() {
            return llReference;
        }
    }
}
