/*
 * Binds PaymentCard entries into selectable rows, and each row is drawn as one of four kinds: bank
 * account, refunded points, refunded money, or card. The kind decides which logo is visible,
 * whether a balance line appears, and where its figure comes from: the account details, or values
 * read from SharedPreferences. Taps on an enabled row, and on the edit layout in the first row, go
 * to PaymentMethodListener, which must be set before the user can tap. The check mark follows
 * selectedPosition, which only the caller changes through setSelectedPosition, so moving it also
 * needs a refresh from the caller.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.model.Bank;
import app.model.CardInfo;
import app.model.PaymentCard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PaymentMethodAdapter7 extends RecyclerView.Adapter<PaymentMethodAdapter7.PaymentMethodViewHolder> {

    private PaymentMethodListener listener;
    private static final String TAG = PaymentMethodAdapter7.class.getSimpleName();
    Context context;
    private List<PaymentCard> items;
    /**
     * The constructor sets this to 1 when disabled and 0 otherwise; a row tap overwrites it with
     * the tapped position.
     */
    private int mode = 0;
    boolean enabled;
    /**
     * A value of -1 means no row shows the check mark; the constructor starts with that value.
     */
    private int selectedPosition;
    public double balance = 0.0;
    public ArrayList<CardInfo> cards = new ArrayList<>();
    /**
     * A value of 152 or 158 selects the first refunded-points branch in onBindViewHolder, and 158
     * also relabels the row.
     */
    public int paymentType = 0;
    public double amount = 0.0;
    public String accountNumber;
    private Bank receiverBank;

    public void setReceiverBank(Bank receiverBank) {
        this.receiverBank = receiverBank;
    }
    public String cardFilter = "";
    public boolean showEditButton = false;
    private Bank options = null;
    private boolean showInfoIcon = false;
    protected SharedPreferences prefs;

    public PaymentMethodAdapter7(Context context, boolean enabled) {
        this.context = context;
        this.enabled = this.enabled;
        this.selectedPosition = -1;
        if (!enabled)
            this.mode = 1;
        else
            this.mode = 0;


    }

    /**
     * Does not notify the adapter, so the check mark only moves after the caller refreshes the
     * rows.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public void setListener(PaymentMethodListener listener) {
        this.listener = listener;
    }

    public void setOptions(Bank options){
        this.options = options;
    }

    public void setShowEditButton(boolean showEditButton){
        this.showEditButton = showEditButton;
    }

    public void setShowInfoIcon(boolean showInfoIcon){
        this.showInfoIcon = showInfoIcon;
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentMethodViewHolder holder, int position) {
        // Preferences are fetched again on every bind and kept in the field; the points and in-app
        // credit branches read balances from them.
        prefs = context.getSharedPreferences(
                AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        PaymentCard item = this.items.get(position);

        // The info layout is hidden on every bind, and nothing in this adapter shows it again.
        holder.getInfoLayout().setVisibility(View.GONE);
        // This raw card number stays only for refunded-points rows whose paymentType is not 158;
        // every other branch below overwrites the text.
        holder.getCardText().setText(item.getCardNumber());
        if (item.isDisabled()) {
            holder.getCardText().setTextColor(ContextCompat.getColor(context, R.color.colorLightGray));
        } else {
            holder.getCardText().setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryTexLightBlue));
        }

        if(item.isDefault()){
            holder.getIsDefaultLayout().setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the badge's space, so default and non-default rows
            // line up the same way.
            holder.getIsDefaultLayout().setVisibility(View.INVISIBLE);
        }
        String cardNumber;
        // set default card icon
        if (selectedPosition != -1 && selectedPosition == position) {
            holder.getDefaultSelectedIcon().setBackground(ContextCompat.getDrawable(context, R.drawable.check_mark));
            holder.getRadioButton().setChecked(true);
        } else {
            // Clearing the icon and unchecking the radio button matters because a recycled holder
            // still shows the state of the row it last displayed.
            holder.getDefaultSelectedIcon().setBackground(null);
            holder.getRadioButton().setChecked(false);
        }

        // The edit layout appears only on the first row and only when showEditButton is set; every
        // other row hides it explicitly because holders are reused.
        if(this.showEditButton && position == 0){
            holder.getAddNewAccountLayout().setVisibility(View.VISIBLE);
            holder.getAddNewAccountLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getListener().onPaymentAction(item, position);
                }
            });
        }else {
            holder.getAddNewAccountLayout().setVisibility(View.GONE);
        }


        // Taps on disabled items are ignored. A tap records the position in mode and notifies the
        // listener, but it does not change selectedPosition.
        holder.getMainLayout().setOnClickListener(v -> {
            if (!item.isDisabled()) {
                this.mode = position;
                getListener().onPaymentSelected(item, position);
            }
        });
        // The balance line is hidden by default, and each kind except card turns it back on.
        holder.getBalanceLayout().setVisibility(View.GONE);
        if (item.isAccount()) {
            holder.getInAppCreditsLogo().setVisibility(View.GONE);
            holder.getMasterLogo().setVisibility(View.GONE);
            holder.getPointsLogo().setVisibility(View.GONE);
            holder.getVisaLogo().setVisibility(View.GONE);
            // The account number is shown masked as four dots followed by its last four
            // characters, as returned by CryptoUtils.lastCharacters.
            holder.getCardText().setText("...." + CryptoUtils.lastCharacters(item.getAccountDetails().getAccountNumber(), 4));
            holder.getBalanceLayout().setVisibility(View.VISIBLE);
            // The account's balance string is shown exactly as the account details return it.
            holder.getBalanceText().setText(item.getAccountDetails().getBalance());
            if(!item.isDisabled()){
                holder.getRadioButton().setAlpha(1f);
                holder.getBalanceText().setAlpha(1f);
            }else{
                // Disabled entries fade the radio button and balance to 20% opacity instead of
                // hiding them.
                holder.getRadioButton().setAlpha(0.2f);
                holder.getBalanceText().setAlpha(0.2f);
            }
        } else if (item.isRefundedPoints()) {
            if (paymentType == Integer.parseInt("152") || paymentType == 158) {
                // The points balance is stored as a string, defaulting to "0"; Double.parseDouble
                // throws NumberFormatException if the stored text is not a number.
                String points = prefs.getString("FUND_TRANSFER_LOYALTY_POINTS_BALANCE", "0");
                double value = Double.parseDouble(points);
                holder.getBalanceLayout().setVisibility(View.VISIBLE);
                // "%.0f" rounds to a whole number, so a stored "1234.6" shows as 1235; without a
                // Locale argument, the device's default locale shapes the digits.
                holder.getBalanceText().setText(String.format(context.getString(R.string.pts_remaining),
                        String.format("%.0f", value)));
                if (paymentType == 158) {
                    holder.getCardText().setText(context.getString(R.string.refunded_money_transfer_points));
                }
                if(!item.isDisabled()){
                    holder.getRadioButton().setAlpha(1f);
                    holder.getBalanceText().setAlpha(1f);
                }else{
                    holder.getRadioButton().setAlpha(0.2f);
                    holder.getBalanceText().setAlpha(0.2f);
                }
            } else {
                String points = prefs.getString("FUND_TRANSFER_LOYALTY_POINTS_BALANCE", "0");
                double value = Double.parseDouble(points);
                holder.getBalanceLayout().setVisibility(View.VISIBLE);
                holder.getBalanceText().setText(String.format(context.getString(R.string.pts_remaining),
                        String.format("%.0f", value)));
                if(!item.isDisabled()){
                    holder.getBalanceText().setAlpha(1f);
                    holder.getRadioButton().setAlpha(1f);
                }else{
                    holder.getBalanceText().setAlpha(0.2f);
                    holder.getRadioButton().setAlpha(0.2f);
                }
            }

            // The points logo is the only brand logo shown for refunded points; the other three
            // are hidden.
            holder.getPointsLogo().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_refunded_points));
            holder.getMasterLogo().setVisibility(View.GONE);
            holder.getPointsLogo().setVisibility(View.VISIBLE);
            holder.getVisaLogo().setVisibility(View.GONE);
            holder.getInAppCreditsLogo().setVisibility(View.GONE);


            // This runs after either branch above, so disabled points rows also fade the logo.
            if(!item.isDisabled()){
                holder.getPointsLogo().setAlpha(1f);
                holder.getRadioButton().setAlpha(1f);
            }else{
                holder.getPointsLogo().setAlpha(0.2f);
                holder.getRadioButton().setAlpha(0.2f);
            }
        } else if (item.isAccountRefundedMoney()) {
            holder.getInAppCreditsLogo().setVisibility(View.GONE);
            holder.getMasterLogo().setVisibility(View.GONE);
            holder.getPointsLogo().setVisibility(View.GONE);
            holder.getVisaLogo().setVisibility(View.GONE);
            holder.getCardText().setText(context.getString(R.string.refunded_money));
            // In-app credit is divided by 100 for display with two decimals in English format, so
            // 12345 appears as "123.45".
            double inAppCredits = CryptoUtils.getInAppCredit(prefs);
            holder.getBalanceLayout().setVisibility(View.VISIBLE);

            holder.getBalanceText().setText(String.format(context.getString(R.string.lkr_remaining),
                    String.format(Locale.ENGLISH, "%.2f", (inAppCredits / 100))));
            if(!item.isDisabled()){
                holder.getBalanceText().setAlpha(1f);
                holder.getRadioButton().setAlpha(1f);
            }else{
                holder.getBalanceText().setAlpha(0.2f);
                holder.getRadioButton().setAlpha(0.2f);
            }
        } else {
            holder.getInAppCreditsLogo().setVisibility(View.GONE);
            // Card rows always set the radio button fully opaque, so a disabled card is marked
            // only by the grey text colour set earlier.
            holder.getRadioButton().setAlpha(1f);
            // The last four characters of the card number, whatever its length, so
            // "4111111111111111" displays "1111".
            cardNumber = CryptoUtils.lastCharacters(item.getCardNumber(), 4);
            // pick the brand logo from the first digit of the card number
            if (item.getCardNumber().startsWith("4")) {
                holder.getMasterLogo().setVisibility(View.GONE);
                holder.getPointsLogo().setVisibility(View.GONE);
                holder.getVisaLogo().setVisibility(View.VISIBLE);
            } else if (item.getCardNumber().startsWith("5")) {
                holder.getMasterLogo().setVisibility(View.VISIBLE);
                holder.getPointsLogo().setVisibility(View.GONE);
                holder.getVisaLogo().setVisibility(View.GONE);
            } else {
                holder.getMasterLogo().setVisibility(View.GONE);
                holder.getPointsLogo().setVisibility(View.GONE);
                holder.getVisaLogo().setVisibility(View.VISIBLE);
            }

            // This overwrites the raw number set at the top of the bind with the four-character
            // suffix.
            holder.getCardText().setText(cardNumber);
        }

        // The account logo is tied to showInfoIcon, but refunded-points rows never show it.
        if(showInfoIcon && !item.isRefundedPoints()){
            holder.getAccountLogo().setVisibility(View.VISIBLE);
        }else{
            holder.getAccountLogo().setVisibility(View.GONE);
        }


    }

    @NonNull
    @Override
    public PaymentMethodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PaymentMethodViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.adapter_show_payment_method,
                        parent,
                        false)
        );
    }

    @Override
    public int getItemCount() {
        // Until setItems has been called, items is null and the list is empty.
        if (items == null)
            return 0;
        return items.size();
    }

    public void setItems(Object items) {
        // The cast is unchecked: a non-List argument throws ClassCastException here, while a List
        // holding other element types fails only later, in onBindViewHolder.
        this.items = (List<PaymentCard>) items;
        notifyDataSetChanged();
    }

    /**
     * Looks up every row view once when the holder is created; the package-private getters give
     * the adapter access to them.
     */
    public class PaymentMethodViewHolder extends RecyclerView.ViewHolder {

        private final CustomFontTextView cardText;

        private final AppCompatImageView defaultSelectedIcon;
        private final RelativeLayout isDefaultLayout;
        private final LinearLayout mainLayout;
        private final AppCompatImageView visaLogo;
        private final AppCompatImageView masterLogo;
        private final AppCompatImageView pointsLogo;
        private final AppCompatImageView inAppCreditsLogo;
        private final RadioButton radioButton;
        private final RelativeLayout infoLayout;
        private final AppCompatImageView infoIcon;
        private final LinearLayout addNewAccountLayout;
        private final LinearLayout balanceLayout;
        private final CustomFontTextView balanceText;
        private final AppCompatImageView accountLogo;

        public PaymentMethodViewHolder(@NonNull View itemView) {
            super(itemView);
            cardText = itemView.findViewById(R.id.paymentCardTv);

            defaultSelectedIcon =
                    itemView.findViewById(R.id.defaultCardSelectedIv);
            isDefaultLayout = itemView.findViewById(R.id.isDefaultRl);
            mainLayout = itemView.findViewById(R.id.main_ll);
            visaLogo = itemView.findViewById(R.id.visa_card_logo);
            masterLogo = itemView.findViewById(R.id.master_card_logo);
            pointsLogo = itemView.findViewById(R.id.points_logo);
            inAppCreditsLogo = itemView.findViewById(R.id.in_app_credits_logo);
            radioButton = itemView.findViewById(R.id.rb);
            infoLayout = itemView.findViewById(R.id.rlInfo);
            infoIcon = itemView.findViewById(R.id.ivInfo);
            addNewAccountLayout = itemView.findViewById(R.id.rlAddNewAccount);
            balanceLayout = itemView.findViewById(R.id.llBalance);
            balanceText = itemView.findViewById(R.id.tvBalance);
            accountLogo = itemView.findViewById(R.id.ivAccountLogo);
        }

        AppCompatImageView getDefaultSelectedIcon() {
            return defaultSelectedIcon;
        }

        AppCompatImageView getInAppCreditsLogo() {
            return inAppCreditsLogo;
        }

        RelativeLayout getIsDefaultLayout() {
            return isDefaultLayout;
        }

        AppCompatImageView getAccountLogo() {
            return accountLogo;
        }

        LinearLayout getBalanceLayout() {
            return balanceLayout;
        }

        LinearLayout getMainLayout() {
            return mainLayout;
        }

        AppCompatImageView getMasterLogo() {
            return masterLogo;
        }

        CustomFontTextView getCardText() {
            return cardText;
        }

        AppCompatImageView getPointsLogo() {
            return pointsLogo;
        }

        RadioButton getRadioButton() {
            return radioButton;
        }

        LinearLayout getAddNewAccountLayout() {
            return addNewAccountLayout;
        }

        RelativeLayout getInfoLayout() {
            return infoLayout;
        }

        CustomFontTextView getBalanceText() {
            return balanceText;
        }

        AppCompatImageView getVisaLogo() {
            return visaLogo;
        }
    }

    public interface PaymentMethodListener {
        /**
         * onPaymentSelected comes from tapping an enabled row; onPaymentAction comes from the edit
         * layout on the first row.
         */
        void onPaymentSelected(PaymentCard card, int position);
        void onPaymentAction(PaymentCard card, int position);
    }

    /**
     * Returns null until setListener is called, and the click handlers then throw
     * NullPointerException when tapped.
     */
    private PaymentMethodListener getListener() {
        return this.listener;
    }
}
