/*
 * Turns a JSON array of saved accounts into RecyclerView rows that show each account's name and
 * number, and reports taps and long-presses on a row to a registered listener. Callers fill the
 * list with setAccounts or appendAccounts and empty it with clearAccounts. None of these three
 * calls notifyDataSetChanged, so the caller must notify the adapter before the screen changes. For
 * each row, onBindViewHolder wraps the account, as JSON text, in a FavouriteSelection. setListener
 * must run before the first tap, because the row handlers call the listener without a null check.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import app.config.AppConstants;
import app.listeners.FavoriteActionListener;
import app.model.FavouriteSelection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteAdapter extends RecyclerView.Adapter<FavouriteAdapter.FavouriteViewHolder> {

    /**
     * Account objects in display order. The constructor, clearAccounts and setAccounts each assign
     * a new array, so it is not null once the adapter exists.
     */
    private JSONArray accounts;
    private FavoriteActionListener listener;
    private static final String TAG = FavouriteAdapter.class.getSimpleName();
    private final SharedPreferences preferences;
    Context context;

    public FavouriteAdapter(Context context) {
        this.context = context;
        preferences = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        accounts = new JSONArray();
    }

    /**
     * Adds each element of obj to the end of the current list. Every exception is caught and
     * printed, including obj being null or not a JSONArray. Elements copied before a failing
     * element stay in the list.
     */
    public void appendAccounts(Object obj) {
        try {
            JSONArray arr = (JSONArray) obj;
            for (int i = 0; i < arr.length(); i++) {
                accounts.put(arr.getJSONObject(i));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Swaps in a new array instead of removing elements, so a caller still holding the old array
     * is not affected.
     */
    public void clearAccounts() {
        this.accounts = new JSONArray();
    }


    /**
     * accountNumber is required, and a missing key throws JSONException. The exception is caught,
     * so a recycled holder keeps the texts and handlers of the row it showed last. accountName
     * falls back to "n/a" when the key is absent or holds JSON null, so
     * {"accountNumber":"123","accountName":null} shows "n/a" and "123".
     */
    @Override
    public void onBindViewHolder(FavouriteViewHolder holder, final int position) {

        try {
            final JSONObject account = accounts.getJSONObject(position);
            String number = account.getString("accountNumber");

            String name = "n/a";

            if (account.has("accountName") && !account.isNull("accountName"))
                name = account.getString("accountName");

            if (account.has("productType")) {
                // The value is read but not used
                account.getInt("productType");
            }

            holder.nameText.setText(name);
            holder.numberText.setText(number);
            // Both handlers capture the account and the position as they were at bind time. Tag 1
            // marks a tap and tag 2 a long-press, so the listener can tell the gestures apart
            // through the same callback.
            holder.backgroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FavouriteSelection s = new FavouriteSelection();
                    s.setObject(account.toString());
                    s.setPosition(position);
                    s.setTag(1);
                    listener.onFavouriteAction(s);
                }
            });

            holder.backgroundLayout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    FavouriteSelection s = new FavouriteSelection();
                    s.setObject(account.toString());
                    s.setPosition(position);
                    s.setTag(2);
                    listener.onFavouriteAction(s);
                    // Returning true consumes the long-press so the normal click handling does not
                    // run as well.
                    return true;
                }
            });

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public FavouriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bill_favourite_item, parent, false);
        return new FavouriteViewHolder(itemView);
    }

    /**
     * Unlike appendAccounts, this drops the old list first and catches only JSONException. A
     * non-array obj therefore throws ClassCastException to the caller after the list has already
     * been emptied.
     */
    public void setAccounts(Object obj) {
        try {
            this.accounts = new JSONArray();

            JSONArray arr = (JSONArray) obj;
            for (int i = 0; i < arr.length(); i++) {
                accounts.put(arr.getJSONObject(i));
            }


        } catch (JSONException ex) {
            ex.printStackTrace();
        }


    }

    public void setListener(FavoriteActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Reports zero instead of throwing if the array were ever null.
        return accounts != null ? accounts.length() : 0;
    }

    public class FavouriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView numberText;
        private final TextView nameText;
        private final TextView typeText;
        private LinearLayout backgroundLayout;
        private final LinearLayout closeLayout;
        private final RelativeLayout redoLayout;

        /**
         * Looks up the row's views once per holder, so each bind only sets values.
         */
        public FavouriteViewHolder(View v) {
            super(v);
            backgroundLayout = v.findViewById(R.id.llBackground);
            numberText = v.findViewById(R.id.tvNumber);
            nameText = v.findViewById(R.id.tvName);
            typeText = v.findViewById(R.id.tvType);
            closeLayout = v.findViewById(R.id.llClose);
            redoLayout = v.findViewById(R.id.rlRedo);
        }

        @Override
        public void onClick(View v) {
        }
    }
}
