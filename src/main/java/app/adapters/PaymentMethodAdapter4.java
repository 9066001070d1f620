/*
 * Shows a list of payment methods (cards, loyalty points, in-app credits, reward points, refunded
 * money) in a RecyclerView. Each row has a logo, a label or masked card number, an optional
 * balance line, a default marker and a radio button with a check mark for the selected row. The
 * host supplies the list through setItems and the highlighted row through setSelectedPosition.
 * Taps on enabled rows, and on the info area of a disabled in-app-credit row, go to the
 * AccountListener from setListener. Balances never come from the PaymentCard itself: each bind
 * reads them as strings from the app's private shared preferences, divides by 100 and prints two
 * decimals.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.listeners.AccountListener;
import app.model.Bank;
import app.model.CardInfo;
import app.model.FavoriteAction;
import app.model.PaymentCard;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PaymentMethodAdapter4 extends RecyclerView.Adapter<PaymentMethodAdapter4.PaymentMethodViewHolder> {

    private static final String TAG = PaymentMethodAdapter4.class.getSimpleName();
    Context context;
    private List<PaymentCard> items;
    /**
     * The constructor sets this to 1 when not a transfer and 0 for a transfer, and a tap on an
     * enabled row overwrites it with that row's position.
     */
    private int displayMode = 0 ;
    /**
     * -1 means no row is selected; otherwise it is compared with the adapter position in
     * onBindViewHolder to place the check mark and radio check.
     */
    private int selectedPosition;
    private AccountListener listener;

    public  double balance = 0;
    public double amount = 0;
    public int paymentType = 0;
    public String accountNumber;
    private Bank receiverBank;

    public void setReceiverBank(Bank receiverBank) {
        this.receiverBank = receiverBank;
    }
    public ArrayList<CardInfo> savedCards=new ArrayList<>();
    /**
     * Only read by the loyalty-points branch of onBindViewHolder, where 152 or 158 selects the
     * FUND_TRANSFER_LOYALTY_POINTS_BALANCE preference instead of wallet_balance.
     */
    public  int transferType=0;
    public String cardNumber="";
    private Bank selectedMethod = null;
    /**
     * Reassigned on every bind and used as the source of every balance string shown.
     */
    protected SharedPreferences prefs;

    public PaymentMethodAdapter4(Context context,boolean isTransfer) {
        this.context = context;
        // Starts with nothing checked until setSelectedPosition is called.
        selectedPosition = -1;
        if(!isTransfer)
        {
            this.displayMode=1;
        }else {
            this.displayMode=0;
        }
    }

    @Override
    public PaymentMethodViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // attachToRoot is false because the RecyclerView adds the row view itself; passing the
        // parent still lets layout params from the XML apply.
        View v = inflater.inflate(R.layout.adapter_show_payment_method, viewGroup, false);
        PaymentMethodViewHolder viewHolder = new PaymentMethodViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final PaymentMethodViewHolder holder, final int position) {
        // The balances are re-read here on each bind, so a row picks up a changed stored balance
        // when it is rebound.
        prefs = context.getSharedPreferences(
                AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        final PaymentCard cardInfo = items.get(position);
        // Views are reused between rows, so the info area is hidden first; only the disabled
        // in-app-credit branch shows it again.
        holder.getInfoLayout().setVisibility(View.GONE);
        // The raw number is a first pass: the card branch replaces it with a masked form, and
        // transferType 158 on a loyalty row replaces it with a fixed label.
        holder.getCardNumberText().setText(cardInfo.getCardNumber());
        if (cardInfo.isDisabled()) {
            holder.getCardNumberText().setTextColor(ContextCompat
                    .getColor(context, R.color.colorLightGray));
        } else {
            holder.getCardNumberText().setTextColor(ContextCompat
                    .getColor(context, R.color.colorPrimaryTexLightBlue));
        }


        if (cardInfo.isDefault()) {
            holder.getDefaultRl().setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so rows with and without it
            // stay aligned.
            holder.getDefaultRl().setVisibility(View.INVISIBLE);
        }
        // Both the check mark and the radio button are set on every path, so a recycled row never
        // keeps the check from a previous position.
        if (selectedPosition != -1) {
            if (selectedPosition == position) {
                holder.getDefaultCardIv().setBackground(ContextCompat
                        .getDrawable(context, R.drawable.check_mark));
                holder.getRadioButton().setChecked(true);
            } else {
                holder.getDefaultCardIv().setBackground(null);
                holder.getRadioButton().setChecked(false);
            }
        } else {
            holder.getDefaultCardIv().setBackground(null);
            holder.getRadioButton().setChecked(false);
        }

        // The listener captures the position as it was at bind time. Disabled rows ignore the tap.
        // The FavoriteAction carries the check-mark view id, the card and that position, and
        // setListener must have been called before the first tap.
        holder.getMainLayout().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!cardInfo.isDisabled()) {
                    displayMode = position;
                    FavoriteAction action = new FavoriteAction();
                    action.setView(R.id.defaultCardSelectedIv);
                    action.setObject(cardInfo);
                    action.setPosition(position);
                    listener.onItemClicked(action);
                }
            }
        });
        if (cardInfo.isLoyaltyPoints()) {
            // The value 152 is parsed from a string and compared alongside 158; either one
            // switches the loyalty balance to a separate preference key.
            if(transferType == Integer.parseInt("152") || transferType == 158){
                // A missing key falls back to "0" and shows 0.00. A stored value that is not
                // numeric makes parseDouble throw NumberFormatException.
                double Savedbalance = Double.parseDouble(prefs.getString("FUND_TRANSFER_LOYALTY_POINTS_BALANCE", "0"));
                holder.getBalanceLayout().setVisibility(View.VISIBLE);
                // For example, a stored "12345" becomes 123.45 in the lkr_remaining text. This
                // format call uses the device's default locale for the decimal separator.
                holder.getBalanceText().setText(String.format(context.getString(R.string.lkr_remaining), String.format("%.2f", Savedbalance/100)));
                if(transferType == 158){
                    holder.getCardNumberText().setText(context.getString(R.string.refunded_money_transfer_points));
                }
                if (!cardInfo.isDisabled()) {
                    holder.getBalanceText().setAlpha(1f);
                } else {
                    holder.getBalanceText().setAlpha(0.2f);
                }
            }else{
                double Savedbalance =  Double.parseDouble(prefs.getString("wallet_balance", "0"));
                holder.getBalanceLayout().setVisibility(View.VISIBLE);
                // The stored value is floored before dividing. For example, "12345.9" becomes
                // 12345 and then 123.45, always with a dot because of Locale.ENGLISH.
                holder.getBalanceText().setText(String.format(context.getString(R.string.lkr_remaining), String.format(Locale.ENGLISH ,"%.2f", Math.floor(Savedbalance)/100)));
                if (!cardInfo.isDisabled()) {
                    holder.getBalanceText().setAlpha(1f);
                } else {
                    holder.getBalanceText().setAlpha(0.2f);
                }
            }
            // Every logo's visibility is set explicitly because a recycled row may carry another
            // type's logo.
            holder.getMasterLogo().setVisibility(View.GONE);
            holder.getPointsLogo().setVisibility(View.VISIBLE);
            holder.getVisaLogo().setVisibility(View.GONE);
            holder.getInAppCreditsLogo().setVisibility(View.GONE);
            holder.getRewardPointsLogo().setVisibility(View.GONE);
            if (cardInfo.isDisabled()) {
                holder.getPointsLogo().setAlpha(0.2f);
                holder.getRadioButton().setAlpha(0.2f);
            } else {
                holder.getPointsLogo().setAlpha(1f);
                holder.getRadioButton().setAlpha(1f);
            }
        }
        else if(cardInfo.isInAppCredits()) {
            if (cardInfo.isDisabled()) {
                holder.getPointsLogo().setAlpha(0.2f);
                holder.getRadioButton().setAlpha(0.2f);
                holder.getInAppCreditsLogo().setAlpha(0.2f);

                // The flag is read through the application context from the same preference file.
                // While it is false, a disabled in-app-credit row shows the info area.
                boolean inAppCreditLoanShown = context.getApplicationContext()
                        .getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE)
                        .getBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, false);
                if(!inAppCreditLoanShown){
                    holder.getInfoLayout().setVisibility(View.VISIBLE);
                    // Unlike the row click, this fires even though the card is disabled, reporting
                    // the tap through onItemLongClicked with the same kind of FavoriteAction.
                    holder.getInfoLayout().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FavoriteAction action = new FavoriteAction();
                            action.setView(R.id.defaultCardSelectedIv);
                            action.setObject(cardInfo);
                            action.setPosition(position);
                            listener.onItemLongClicked(action);
                        }
                    });
                }else{
                    holder.getInfoLayout().setVisibility(View.GONE);
                }
            } else {
                holder.getPointsLogo().setAlpha(1f);
                holder.getRadioButton().setAlpha(1f);
                holder.getInAppCreditsLogo().setAlpha(1f);
            }
            double  inAppCreditBalance = Double.parseDouble(prefs.getString("in_app_credit_balance", "0"));
            holder.getBalanceLayout().setVisibility(View.VISIBLE);
            holder.getBalanceText().setText(String.format(context.getString(R.string.lkr_remaining), String.format(Locale.ENGLISH, "%.2f", inAppCreditBalance/100)));
            if (!cardInfo.isDisabled()) {
                holder.getBalanceText().setAlpha(1f);
            } else {
                holder.getBalanceText().setAlpha(0.2f);
            }
            holder.getMasterLogo().setVisibility(View.GONE);
            holder.getPointsLogo().setVisibility(View.GONE);
            holder.getVisaLogo().setVisibility(View.GONE);
            holder.getInAppCreditsLogo().setVisibility(View.VISIBLE);
            holder.getRewardPointsLogo().setVisibility(View.GONE);
        } else if(cardInfo.isRefundedPoints()) {
            holder.getRewardPointsLogo().setImageDrawable(holder.rewardPointsDrawable);
            holder.getMasterLogo().setVisibility(View.GONE);
            holder.getPointsLogo().setVisibility(View.GONE);
            holder.getVisaLogo().setVisibility(View.GONE);
            holder.getInAppCreditsLogo().setVisibility(View.GONE);
            holder.getRewardPointsLogo().setVisibility(View.VISIBLE);
            if (cardInfo.isDisabled()) {
                holder.getRewardPointsLogo().setAlpha(0.2f);
                holder.getRadioButton().setAlpha(0.2f);
            } else {
                holder.getRewardPointsLogo().setAlpha(1f);
                holder.getRadioButton().setAlpha(1f);
            }
        }
        else if (cardInfo.isRefundedMoney()) {
            holder.getMasterLogo().setVisibility(View.GONE);
            holder.getPointsLogo().setVisibility(View.GONE);
            holder.getVisaLogo().setVisibility(View.GONE);
            holder.getInAppCreditsLogo().setVisibility(View.GONE);
            holder.getRewardPointsLogo().setVisibility(View.VISIBLE);
            // Refunded money reuses the reward-points logo view but swaps in a different drawable.
            holder.getRewardPointsLogo().setImageDrawable(context.getDrawable(R.drawable.ic_refunded_points));
            if (cardInfo.isDisabled()) {
                holder.getRewardPointsLogo().setAlpha(0.2f);
                holder.getRadioButton().setAlpha(0.2f);
            } else {
                holder.getRewardPointsLogo().setAlpha(1f);
                holder.getRadioButton().setAlpha(1f);
            }
            //balance data
            double refundedBalance = Double.parseDouble(prefs.getString("refunded_money_balance", "0"));
            holder.getBalanceLayout().setVisibility(View.VISIBLE);
            // For example, a stored "500" is shown as 5.00.
            holder.getBalanceText().setText(String.format(context.getString(R.string.lkr_remaining), String.format("%.2f", refundedBalance / 100)));

            if (!cardInfo.isDisabled()) {
                holder.getBalanceText().setAlpha(1f);
            } else {
                holder.getBalanceText().setAlpha(0.2f);
            }

        } else {
            holder.getInAppCreditsLogo().setVisibility(View.GONE);
            holder.getRewardPointsLogo().setVisibility(View.GONE);
            holder.getRadioButton().setAlpha(1f);
            holder.getBalanceLayout().setVisibility(View.GONE);

            // The logo is chosen from the first digit. "4…" shows the Visa logo, "5…" the
            // master_card_logo_small drawable, and "3…" the amex_card_logo_small drawable in the
            // same master logo view. Any other first digit falls back to the Visa logo.
            // getCardNumber must not be null here.
            if (cardInfo.getCardNumber().startsWith("4")) {
                holder.getMasterLogo().setVisibility(View.GONE);
                holder.getPointsLogo().setVisibility(View.GONE);
                holder.getVisaLogo().setVisibility(View.VISIBLE);
            } else if (cardInfo.getCardNumber().startsWith("5")) {
                holder.getMasterLogo().setVisibility(View.VISIBLE);
                holder.getMasterLogo().setImageDrawable(context.getDrawable(R.drawable.master_card_logo_small));
                holder.getPointsLogo().setVisibility(View.GONE);
                holder.getVisaLogo().setVisibility(View.GONE);
            } else if (cardInfo.getCardNumber().startsWith("3")) {
                holder.getMasterLogo().setVisibility(View.VISIBLE);
                holder.getMasterLogo().setImageDrawable(context.getDrawable(R.drawable.amex_card_logo_small));
                holder.getPointsLogo().setVisibility(View.GONE);
                holder.getVisaLogo().setVisibility(View.GONE);
            } else {
                holder.getMasterLogo().setVisibility(View.GONE);
                holder.getPointsLogo().setVisibility(View.GONE);
                holder.getVisaLogo().setVisibility(View.VISIBLE);
            }
            String cardLast4Digits;
            cardLast4Digits = CryptoUtils.lastCharacters(cardInfo.getCardNumber(), 4);
            // Only four dots followed by what CryptoUtils.lastCharacters returns are shown,
            // replacing the full number set at the top of the method.
            holder.getCardNumberText().setText("...." + cardLast4Digits);
        }

        // This second pass runs after the type branches above. For an enabled loyalty row it
        // replaces the balance text with the wallet_balance figure unless transferType is 152 or
        // 158, formatted in the default locale without flooring.
        if(cardInfo.isLoyaltyPoints() && !cardInfo.isDisabled() && transferType != 152 && transferType != 158)
        {
            double Savedbalance =  Double.parseDouble(prefs.getString("wallet_balance", "0"));
            holder.getBalanceLayout().setVisibility(View.VISIBLE);
            holder.getBalanceText().setText(String.format(context.getString(R.string.lkr_remaining), String.format("%.2f", Savedbalance/100)));
            if (!cardInfo.isDisabled()) {
                holder.getBalanceText().setAlpha(1f);
            } else {
                holder.getBalanceText().setAlpha(0.2f);
            }
        } else if(cardInfo.isRefundedPoints()) {
            // This is the only place a refunded-points row gets a balance; refunded-money rows are
            // not matched here because isRefundedPoints is tested, not isRefundedMoney.
            double Savedbalance = Double.parseDouble(prefs.getString("paymaster_points_balance", "0"));
            holder.getBalanceLayout().setVisibility(View.VISIBLE);
            holder.getBalanceText().setText(String.format(context.getString(R.string.lkr_remaining), String.format("%.2f", Savedbalance/100)));
            if (!cardInfo.isDisabled()) {
                holder.getBalanceText().setAlpha(1f);
            } else {
                holder.getBalanceText().setAlpha(0.2f);
            }
        }else if (cardInfo.isInAppCredits()) {
            double  inAppCreditBalance = Double.parseDouble(prefs.getString("in_app_credit_balance", "0"));
            holder.getBalanceLayout().setVisibility(View.VISIBLE);
            holder.getBalanceText().setText(String.format(context.getString(R.string.lkr_remaining), String.format(Locale.ENGLISH, "%.2f", inAppCreditBalance/100)));
            if (!cardInfo.isDisabled()) {
                holder.getBalanceText().setAlpha(1f);
            } else {
                holder.getBalanceText().setAlpha(0.2f);
            }
        }
    }
    public void setItems(Object obj) {
        // The cast is unchecked, so obj must be a List of PaymentCard; a wrong element type fails
        // only when a row is bound. notifyDataSetChanged then rebinds every row.
        this.items = (List<PaymentCard>) obj;
        notifyDataSetChanged();
    }
    public void setSelectedPosition(int selectedPosition) {
        // This does not notify the adapter, so the new selection appears only after rows are
        // rebound.
        this.selectedPosition = selectedPosition;
    }

    public void setListener(AccountListener listener) {
        this.listener = listener;
    }

    public void setSelectionHandler(Bank bank){
        this.selectedMethod = bank;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never reached before setItems.
        if (items != null)
            return items.size();
        else
            return 0;
    }

    /**
     * Looks up all child views once by id when the row is created, so binding only changes their
     * state through the getters.
     */
    public class PaymentMethodViewHolder extends RecyclerView.ViewHolder {

        private final CustomFontTextView paymentCardText;
        private final LinearLayout mainLayout;
        private final AppCompatImageView defaultSelectedIcon;
        private final RelativeLayout defaultLayout;
        private final AppCompatImageView visaLogo;
        private final AppCompatImageView masterLogo;
        private final AppCompatImageView pointsLogo;
        private final AppCompatImageView inAppCreditsLogo;
        private final RadioButton radioButton;
        private final RelativeLayout infoLayout;
        private final AppCompatImageView infoIcon;
        private final AppCompatImageView rewardPointsLogo;// reward points
        private final Drawable rewardPointsDrawable;
        private final LinearLayout balanceLayout;
        private final CustomFontTextView balanceText;

        public PaymentMethodViewHolder(View view) {
            super(view);
            paymentCardText = view.findViewById(R.id.paymentCardTv);
            defaultSelectedIcon = view.findViewById(R.id.defaultCardSelectedIv);
            defaultLayout = view.findViewById(R.id.isDefaultRl);
            mainLayout = view.findViewById(R.id.main_ll);
            visaLogo = view.findViewById(R.id.visa_card_logo);
            masterLogo = view.findViewById(R.id.master_card_logo);
            pointsLogo = view.findViewById(R.id.points_logo);
            inAppCreditsLogo = view.findViewById(R.id.in_app_credits_logo);
            radioButton = view.findViewById(R.id.rb);
            infoLayout = view.findViewById(R.id.rlInfo);
            infoIcon = view.findViewById(R.id.ivInfo);
            rewardPointsLogo = view.findViewById(R.id.iv_pay_master_points);
            rewardPointsDrawable = rewardPointsLogo.getDrawable();
            balanceLayout = view.findViewById(R.id.llBalance);
            balanceText = view.findViewById(R.id.tvBalance);

        }

        AppCompatImageView getVisaLogo() {
            return visaLogo;
        }

        AppCompatImageView getRewardPointsLogo() {
            return rewardPointsLogo;
        }

        RelativeLayout getInfoLayout() {
            return infoLayout;
        }

        CustomFontTextView getBalanceText() {
            return balanceText;
        }


        LinearLayout getBalanceLayout() {
            return balanceLayout;
        }

        RadioButton getRadioButton() {
            return radioButton;
        }



        CustomFontTextView getCardNumberText() {
            return paymentCardText;
        }

        LinearLayout getMainLayout() {
            return mainLayout;
        }

        AppCompatImageView getDefaultCardIv() {
            return defaultSelectedIcon;
        }

        RelativeLayout getDefaultRl() {
            return defaultLayout;
        }

        AppCompatImageView getMasterLogo() {
            return masterLogo;
        }

        AppCompatImageView getPointsLogo() {
            return pointsLogo;
        }

        AppCompatImageView getInAppCreditsLogo() {
            return inAppCreditsLogo;
        }
    }
}
