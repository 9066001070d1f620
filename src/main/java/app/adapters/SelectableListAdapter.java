/*
 * Lists the description of each DescriptionItem as a radio button in a RecyclerView and reports
 * the item whose button is clicked to a SelectableItemListener. The adapter keeps no selection of
 * its own, so each button's checked look is left to the button itself. The listener must be set
 * before any button is clicked.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;

import app.model.DescriptionItem;

import java.util.List;

public class SelectableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = SelectableListAdapter.class.getSimpleName();

    private final Context context;
    /**
     * The caller's list, used by reference. Nothing here changes it, so the caller must notify the
     * adapter after editing it.
     */
    private List<DescriptionItem> items;
    private SelectableItemListener clickListener;

    // data is passed into the constructor
    public SelectableListAdapter(Context context, List<DescriptionItem> data) {
        this.context = context;
        this.items = data;
    }

    // inflates the cell layout from xml when needed
    @Override
    public SelectableHeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_update_with_list, parent, false);

        return new SelectableHeaderViewHolder(view);
    }

    public void setClickListener(SelectableItemListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    // total number of cells
    @Override
    public int getItemCount() {
        // The list must not be null, since its size is read directly.
        return items.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class SelectableHeaderViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout headerBackground;
        private final AppCompatRadioButton radioButton;

        public SelectableHeaderViewHolder(View itemView) {
            super(itemView);
            headerBackground = itemView.findViewById(R.id.llHeaderBackground);
            radioButton = itemView.findViewById(com.facebook.applinks.R.id.title);
        }
    }

    @Override
    public long getItemId(int position) {
        // Keeps the adapter default, so every position reports NO_ID.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder fholder, final int fpos) {
        final SelectableHeaderViewHolder holder = (SelectableHeaderViewHolder) fholder;

        final DescriptionItem item = items.get(fpos);
        // Only the text is set. The checked state is not reset on bind, so a reused holder keeps
        // whatever checked state its button last had.
        holder.radioButton.setText(item.getDescription());

        // A new listener per bind captures this row's item, so a reused holder reports the item it
        // now shows.
        holder.radioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                clickListener.onItemSelected(item);
            }
        });
    }

    // receives the item whose radio button was clicked
    public interface SelectableItemListener {
        void onItemSelected(DescriptionItem item);
    }
}
