/*
 * Shows PaymentRecord entries as level rows. Each row has a star rating taken from the
 * description, the reference as the level name, the amount as points, and a line counting reloads
 * and invites. The list is given once in the constructor and is not replaced by this adapter.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;

import app.model.PaymentRecord;

import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class UpcomingLevelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = UpcomingLevelAdapter.class.getSimpleName();
    /**
     * Holds the caller's list, not a copy. It must be non-null, because getItemCount reads its
     * size directly.
     */
    private List<PaymentRecord> levels;
    private final Context context;


    public UpcomingLevelAdapter(Context context, List<PaymentRecord> usageHistories) {
        this.context = context;
        this.levels = usageHistories;
    }

    @NonNull
    @Override
    public LevelViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_upcoming_lvl_item, viewGroup, false);
        return new LevelViewHolder(view);
    }
    @Override
    public int getItemCount() {
        return levels.size();
    }



    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        LevelViewHolder holder = (LevelViewHolder) viewHolder;
        final PaymentRecord upusage = levels.get(position);
        // The rating shows only when the description is neither null nor the literal text null and
        // parses to a positive integer. For example, 3 shows three stars, while 0 or -1 hides the
        // bar. The description must hold an integer, since Integer.parseInt throws on other text.
        if(upusage.getDescription() != null && !upusage.getDescription().equals("null")) {
            holder.getRatingBar().setVisibility(View.VISIBLE);
            int numStar = Integer.parseInt(upusage.getDescription());
            if (numStar > 0) {
                holder.getRatingBar().setNumStars(numStar);
            }else{
                holder.getRatingBar().setVisibility(View.GONE);

            }
        }
        else{
            holder.getRatingBar().setVisibility(View.GONE);

        }
        // The amount is divided by 100 for display: 250 gives 2.5 and 200 gives 2.0.
        String points = upusage.getAmount()/100.0+"";

        // strip trailing zeros and a dangling decimal point
        if (points.contains(".")) {
            // Example: 2.0 becomes 2. and then 2, while 2.5 stays 2.5. The contains check keeps a
            // string without a decimal point, such as 20, from losing its zeros.
            points = points.replaceAll("0*$", "").replaceAll("\\.$", "");
        }
        holder.getLevelText().setText(upusage.getReference());
        holder.getPointsText().setText(points);
        String reloadString="";
        // getStatus is shown as the reload count, with singular wording for exactly 1. Zero or
        // less adds nothing.
        if(upusage.getStatus()>0)
            reloadString += (upusage.getStatus()) + (upusage.getStatus() == 1 ? " Reload" : " Reloads");
        if(upusage.getCount()>0) {
            // The separator is added only when both parts are present. Status 1 and count 2 give 1
            // Reload | 2 invites, while status 0 and count 0 leave the text empty.
            if(upusage.getStatus()>0)
                reloadString+= " | ";
            reloadString += (upusage.getCount()) + (upusage.getCount() == 1 ? " invite" : " invites");
        }
        holder.getProgressText().setText(reloadString);
    }

    /**
     * Holds the row's views, looked up once at inflation.
     */
    public class LevelViewHolder extends RecyclerView.ViewHolder{

        private final TextView progressText, levelText, pointsText;
        private final MaterialRatingBar ratingBar;
        private final LinearLayout itemBackground;


        public LevelViewHolder(View view) {
            super(view);

            progressText = view.findViewById(R.id.progressTv);
            levelText = view.findViewById(R.id.lvlTv);
            pointsText = view.findViewById(R.id.pointsTv);
            ratingBar=view.findViewById(R.id.levelRating);
            itemBackground = view.findViewById(R.id.item_bg);


        }

        MaterialRatingBar getRatingBar(){
            return this.ratingBar;
        }

        TextView getLevelText() {
            return this.levelText;
        }
        TextView getPointsText() {
            return this.pointsText;
        }

        TextView getProgressText() {
            return this.progressText;
        }


    }

}
