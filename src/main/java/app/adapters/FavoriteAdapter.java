/*
 * Lists saved favourites held as JSON objects, and each row shows the account name and the
 * beneficiary account number. Callers fill the backing JSONArray through clear and addItems and
 * then refresh the view themselves, because neither method notifies. A tap or a long press on a
 * row wraps the row's JSON text and bound position in a FavouriteSelection. The selection is
 * tagged 1 for a tap and 2 for a long press, then passed to the FavoriteActionListener set through
 * setListener.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.listeners.FavoriteActionListener;
import app.model.FavouriteSelection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.FavoriteViewHolder>{

    private static final String TAG = FavoriteAdapter.class.getSimpleName();
    private final SharedPreferences prefs;
    /**
     * Each element is a JSONObject, read by adapter position in onBindViewHolder.
     */
    private JSONArray items;
    Context context;
    private FavoriteActionListener listener;

    public FavoriteAdapter(Context activity) {
        this.context = activity;
        this.prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        this.items = new JSONArray();
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fmt_favorite_item, parent, false);
        FavoriteViewHolder viewHolder = new FavoriteViewHolder(view);
        return viewHolder;
    }

    public void clear() {
        // Swaps in a new empty array instead of emptying the old one. Rows already on screen stay
        // until the caller notifies.
        this.items = new JSONArray();
    }

    public void addItems(Object object) {
        try {
            // The argument must be a JSONArray. Its objects are appended after the current ones.
            // If an element is not a JSONObject, getJSONObject throws and appending stops there,
            // keeping the elements already added.
            JSONArray items = (JSONArray) object;
            for(int i=0; i< items.length(); i++) {
                this.items.put(items.getJSONObject(i));
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(final FavoriteViewHolder holder, final int position) {
        try {
            // item and position are captured by the handlers below, so a later tap reports the
            // data this row held when it was bound.
            final JSONObject item = items.getJSONObject(position);
            // A missing account number throws here and the row is shown blank with no tap or
            // long press actions. A missing or null name shows as "n/a" instead.
            String favoriteNumber = item.getString("beneficiaryAccountNumber");;
            final String name;
            if(item.has("accountName") && !item.isNull("accountName")) {
                name = item.getString("accountName");
            } else {
                name = "n/a";
            }

            holder.nameView.setText(name);
            holder.numberView.setText(favoriteNumber);

            holder.backgroundLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    FavouriteSelection fav = new FavouriteSelection();
                    fav.setObject(item.toString());
                    // This is the position given at bind time. If items shift without a rebind, it
                    // may no longer match the element's index.
                    fav.setPosition(position);
                    fav.setTag(1);
                    listener.onFavouriteAction(fav);
                }
            });

            holder.backgroundLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    FavouriteSelection fav = new FavouriteSelection();
                    fav.setObject(item.toString());
                    fav.setPosition(position);
                    fav.setTag(2);
                    listener.onFavouriteAction(fav);
                    // Returning true consumes the long click, so no plain click follows.
                    return true;
                }
            });

        } catch(JSONException e) {
            e.printStackTrace();
            // Clears the text and both handlers so a reused holder shows no data or actions from
            // the row it displayed before.
            holder.nameView.setText("");
            holder.numberView.setText("");
            holder.backgroundLayout.setOnClickListener(null);
            holder.backgroundLayout.setOnLongClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        if(this.items != null) {
            return this.items.length();
        } else {
            return 0;
        }
    }

    public class FavoriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CustomFontTextView nameView;
        private CustomFontTextView numberView;
        private final LinearLayout redoButton;
        private LinearLayout closeButton;
        private LinearLayout backgroundLayout;

        public FavoriteViewHolder(View itemView) {
            super(itemView);

            this.nameView = itemView.findViewById(R.id.tvName);
            this.numberView = itemView.findViewById(R.id.tvNumber);
            this.redoButton = itemView.findViewById(R.id.llRedo);
            this.closeButton  = itemView.findViewById(R.id.llClose);
            this.backgroundLayout = itemView.findViewById(R.id.llBackground);
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Must be set before any row is tapped, because both row handlers call the listener directly.
     */
    public void setListener (FavoriteActionListener dashboardFavoritesFragment) {
        this.listener = dashboardFavoritesFragment;
    }
}
