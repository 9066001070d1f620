/*
 * Shows saved bill accounts, held as JSON objects, in a RecyclerView, one row per object with its
 * name, number and alias. addItems appends objects into the adapter's own array, and
 * onBindViewHolder reads the fields of the object at the row's position. Both the row and its
 * delete area report taps to the AccountListener as a FavoriteAction that carries the JSON object,
 * the bound position and a tag: 1 for the row and 2 for the delete area. setListener must be
 * called before any row is tapped, because the click handlers call the listener directly. addItems
 * only appends and leaves redrawing to the caller.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.listeners.AccountListener;
import app.model.FavoriteAction;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillsFavoriteAdapter extends RecyclerView.Adapter<BillsFavoriteAdapter.FavoriteViewHolder> {

    private static final String TAG = BillsFavoriteAdapter.class.getSimpleName();
    private AccountListener listener;
    Context context;

    private final SharedPreferences preferences;

    /**
     * Starts empty and only grows through addItems; getItemCount returns its length.
     */
    private JSONArray items;

    public BillsFavoriteAdapter(Context context) {
        this.context = context;
        // Preferences are read from the application instance rather than the passed context, under
        // the shared preferences name kept in AppConstants.
        this.preferences = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        this.items = new JSONArray();
    }

    @Override
    public void onBindViewHolder(final FavoriteViewHolder holder, final int position) {
        try {
            // The object is captured as final so that both click listeners hand the listener the
            // exact object bound here.
            final JSONObject account = items.getJSONObject(position);
                // accountNumber is required: if the key is missing, getString throws
                // JSONException, which is caught below, and the row's views keep whatever they
                // showed before.
                String pAccountNumber = account.getString("accountNumber");
                // Falls back to "n/a" when the key is absent or holds JSON null; has() alone would
                // not catch an explicit null.
                String pAccountName = "n/a";
                if (account.has("accountName") && !account.isNull("accountName")) {
                    pAccountName = account.getString("accountName");
                }
                // The type text shows the alias, or is empty when no alias exists.
                String alias = "";
                if (account.has("alias") && !account.isNull("alias")) {
                    alias = account.getString("alias");
                }
                FavoriteViewHolder.getTypeText(holder).setText(alias);

                int pAccountStatus = 0;
                if (account.has("productType")) {
                    pAccountStatus = account.getInt("productType");
                }
                FavoriteViewHolder.getNameText(holder).setText(pAccountName);
                FavoriteViewHolder.getNumberText(holder).setText(pAccountNumber);

                FavoriteViewHolder.getItemBackground(holder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FavoriteAction action = new FavoriteAction();
                        action.setObject(account);
                        action.setPosition(position);
                        // Tag 1 marks a tap on the row itself.
                        action.setTag(1);

                        listener.onItemClicked(action);
                    }
                });

                FavoriteViewHolder.getDeleteButton(holder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FavoriteAction action = new FavoriteAction();
                        action.setObject(account);
                        action.setPosition(position);
                        // Tag 2 marks a tap on the delete area; the object and position are the
                        // same as for a row tap, so only the tag differs.
                        action.setTag(2);

                        listener.onItemClicked(action);
                    }
                });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(com.zenvinix.mobile.R.layout.bills_favorite_item, parent, false);
        return new FavoriteViewHolder(v);
    }

    /**
     * Casts data to JSONArray, so any other type throws ClassCastException, which the
     * JSONException catch does not handle. Elements are appended in order, and a non-object
     * element stops the loop there: for [a, b, 5, c], a and b are added and c is skipped.
     */
    public void addItems(Object data) {
        try {
            JSONArray jsonArray = (JSONArray) data;
            for (int i = 0; i < jsonArray.length(); i++) {
                items.put(jsonArray.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setListener(AccountListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // An empty array gives 0 rows.
        return items!=null?items.length():0;
    }

    /**
     * Looks up the five views once, when the holder is created; the static getters let the adapter
     * reach them. The holder's own onClick does nothing, because taps are handled by the listeners
     * set in onBindViewHolder.
     */
    public class FavoriteViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        static RelativeLayout getItemBackground(FavoriteViewHolder holder) {
            return holder.itemBackground;
        }

        static TextView getNameText(FavoriteViewHolder holder) {
            return holder.nameText;
        }

        static TextView getNumberText(FavoriteViewHolder holder) {
            return holder.numberText;
        }

        static RelativeLayout getDeleteButton(FavoriteViewHolder holder) {
            return holder.deleteButton;
        }

        static TextView getTypeText(FavoriteViewHolder holder) {
            return holder.typeText;
        }

        private final TextView numberText, nameText;
        private final RelativeLayout deleteButton, itemBackground;
        private final TextView typeText;

        public FavoriteViewHolder(View view) {
            super(view);
            numberText = view.findViewById(R.id.numberTv);
            nameText = view.findViewById(R.id.nameTv);
            deleteButton = view.findViewById(R.id.rlDelete);
            itemBackground = view.findViewById(R.id.itembg);
            typeText = view.findViewById(R.id.tvType);
        }

        @Override
        public void onClick(View v) {

        }
    }

}
