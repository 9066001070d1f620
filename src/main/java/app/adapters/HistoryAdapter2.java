/*
 * Shows a list of transaction records as rows of a RecyclerView, each row inflated from one
 * history item layout and filled in by onBindViewHolder. Binding runs in fixed stages: a chain
 * keyed on transaction type picks the main label and icon, then the amount and the fee, discount
 * or cashback line are written, then transfer, received and foreign-transfer types rewrite some of
 * those same views, and the payment method and date come last. Later stages overwrite earlier
 * writes, so the order of the stages decides what a row finally shows. The adapter keeps the list
 * reference it is given, so addItems grows the caller's list as well. Taps are passed to the
 * listener set through setListener.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.model.TransactionCategory;
import app.model.TransactionRecord2;

import java.util.List;
import java.util.Locale;

/**
 * Every row uses the same layout and the same HistoryViewHolder, because getItemViewType is not
 * overridden.
 */
public class HistoryAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = HistoryAdapter2.class.getSimpleName();
    /**
     * Read only in the donation branch, where it picks the language of the charity name.
     */
    private final int mode;
    /**
     * Held by reference, not copied. It must be non-null because getItemCount calls size on it.
     */
    private List<TransactionRecord2> items;
    private TransactionCategory callback = null;
    /**
     * Supplies the strings, drawables and status labels used while binding.
     */
    private final Context context;
    private OnItemClickListener listener;


    /**
     * Stores the list as given, so later changes to that list through addItems are visible to the
     * caller that passed it in.
     */
    public HistoryAdapter2(Context context, List<TransactionRecord2> items, int mode) {
        this.context = context;
        this.items = items;
        this.mode = mode;
    }

    /**
     * Appends to the list object the adapter already holds, so the caller's list grows too. An
     * unmodifiable list makes addAll throw. notifyDataSetChanged then redraws every row instead of
     * only the new ones.
     */
    public void addItems(List<TransactionRecord2> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }


    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets the RecyclerView attach the row itself, while the
        // parent's layout parameters still apply to the inflated view.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_history_item, parent, false);
        return new HistoryViewHolder(view);
    }

    /**
     * Swaps in a new list reference. Later addItems calls append to this new list, not the old
     * one.
     */
    public void setItems(List<TransactionRecord2> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * The listener is read when a tap happens, not when the row is bound, so setting it after rows
     * are shown still takes effect.
     */
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setCallback(TransactionCategory callback) {
        this.callback = callback;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Delegates to the base adapter, so rows report the default id of RecyclerView.NO_ID.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Many branches below leave some views untouched. For example, recordStatusText is not
        // written when recordStatus is 1, and typeImage is not set for the help-friend type. A
        // reused holder could therefore keep another row's text or icon, so the holder is marked
        // as not recyclable.
        holder.setIsRecyclable(false);
        HistoryViewHolder vh = (HistoryViewHolder) holder;
        TransactionRecord2 item = items.get(position);


        Log.d(TAG, "getTransactionType: " + item.getTransactionType());


        // The anonymous listener captures the record bound at this position, so a tap reports that
        // record even if the list reference is later replaced.
        vh.clickableArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });


        // These two visibilities are reset on every bind because type 118 and the donation branch
        // hide the fee row.
        vh.viewDetails.setVisibility(View.GONE);
        vh.feeOrDiscountLayout.setVisibility(View.VISIBLE);

        // A recordStatus of 1 leaves the status text as the layout provides it. Any other value
        // gets its label from CryptoUtils. The foreign-transfer and received stages further down
        // can overwrite this label again.
        if (item.getRecordStatus() != 1) {
            vh.recordStatusText.setText(CryptoUtils.getRecordStatusLabel(item.getRecordStatus(), context));
        }

        vh.reloadHistoryLayout.setVisibility(View.VISIBLE);

        // The campaign type sets only the label here. Its icon stays as the layout default, and
        // its fee line is set by the fee block below.
        if (item.getTransactionType() == AppConstants.TRANSACTION_TYPE_CAMPAIGN) {

            vh.toNumberText.setText(context.getResources().getString(R.string.TRANSACTION_TYPE_CAMPAIGN));
        } else {

            // Types are compared in order and the first match wins. Most branches build the label
            // as the account number followed by a category in brackets, for example "12345 (" +
            // the electricity string + ")".
            if (item.getTransactionType() == AppConstants.TRANSACTION_TYPE_ELECTRICITY) {

                vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.electricity) + ")");
                vh.feesLabelText.setText("(2131886701");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_electricity));

            } else if (item.getTransactionType() == AppConstants.TRANSACTION_TYPE_TELE) {

                vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.telephone) + ")");
                vh.feesLabelText.setText("(2131886701");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_broadband));

            } else if (item.getTransactionType() == AppConstants.TRANSACTION_TYPE_POST) {

                vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.postpaid) + ")");
                vh.feesLabelText.setText("(2131886701");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_new_topup));

            } else if (item.getTransactionType() == AppConstants.RELOAD_CODE) {

                // This branch chooses only the icon and the label. Its fee line is chosen later,
                // where this type alone gets the cashback label when there is no discount or fee.
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_new_topup));


                // A bill title that is null, empty, or the literal text "null" in any case counts
                // as missing, and the generic reload string is shown instead.
                if (item.getBillTitle() != null &&
                        !item.getBillTitle().equalsIgnoreCase("")
                        && !item.getBillTitle().equalsIgnoreCase("null")) {
                    vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + item.getBillTitle() + ")");
                } else {
                    vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.reload) + ")");
                }


                vh.feesLabelText.setText("(2131886341");

            } else if (item.getTransactionType() == AppConstants.TRANSACTION_TYPE_WATER) {

                vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.water) + ")");
                vh.feesLabelText.setText("(2131886701");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_water));

            } else if (item.getTransactionType() == AppConstants.TRANSACTION_TYPE_HELP_FRIEND) {

                // setText with a resource id shows that string resource. This branch sets no icon.
                vh.toNumberText.setText(R.string.help_help_friend);

            } else if (item.getTransactionType() == AppConstants.TRANSACTION_TYPE_PROMOTION
                    || item.getTransactionType() == AppConstants.TRANSACTION_TYPE_OFFER) {

                // Promotion and offer types share one label and set no icon.
                vh.toNumberText.setText(R.string.promotion);

            } else if (item.getTransactionType() == AppConstants.TRANSACTION_TYPE_DAILY_REWARD
                    || item.getTransactionType() == AppConstants.TRANSACTION_TYPE_DAILY_REWARD_2
                    || item.getTransactionType() == AppConstants.TRANSACTION_TYPE_DAILY_REWARD_3) {

                // All three daily reward types share one label.
                vh.toNumberText.setText(R.string.daily_rewards);

            } else if (item.getTransactionType() == AppConstants.TRANSACTION_TYPE_COMMISSION_WITHDRAWAL) {

                vh.toNumberText.setText(R.string.commission_withdrawal);

            } else if (item.getTransactionType() == AppConstants.TRANSACTION_TYPE_INVITE_FRIEND) {

                vh.toNumberText.setText("Points earned for inviting friend");


            } else if (item.getTransactionType() == AppConstants.TRANSACTION_TYPE_DIALOG_TV) {

                // The TV type sets a label and an icon but leaves the fee label to the fee block
                // below.
                vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.tv) + ")");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_tv));

            } else if (item.getTransactionType() == AppConstants.TRANSACTION_TYPE_POST) {

                vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.postpaid) + ")");
                vh.feesLabelText.setText("(2131886701");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_new_topup));


            } else if (item.getTransactionType() == AppConstants.MOBILE_PREPAID) {
                vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.reload) + ")");
                vh.feesLabelText.setText("(2131886701");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_new_topup));


            } else if (item.getTransactionType() == AppConstants.TRANSACTION_TYPE_DIALOG_BROADBAND) {
                vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.broadband) + ")");
                vh.feesLabelText.setText("(2131886701");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_broadband));


            } else if (item.getTransactionType() == 72) {

                // Bare numeric types are compared exactly as written. Each branch sets only the
                // label, fee label and icon that it writes.
                vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.telephone) + ")");
                vh.feesLabelText.setText("(2131886701");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_telephone));


            } else if (item.getTransactionType() == 70) {
                vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.broadband) + ")");
                vh.feesLabelText.setText("(2131886701");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_broadband));


            } else if (item.getTransactionType() == 21) {
                // Type 21 writes only the fee label, so its main label and icon stay as the layout
                // provides them.
                vh.feesLabelText.setText("(2131886701");


            } else if (item.getTransactionType() == 75) {
                vh.toNumberText.setText("Points earned for inviting friend");


            } else if (item.getTransactionType() == 113) {
                // The label set here for type 113 stays as it is, while type 115 further down is
                // given a different label after this chain ends.
                vh.toNumberText.setText(R.string.insurance_premium_pa);
                vh.feesLabelText.setText("(2131886701");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_bill_insurance));


            } else if (item.getTransactionType() == 154) {
                vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.insurance) + ")");
                vh.feesLabelText.setText("(2131886701");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_bill_insurance));


            } else if (item.getTransactionType() == 115) {
                vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.insurance) + ")");
                vh.feesLabelText.setText("(2131886701");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_bill_insurance));


            } else if (item.getTransactionType() == 134) {
                // Type 134 builds its label from the payee name rather than the account number.
                vh.toNumberText.setText(item.getPayeeName() + " (" + context.getString(R.string.qr) + ")");
                vh.feesLabelText.setText("(2131886701");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_new_money_note));

            } else if (item.getTransactionType() == Integer.parseInt("152")) {
                vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.credit_card) + ")");
                vh.feesLabelText.setText("(2131886701");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_new_credit_card));


            } else if (item.getTransactionType() == 153) {
                vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.rider) + ")");
                vh.feesLabelText.setText("(2131886701");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_rider));


            } else if (item.getTransactionType() == 118) {
                // Type 118 hides the whole fee or discount row after setting its label. The next
                // bind resets that row to visible again.
                vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.in_app_credit) + ")");
                vh.feesLabelText.setText("(2131886701");
                vh.feeOrDiscountLayout.setVisibility(View.GONE);
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_inapp_credit));


            } else if (item.getTransactionType() == 158) {
                // The label written here for type 158 is replaced by the masked transfer label in
                // the transfer stage below, because that stage also matches 158.
                vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.money_sent) + ")");
                vh.feesLabelText.setText("(2131886701");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_bank));


            } else if (item.getTransactionType() == 159) {
                vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.receive_money_default) + ")");
                vh.feesLabelText.setText("(2131886701");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_bank));


            } else if (item.getTransactionType() == AppConstants.TRANSACTION_TYPE_WALLET_TO_WALLET
                    || item.getTransactionType() == AppConstants.TRANSACTION_TYPE_WALLET_TO_BANK
                    || item.getTransactionType() == AppConstants.TRANSACTION_TYPE_WALLET_TO_SAS_BANK
                    || item.getTransactionType() == AppConstants.TRANSACTION_TYPE_WALLET_TO_OWN_FBT) {

                // These four wallet types show a masked account, "••••" followed by the value
                // CryptoUtils.lastCharacters returns for 4. The transfer stage below writes the
                // same label again for these types, so a change to the format must be made in both
                // places.
                vh.toNumberText.setText("••••" + CryptoUtils.lastCharacters(item.getMobileOrAccountNumber(), 4) + " (" + context.getString(R.string.money_transfer) + ")");
                vh.feesLabelText.setText("(2131886701");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_bank));


            } else if (item.getTransactionType() == AppConstants.FOREIGN_CASH_TRANSFER) {
                // This label is replaced further down by one built from the first foreign push
                // entry.
                vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.transfer_from_foreign_country) + ")");
                vh.feesLabelText.setText("(2131886701");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_bank));


            } else if (item.getTransactionType() == AppConstants.DONATION) {
                // The label set here is immediately replaced by the charity name chosen from mode.
                // The fee row is hidden for donations.
                vh.toNumberText.setText(item.getMobileOrAccountNumber() + " (" + context.getString(R.string.donation) + ")");
                vh.feeOrDiscountLayout.setVisibility(View.GONE);

                // Mode 16 selects the Sinhala name and 17 the Tamil name. Every other mode,
                // including unexpected values, falls back to the English name.
                if (mode == 16) {
                    vh.toNumberText.setText(item.getCharityNameSi());
                } else if (mode == 17) {
                    vh.toNumberText.setText(item.getCharityNameTa());
                } else {
                    vh.toNumberText.setText(item.getCharityNameEn());
                }
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_new_money_note));


            } else {
                // This is the fallback for any type not matched above. A positive points amount
                // shows "Points Earned", and zero or a negative amount shows "Points Spent". For
                // example, 0 gives "Points Spent".
                if (item.getAmountInPoints() > 0) {
                    vh.toNumberText.setText("Points Earned");
                } else
                    vh.toNumberText.setText("Points Spent");
                vh.typeImage.setImageDrawable(context.getDrawable(R.drawable.ic_new_money_note));

            }
        }


        // This runs outside the chain, so type 115 always ends with the motor premium label even
        // though its branch above set a different one.
        if (item.getTransactionType() == 115)
            vh.toNumberText.setText(R.string.insurance_premium_motor);

        // Amounts are stored in hundredths and shown as absolute values. For example, -25000
        // becomes 250.0 before formatting and is shown with the currency prefix.
        vh.billAmountText.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(Math.abs(item.getReloadOrUtilityPaymentAmount()) / 100.00));
        double pointsAmount = Math.abs(item.getReloadOrUtilityPaymentAmount());



        // The absolute values only decide which branch runs. The fee text itself is built from the
        // raw stored amounts divided by 100.
        double discount = Math.abs(item.getDiscountAmountInPoints()) / 100.00;
        double fee = Math.abs(item.getConvenienceFeeAmountInPoints()) / 100.00;
        // A discount takes precedence over a fee. Type 152 shows the fee line even when the fee is
        // zero. Type 154 reaches its own branch only when both the fee and the discount are zero.
        if (discount > 0) {
            vh.feesLabelText.setText("(" + context.getString(R.string.discount_default));
            vh.feesText.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(item.getDiscountAmountInPoints() / 100.00) + ")");
        } else if (fee > 0 || item.getTransactionType() == Integer.parseInt("152")) {
            vh.feesLabelText.setText("(" + context.getString(R.string.fee));
            vh.feesText.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(item.getConvenienceFeeAmountInPoints() / 100.00) + ")");

        } else if (item.getTransactionType() == 154) {

            vh.feesLabelText.setText("(" + context.getString(R.string.fee));
            vh.feesText.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(item.getConvenienceFeeAmountInPoints() / 100.00) + ")");

            context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

        } else {
            // With no discount or fee, RELOAD_CODE is labelled as cashback and every other type as
            // a discount, both showing a zero amount.
            if (item.getTransactionType() == AppConstants.RELOAD_CODE) {
                vh.feesLabelText.setText("(" + context.getString(R.string.cashback_default));

            } else {
                vh.feesLabelText.setText("(" + context.getString(R.string.discount_default));

            }
            // Locale.ENGLISH keeps the decimal point as '.' whatever the device locale is. The
            // currency string is placed inside the format pattern, which then renders as the
            // currency, a space, "0.00" and ")".
            vh.feesText.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f", 0.00) + ")");


        }


        // A positive cashback replaces whatever the fee block wrote and marks the unit as points.
        // Otherwise the unit shows the currency string.
        if (item.getCashbackAmountInPoints() > 0) {
            vh.feesLabelText.setText("(" + context.getResources().getString(R.string.cashback_default));
            vh.feesText.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(item.getCashbackAmountInPoints() / 100.00) + ")");
            vh.feesTypeText.setText("Pts");

        } else {
            vh.feesTypeText.setText(context.getString(R.string.lkr));
        }

        // For these transfer types, this stage replaces the label, the amount and the fee line.
        // The amount comes from getAmountInPoints divided by 100 and is not made absolute, so a
        // negative amount shows with its sign.
        if (item.getTransactionType() == AppConstants.TRANSACTION_TYPE_WALLET_TO_WALLET
                || item.getTransactionType() == AppConstants.TRANSACTION_TYPE_WALLET_TO_BANK
                || item.getTransactionType() == AppConstants.TRANSACTION_TYPE_WALLET_TO_SAS_BANK
                || item.getTransactionType() == 158
                || item.getTransactionType() == AppConstants.TRANSACTION_TYPE_WALLET_TO_OWN_FBT) {

            vh.toNumberText.setText("••••" + CryptoUtils.lastCharacters(item.getMobileOrAccountNumber(), 4) + " (" + context.getString(R.string.money_transfer) + ")");


            vh.billAmountText.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(item.getAmountInPoints() / 100.00));
            vh.feesLabelText.setText(context.getResources().getString(R.string.status_default));


            // Status 1 shows pending approval, -1 failed, 2 transferred and 0 refunded. Any other
            // status keeps the fee text written earlier, while the label has already become the
            // status label.
            if (item.getStatus() == 1) {
                vh.feesText.setText(context.getString(R.string.loan_pending_approval));
            } else if (item.getStatus() == -1) {
                vh.feesText.setText(context.getString(R.string.money_transfer_failed));
            } else if (item.getStatus() == 2) {
                vh.feesText.setText(context.getString(R.string.transferred));
            } else if (item.getStatus() == 0) {
                vh.feesText.setText(context.getString(R.string.refunded));
            }
        } else if (item.getTransactionType() == 159) {
            // For type 159, the amount view shows a type label from CryptoUtils instead of a
            // number, and status 2 reads as received.
            vh.billAmountText.setText(CryptoUtils.getTransactionTypeLabel(item.getTransactionType(), context));
            vh.feesLabelText.setText(context.getResources().getString(R.string.status_default));

            if (item.getStatus() == 1) {
                vh.feesText.setText(context.getString(R.string.loan_pending_approval));
            } else if (item.getStatus() == -1) {
                vh.feesText.setText(context.getString(R.string.money_transfer_failed));
            } else if (item.getStatus() == 2) {
                vh.feesText.setText(context.getString(R.string.received));
            } else if (item.getStatus() == 0) {
                vh.feesText.setText(context.getString(R.string.refunded));
            }
        } else if (item.getTransactionType() == AppConstants.FOREIGN_CASH_TRANSFER) {

            // getForeignCashTransferPushList must hold at least one entry, because get(0) throws
            // on an empty list. The amount is shown as stored with two decimals, while the fee is
            // divided by 100 and shown with three. For example, a fee of 1250 becomes "12.500"
            // after the currency code.
            vh.toNumberText.setText("••••" + CryptoUtils.lastCharacters(item.getForeignCashTransferPushList().get(0).getSmhAccountNumber(), 4) + " (" + context.getString(R.string.smsl) + ")");
            vh.billAmountText.setText(String.format(Locale.ENGLISH, item.getSmhCurrencyCode() + " %.2f", Math.abs(item.getSmhTotalAmount())));
            vh.feesText.setText(String.format(Locale.ENGLISH, item.getSmhCurrencyCode() + " %.3f", item.getSmhTotalServiceFee() / 100.00) + ")");
            vh.feesLabelText.setText("(" + context.getString(R.string.fee));


            // Record statuses 0 to 4 replace the label set from CryptoUtils earlier, including 1,
            // which is skipped there and shows as resent here. Values outside 0 to 4 keep the
            // earlier label.
            if (item.getRecordStatus() == 0) {
                vh.recordStatusText.setText(context.getString(R.string.transferred));
            } else if (item.getRecordStatus() == 1) {
                vh.recordStatusText.setText(context.getString(R.string.resent));
            } else if (item.getRecordStatus() == 2) {
                vh.recordStatusText.setText(context.getString(R.string.refunded));
            } else if (item.getRecordStatus() == 3) {
                vh.recordStatusText.setText(context.getString(R.string.failed));
            } else if (item.getRecordStatus() == 4) {
                vh.recordStatusText.setText(context.getString(R.string.pending));
            }
        } else if (item.getTransactionType() == AppConstants.SMSL_RECEIVED) {
            // The same first-entry requirement applies here. The amount in local currency is the
            // absolute rate multiplied by the absolute total. For example, a rate of 300.5 and a
            // total of 100 show 30050.00. The fee line keeps what the fee and cashback blocks
            // wrote.
            vh.toNumberText.setText("••••" + CryptoUtils.lastCharacters(item.getForeignCashTransferPushList().get(0).getSmhAccountNumber(), 4) + " (" + context.getString(R.string.smsl_received) + ")");
            vh.billAmountText.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f", Math.abs(item.getSmhRateOffered()) * Math.abs(item.getSmhTotalAmount())));

            if (item.getRecordStatus() == 0) {
                vh.recordStatusText.setText(context.getString(R.string.transferred));
            } else if (item.getRecordStatus() == 1) {
                vh.recordStatusText.setText(context.getString(R.string.resent));
            } else if (item.getRecordStatus() == 2) {
                vh.recordStatusText.setText(context.getString(R.string.refunded));
            } else if (item.getRecordStatus() == 3) {
                vh.recordStatusText.setText(context.getString(R.string.failed));
            } else if (item.getRecordStatus() == 4) {
                vh.recordStatusText.setText(context.getString(R.string.pending));
            }

        }


        Log.d(TAG, "item.getPaymentMethod(): " + item.getPaymentMethod());

        // These two fields are written for every type. The date uses a 12-hour clock with an AM/PM
        // marker.
        vh.paymentOptionText.setText(CryptoUtils.getPaymentMethodName(item, context));
        vh.dateText.setText(CryptoUtils.formatDate(item.getCreatedDate(), "dd-MM-yyyy hh:mm a"));
    }


    /**
     * Receives the record bound to the row that was tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(TransactionRecord2 item);
    }

    /**
     * Looks up every child view once, when the row is created, so binding only sets values.
     * Because this is an inner class, the adapter can read its private fields directly.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout viewDetails;
        private final LinearLayout reloadHistoryLayout;
        private final RelativeLayout moreLayout;
        private final CustomFontTextView toNumberText;
        private final CustomFontTextView billAmountText;
        private final CustomFontTextView feesLabelText;
        private final CustomFontTextView feesText;
        private final CustomFontTextView paymentOptionText;
        private final CustomFontTextView dateText;
        private final LinearLayout totalLayout;
        private final CustomFontTextView feesTypeText;
        private final LinearLayout feeOrDiscountLayout;
        private final CustomFontTextView recordStatusText;
        private final AppCompatImageView typeImage;
        private final LinearLayout clickableArea;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            viewDetails = itemView.findViewById(R.id.llFMTViewDetails);
            moreLayout = itemView.findViewById(R.id.llMore);
            reloadHistoryLayout = itemView.findViewById(R.id.llReloadHistory);
            toNumberText = itemView.findViewById(R.id.tvToNumber);
            billAmountText = itemView.findViewById(R.id.tvBillAmount);
            feesLabelText = itemView.findViewById(R.id.tvFeesLabel);
            feesText = itemView.findViewById(R.id.tvFees);
            paymentOptionText = itemView.findViewById(R.id.tvPaymentOption);
            dateText = itemView.findViewById(R.id.tvDate);
            totalLayout = itemView.findViewById(R.id.llTotal);
            feesTypeText = itemView.findViewById(R.id.tvFeesType);
            feeOrDiscountLayout = itemView.findViewById(R.id.llFeeOrDiscount);
            recordStatusText = itemView.findViewById(R.id.tvRecordStatus);
            typeImage = itemView.findViewById(R.id.ivType);
            clickableArea = itemView.findViewById(R.id.llClickableArea);
        }


    }
}
