/*
 * Shows saved reload favourites, held as JSON objects in one JSONArray, as RecyclerView rows that
 * display a name and a mobile number. Callers add entries with appendItems and empty the list with
 * clear. Neither method notifies the RecyclerView, so the caller must refresh it. A tap or long
 * press builds a FavouriteSelection holding the row's JSON text, its bound position and an action
 * tag of 1 or 2, and sends it to the listener set by setActionListener.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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

public class ReloadFavouriteAdapter extends RecyclerView.Adapter<ReloadFavouriteAdapter.ReloadFavouriteViewHolder> {

    private final static String TAG = ReloadFavouriteAdapter.class.getSimpleName();

    private FavoriteActionListener actionListener;

    Context context;

    private final SharedPreferences prefs;

    /**
     * One JSON object per row, in display order, read by position in onBindViewHolder.
     */
    private JSONArray items;

    public ReloadFavouriteAdapter(Context context) {
        this.context = context;

        prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

        items = new JSONArray();
    }

    /**
     * Replaces the array instead of emptying it, so the count is 0 at once, but the rows change
     * only after the caller notifies the adapter.
     */
    public void clear() {
        items = new JSONArray();
    }

    @Override
    public void onBindViewHolder(ReloadFavouriteViewHolder holder, int position) {
        try {
            // A non-object entry, or a missing key below, throws JSONException. The catch only
            // prints it, so the holder keeps the text and listeners of its previous row.
            JSONObject json = items.getJSONObject(position);

            // Both mobileNumber and name are required; getString throws for either missing key.
            String mobileNumber = json.getString("mobileNumber");
            String name = json.getString("name");

            holder.nameText.setText(name);
            holder.numberText.setText(mobileNumber);

            // The listener captures the position from this bind, so if rows shift without a rebind
            // it reports the old index.
            holder.backgroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavouriteSelection selection = new FavouriteSelection();

                    // The row travels as serialized JSON text, so the receiver must parse it
                    // again.
                    selection.setObject(json.toString());
                    selection.setPosition(position);
                    // action type for a tap
                    selection.setTag(1);

                    // No null check: setActionListener must be called before rows can be tapped.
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

                    // The long press is reported as consumed.
                    return true;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ReloadFavouriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching; RecyclerView adds it to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fav_reload_adapter, parent, false);
        ReloadFavouriteViewHolder vh = new ReloadFavouriteViewHolder(v);

        return vh;
    }

    /**
     * The argument must be a JSONArray or a ClassCastException escapes, since only JSONException
     * is caught. The copy stops at the first non-object element, keeping earlier ones: [{a}, "x",
     * {b}] adds only {a}.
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
     * Finds the row views once per inflation so that binding only sets text and listeners.
     */
    public class ReloadFavouriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final CustomFontTextView nameText;
        private final CustomFontTextView numberText;
        private final LinearLayout closeLayout;
        private final RelativeLayout redoLayout;
        private final LinearLayout backgroundLayout;

        public ReloadFavouriteViewHolder(View v) {
            super(v);

            nameText = v.findViewById(R.id.tvName);
            numberText = v.findViewById(R.id.tvNumber);
            closeLayout = v.findViewById(R.id.llClose);
            redoLayout = v.findViewById(R.id.rlRedo);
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
