package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import org.json.JSONArray;
import org.json.JSONObject;

import listeners.CardItemListener;
import models.Bill;

/**
 * The favourites strip above a payment form, held as JSON objects. A tap reports
 * onItemActionSelected with a type 1 Bill (fill the form), a long press with a type 2 Bill
 * (remove); the Bill's data is the row's JSONObject.
 */
public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoriteViewHolder> {

    Context context;
    private JSONArray favorites;
    private CardItemListener listener;

    public FavoritesAdapter(Context context) {
        this.context = context;
        this.favorites = new JSONArray();
    }

    /**
     * Appends the objects of a JSONArray; the view is not notified.
     */
    public void addFavorites(Object data) {
        if (data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    favorites.put(item);
                }
            }
        }
    }

    /**
     * Only resets the data; the view is not notified.
     */
    public void clearFavorites() {
        favorites = new JSONArray();
    }

    public void setListener(CardItemListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public FavoriteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_favourite_chip, parent, false);
        return new FavoriteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FavoriteViewHolder holder, int position) {
        final JSONObject item = favorites.optJSONObject(position);
        if (item == null) {
            return;
        }
        holder.nameText.setText(FavouritesAdapter.firstOf(item, "alias", "accountName", "companyName", "name"));
        holder.numberText.setText(FavouritesAdapter.firstOf(item, "accountNumber", "mobileNumber", "number"));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemActionSelected(new Bill(1, v.getId(), item));
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onItemActionSelected(new Bill(2, v.getId(), item));
                }
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return favorites.length();
    }

    public class FavoriteViewHolder extends RecyclerView.ViewHolder {
        private final CustomFontTextView nameText;
        private final CustomFontTextView numberText;

        public FavoriteViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.tvName);
            numberText = view.findViewById(R.id.tvNumber);
        }
    }
}
