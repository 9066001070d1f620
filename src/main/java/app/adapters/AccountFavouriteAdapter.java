/*
 * Shows saved account favourites, held as JSON objects in one JSONArray, as RecyclerView rows that
 * display an alias and an account number. Callers fill the array with appendItems and empty it
 * with clear. Neither method notifies the RecyclerView, so the caller must call
 * notifyDataSetChanged afterwards. A tap or long press on a row builds a FavouriteSelection
 * holding the row's JSON text, its bound position and an action tag of 1 or 2, and passes it to
 * the listener. That listener must be set with setActionListener before any row is touched.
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

public class AccountFavouriteAdapter extends RecyclerView.Adapter<AccountFavouriteAdapter.AccountFavouriteViewHolder> {

    private final static String TAG = AccountFavouriteAdapter.class.getSimpleName();

    private FavoriteActionListener actionListener;

    Context context;

    private final SharedPreferences prefs;

    /**
     * One JSON object per row, in display order; getItemCount and onBindViewHolder both index
     * straight into it.
     */
    private JSONArray items;

    public AccountFavouriteAdapter(Context context) {
        this.context = context;

        prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

        items = new JSONArray();
    }

    /**
     * Installs a fresh empty array rather than removing entries, so getItemCount drops to 0 at
     * once, but the screen changes only after the caller notifies the adapter.
     */
    public void clear() {
        items = new JSONArray();
    }

    @Override
    public void onBindViewHolder(AccountFavouriteViewHolder holder, int position) {
        try {
            // A non-object entry, or a missing accountNumber below, throws JSONException. The
            // catch only prints it, so the holder keeps the text and listeners of whatever row it
            // last showed.
            JSONObject json = items.getJSONObject(position);

            String mobileNumber = json.getString("accountNumber");
            // optString yields an empty string when "alias" is missing, so the fallback below is
            // reached when the alias is missing or JSON null.
            String name = json.optString("alias");

            String accountName;

            // A missing or JSON-null alias reaches the else branch with the same value returned by
            // optString above.
            if (json.has("alias") && !json.isNull("alias")) {
                accountName = json.getString("alias");
            } else {
                accountName = name;
            }

            holder.nameText.setText(accountName);
            holder.numberText.setText(mobileNumber);

            // The listeners capture this binding's json and position, so a row that moved without
            // being rebound still reports its old index.
            holder.backgroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavouriteSelection selection = new FavouriteSelection();

                    // The listener receives the row as serialized JSON text, so it must parse it
                    // again to read fields.
                    selection.setObject(json.toString());
                    selection.setPosition(position);
                    // action type for a tap
                    selection.setTag(1);

                    // actionListener is dereferenced without a null check, so setActionListener
                    // must run before the user can tap a row.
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
    public AccountFavouriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.transfer_options_favourite_item, parent, false);
        AccountFavouriteViewHolder vh = new AccountFavouriteViewHolder(v);

        return vh;
    }

    /**
     * The argument is cast to JSONArray, so any other type throws ClassCastException, which is not
     * caught. Elements are copied one by one; the first non-object element throws and stops the
     * loop, keeping those already added. For [{a}, 5, {b}] only {a} is appended.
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

    public void setActionListener(FavoriteActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Finds the row's views once per inflated row, so each bind reuses them instead of searching
     * the layout again.
     */
    public class AccountFavouriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView numberText;
        private final TextView nameText;
        private final LinearLayout redoLayout;
        private LinearLayout closeLayout;
        private LinearLayout backgroundLayout;

        public AccountFavouriteViewHolder(View v) {
            super(v);
            numberText = v.findViewById(R.id.tvNumber);
            nameText = v.findViewById(R.id.tvName);
            redoLayout = v.findViewById(R.id.llRedo);
            closeLayout = v.findViewById(R.id.llClose);
            backgroundLayout = v.findViewById(R.id.llBackground);
        }

        @Override
        public void onClick(View view) {
        }
    }

    @Override
    public int getItemCount() {

        // Counts the objects appended since construction or since the last clear.
        return items != null ? items.length() : 0;
    }
}
