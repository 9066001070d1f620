/*
 * Renders Donor records as leaderboard rows showing a username, an optional display name and an
 * amount rounded to whole units. The list comes from the constructor and can be replaced with
 * setItems or extended with addItems. Both methods call notifyDataSetChanged so the rows redraw.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.model3.Donor;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Locale;

public class LeaderboardAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = LeaderboardAdapter2.class.getSimpleName();

    private final Context context;
    private List<Donor> items;
    private final int listType;
    private final String label;
    private LeaderboardListener listener;

    public LeaderboardAdapter2(Context context, List<Donor> items, int listType, String label) {
        this.context = context;
        this.items = items;
        this.listType = listType;
        this.label = label;
    }

    /**
     * Appends into the list object given to the constructor or to setItems, so the caller's list
     * changes too. That list must be mutable, or addAll throws UnsupportedOperationException.
     */
    public void addItems(List<Donor> items) {
        this.items.addAll(items);

        notifyDataSetChanged();
    }

    @Override
    public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_campaign_leaderboard, parent, false);
        LeaderboardViewHolder vh = new LeaderboardViewHolder(v);

        return vh;
    }

    /**
     * Keeps the caller's list by reference; null would make getItemCount throw on the next layout.
     */
    public void setItems(List<Donor> items) {
        this.items = items;

        notifyDataSetChanged();
    }

    public void setListener(LeaderboardListener listener) {
        this.listener = listener;
    }

    public interface LeaderboardListener {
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
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Marking the holder non-recyclable stops RecyclerView from reusing it for other
        // positions, so each bound row keeps its own views at the cost of more inflation.
        viewHolder.setIsRecyclable(false);

        LeaderboardViewHolder holder = (LeaderboardViewHolder) viewHolder;

        Donor object = items.get(position);

        holder.titleText.setText(object.getUsername());

        // getDisplayName must not return null. An empty name hides the view with GONE so it takes
        // no space, and the text is cleared as well.
        if (!object.getDisplayName().equalsIgnoreCase("")) {
            holder.displayNameText.setText(object.getDisplayName());
            holder.displayNameText.setVisibility(View.VISIBLE);
        } else {
            holder.displayNameText.setText("");
            holder.displayNameText.setVisibility(View.GONE);
        }

        // The R.string.lkr text becomes part of the format pattern, so a % in it would be read as
        // a specifier. %.0f rounds to no decimals, so 1500.6 shows as 1501, and Locale.ENGLISH
        // keeps the digits ASCII whatever the device locale.
        holder.amountText.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.0f", object.getAmount()));
    }

    public class LeaderboardViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView amountText;
        CustomFontTextView titleText;
        CircleImageView iconImage;
        RelativeLayout backgroundLayout;
        CustomFontTextView displayNameText;

        public LeaderboardViewHolder(View itemView) {
            super(itemView);

            amountText = itemView.findViewById(R.id.tvAmount);
            titleText = itemView.findViewById(R.id.tvTitle);
            iconImage = itemView.findViewById(R.id.ivIcon);
            backgroundLayout = itemView.findViewById(R.id.llBackground);
            displayNameText = itemView.findViewById(R.id.tvDisplayName);
        }
    }
}
