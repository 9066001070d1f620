/*
 * Lists transfer favourites of several kinds in one RecyclerView. Each object's numeric "type"
 * picks the JSON key that holds the display name and the label added after the account number.
 * Rows come from appendItems, setItems or clear, and none of these notifies the RecyclerView. A
 * tap or long press builds a FavouriteSelection with the row's JSON text, position and an action
 * tag of 1 or 2, and sends it to the listener set by setActionListener.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.listeners.FavoriteActionListener;
import app.model.FavouriteSelection;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferFavouriteAdapter extends RecyclerView.Adapter<TransferFavouriteAdapter.TransferFavouriteViewHolder> {

    private final static String TAG = TransferFavouriteAdapter.class.getSimpleName();

    private FavoriteActionListener actionListener;

    Context context;

    private final SharedPreferences prefs;

    /**
     * One JSON object per row. setItems can swap in the caller's array, and even null.
     */
    private JSONArray items;

    public TransferFavouriteAdapter(Context context) {
        this.context = context;

        prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

        items = new JSONArray();
    }

    /**
     * Installs a new empty array, which also detaches any array handed in through setItems.
     */
    public void clear() {
        items = new JSONArray();
    }

    @Override
    public void onBindViewHolder(TransferFavouriteViewHolder holder, int position) {
        try {
            // A non-object entry, a missing accountNumber or a missing name key throws
            // JSONException. The catch only prints it, so the holder keeps its previous row's
            // contents.
            JSONObject json = items.getJSONObject(position);

            String accountNumber = json.getString("accountNumber");
            String alias = "";

            // An absent type stays 0 and falls through to the N/A label with an empty name.
            int type = 0;

            if (json.has("type")) {
                // A type value that is present but not numeric throws, and the row is skipped by
                // the catch.
                type = json.getInt("type");
            }

            String accountType;

            // type 1 = SM2SL, 2 = B2B, 3 = B2C
            if (type == 1) {
                // Each type reads a different key for the name. For example,
                // {"accountNumber":"123","type":2,"alias":"Rent"} shows the name Rent and the
                // number 123 (B2B).
                alias = json.getString("nickName");
                accountType = accountNumber + " (SM2SL)";
            } else if (type == 2) {
                alias = json.getString("alias");
                accountType = accountNumber + " (B2B)";
            } else if (type == 3) {
                alias = json.getString("accountName");
                accountType = accountNumber + " (B2C)";
            } else {
                // Any other type, such as 0 or 4, shows an empty name and the number followed by
                // (N/A).
                accountType = accountNumber + " (N/A)";
            }

            holder.nameText.setText(alias);
            holder.numberText.setText(accountType);

            holder.backgroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavouriteSelection selection = new FavouriteSelection();

                    selection.setObject(json.toString());
                    // The position from this bind is captured, so rows moved without a rebind
                    // report stale indexes.
                    selection.setPosition(position);
                    // action type for a tap
                    selection.setTag(1);

                    // The listener is dereferenced without a null check, so it must be set before
                    // the first tap.
                    actionListener.onFavouriteAction(selection);
                }
            });

            holder.backgroundLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    FavouriteSelection selection = new FavouriteSelection();

                    selection.setObject(json.toString());
                    selection.setPosition(position);
                    // action type for a long press
                    selection.setTag(2);

                    actionListener.onFavouriteAction(selection);

                    // Returning true consumes the long press so the tap handler does not also run.
                    return true;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public TransferFavouriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.transfer_options_favourite_item, parent, false);
        TransferFavouriteViewHolder vh = new TransferFavouriteViewHolder(v);

        return vh;
    }

    /**
     * The argument must be a JSONArray, or a ClassCastException escapes the catch. Copying stops
     * at the first non-object element and keeps the elements already added. After setItems, the
     * entries are written into the caller's array.
     */
    public void appendItems(Object jsonArray) {
        try {
            JSONArray newItems = (JSONArray) jsonArray;

            for (int i = 0; i < newItems.length(); i++) {
                items.put(newItems.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the caller's array by reference. With null, getItemCount returns 0, but appendItems
     * then throws NullPointerException until clear installs a new array.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }

    public void setActionListener(FavoriteActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public class TransferFavouriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout backgroundLayout;
        private final TextView numberText;
        private final TextView nameText;
        private LinearLayout redoLayout;
        private LinearLayout closeLayout;

        public TransferFavouriteViewHolder(View v) {
            super(v);
            backgroundLayout = v.findViewById(R.id.llBackground);
            numberText = v.findViewById(R.id.tvNumber);
            nameText = v.findViewById(R.id.tvName);
            redoLayout = v.findViewById(R.id.llRedo);
            closeLayout = v.findViewById(R.id.llClose);
        }

        @Override
        public void onClick(View view) {

        }
    }

    @Override
    public int getItemCount() {
        // The null check matters because setItems may store null; the count is then 0.
        return items != null ? items.length() : 0;
    }
}
