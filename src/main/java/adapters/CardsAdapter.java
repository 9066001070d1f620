package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

import listeners.CardItemListener;
import models.Bill;
import models.CardDetails;

/**
 * The user's saved cards on the manage-cards screen. A tap on the card number or on the default
 * toggle reports onItemActionSelected with a Bill carrying the tapped view's id and the card.
 */
public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.CardViewHolder> {

    Context context;
    private List<CardDetails> cards = new ArrayList<>();
    private CardItemListener listener;

    public CardsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Unchecked cast: the argument must be a List of CardDetails. The view is not notified.
     */
    public void setCards(Object cards) {
        this.cards = cards != null ? (List<CardDetails>) cards : new ArrayList<CardDetails>();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void setItemListener(CardItemListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_manage_card, parent, false);
        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
        final CardDetails card = cards.get(position);
        holder.cardNumberText.setText(card.getCardNumber());
        holder.defaultIcon.setVisibility(card.isDefault() ? View.VISIBLE : View.INVISIBLE);

        View.OnClickListener actionClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemActionSelected(new Bill(1, v.getId(), card));
                }
            }
        };
        holder.cardNumberText.setOnClickListener(actionClick);
        holder.defaultLayout.setOnClickListener(actionClick);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    public class CardViewHolder extends RecyclerView.ViewHolder {
        private final CustomFontTextView cardNumberText;
        private final LinearLayout defaultLayout;
        private final ImageView defaultIcon;

        public CardViewHolder(View view) {
            super(view);
            cardNumberText = view.findViewById(R.id.paymentCardTv);
            defaultLayout = view.findViewById(R.id.isDefaultLl);
            defaultIcon = view.findViewById(R.id.ivDefault);
        }
    }
}
