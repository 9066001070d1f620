/*
 * Shows reject reasons as a list of radio buttons, each labelled with a message and checked when
 * that message's successful flag is set. Checking or unchecking any button reports that row's
 * message to the RejectReasonListener, which must be set before the user interacts. setReasons
 * swaps in a whole new list and refreshes. The context passed in must be an AppCompatActivity,
 * since the constructor casts it to get the fragment manager.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.ResponseMessage;

import com.zenvinix.mobile.R;

import java.util.ArrayList;

public class RejectReasonAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<ResponseMessage> reasons = new ArrayList<>();
    private final Context context;
    private int selectedIndex;
    private final FragmentManager fragmentManager;
    private RejectReasonListener listener;
    private static final String TAG = RejectReasonAdapter2.class.getSimpleName();

    public RejectReasonAdapter2(Context context) {
        this.context = context;
        this.selectedIndex = selectedIndex;
        fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
    }

    @Override
    public RejectReasonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View groupView = LayoutInflater.from(parent.getContext()).inflate(R.layout.reject_reason_item, parent, false);
        return new RejectReasonViewHolder(groupView);
    }

    public void setReasons(ArrayList<ResponseMessage> reasons) {
        this.reasons = reasons;
        notifyDataSetChanged();
    }

    public void setListener(RejectReasonListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return reasons.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        RejectReasonViewHolder viewHolder = (RejectReasonViewHolder) holder;
        ResponseMessage option = reasons.get(position);
        viewHolder.radioButton.setText(option.getMessage());
        viewHolder.radioButton.setOnCheckedChangeListener(null);
        // The checked state comes from the data on each bind, so the button shows isSuccessful
        // rather than remembering earlier taps.
        viewHolder.radioButton.setChecked(option.isSuccessful());
        // Fires on both checking and unchecking, passing the option bound to this row each time.
        viewHolder.radioButton.setOnCheckedChangeListener((compoundButton, b) -> {
            listener.onReasonSelected(option);
        });
    }

    /**
     * Implemented by the host screen to record which reason was picked.
     */
    public interface RejectReasonListener {
        void onReasonSelected(ResponseMessage message);
    }

    public class RejectReasonViewHolder extends RecyclerView.ViewHolder {
        private final RadioButton radioButton;
        private final LinearLayout itemLayout;

        public RejectReasonViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.item_bg);
            radioButton = itemView.findViewById(R.id.itemRB);
        }
    }
}
