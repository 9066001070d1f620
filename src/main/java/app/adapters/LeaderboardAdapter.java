/*
 * Draws leaderboard rows with a rank, name, number, points and a profile picture loaded through
 * Glide. Each picture is fetched from the app's server with the stored access token sent as an
 * authorization header, and a spinner shows while it loads. Ranks come from the list position,
 * counting from 1, and the first three rows get a highlighted background.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.zenvinix.mobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import app.config.AppConstants;
import app.model.LeaderboardEntry;

public class LeaderboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = LeaderboardAdapter.class.getSimpleName();
    private final Context context;
    private List<LeaderboardEntry> entries;
    private final SharedPreferences preferences;

    public LeaderboardAdapter(Context context, List<LeaderboardEntry> items) {
        this.context = context;
        this.entries = items;
        this.preferences = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public LeaderboardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_leaderboard_item, parent, false);
        return new LeaderboardViewHolder(listItem);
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
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        LeaderboardViewHolder vh = (LeaderboardViewHolder) holder;
        LeaderboardEntry item = entries.get(position);
        String imageUrl = item.getImageUrl();
        // Points arrive as text and are parsed as a double, so "1500" shows as "LKR 1500.0". Text
        // that is not a number makes the parse throw.
        double points = Double.parseDouble(item.getPoints());
        //Set Image

        if (imageUrl.equalsIgnoreCase("null")) {
            Glide.with(context).clear(vh.imageView);
            vh.imageView.setImageDrawable(null);
        } else {
            // The address is the base URL, then the profile image path, then the entry's image
            // value. The header value is the stored access token, or empty if none is stored.
            GlideUrl imageRequest = new GlideUrl(
                    AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + imageUrl,
                    new LazyHeaders.Builder()
                            .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
                            .build());

            // A new spinner is made on each bind and acts as the placeholder until the picture
            // arrives.
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(8f);
            circularProgressDrawable.setCenterRadius(10f);
            circularProgressDrawable.start();
            Glide.with(context)
                    .load(imageRequest)
                    .apply(new RequestOptions()
                            .placeholder(circularProgressDrawable))
                    .into(vh.imageView);
        }

        //Set the name
        if (item.getName() == null || item.getName().length() <= 0 || item.getName().equalsIgnoreCase("null")) {
            vh.nameView.setText("User " + (position + 1));
        } else {
            vh.nameView.setText(item.getName());
        }

        vh.indexView.setText(position + 1 + "");
        vh.numberView.setText(item.getNumber());
        vh.pointsView.setText("LKR " + points);
        // Positions 0 to 2 get the top background. Every other row sets it to null, so a reused
        // holder loses any earlier highlight.
        vh.itemBackground.setBackground(position < 3 ? context.getResources().getDrawable(R.drawable.leaderboard_top_item_background) : null);
    }

    public class LeaderboardViewHolder extends RecyclerView.ViewHolder {
        private final TextView indexView;
        private final TextView nameView;
        private final TextView numberView;
        private final CircleImageView imageView;
        private final TextView pointsView;
        private final LinearLayout itemBackground;

        public LeaderboardViewHolder(@NonNull View itemView) {
            super(itemView);
            indexView = itemView.findViewById(R.id.indexTv);
            nameView = itemView.findViewById(R.id.nameTv);
            numberView = itemView.findViewById(R.id.numberTv);
            imageView = itemView.findViewById(R.id.list_item_icon);
            pointsView = itemView.findViewById(R.id.pointsTv);
            itemBackground = itemView.findViewById(R.id.item_bg);
        }
    }
}
