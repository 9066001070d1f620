/*
 * Lists LabeledValue items as radio-button rows and reports the item of a tapped row to the
 * UpdateListListener. Items come from the constructor or from setItems, which redraws the list.
 * The listener must be set before the first tap.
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

import app.model.LabeledValue;

import java.util.List;

public class UpdateListAdapter4 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = UpdateListAdapter4.class.getSimpleName();

    private final Context context;

    private List<LabeledValue> items;

    private UpdateListListener listener;

    public UpdateListAdapter4(Context context, List<LabeledValue> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public UpdateListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_update_with_list, parent, false);
        return new UpdateListViewHolder(view);
    }

    /**
     * Method to refresh the selection list with new items
     *
     * @param items new list of items
     */
    public void setItems(List<LabeledValue> items) {
        // Replaces the list reference and redraws every row.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Set selection list listener to the adapter
     *
     * @param listener selection list listener
     */
    public void setListener(UpdateListListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Needs a non-null list from the constructor or setItems.
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UpdateListViewHolder viewHolder = (UpdateListViewHolder) holder;

        final LabeledValue item = items.get(position);

        viewHolder.titleButton.setText(item.getLabel());

        // Each tap on a row's radio button passes that row's item to the listener.
        viewHolder.titleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                listener.onItemSelected(item);
            }
        });
    }

    public class UpdateListViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout headerBackground;
        private final AppCompatRadioButton titleButton;

        public UpdateListViewHolder(View view) {
            super(view);

            headerBackground = view.findViewById(R.id.llHeaderBackground);

            // The lookup uses the title id from com.facebook.applinks.R, not the app's R class, so
            // the row layout needs a view with that id for titleButton to be found.
            titleButton = view.findViewById(com.facebook.applinks.R.id.title);
        }

    }

    /**
     * Click listener for adapter
     */
    public interface UpdateListListener {

        /**
         * Receives the LabeledValue of the tapped row.
         */
        void onItemSelected(LabeledValue item);
    }
}
