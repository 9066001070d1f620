/*
 * Shows a list of friends, each row giving a phone number and a score formatted as an amount
 * prefixed with "Rs ". The adapter works directly on the list it is given: addFriends extends that
 * list in place and setFriends replaces it.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AmountFormatter;
import app.model.BaseRecord;

import com.zenvinix.mobile.R;

import java.util.List;

public class FriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = FriendAdapter.class.getSimpleName();

    private List<BaseRecord> friends;
    private final Context context;

    public FriendAdapter(Context context, List<BaseRecord> items) {
        this.context = context;
        // The list is stored by reference, not copied. It must be non-null for getItemCount, and
        // modifiable for addFriends.
        this.friends = items;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void addFriends(List<BaseRecord> friends) {
        this.friends.addAll(friends);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FriendAdapter.FriendViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_friend, parent, false);
        return new FriendViewHolder(view);
    }

    public void setFriends(List<BaseRecord> items) {
        // Swaps the list without notifying, so the RecyclerView keeps showing the old rows until a
        // refresh is triggered.
        this.friends = items;
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        BaseRecord friend = friends.get(position);

        FriendViewHolder friendViewHolder = (FriendViewHolder) holder;
        friendViewHolder.phoneNumberText.setText(friend.getPhoneNumber());
        // The stored score is in hundredths: a score of 12345 becomes 123.45, shown as "Rs "
        // followed by AmountFormatter's text for 123.45.
        double score = (Double.valueOf(friend.getScore()) / 100);
        AmountFormatter amountFormatter = new AmountFormatter();
        friendViewHolder.scoreText.setText("Rs " + amountFormatter.format(score));
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder {
        TextView phoneNumberText, scoreText;

        public FriendViewHolder(@NonNull View itemView) {
            super(itemView);

            phoneNumberText = itemView.findViewById(R.id.phonenumber_tv);
            scoreText = itemView.findViewById(R.id.txtScore);
        }
    }
}
