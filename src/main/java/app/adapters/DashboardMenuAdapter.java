/*
 * Shows dashboard menu entries from a list of FeatureFlag items, and each row takes its title and
 * icon from CryptoUtils by the flag's id. replaceItems swaps in a whole new list and redraws. A
 * tap on a row's click area passes that row's FeatureFlag to the MenuClickListener, which must be
 * set before any tap. Holders are marked as not recyclable when they are bound.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import app.config.CryptoUtils;
import app.model.FeatureFlag;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

public class DashboardMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface MenuClickListener {
        void onMenuItemClick(FeatureFlag item);
    }

    private static final String TAG = DashboardMenuAdapter.class.getSimpleName();
    private MenuClickListener listener;
    private final Context context;
    /**
     * Starts as an empty list, so getItemCount returns 0 before replaceItems is called.
     */
    private List<FeatureFlag> items = new ArrayList<>();

    public DashboardMenuAdapter(Context context) {
        this.context = context;
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(com.zenvinix.mobile.R.layout.new_dashboard_menu_item, parent, false);
        return new MenuViewHolder(v);
    }

    /**
     * Keeps the caller's list rather than copying it, so later changes to that list show at the
     * next redraw. The list must not be null, because getItemCount calls size on it.
     */
    public void replaceItems(List<FeatureFlag> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setListener(MenuClickListener listener) {
        this.listener = listener;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // A holder marked not recyclable is not reused by RecyclerView for another position.
        holder.setIsRecyclable(false);

        final MenuViewHolder itemHolder = (MenuViewHolder) holder;;
        itemHolder.setIsRecyclable(false);

        final FeatureFlag info = items.get(position);

        // Title and icon are looked up from the flag's id, not read from fields of the flag.
        itemHolder.title.setText(CryptoUtils.getMenuTitle(info.getId(), context));
        itemHolder.icon.setImageDrawable(CryptoUtils.getMenuIcon(info.getId(), context));

        itemHolder.clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "dashboard menu item onClick: ");
                // Passes the FeatureFlag captured at bind time.
                listener.onMenuItemClick(info);
            }
        });
    }


    public class MenuViewHolder extends RecyclerView.ViewHolder {

        LinearLayout background;
        CustomFontTextView title;
        AppCompatImageView icon;
        LinearLayout clickArea;

        public MenuViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tvItemName);
            icon = itemView.findViewById(R.id.ivItemImage);
            clickArea = itemView.findViewById(R.id.llItemClickArea);
            background = itemView.findViewById(R.id.llBackground);
        }
    }
}
