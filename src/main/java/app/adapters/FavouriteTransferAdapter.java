/*
 * Lists saved favourite transfer accounts in a RecyclerView and keeps them as JSON objects in one
 * JSONArray; addItems appends to it and clear resets it. Each bound row shows the account name and
 * number and passes taps to a FavoriteActionListener. A short tap and a long press both send a
 * FavouriteSelection holding the item's JSON text and row position, told apart by tag 1 or 2.
 * setListener must be called before any row is tapped, because the handlers call the listener
 * without a null check.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.listeners.FavoriteActionListener;
import app.model.FavouriteSelection;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteTransferAdapter extends RecyclerView.Adapter<FavouriteTransferAdapter.FavouriteTransferViewHolder> {
    private static final String TAG = FavouriteTransferAdapter.class.getSimpleName();

    Context context;
    private FavoriteActionListener listener;
    private final SharedPreferences preferences;
    /**
     * Rows appear in append order, and binding reads entries by index, so position n is the n-th
     * object appended.
     */
    private JSONArray items;

    public FavouriteTransferAdapter(Context context) {
        this.context = context;
        preferences = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        this.items = new JSONArray();
    }

    /**
     * Drops every row by swapping in a new array. Nothing is signalled to the RecyclerView here,
     * so the displayed rows change only once a refresh is triggered elsewhere.
     */
    public void clear() {
        items = new JSONArray();
    }

    @NonNull
    @Override
    public FavouriteTransferViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.transfers_favourite_item, parent, false);
        return new FavouriteTransferViewHolder(view);
    }

    public void addItems(Object object) {
        try {
            // The argument must be a JSONArray; any other type throws ClassCastException, which
            // the catch below does not handle. Existing rows are kept, so adding a three-item
            // array to two rows gives five.
            JSONArray items = (JSONArray) object;
            for (int i = 0; i < items.length(); i++) {
                // An element that is not a JSON object throws JSONException and stops the loop,
                // and the elements before it stay appended.
                this.items.put(items.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setListener(FavoriteActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.length() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull FavouriteTransferViewHolder holder, int position) {
        try {
            // position is the adapter position at bind time. Both handlers below capture it, so a
            // selection reports the index the row had when it was last bound.
            JSONObject item = items.getJSONObject(position);

            String accountNumber = item.optString("accountNumber");
            // A missing or JSON null accountName shows as "n/a"; a missing accountNumber shows
            // empty, so the row is still bound to this item.
            String accountName = item.has("accountName") && !item.isNull("accountName") ? item.getString("accountName") : "n/a";

            FavouriteTransferViewHolder.getNameText(holder).setText(accountName);
            FavouriteTransferViewHolder.getNumberText(holder).setText(accountNumber);

            FavouriteTransferViewHolder.getBackgroundLayout(holder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    FavouriteSelection favouriteSelection = new FavouriteSelection();
                    // The listener gets the item as a JSON string built at tap time, not the
                    // stored JSONObject itself.
                    favouriteSelection.setObject(item.toString());
                    favouriteSelection.setPosition(position);
                    // Tag 1 marks a short tap; the long-press handler sends tag 2 with the same
                    // payload.
                    favouriteSelection.setTag(1);
                    listener.onFavouriteAction(favouriteSelection);
                }
            });

            FavouriteTransferViewHolder.getBackgroundLayout(holder).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    FavouriteSelection favouriteSelection = new FavouriteSelection();
                    favouriteSelection.setObject(item.toString());
                    favouriteSelection.setPosition(position);
                    favouriteSelection.setTag(2);
                    listener.onFavouriteAction(favouriteSelection);
                    // Returning true consumes the long click, so the normal click does not
                    // also fire afterwards.
                    return true;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the row views once per inflated layout; the static accessors let the adapter read
     * its private fields.
     */
    public class FavouriteTransferViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final CustomFontTextView nameText;
        private final CustomFontTextView numberText;
        private final LinearLayout redoLayout;
        private LinearLayout backgroundLayout;

        public FavouriteTransferViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.tvName);
            numberText = view.findViewById(R.id.tvNumber);
            redoLayout = view.findViewById(R.id.llRedo);
            backgroundLayout = view.findViewById(R.id.llBackground);
        }

        private static LinearLayout getBackgroundLayout(FavouriteTransferViewHolder holder) {
            return holder.backgroundLayout;
        }

        private static CustomFontTextView getNameText(FavouriteTransferViewHolder holder) {
            return holder.nameText;
        }

        private static CustomFontTextView getNumberText(FavouriteTransferViewHolder holder) {
            return holder.numberText;
        }

        @Override
        public void onClick(View v) {

        }
    }
}
