/*
 * Renders a selectable list of payment methods and reports taps through
 * OnPaymentMethodClickListener; the methods are cards, loyalty points, in-app credits and EZ cash.
 * setPaymentMethods supplies the rows and refreshes the list, while the listener and the selected
 * position are set by the caller. Each bind resets the views that differ between row types,
 * because recycled holders keep whatever the previous row set. Taps on disabled methods are
 * ignored, except on the info area of a disabled in-app credits row, which still reports to the
 * listener.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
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

import app.config.AppConstants;
import app.model.CardInfo;
import app.model.ItemInfo;
import app.model.PaymentCard;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodAdapter2 extends RecyclerView.Adapter<PaymentMethodAdapter2.PaymentMethodViewHolder> {

    private static final String TAG = PaymentMethodAdapter2.class.getSimpleName();

    boolean editable;

    private OnPaymentMethodClickListener listener;
    private List<PaymentCard> paymentMethods;
    Context context;
    private int mode;
    private int selectedPosition;
    public double amount = 0;
    public ArrayList<CardInfo> cards = new ArrayList<>();
    protected SharedPreferences preferences;

    public int selectedCount = 0;
    public String searchText = "";

    private final double limit;

    public PaymentMethodAdapter2(Context context, double limit, ItemInfo item, boolean viewMode, boolean editable, int selectedPos) {
        this.context = context;
        // -1 means no row is selected, so no check mark or checked radio button appears until
        // setSelectedPosition is called.
        this.selectedPosition = -1;
        this.limit = limit;
        this.editable = editable;
        // mode is 1 when viewMode is false and 0 when it is true; a row tap later overwrites it
        // with the tapped position.
        if(!viewMode) {
            mode = 1;
        }else {
            mode = 0;
        }
    }

    @NonNull
    @Override
    public PaymentMethodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_show_payment_method, parent, false);
        return new PaymentMethodViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull PaymentMethodViewHolder holder, int position) {
        preferences = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        PaymentCard paymentMethod = paymentMethods.get(position);

        // The info area is hidden at the start of every bind, and only the disabled in-app credits
        // case below shows it again, so a recycled row never keeps a stale info area.
        holder.getInfoLayout().setVisibility(View.GONE);
        holder.getNameText().setText(paymentMethod.getCardNumber()); // show card number by default

        if (paymentMethod.isDisabled()) {
            holder.getNameText().setTextColor(ContextCompat.getColor(context, R.color.colorLightGray));
        } else {
            holder.getNameText().setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryTexLightBlue));
        }

        if (paymentMethod.isDefault()) {
            holder.getDefaultLayout().setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the default badge's space, so rows line up whether
            // or not the method is the default.
            holder.getDefaultLayout().setVisibility(View.INVISIBLE);
        }

        // Both the check mark and the radio button follow selectedPosition. setSelectedPosition
        // does not rebind, so a new selection appears only after the list is refreshed.
        if (selectedPosition != -1 && selectedPosition == position) {
            holder.getSelectedIcon().setBackground(ContextCompat.getDrawable(context, R.drawable.check_mark));
            holder.getRadioButton().setChecked(true);
        } else {
            holder.getSelectedIcon().setBackground(null);
            holder.getRadioButton().setChecked(false);
        }

        holder.getMainLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row tap is ignored for a disabled method. Otherwise the listener gets the
                // PaymentCard and the position captured at bind time; an unset listener throws
                // NullPointerException here.
                if (!paymentMethod.isDisabled()) {
                    mode = position;
                    listener.onPaymentMethodClick(paymentMethod, position);
                }
            }
        });

        // The branches are checked in order: loyalty points, in-app credits, EZ cash, then plain
        // card. A method flagged as more than one type shows as the first that matches.
        if (paymentMethod.isLoyaltyPoints()) {
            holder.getMasterLogo().setVisibility(View.GONE);
            holder.getPointsLogo().setImageDrawable(holder.pointsDrawable);
            holder.getPointsLogo().setVisibility(View.VISIBLE);
            holder.getVisaLogo().setVisibility(View.GONE);
            holder.getInAppCreditsLogo().setVisibility(View.GONE);

            if (paymentMethod.isDisabled()) {
                // Alpha 0.2 dims the logo and radio button of a disabled method; the else branch
                // resets them to full opacity for recycled rows.
                holder.getPointsLogo().setAlpha(0.2f);
                holder.getRadioButton().setAlpha(0.2f);

            } else {
                holder.getPointsLogo().setAlpha(1.0f);
                holder.getRadioButton().setAlpha(1.0f);
            }

        } else if (paymentMethod.isInAppCredits()) {
            holder.getMasterLogo().setVisibility(View.GONE);
            holder.getPointsLogo().setVisibility(View.GONE);
            holder.getVisaLogo().setVisibility(View.GONE);
            holder.getInAppCreditsLogo().setVisibility(View.VISIBLE);
            if (paymentMethod.isDisabled()) {
                holder.getPointsLogo().setAlpha(0.2f);
                holder.getRadioButton().setAlpha(0.2f);
                holder.getInAppCreditsLogo().setAlpha(0.2f);

                // The flag reads as false when absent, and in that case the info area is shown for
                // a disabled in-app credits row; when the flag is true the area stays hidden.
                SharedPreferences mPrefs = context.getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

                boolean isShowRequestAQL = mPrefs.getBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, false);

                if (isShowRequestAQL) {
                    holder.getInfoLayout().setVisibility(View.GONE);
                } else {
                    holder.getInfoLayout().setVisibility(View.VISIBLE);
                    holder.getInfoLayout().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This is the one path where a disabled method still reaches the
                            // listener: through the info area rather than the row.
                            listener.onPaymentMethodClick(paymentMethod, position);
                        }
                    });
                }
            } else {
                holder.getPointsLogo().setAlpha(1.0f);
                holder.getRadioButton().setAlpha(1.0f);
                holder.getInAppCreditsLogo().setAlpha(1.0f);
            }

        } else {
                // EZ cash rows are never dimmed: alpha is forced to 1 even for a disabled method,
                // though the grey text colour set above still applies.
                if (paymentMethod.isEZCash()) {
                    holder.getMasterLogo().setVisibility(View.GONE);
                    holder.getVisaLogo().setVisibility(View.GONE);
                    holder.getInAppCreditsLogo().setVisibility(View.GONE);

                    holder.getNameText().setText(paymentMethod.getCardNumber());
                    // EZ cash reuses the points image view with another drawable; the points
                    // branch restores the original drawable on a recycled view.
                    holder.getPointsLogo().setImageDrawable(context.getDrawable(R.drawable.ezcash_logo));
                    holder.getPointsLogo().setVisibility(View.VISIBLE);
                    holder.getPointsLogo().setAlpha(1.0f);
                    holder.getRadioButton().setAlpha(1.0f);


                } else {
                    // A plain card hides every logo and shows only its card number.
                    holder.getInAppCreditsLogo().setVisibility(View.GONE);
                    String display = paymentMethod.getCardNumber();

                    holder.getMasterLogo().setVisibility(View.GONE);
                    holder.getPointsLogo().setVisibility(View.GONE);
                    holder.getVisaLogo().setVisibility(View.GONE);
                    holder.getNameText().setText(display);
                    holder.getRadioButton().setAlpha(1.0f);
                }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setPaymentMethods(Object object) {
        // The cast is unchecked: anything that is not a List throws ClassCastException here, while
        // a List of other types fails only when a row is bound. The list is kept by reference, so
        // later changes to it show after the next refresh.
        paymentMethods = (List<PaymentCard>) object;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setListener(OnPaymentMethodClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Until setPaymentMethods is called the list is null and the adapter shows no rows.
        return paymentMethods != null ? paymentMethods.size() : 0;
    }

    /**
     * Looks up each row's views once per inflated layout.
     */
    public class PaymentMethodViewHolder extends RecyclerView.ViewHolder {

        private final CustomFontTextView nameText;
        private final AppCompatImageView visaLogo;
        private final AppCompatImageView masterLogo;
        private final AppCompatImageView pointsLogo;
        private final Drawable pointsDrawable;
        private final AppCompatImageView inAppCreditsLogo;
        private final RadioButton radioButton;
        private final LinearLayout mainLayout;
        private final AppCompatImageView selectedIcon;
        private final RelativeLayout defaultLayout;
        private final RelativeLayout infoLayout;
        private final AppCompatImageView infoIcon;

        public PaymentMethodViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.paymentCardTv);
            selectedIcon = view.findViewById(R.id.defaultCardSelectedIv);
            defaultLayout = view.findViewById(R.id.isDefaultRl);
            mainLayout = view.findViewById(R.id.main_ll);
            visaLogo = view.findViewById(R.id.visa_card_logo);
            masterLogo = view.findViewById(R.id.master_card_logo);
            pointsLogo = view.findViewById(R.id.points_logo);
            // Captures the layout's own points image before any bind can replace it, giving the
            // loyalty points branch an original to restore.
            pointsDrawable = pointsLogo.getDrawable();
            inAppCreditsLogo = view.findViewById(R.id.in_app_credits_logo);
            radioButton = view.findViewById(R.id.rb);
            infoLayout = view.findViewById(R.id.rlInfo);
            infoIcon = view.findViewById(R.id.ivInfo);
        }

        public RelativeLayout getInfoLayout() {
            return infoLayout;
        }

        private AppCompatImageView getMasterLogo() {
            return masterLogo;
        }

        private CustomFontTextView getNameText() {
            return nameText;
        }

        private AppCompatImageView getPointsLogo() {
            return pointsLogo;
        }

        private RadioButton getRadioButton() {
            return radioButton;
        }

        private AppCompatImageView getVisaLogo() {
            return visaLogo;
        }

        LinearLayout getMainLayout() {
            return mainLayout;
        }

        AppCompatImageView getSelectedIcon() {
            return selectedIcon;
        }

        RelativeLayout getDefaultLayout() {
            return defaultLayout;
        }

        public AppCompatImageView getInAppCreditsLogo() {
            return inAppCreditsLogo;
        }
    }

    /**
     * Called with the tapped method and its position as of the last bind.
     */
    public interface OnPaymentMethodClickListener {
        void onPaymentMethodClick(PaymentCard paymentMethod, int position);

    }
}
