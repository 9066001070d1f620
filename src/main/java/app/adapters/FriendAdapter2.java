/*
 * Shows a list of BaseRecord entries as rows with a name and a rupee amount. The list is held as
 * given, and nothing here replaces or extends it, so any later change is up to the caller.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;

import java.util.List;

import app.config.AmountFormatter;
import app.model.BaseRecord;

public class FriendAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = FriendAdapter2.class.getSimpleName();
    private final Context context;
    private List<BaseRecord> friends;

    public FriendAdapter2(Context context, List<BaseRecord> friends) {
        this.context = context;
        this.friends = friends;
    }

    @NonNull
    @Override
    public FriendViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend, parent, false);
        return new FriendViewHolder(listItem);
    }


    @Override
    public int getItemCount() {
        // The list passed in must not be null, because its size is read directly.
        return friends.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        BaseRecord item = friends.get(position);
        final FriendViewHolder vh = (FriendViewHolder) holder;
        vh.nameView.setText(item.getName());
        // The stored score is taken as hundredths and divided by 100, so a score of 12345 becomes
        // 123.45 before formatting.
        double score = Double.valueOf(item.getScore()) / 100;
        AmountFormatter amountFormatter = new AmountFormatter();
        // A new AmountFormatter is made for each bound row, and its text is prefixed with "Rs ".
        vh.scoreView.setText("Rs " + amountFormatter.format(score));
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView scoreView;

        public FriendViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.phonenumber_tv);
            scoreView = itemView.findViewById(R.id.txtScore);
        }
    }
}
