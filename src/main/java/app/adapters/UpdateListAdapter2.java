/*
 * Shows Specialty values as radio buttons in a RecyclerView and reports the clicked Specialty to
 * an ItemClickListener. The list is kept by reference from the constructor, and clearItems can
 * swap it for an empty one. No selection is tracked here, and the listener must be set before a
 * click.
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

import app.model.Specialty;

import java.util.ArrayList;
import java.util.List;

public class UpdateListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = UpdateListAdapter2.class.getSimpleName();

    private final Context context;
    /**
     * Not final because clearItems replaces it.
     */
    private List<Specialty> items;
    private ItemClickListener clickListener;

    // data is passed into the constructor
    public UpdateListAdapter2(Context context, List<Specialty> data) {
        this.context = context;
        this.items = data;
    }

    /**
     * Points the adapter at a new empty list, leaving the caller's list untouched. No notification
     * is sent, so rows already on screen stay until a notify method is called.
     */
    public void clearItems() {
        items = new ArrayList<>();
    }

    // inflates the cell layout from xml when needed
    @Override
    public HeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_update_with_list, parent, false);

        return new HeaderViewHolder(view);
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    // total number of cells
    @Override
    public int getItemCount() {
        // Reads the size directly, so the list passed to the constructor must not be null.
        return items.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout headerBackground;
        private final AppCompatRadioButton radioButton;

        public HeaderViewHolder(View itemView) {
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
        final HeaderViewHolder holder = (HeaderViewHolder) fholder;

        final Specialty item = items.get(fpos);
        // Only the text is set; the button's checked state is not touched on bind.
        holder.radioButton.setText(item.getValue());

        // The listener captures this row's Specialty and is replaced on every bind, so a reused
        // holder reports the value it now shows.
        holder.radioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                clickListener.onItemClick(item);
            }
        });
    }

    // receives the item whose radio button was clicked
    public interface ItemClickListener {
        void onItemClick(Specialty item);
    }
}
