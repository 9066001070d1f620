/*
 * Lists payment options in a RecyclerView, one row per PaymentCard. Each row shows a name, a
 * balance or masked number, an optional service fee, an icon and a checkmark on the chosen option.
 * onBindViewHolder picks a branch by the first type flag the card reports, checked in order:
 * refunded points, wallet, loyalty points, card-refunded money, account-refunded money, account,
 * in-app credits, EZCash, then plain card. Each branch gets its balance and fee from CryptoUtils,
 * using the stored preferences and the method code, reference, amount, count and fee rule given to
 * the constructor. Taps go to the listener. The caller keeps the selection through
 * setSelectedMethod and must refresh the adapter after any change, since no setter does so.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.model.Bank;
import app.model.PaymentCard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PaymentMethodAdapter3 extends RecyclerView.Adapter<PaymentMethodAdapter3.PaymentMethodViewHolder> {

    private static final String TAG = PaymentMethodAdapter3.class.getSimpleName();
    Context context;
    private SharedPreferences prefs;
    private OnPaymentMethodSelectedListener listener;
    /**
     * Each constructor resets this list. addPaymentMethods appends to it and clearPaymentMethods
     * swaps in a new empty list.
     */
    private List<PaymentCard> paymentMethods = new ArrayList<>();
    private PaymentCard selectedMethod;
    private double amount;
    private int count;
    /**
     * Steers fee lookup. "1" takes the reload-fee routes instead of calculatePaymentFee, and
     * "158", "152" and "120" change how account-refunded money is shown.
     */
    private String methodCode = "";
    private String reference = "";
    /**
     * Passed unchanged to calculatePaymentFee and getTransferFee; it is null when the
     * three-argument constructor is used.
     */
    private Bank feeRule;


    /**
     * Without amount, count and feeRule, amount and count stay 0 and feeRule null. Any fee
     * computed through calculatePaymentFee then runs on those defaults.
     */
    public PaymentMethodAdapter3(Context context, String methodCode, String reference) {
        this.context = context;
        prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        paymentMethods = new ArrayList<>();
        this.methodCode = methodCode;
        this.reference = reference;
    }

    /**
     * Use this form when fees depend on the payment amount and count; the shorter constructor
     * leaves them at their defaults.
     */
    public PaymentMethodAdapter3(Context context, String methodCode, String reference, double amount, int count, Bank feeRule) {
        this.context = context;
        prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        paymentMethods = new ArrayList<>();
        this.methodCode = methodCode;
        this.reference = reference;
        this.amount = amount;
        this.count = count;
        this.feeRule = feeRule;
    }

    /**
     * Appends without clearing or refreshing. Calling it twice with the same methods lists each
     * one twice unless clearPaymentMethods runs in between.
     */
    public void addPaymentMethods(List<PaymentCard> methods) {
        paymentMethods.addAll(methods);
    }

    public void clearPaymentMethods() {
        // Swaps in a new empty list; rows disappear only after the caller refreshes the adapter.
        paymentMethods = new ArrayList<>();
    }

    @NonNull
    @Override
    public PaymentMethodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_payment_method_item, parent, false);
        return new PaymentMethodViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentMethodViewHolder holder, int position) {
        PaymentCard card = paymentMethods.get(position);
        // Cleared first because holders are recycled and the branches below only ever set the
        // checkmark, never remove it. Without this, a reused row would keep the checkmark of the
        // row it showed before.
        holder.checkBoxView.setImageDrawable(null);

        if (card.isRefundedPoints()) {
            // These typed options are selected by kind, not by identity: a selected
            // refunded-points method marks every refunded-points row.
            if (selectedMethod != null && selectedMethod.isRefundedPoints()) {
                holder.checkBoxView.setImageDrawable(context.getDrawable(R.drawable.ic_new_checkmark));
            }
            holder.nameText.setText(context.getString(R.string.refunded_money));
            // Stored balances are divided by 100 before formatting, so a stored 12500 is displayed
            // from 125.
            double balance = CryptoUtils.getRefundedBalance(prefs) / 100;
            double feeAmount = 0;

            // With methodCode "1" this option carries no fee, so feeAmount stays 0 and only the
            // balance is shown.
            if (!methodCode.equalsIgnoreCase("1"))
                feeAmount = CryptoUtils.calculatePaymentFee(amount, count, prefs, card, methodCode, reference, feeRule);

            // The fee is appended only when it is positive. Locale.ENGLISH keeps the decimal
            // separator a point, so a fee of 25 shows as "25.00" after the fee label and currency,
            // in brackets behind the balance.
            if (feeAmount > 0) {
                holder.detailsText.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(balance) + " (" + String.format(Locale.ENGLISH, context.getString(R.string.service_fee_default) + " " + context.getString(R.string.lkr) + " %.2f", feeAmount) + ")");
            } else {
                holder.detailsText.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(balance));
            }

            holder.imageView.setImageDrawable(context.getDrawable(R.drawable.ic_new_credit_card));

        } else if (card.isWallet()) {
            if (selectedMethod != null && selectedMethod.isWallet()) {
                holder.checkBoxView.setImageDrawable(context.getDrawable(R.drawable.ic_new_checkmark));
            }
            holder.nameText.setText(context.getString(R.string.voucher));
            double balance = CryptoUtils.getWalletBalance(prefs) / 100;
            double feeAmount = 0;

            if (!methodCode.equalsIgnoreCase("1"))
                feeAmount = CryptoUtils.calculatePaymentFee(amount, count, prefs, card, methodCode, reference, feeRule);

            if (feeAmount > 0) {
                holder.detailsText.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(balance) + " (" + String.format(Locale.ENGLISH, context.getString(R.string.service_fee_default) + " " + context.getString(R.string.lkr) + " %.2f", feeAmount) + ")");
            } else {
                holder.detailsText.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(balance));
            }
            holder.imageView.setImageDrawable(context.getDrawable(R.drawable.ic_new_voucher));

        } else if (card.isLoyaltyPoints()) {
            if (selectedMethod != null && selectedMethod.isLoyaltyPoints()) {
                holder.checkBoxView.setImageDrawable(context.getDrawable(R.drawable.ic_new_checkmark));
            }
            holder.nameText.setText(context.getString(R.string.pay_by_loyalty_points));
            // Reads the same wallet balance as the wallet branch above.
            double balance = CryptoUtils.getWalletBalance(prefs) / 100;
            double feeAmount = 0;

            if (!methodCode.equalsIgnoreCase("1"))
                feeAmount = CryptoUtils.calculatePaymentFee(amount, count, prefs, card, methodCode, reference, feeRule);

            if (feeAmount > 0) {
                holder.detailsText.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(balance) + " (" + String.format(Locale.ENGLISH, context.getString(R.string.service_fee_default) + " " + context.getString(R.string.lkr) + " %.2f", feeAmount) + ")");
            } else {
                holder.detailsText.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(balance));
            }
            holder.imageView.setImageDrawable(context.getDrawable(R.drawable.ic_gold_coin));

        } else if (card.isCardRefundedMoney()) {
            if (selectedMethod != null && selectedMethod.isCardRefundedMoney()) {
                holder.checkBoxView.setImageDrawable(context.getDrawable(R.drawable.ic_new_checkmark));
            }
            holder.nameText.setText(context.getString(R.string.card_refunded_money));
            double balance = CryptoUtils.getRefundedBalance(prefs) / 100;
            double feeAmount = 0;

            // Unlike the earlier branches, methodCode "1" still gets a fee here: the card reload
            // fee for the reference instead of calculatePaymentFee.
            if (methodCode.equalsIgnoreCase("1"))
                feeAmount = CryptoUtils.getCardReloadFee(reference, prefs);
            else
                feeAmount = CryptoUtils.calculatePaymentFee(amount, count, prefs, card, methodCode, reference, feeRule);

            if (feeAmount > 0) {
                holder.detailsText.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(balance) + " (" + String.format(Locale.ENGLISH, context.getString(R.string.service_fee_default) + " " + context.getString(R.string.lkr) + " %.2f", feeAmount) + ")");
            } else {
                holder.detailsText.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(balance));
            }
            holder.imageView.setImageDrawable(context.getDrawable(R.drawable.ic_new_credit_card));

        } else if (card.isAccountRefundedMoney()) {
            if (selectedMethod != null && selectedMethod.isAccountRefundedMoney()) {
                holder.checkBoxView.setImageDrawable(context.getDrawable(R.drawable.ic_new_checkmark));
            }
            holder.nameText.setText(context.getString(R.string.account_refunded_money));
            double balance = 0;
            double feeAmount = 0;

            // For these three codes the refunded balance is shown instead of the account-refunded
            // balance. Only "152" gets a fee, a transfer fee on the amount with a count of 1;
            // "158" and "120" show none.
            if (methodCode.equalsIgnoreCase("158") || methodCode.equalsIgnoreCase("152") || methodCode.equalsIgnoreCase("120")) {
                balance = CryptoUtils.getRefundedBalance(prefs) / 100;

                if (methodCode.equalsIgnoreCase("152"))
                    feeAmount = CryptoUtils.getTransferFee(feeRule, amount, 1, prefs);

            } else {
                // For any other code the account-refunded balance is shown. The fee is the reload
                // fee for the reference under methodCode "1", and calculatePaymentFee otherwise.
                balance = CryptoUtils.getAccountRefundedBalance(prefs) / 100;

                if (methodCode.equalsIgnoreCase("1"))
                    feeAmount = CryptoUtils.getReloadJustPayFee(reference, prefs);
                else
                    feeAmount = CryptoUtils.calculatePaymentFee(amount, count, prefs, card, methodCode, reference, feeRule);
            }


            if (feeAmount > 0) {
                holder.detailsText.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(balance) + " (" + String.format(Locale.ENGLISH, context.getString(R.string.service_fee_default) + " " + context.getString(R.string.lkr) + " %.2f", feeAmount) + ")");
            } else {
                holder.detailsText.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(balance));
            }
            holder.imageView.setImageDrawable(context.getDrawable(R.drawable.ic_bank));

        } else if (card.isAccount()) {
            if (selectedMethod != null && selectedMethod.isAccount()) {
                holder.checkBoxView.setImageDrawable(context.getDrawable(R.drawable.ic_new_checkmark));
            }
            // The name comes from the linked account's bank, so account rows need
            // getAccountDetails to return an object.
            holder.nameText.setText(card.getAccountDetails().getBankName());
            double feeAmount = 0;

            if (methodCode.equalsIgnoreCase("1"))
                feeAmount = CryptoUtils.getReloadJustPayFee(reference, prefs);
            else
                feeAmount = CryptoUtils.calculatePaymentFee(amount, count, prefs, card, methodCode, reference, feeRule);

            if (feeAmount > 0) {
                // Only the last four digits of the account number follow the mask, so an account
                // ending in 7788 shows "••••7788".
                holder.detailsText.setText("••••" + CryptoUtils.lastCharacters(card.getAccountDetails().getAccountNumber(), 4) + " (" + String.format(Locale.ENGLISH, context.getString(R.string.service_fee_default) + " " + context.getString(R.string.lkr) + " %.2f", feeAmount) + ")");
            } else {
                holder.detailsText.setText("••••" + CryptoUtils.lastCharacters(card.getAccountDetails().getAccountNumber(), 4));
            }
            holder.imageView.setImageDrawable(context.getDrawable(R.drawable.ic_bank));

        } else if (card.isInAppCredits()) {
            if (selectedMethod != null && selectedMethod.isInAppCredits()) {
                holder.checkBoxView.setImageDrawable(context.getDrawable(R.drawable.ic_new_checkmark));
            }
            double feeAmount = 0;

            if (!methodCode.equalsIgnoreCase("1"))
                feeAmount = CryptoUtils.calculatePaymentFee(amount, count, prefs, card, methodCode, reference, feeRule);

            if (feeAmount > 0) {
                // The in-app credit balance, divided by 100, is read and formatted inline in each
                // of the two text forms.
                holder.detailsText.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(CryptoUtils.getInAppCredit(prefs) / 100) + " (" + context.getString(R.string.service_fee_default) + " " + context.getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", feeAmount) + ")");
            } else {
                holder.detailsText.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(CryptoUtils.getInAppCredit(prefs) / 100));
            }
            holder.nameText.setText(context.getString(R.string.in_app_credits));
            holder.imageView.setImageDrawable(context.getDrawable(R.drawable.ic_inapp_credit));


        } else if (card.isEZCash()) {
            // Mobile cash rows show fixed labels, with no balance and no fee.
            if (selectedMethod != null && selectedMethod.isEZCash()) {
                holder.checkBoxView.setImageDrawable(context.getDrawable(R.drawable.ic_new_checkmark));
            }
            holder.nameText.setText(context.getString(R.string.mobile_cash));
            holder.detailsText.setText(context.getString(R.string.ez_cash));
            holder.imageView.setImageDrawable(context.getDrawable(R.drawable.ezcash_logo));


        } else {
            // Plain cards are matched by card id, ignoring case. A selected method with a null or
            // empty id marks no card row.
            if (selectedMethod != null && selectedMethod.getCardId() != null
                    && selectedMethod.getCardId().length() > 0
                    && selectedMethod.getCardId().equalsIgnoreCase(card.getCardId())) {
                holder.checkBoxView.setImageDrawable(context.getDrawable(R.drawable.ic_new_checkmark));
            }
            Log.d(TAG, "getCardType1: " + CryptoUtils.getCardType(card.getCardNumber()));
            holder.nameText.setText(context.getString(R.string.card) + " (" + CryptoUtils.getCardType(card.getCardNumber()) + ")");

            // Under methodCode "1" the reload fee is always appended, even when it is 0, so the
            // row reads "0.00" in the bracket rather than dropping it.
            if (methodCode.equalsIgnoreCase("1")) {
                double feeAmount = CryptoUtils.getCardReloadFee(reference, prefs);
                holder.detailsText.setText("••••" + CryptoUtils.lastCharacters(card.getCardNumber(), 4) + " (" + String.format(Locale.ENGLISH, context.getString(R.string.service_fee_default) + " " + context.getString(R.string.lkr) + " %.2f", feeAmount) + ")");

            } else {
                double feeAmount = CryptoUtils.calculatePaymentFee(amount, count, prefs, card, methodCode, reference, feeRule);
                if (feeAmount > 0) {
                    // Here the masked number is part of the format pattern itself, and feeAmount
                    // fills its single %.2f.
                    holder.detailsText.setText(String.format(Locale.ENGLISH, "••••" + CryptoUtils.lastCharacters(card.getCardNumber(), 4) + " (" + context.getString(R.string.service_fee_default) + " " + context.getString(R.string.lkr) + " %.2f)", feeAmount));

                } else {
                    holder.detailsText.setText("••••" + CryptoUtils.lastCharacters(card.getCardNumber(), 4));
                }
            }
            holder.imageView.setImageDrawable(context.getDrawable(R.drawable.ic_new_credit_card));
        }

        // Runs after every branch, so the icon shown always comes from getPaymentMethodIcon and
        // replaces the drawable set inside the branch.
        holder.imageView.setImageDrawable(CryptoUtils.getPaymentMethodIcon(card, context));

        // Both states are set because holders are recycled. A disabled card's row is drawn at half
        // opacity and disabled as a view, so it should not register taps.
        if (card.isDisabled()) {
            holder.background.setAlpha(0.5f);
            holder.background.setEnabled(false);
        } else {
            holder.background.setAlpha(1f);
            holder.background.setEnabled(true);
        }

        // Captures this row's card. The listener must be set before any tap, because it is called
        // without a null check.
        holder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPaymentMethodSelected(card);
            }
        });

    }

    public void setListener(OnPaymentMethodSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the selection; checkmarks move after the caller refreshes the adapter.
     */
    public void setSelectedMethod(PaymentCard selectedMethod) {
        this.selectedMethod = selectedMethod;
    }

    @Override
    public int getItemCount() {
        return paymentMethods != null ? paymentMethods.size() : 0;
    }

    public interface OnPaymentMethodSelectedListener {
        void onPaymentMethodSelected(PaymentCard card);
    }

    public class PaymentMethodViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CustomFontTextView nameText;
        private CustomFontTextView detailsText;
        private ImageView imageView;
        private ImageView checkBoxView;
        private RelativeLayout background;

        public PaymentMethodViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tvName);
            detailsText = itemView.findViewById(R.id.tvDetails);
            imageView = itemView.findViewById(R.id.ivImage);
            checkBoxView = itemView.findViewById(R.id.ivCheckBox);
            background = itemView.findViewById(R.id.rlBackground);
        }

        @Override
        public void onClick(View v) {

        }
    }
}
