/*
 * Shows reject reasons as a list of radio buttons, one per ChoiceOption, each checked according to
 * its flagged state. Reasons arrive through setReasons, which replaces the list and redraws it, or
 * addReasons, which appends to it. Any check change on a row is reported with that row's
 * ChoiceOption to the OnRejectReasonSelectedListener. The adapter itself changes no flags and
 * unchecks no other rows.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ewa.model.ChoiceOption;
import com.zenvinix.mobile.R;

import java.util.ArrayList;

public class RejectReasonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = RejectReasonAdapter.class.getSimpleName();
    private final Context context;
    private final FragmentManager fragmentManager;
    private ArrayList<ChoiceOption> reasons = new ArrayList<>();
    private OnRejectReasonSelectedListener listener;
    private int selectedPosition;

    public RejectReasonAdapter(Context context) {
        this.context = context;
        this.selectedPosition = selectedPosition;
        // The context must be an AppCompatActivity, or this cast throws ClassCastException.
        this.fragmentManager = ((AppCompatActivity)context).getSupportFragmentManager();
    }

    public void addReasons(ArrayList<ChoiceOption> reasons){
        // Appends without notifying, so new rows show only after the next notify or layout pass.
        // After setReasons, this appends into the caller's own list.
        this.reasons.addAll(reasons);
    }

    @Override
    public RejectReasonViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View v = inflater.inflate(R.layout.new_reject_reason_item, viewGroup, false);
        RejectReasonViewHolder viewHolder = new RejectReasonViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        final RejectReasonViewHolder holder = (RejectReasonViewHolder) viewHolder;
        final ChoiceOption choice = reasons.get(position);
        holder.getRadioButton().setText(choice.getReason());
        holder.getRadioButton().setOnCheckedChangeListener(null);
        holder.getRadioButton().setChecked(choice.isFlagged());
        // This fires on both checking and unchecking and always passes the choice bound at this
        // position; setListener must have been called first.
        holder.getRadioButton().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                listener.onRejectReasonSelected(choice);
            }
        });;

    }

    public void setReasons(ArrayList<ChoiceOption> reasons){
        // The list is kept by reference, not copied, so later addReasons calls change the caller's
        // list.
        this.reasons = reasons;
        notifyDataSetChanged();
    }

    public void setListener(OnRejectReasonSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return reasons.size();
    }

    @Override
    public long getItemId(int pos) {
        return super.getItemId(pos);
    }

    public interface OnRejectReasonSelectedListener{
        void onRejectReasonSelected(ChoiceOption choice);
    }

    public class RejectReasonViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout itemBg;
        private final RadioButton radioButton;

        public RejectReasonViewHolder(View view) {
            super(view);
            itemBg = view.findViewById(R.id.item_bg);
            radioButton = view.findViewById(R.id.itemRB);
        }

        RadioButton getRadioButton() {
            return radioButton;
        }


    }
}
