/*
 * Shows a user's saved payment cards. Each row has the tail of the card number, a brand logo
 * chosen by the leading digit, a check mark on the default card and, when showActions is true, a
 * verification status area. Setting a default card and deleting a card are not done here. Both
 * build a FavoriteAction holding this adapter, a view id, the card and its position, and pass it
 * to the AccountListener presenter, which must be set first. A shared preference decides whether
 * deletion is offered through a visible remove control or through a long-press context menu built
 * by PaymentMethodContextMenuListener.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.List;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.listeners.AccountListener;
import app.model.FavoriteAction;
import app.model.PaymentCard;

public class PaymentMethodAdapter5 extends RecyclerView.Adapter<PaymentMethodAdapter5.PaymentMethodViewHolder> {

    private static final String TAG = PaymentMethodAdapter5.class.getSimpleName();
    /**
     * Package-visible so that PaymentMethodContextMenuListener can read string resources through
     * the adapter.
     */
    Context context;
    private List<PaymentCard> cards;
    /**
     * Set once in the constructor; when false, the status area is hidden on every row.
     */
    private boolean showActions;
    /**
     * Receives the default-card and delete requests, each wrapped in a FavoriteAction.
     */
    private AccountListener presenter;
    /**
     * Receives the card when its verify control is tapped. It may be left unset, because the tap
     * handler checks for null.
     */
    private PaymentMethodListener listener;

    public PaymentMethodAdapter5(Context context, boolean showActions) {
        this.context = context;
        this.showActions = showActions;
    }

    @Override
    public PaymentMethodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_profile_payment_method, parent, false);
        view.setLongClickable(true);
        return new PaymentMethodViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PaymentMethodViewHolder holder, final int position) {
        final PaymentCard card = cards.get(position);

        // The text shown comes from CryptoUtils.lastCharacters with a count of 4, not from the
        // full stored number; fourDotsView sits alongside it.
        String cardNumber = CryptoUtils.lastCharacters(card.getCardNumber(), 4);
        holder.cardNumberView.setText(cardNumber);
        holder.fourDotsView.setVisibility(View.VISIBLE);

        if (!showActions) {
            holder.nicStatusLayout.setVisibility(View.GONE);
        } else {
            // statuses 0 and 3 offer verification, 1 shows as pending
            if (card.getNicVerificationStatus() == 0 || card.getNicVerificationStatus() == 3) {

                holder.pendingLayout.setVisibility(View.GONE);
                holder.verifyLayout.setVisibility(View.VISIBLE);
                holder.verifyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onCardSelected(card);
                        }
                    }
                });
            } else {
                // Each branch sets both layouts, so verify and pending never show together. Any
                // status other than 0, 1 or 3, such as 2, shows neither.
                if (card.getNicVerificationStatus() == 1) {
                    holder.pendingLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.pendingLayout.setVisibility(View.GONE);
                }

                holder.verifyLayout.setVisibility(View.GONE);
            }
        }

        //region Default Card Setting

        if (card.isDefault()) {
            holder.defaultCheckView.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_check_mark));
        } else {
            holder.defaultCheckView.setBackground(null);
        }

        holder.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the card that is already the default does nothing. Otherwise the action
                // is tagged with R.id.isDefaultLl, which lets the presenter tell it apart from
                // requestDelete's R.id.paymentCardTv.
                if (!card.isDefault()) {
                    FavoriteAction favoriteAction = new FavoriteAction();
                    favoriteAction.setAdapter(PaymentMethodAdapter5.this);

                    favoriteAction.setView(R.id.isDefaultLl);
                    // Uses the position captured when the row was bound.
                    favoriteAction.setObject(cards.get(position));
                    favoriteAction.setPosition(position);

                    presenter.onItemClicked(favoriteAction);
                }
            }
        });

        //endregion

        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // Read again on every bind, so a changed setting applies at the next redraw. A missing key
        // counts as false, which shows the remove control.
        boolean useDeviceDefault = prefs.getBoolean("use_device_default_for_delete", false);

        if (useDeviceDefault) {
            holder.removeLayout.setVisibility(View.GONE);

            // In this mode a card can only be removed by long-pressing it; the menu item calls
            // requestDelete with this row's position.
            holder.cardLayout.setOnCreateContextMenuListener(new PaymentMethodContextMenuListener(this, position));
        } else {
            holder.removeLayout.setVisibility(View.VISIBLE);

            holder.removeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestDelete(position);
                }
            });
        }

        // A card flagged isRefundedPoints has its logo hidden; every other card shows one.
        if (!card.isRefundedPoints()) {
            holder.cardLogoView.setVisibility(View.VISIBLE);

            // card brand logo by the leading digit
            if (card.getCardNumber().startsWith("4")) {
                holder.cardLogoView.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.visa));
            } else if (card.getCardNumber().startsWith("5")) {
                holder.cardLogoView.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.mastercard));
            } else if (card.getCardNumber().startsWith("3")) {
                holder.cardLogoView.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.amex_card_logo));
            } else {
                // Any other leading digit gets the card_number_guide drawable instead of a brand
                // logo.
                holder.cardLogoView.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.card_number_guide));
            }
        } else {
            holder.cardLogoView.setBackground(null);

            holder.cardLogoView.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the remove control and the context menu item. The R.id.paymentCardTv view id is
     * what separates this action from the default-card action.
     */
    public void requestDelete(int position) {
        FavoriteAction favoriteAction = new FavoriteAction();
        favoriteAction.setAdapter(this);

        favoriteAction.setView(R.id.paymentCardTv);
        favoriteAction.setObject(cards.get(position));
        favoriteAction.setPosition(position);

        presenter.onItemClicked(favoriteAction);
    }

    /**
     * The argument is cast unchecked. A non-List throws here, while a list with the wrong element
     * type fails only when a row is bound.
     */
    public void setCards(Object cards) {
        this.cards = (List<PaymentCard>) cards;

        notifyDataSetChanged();
    }

    public void setPresenter(AccountListener presenter) {
        this.presenter = presenter;
    }

    public void setListener(PaymentMethodListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list, as before setCards is first called, counts as zero rows.
        return cards != null ? cards.size() : 0;
    }

    public interface PaymentMethodListener {
        void onCardSelected(PaymentCard selectedCard);
    }

    /**
     * Caches the row's child views. cardLayout is public, while the other fields are
     * package-visible.
     */
    public class PaymentMethodViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView cardNumberView;
        CustomFontTextView cardStatusView;
        AppCompatImageView defaultCheckView;
        public RelativeLayout cardLayout;
        AppCompatImageView cardLogoView;
        CustomFontTextView fourDotsView;
        LinearLayout removeLayout;
        LinearLayout verifyLayout, pendingLayout, nicStatusLayout;
        CustomFontTextView verifyText;

        public PaymentMethodViewHolder(View view) {
            super(view);

            cardNumberView = view.findViewById(R.id.paymentCardTv);
            cardLayout = view.findViewById(R.id.viewForeground);
            cardStatusView = view.findViewById(R.id.cardStatusTv);
            defaultCheckView = view.findViewById(R.id.defaultCardSelectedIv);
            cardLogoView = view.findViewById(R.id.card_logo);
            removeLayout = view.findViewById(R.id.llRemoveItem);
            fourDotsView = view.findViewById(R.id.tvFourDots);

            nicStatusLayout = view.findViewById(R.id.llNICStatus);
            verifyLayout = view.findViewById(R.id.llVerify);
            pendingLayout = view.findViewById(R.id.llPending);
            verifyText = view.findViewById(R.id.tvVerify);
        }
    }
}
