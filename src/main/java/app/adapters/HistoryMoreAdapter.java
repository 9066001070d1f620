package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.model.LabeledCode;

import java.util.List;

/**
 * Recycler view adapter for history reference items
 */

public class HistoryMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = HistoryMoreAdapter.class.getSimpleName();

    private final Context context;

    private List<LabeledCode> items;

    private HistoryMoreListener listener;

    /**
     * Public constructor for history reference recycler view adapter
     *
     * @param context   display context
     * @param items     list of items
     * @param mode      not used
     */
    public HistoryMoreAdapter(Context context, List<LabeledCode> items, int mode) {
        // The mode argument is accepted but never read or stored.
        this.context = context;
        // The list is kept by reference, so addItems appends to the caller's list as well.
        this.items = items;
    }

    /**
     * Method to add items to the recycler view
     *
     * @param items     item list
     */
    public void addItems(List<LabeledCode> items) {
        // Throws if the adapter was built with a null list; an empty list is fine.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Method to set on create view holder
     *
     * @param parent        view group
     * @param viewType      view type
     * @return              HistoryMoreViewHolder
     */
    @NonNull
    @Override
    public HistoryMoreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_more_item, parent, false);
        return new HistoryMoreViewHolder(view);
    }

    /**
     * Set click listener to the adapter
     *
     * @param listener      click listener
     */
    public void setListener(HistoryMoreListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Holders are never recycled, so each bound row keeps its own view and click listener.
        holder.setIsRecyclable(false);
        HistoryMoreViewHolder viewHolder = (HistoryMoreViewHolder) holder;

        final LabeledCode item = items.get(position);

        viewHolder.referenceText.setText(item.getLabel());

        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Throws if setListener was never called before a row is clicked.
                listener.onHistoryClick(item);
            }
        });
    }

    public class HistoryMoreViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout container;
        private final CustomFontTextView referenceText;

        public HistoryMoreViewHolder(View view) {
            super(view);

            // The layout must hold a RelativeLayout with id llMore, or this cast fails.
            container = view.findViewById(R.id.llMore);

            referenceText = view.findViewById(R.id.tvReference);
        }

    }

    /**
     * Click listener for adapter
     */
    public interface HistoryMoreListener {

        void onHistoryClick(LabeledCode item);

    }

}
