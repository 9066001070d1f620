/*
 * Lists PriorityEntry items as radio-button rows, showing each entry's name. A tap on a row's
 * radio button reports that entry to the UpdateWithListListener from setListener. The adapter
 * itself doesn't keep track of which entry was chosen.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;

import java.util.List;

import app.model.PriorityEntry;

public class UpdateWithListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = UpdateWithListAdapter2.class.getSimpleName();

    /**
     * Receives the entry whose radio button was tapped.
     */
    public interface UpdateWithListListener {
        void onHeaderSelected(PriorityEntry priorityEntry);
    }

    public class UpdateWithListViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout headerBackground;
        private final AppCompatRadioButton titleRadio;

        public UpdateWithListViewHolder(View view) {
            super(view);
            this.headerBackground = view.findViewById(R.id.llHeaderBackground);
            this.titleRadio = view.findViewById(com.facebook.applinks.R.id.title);
        }
    }

    private final Context context;
    private List<PriorityEntry> items;
    private UpdateWithListListener listener;

    /**
     * Keeps the given list by reference; getItemCount reads it directly, so it must not be null.
     */
    public UpdateWithListAdapter2(Context context, List<PriorityEntry> priorityEntries) {
        this.context = context;
        this.items = priorityEntries;
    }

    @NonNull
    @Override
    public UpdateWithListAdapter2.UpdateWithListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_update_with_list, parent, false);
        return new UpdateWithListAdapter2.UpdateWithListViewHolder(view);
    }

    /**
     * Swaps in the list by reference and redraws every row.
     */
    public void setItems(List<PriorityEntry> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setListener(UpdateWithListListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the default id, so rows have no stable ids.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UpdateWithListAdapter2.UpdateWithListViewHolder h = (UpdateWithListAdapter2.UpdateWithListViewHolder) holder;
        final PriorityEntry priorityEntry = items.get(position);

        // The entry name becomes the radio label, and the click listener is set on every bind,
        // replacing the one left from an earlier entry when a holder is reused.
        h.titleRadio.setText(priorityEntry.getName());
        h.titleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onHeaderSelected(priorityEntry);
            }
        });
    }
}
