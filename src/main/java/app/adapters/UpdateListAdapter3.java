/*
 * Presents description entries as radio-styled buttons and reports the tapped entry to the
 * UpdateListListener. The list is fixed at construction, with no setter or refresh call, and the
 * listener must be set before any tap.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import app.model.DescriptionEntry;

import com.zenvinix.mobile.R;

import java.util.List;

public class UpdateListAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private UpdateListListener listener;
    /**
     * The caller's list object, so changes made to it appear only after the caller notifies the
     * adapter.
     */
    private List<DescriptionEntry> options;
    private final Context context;
    private static final String TAG = UpdateListAdapter3.class.getSimpleName();

    public UpdateListAdapter3(Context context, List<DescriptionEntry> entries) {
        this.context = context;
        this.options = entries;
    }

    @Override
    public UpdateListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View groupView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_update_with_list, parent, false);
        return new UpdateListViewHolder(groupView);
    }

    public void setListener(UpdateListListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        UpdateListViewHolder viewHolder = (UpdateListViewHolder) holder;

        DescriptionEntry entry = options.get(position);
        // Each row is labelled with its entry's description.
        viewHolder.titleButton.setText(entry.getDescription());
        // Uses a click listener rather than a checked-change listener, so the callback fires once
        // per tap and binding alone never triggers it; the bound entry is captured directly.
        viewHolder.titleButton.setOnClickListener(b -> {
            listener.onOptionSelected(entry);
        });
    }

    /**
     * Implemented by the host to act on the chosen entry.
     */
    public interface UpdateListListener {
        void onOptionSelected(DescriptionEntry entry);
    }

    public class UpdateListViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatRadioButton titleButton;
        private final LinearLayout headerLayout;

        public UpdateListViewHolder(View itemView) {
            super(itemView);
            headerLayout = itemView.findViewById(R.id.llHeaderBackground);
            titleButton = itemView.findViewById(R.id.title);
        }
    }
}
