package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import listeners.CardItemListener;
import models.Bill;

/**
 * Saved favourites on the manage-favourites screens (bills, reloads, money transfer, get paid),
 * held as JSON objects. A row tap reports onItemClicked and the remove icon onItemActionSelected,
 * each with a Bill whose data is the row's JSONObject.
 */
public class FavouritesAdapter extends RecyclerView.Adapter<FavouritesAdapter.FavouriteViewHolder> {

    Context context;
    private JSONArray items;
    private CardItemListener listener;

    public FavouritesAdapter(Context context) {
        this.context = context;
        this.items = new JSONArray();
    }

    /**
     * Appends a JSONArray of objects, or a List of JSONObjects. The view is not notified.
     */
    public void addItems(Object data) {
        if (data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    items.put(item);
                }
            }
        } else if (data instanceof List) {
            for (Object item : (List<?>) data) {
                if (item instanceof JSONObject) {
                    items.put(item);
                }
            }
        }
    }

    /**
     * Only resets the data; the view is not notified.
     */
    public void clearItems() {
        items = new JSONArray();
    }

    public void setListener(CardItemListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public FavouriteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_manage_favourite, parent, false);
        return new FavouriteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FavouriteViewHolder holder, int position) {
        final JSONObject item = items.optJSONObject(position);
        if (item == null) {
            return;
        }
        holder.nameText.setText(firstOf(item, "alias", "accountName", "name", "companyName"));
        holder.numberText.setText(firstOf(item, "accountNumber", "mobileNumber", "number"));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClicked(new Bill(1, v.getId(), item));
                }
            }
        });
        holder.removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemActionSelected(new Bill(2, v.getId(), item));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * The first of the keys that holds a non-null value, or "".
     */
    static String firstOf(JSONObject item, String... keys) {
        for (String key : keys) {
            if (item.has(key) && !item.isNull(key)) {
                return item.optString(key);
            }
        }
        return "";
    }

    public class FavouriteViewHolder extends RecyclerView.ViewHolder {
        private final CustomFontTextView nameText;
        private final CustomFontTextView numberText;
        private final ImageView removeIcon;

        public FavouriteViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.tvName);
            numberText = view.findViewById(R.id.tvNumber);
            removeIcon = view.findViewById(R.id.ivRemove);
        }
    }
}
