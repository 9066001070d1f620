/*
 * Shows payment cards as selectable rows with the card text, brand logos, a default marker, and a
 * check mark and radio button for the selected position. Selection is driven from outside:
 * setSelectedPosition records which row appears checked. A tap on an enabled row only records the
 * position and tells the PaymentMethodSelectListener, so the caller must set the position and
 * refresh to move the check. Items come only from setItems, and until then the adapter reports
 * zero rows. In-app credit rows swap the brand logos for a credits logo and show the balance
 * instead of the card number.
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

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.model.Bank;
import app.model.CardInfo;
import app.model.PaymentCard;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodAdapter6 extends RecyclerView.Adapter<PaymentMethodAdapter6.PaymentMethodViewHolder> {

    private static final String TAG = PaymentMethodAdapter6.class.getSimpleName();
    public double amount = 0.00;
    public ArrayList<CardInfo> cards = new ArrayList<>();
    public int counter = 0;
    public String text = "";
    public Bank selected = null;
    protected SharedPreferences preferences;
    Context context;
    boolean enabled;
    private PaymentMethodSelectListener clickListener;
    private List<PaymentCard> items;
    /**
     * -1 means no row is checked, and any other value checks the row at that position.
     * setSelectedPosition changes it without notifying, so the caller has to refresh rows for the
     * change to appear.
     */
    private int selectedPosition;
    // starts as 1 or 0 depending on the flag, then holds the last clicked position
    private int visibility;

    /**
     * Starts with no selection. visible true sets visibility to 0 and false sets it to 1.
     */
    public PaymentMethodAdapter6(Context context, boolean visible) {
        this.context = context;
        this.selectedPosition = -1;
        enabled = true;

        if (!visible) {
            visibility = 1;
        } else {
            visibility = 0;
        }
    }

    @Override
    public PaymentMethodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_show_payment_method, parent, false);

        return new PaymentMethodViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final PaymentMethodViewHolder holder, final int position) {
        preferences = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

        final PaymentCard card = items.get(position);
        // The info panel is hidden on every row.
        holder.infoLayout.setVisibility(View.GONE);
        holder.cardText.setText(card.getCardNumber());
        // Disabled cards are drawn in light gray, and the click handler below ignores taps on
        // them.
        if (card.isDisabled()) {
            holder.cardText.setTextColor(ContextCompat.getColor(context, R.color.colorLightGray));
        } else {
            holder.cardText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryTexLightBlue));
        }

        // INVISIBLE rather than GONE keeps the marker's space, so row content lines up whether or
        // not the card is the default.
        if (card.isDefault()) {
            holder.defaultLayout.setVisibility(View.VISIBLE);
        } else {
            holder.defaultLayout.setVisibility(View.INVISIBLE);
        }

        // Both the check mark and the radio button follow selectedPosition alone. With
        // selectedPosition 2, only the row at position 2 is checked and every other bound row is
        // cleared, which matters because holders are reused.
        if (selectedPosition == -1 || selectedPosition != position) {
            holder.selectedIcon.setBackground(null);
            holder.radioButton.setChecked(false);
        } else {
            holder.selectedIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.check_mark));
            holder.radioButton.setChecked(true);
        }

        // The position is captured at bind time. Only enabled cards are reported, and
        // clickListener must be set by the time a row is tapped.
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!card.isDisabled()) {
                    visibility = position;
                    clickListener.onItemSelected(card, position);
                }
            }
        });

        // Only the credits case changes logos; other rows get back the logo visibility the layout
        // had when the holder was inflated.
        if (card.isInAppCredits()) {
            holder.masterLogo.setVisibility(View.GONE);
            holder.pointsLogo.setVisibility(View.GONE);
            holder.visaLogo.setVisibility(View.GONE);
            holder.creditsLogo.setVisibility(View.VISIBLE);
            // For credits, the card text becomes the balance followed by a space and the remaining
            // label.
            holder.cardText.setText(card.getBalance() + " " + context.getString(R.string.remaining));
        } else {
            holder.masterLogo.setVisibility(holder.masterDefault);
            holder.pointsLogo.setVisibility(holder.pointsDefault);
            holder.visaLogo.setVisibility(holder.visaDefault);
            holder.creditsLogo.setVisibility(holder.creditsDefault);
        }
    }

    /**
     * Accepts any object and casts it to a list of PaymentCard without a check. A non-list throws
     * ClassCastException here, while a list of other element types fails later, when
     * onBindViewHolder reads a card. Every row is then redrawn.
     */
    public void setItems(Object items) {
        this.items = (List<PaymentCard>) items;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }


    public void setClickListener(PaymentMethodSelectListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    // total number of cells
    @Override
    public int getItemCount() {
        // Returns 0 until setItems supplies a non-null list, so no row is bound before then.
        return items != null ? items.size() : 0;
    }


    public interface PaymentMethodSelectListener {
        void onItemSelected(PaymentCard card, int position);
    }


    // stores and recycles views as they are scrolled off screen
    public class PaymentMethodViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout infoLayout;
        private final LinearLayout mainLayout;
        private final LinearLayout balanceLayout;
        private final CustomFontTextView cardText;
        private final CustomFontTextView balanceText;
        private final AppCompatImageView creditsLogo;
        private final AppCompatImageView visaLogo;
        private final AppCompatImageView masterLogo;
        private final AppCompatImageView pointsLogo;
        private final AppCompatImageView infoIcon;
        private final AppCompatImageView selectedIcon;
        private final RadioButton radioButton;
        private final RelativeLayout defaultLayout;
        private final int creditsDefault;
        private final int visaDefault;
        private final int masterDefault;
        private final int pointsDefault;

        public PaymentMethodViewHolder(View itemView) {
            super(itemView);
            cardText = itemView.findViewById(R.id.paymentCardTv);
            selectedIcon = itemView.findViewById(R.id.defaultCardSelectedIv);
            defaultLayout = itemView.findViewById(R.id.isDefaultRl);
            mainLayout = itemView.findViewById(R.id.main_ll);
            visaLogo = itemView.findViewById(R.id.visa_card_logo);
            masterLogo = itemView.findViewById(R.id.master_card_logo);
            pointsLogo = itemView.findViewById(R.id.points_logo);
            creditsLogo = itemView.findViewById(R.id.in_app_credits_logo);
            radioButton = itemView.findViewById(R.id.rb);
            infoLayout = itemView.findViewById(R.id.rlInfo);
            infoIcon = itemView.findViewById(R.id.ivInfo);
            balanceLayout = itemView.findViewById(R.id.llBalance);
            balanceText = itemView.findViewById(R.id.tvBalance);
            // Captures each logo's visibility as inflated from the layout, so non-credit rows can
            // be restored to it after a reused holder has shown a credits row.
            creditsDefault = creditsLogo.getVisibility();
            visaDefault = visaLogo.getVisibility();
            masterDefault = masterLogo.getVisibility();
            pointsDefault = pointsLogo.getVisibility();
        }
    }
}
