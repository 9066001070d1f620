/*
 * Renders PaymentCard entries as radio rows and reports the one tapped. Each bind resets the info
 * and balance areas, then sets the text colour, the default badge and the check state from
 * selectedPosition. It then picks one of four layouts: loyalty points, in-app credits, refunded
 * money with a balance read from shared preferences, or a regular card whose logo follows the
 * first digit of its number and whose text is shortened. Disabled cards are dimmed and ignore taps
 * on the row. Taps go to PaymentMethodListener, and the check moves only when the caller passes a
 * new position to setSelectedPosition and redraws.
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

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.model.Bank;
import app.model.CardInfo;
import app.model.PaymentCard;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodAdapter.PaymentMethodViewHolder> {
    private static final String TAG = PaymentMethodAdapter.class.getSimpleName();
    protected SharedPreferences prefs;
    private List<PaymentCard> items;
    private PaymentMethodListener listener;
    boolean enabled;
    Context context;
    /**
     * -1 means no row is checked; any other value marks the row at that index.
     */
    private int selectedPosition;
    public double balance = 0;
    public ArrayList<CardInfo> cards = new ArrayList<CardInfo>();
    public int selectedIndex = 0;
    public String note = "";
    public Bank selectedOption = null;
    /**
     * Starts as 1 when the constructor receives false and 0 otherwise, then takes the tapped
     * position on each accepted row tap.
     */
    private int mode;

    public PaymentMethodAdapter(Context context, boolean enabled) {
        this.context = context;
        selectedPosition = -1;
        this.enabled = true;

        if (!enabled) {
            mode = 1;
        } else
            mode = 0;
    }

    @Override
    public void onBindViewHolder(final PaymentMethodViewHolder holder, final int position) {
        // Preferences are fetched on every bind because the refunded-money branch reads its
        // balance from them.
        prefs = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        final PaymentCard card = items.get(position);
        // Holders are recycled, so the info and balance areas are hidden first and only the
        // branches that need them show them again. Every branch below likewise sets the visibility
        // of all four logos.
        holder.infoLayout.setVisibility(View.GONE);
        holder.balanceLayout.setVisibility(View.GONE);
        holder.cardText.setText(card.getCardNumber());
        if (card.isDisabled()) {
            holder.cardText.setTextColor(ContextCompat.getColor(context, R.color.colorLightGray));
        } else {
            holder.cardText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryTexLightBlue));
        }
        // INVISIBLE rather than GONE keeps the badge's space reserved on rows that are not the
        // default.
        if (card.isDefault())
            holder.defaultLayout.setVisibility(View.VISIBLE);
        else
            holder.defaultLayout.setVisibility(View.INVISIBLE);
        // Only the row at selectedPosition gets the check mark and a checked radio button; every
        // other row is cleared, which a recycled holder needs.
        if (selectedPosition == -1 || selectedPosition != position) {
            holder.defaultCheckIcon.setBackground(null);
            holder.radioButton.setChecked(false);
        } else {
            holder.defaultCheckIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.check_mark));
            holder.radioButton.setChecked(true);
        }

        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on disabled cards are ignored; an accepted tap stores its position in mode
                // before notifying the listener.
                if (!card.isDisabled()) {
                    mode = position;
                    listener.onCardSelected(card, position);
                }
            }
        });


        // Loyalty points show only the points logo and keep the card number text set above.
        if (card.isLoyaltyPoints()) {
            holder.masterLogo.setVisibility(View.GONE);
            holder.pointsLogo.setVisibility(View.VISIBLE);
            holder.visaLogo.setVisibility(View.GONE);
            holder.creditsLogo.setVisibility(View.GONE);
            if (card.isDisabled()) {
                holder.pointsLogo.setAlpha((float) 0.2);
                holder.radioButton.setAlpha((float) 0.2);
            } else {
                holder.pointsLogo.setAlpha((float) 1);
                holder.radioButton.setAlpha((float) 1);
            }
        }
        else if (card.isInAppCredits()) {
            holder.masterLogo.setVisibility(View.GONE);
            holder.pointsLogo.setVisibility(View.GONE);
            holder.visaLogo.setVisibility(View.GONE);
            holder.creditsLogo.setVisibility(View.VISIBLE);
            if (card.isDisabled()) {
                holder.pointsLogo.setAlpha((float) 0.2);
                holder.radioButton.setAlpha((float) 0.2);
                holder.creditsLogo.setAlpha((float) 0.2);
                // For a disabled in-app credits card, the info area appears unless the
                // SHOW_INAPP_CREDIT_LOAN preference is true. Tapping that area reports the card
                // through onCardSelected even though the row itself ignores taps.
                boolean showLoan = context.getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).getBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, false);
                if (!showLoan) {
                    holder.infoLayout.setVisibility(View.VISIBLE);
                    holder.infoLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onCardSelected(card, position);
                        }
                    });
                } else
                    holder.infoLayout.setVisibility(View.GONE);
            } else {
                holder.pointsLogo.setAlpha((float) 1);
                holder.radioButton.setAlpha((float) 1);
                holder.creditsLogo.setAlpha((float) 1);

            }
        }
        else
        {
            if (card.isCardRefundedMoney())
            {
                holder.creditsLogo.setVisibility(View.GONE);
                holder.masterLogo.setVisibility(View.GONE);
                holder.pointsLogo.setVisibility(View.GONE);
                holder.visaLogo.setVisibility(View.GONE);
                // Refunded money shows no logo and replaces the card number with a fixed label.
                holder.cardText.setText(context.getString(R.string.refunded_money));
                // The stored balance is divided by 100 and printed with two decimals, e.g. 12550
                // becomes "125.50" inside the lkr_remaining string.
                double amount = CryptoUtils.getRefundedBalance(prefs);
                if (!card.isHideBalance())
                {
                    holder.balanceLayout.setVisibility(View.VISIBLE);
                    holder.balanceText.setText(String.format(context.getString(R.string.lkr_remaining), String.format(Locale.ENGLISH, "%.2f", (amount / 100))));
                }
                else
                    holder.balanceLayout.setVisibility(View.GONE);
                if (card.isDisabled()) {
                    holder.balanceText.setAlpha((float) 0.2);
                    holder.radioButton.setAlpha((float) 0.2);
                } else {
                    holder.balanceText.setAlpha((float) 1);
                    holder.radioButton.setAlpha((float) 1);
                }
            }
            else {
                holder.creditsLogo.setVisibility(View.GONE);
                holder.radioButton.setAlpha(card.isDisabled() ? (float) 0.2 : (float) 1);
                // Logo by leading digit: "5" and "3" reuse the master logo view with the master or
                // amex drawable. "4" and any other leading character show the visa logo view.
                if (card.getCardNumber().startsWith("4")) {
                    holder.masterLogo.setVisibility(View.GONE);
                    holder.pointsLogo.setVisibility(View.GONE);
                    holder.visaLogo.setVisibility(View.VISIBLE);
                } else {
                    if (card.getCardNumber().startsWith("5")) {
                        holder.masterLogo.setVisibility(View.VISIBLE);
                        holder.masterLogo.setImageDrawable(context.getDrawable(R.drawable.master_card_logo_small));
                        holder.pointsLogo.setVisibility(View.GONE);
                        holder.visaLogo.setVisibility(View.GONE);
                    } else if (card.getCardNumber().startsWith("3")) {
                        holder.masterLogo.setVisibility(View.VISIBLE);
                        holder.masterLogo.setImageDrawable(context.getDrawable(R.drawable.amex_card_logo_small));
                        holder.pointsLogo.setVisibility(View.GONE);
                        holder.visaLogo.setVisibility(View.GONE);
                    } else {
                        holder.masterLogo.setVisibility(View.GONE);
                        holder.pointsLogo.setVisibility(View.GONE);
                        holder.visaLogo.setVisibility(View.VISIBLE);
                    }
                }

                // The row shows "...." followed by what CryptoUtils.lastCharacters returns for 4,
                // replacing the text set from the full number above.
                String cardNumber = CryptoUtils.lastCharacters(card.getCardNumber(), 4);
                holder.cardText.setText("...." + cardNumber);
            }
        }
    }

    @Override
    public PaymentMethodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_show_payment_method, parent, false);
        return new PaymentMethodViewHolder(view);
    }

    /**
     * Caches the row's view lookups once per inflated layout so binding does no searching.
     */
    public class PaymentMethodViewHolder extends RecyclerView.ViewHolder {
        private final CustomFontTextView cardText;
        private final AppCompatImageView defaultCheckIcon;
        private final RelativeLayout defaultLayout;
        private final LinearLayout mainLayout;
        private final AppCompatImageView masterLogo;
        private final AppCompatImageView visaLogo;
        private final AppCompatImageView pointsLogo;
        private final AppCompatImageView creditsLogo;

        private final RadioButton radioButton;

        private final RelativeLayout infoLayout;
        private final AppCompatImageView infoIcon;

        private final LinearLayout balanceLayout;

        private final CustomFontTextView balanceText;


        public PaymentMethodViewHolder(View v) {
            super(v);
            cardText = v.findViewById(R.id.paymentCardTv);
            defaultCheckIcon = v.findViewById(R.id.defaultCardSelectedIv);
            defaultLayout = v.findViewById(R.id.isDefaultRl);
            mainLayout = v.findViewById(R.id.main_ll);
            visaLogo = v.findViewById(R.id.visa_card_logo);
            masterLogo = v.findViewById(R.id.master_card_logo);
            pointsLogo = v.findViewById(R.id.points_logo);
            creditsLogo = v.findViewById(R.id.in_app_credits_logo);

            radioButton = v.findViewById(R.id.rb);

            infoLayout = v.findViewById(R.id.rlInfo);
            infoIcon = v.findViewById(R.id.ivInfo);

            balanceLayout = v.findViewById(R.id.llBalance);
            balanceText = v.findViewById(R.id.tvBalance);
        }

    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void setItems(Object items) {
        // Casts the argument to List<PaymentCard> without copying and redraws; a non-list argument
        // throws ClassCastException, while null gives an empty list via getItemCount.
        this.items = (List<PaymentCard>) items;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int lastSelectedPosition) {
        // Stores the checked row without redrawing, so the caller must notify the adapter for the
        // check mark to move.
        this.selectedPosition = lastSelectedPosition;
    }

    public void setListener(PaymentMethodListener listener) {
        this.listener = listener;
    }

    public void setSelectedOption(Bank bank){ selectedOption = bank; }

    /**
     * onCardSelected fires from the row tap of enabled cards and from the info area of disabled
     * in-app credits cards.
     */
    public interface PaymentMethodListener {
        void onCardSelected(PaymentCard card, int selectedPosition);
    }

    public double amount = 0;
    public int paymentType = 0;
    public String accountNumber;
}
