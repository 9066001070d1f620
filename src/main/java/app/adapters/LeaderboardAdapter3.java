/*
 * Renders a ranked leaderboard of recipient profiles. Each row shows a name, an optional number,
 * an amount in LKR, a rank and a profile picture loaded from the server with the saved access
 * token. setEntries replaces the list and addEntries appends to it, and both refresh the whole
 * view. Rank numbers come from the list position, so the list must already be in ranking order.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import app.config.AppConstants;
import app.model.RecipientProfile;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class LeaderboardAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LeaderboardListener listener;
    /**
     * Backs every row; addEntries appends into this list object, which is the one passed to the
     * constructor or to setEntries, so that list must accept additions.
     */
    private List<RecipientProfile> entries;

    private final Context context;
    private static final String TAG = LeaderboardAdapter3.class.getSimpleName();

    public LeaderboardAdapter3(Context context, List<RecipientProfile> entries) {
        this.context = context;
        this.entries = entries;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_get_paid_leaderboard, parent, false);
        return new LeaderboardViewHolder(view);
    }

    public void setEntries(List<RecipientProfile> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    public void addEntries(List<RecipientProfile> entries) {
        this.entries.addAll(entries);
        notifyDataSetChanged();
    }

    public void setListener(LeaderboardListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LeaderboardViewHolder viewHolder = (LeaderboardViewHolder) holder;
        RecipientProfile entry = entries.get(position);

        // The display name with the username beneath it appears only when the display name is
        // non-null and the username is non-empty; otherwise the username takes the name slot and
        // the number line is hidden so no blank gap is left.
        if (entry.getDisplayName() != null && !entry.getUsername().equalsIgnoreCase("")) {
            viewHolder.numberView.setText(entry.getUsername());
            viewHolder.nameView.setText(entry.getDisplayName());
            viewHolder.numberView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.nameView.setText(entry.getUsername());
            viewHolder.numberView.setVisibility(View.GONE);
        }
        // Formats the amount with two decimals after the currency label, so 1234.5 becomes the
        // label followed by " 1234.50"; with no locale given, the device's default locale decides
        // the decimal separator.
        viewHolder.amountView.setText(String.format(context.getString(R.string.lkr) + " %.2f", entry.getAmountInLkr()));
        // Ranks are 1-based, so the row at position 0 shows "1" and the row at position 9 shows
        // "10".
        viewHolder.indexView.setText(((int) (position + 1)) + "");

        // Highlighted entries get the top-item background; the else branch resets the background
        // so a reused holder does not keep the highlight.
        if (entry.isHighlight()) {
            viewHolder.container.setBackground(context.getDrawable(R.drawable.leaderboard_top_item_background));
        } else {
            viewHolder.container.setBackground(context.getDrawable(R.drawable.flag_transparent));
        }

        // The token is read on every bind, so a token saved after the adapter was built is still
        // used for later image loads.
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

        // The image URL joins the base address, the profile image path and the entry's image name,
        // and the token is attached under the authorization header for the request.
        GlideUrl imageRequest = new GlideUrl(AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + entry.getProfileImageName(), new LazyHeaders.Builder()
                .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                .build());

        // A spinning circular drawable serves as the placeholder while the picture downloads.
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        circularProgressDrawable.setStrokeWidth(8f);
        circularProgressDrawable.setCenterRadius(10f);
        circularProgressDrawable.start();

        // Each bind starts a new Glide request that targets this holder's circle image view.
        Glide.with(context).load(imageRequest)
                .apply(new RequestOptions().placeholder(circularProgressDrawable))
                .into(viewHolder.profileImage);

    }

    public class LeaderboardViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView numberView, nameView, amountView, indexView;
        LinearLayout container;
        CircleImageView profileImage;
        public LeaderboardViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.llBackground);
            nameView = itemView.findViewById(R.id.tvName);
            numberView = itemView.findViewById(R.id.tvNumber);
            profileImage = itemView.findViewById(R.id.ivProfile);
            indexView = itemView.findViewById(R.id.tvIndex);
            amountView = itemView.findViewById(R.id.tvAmount);
        }
    }

    public interface LeaderboardListener {

    }
}
