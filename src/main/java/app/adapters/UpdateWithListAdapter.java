/*
 * Shows UserDetails items as item_update_with_list rows, each titled with the item's last name on
 * a radio button. Tapping that button passes the item to UpdateWithListClickListener, which must
 * be set before the first tap. clearSections swaps in an empty list without notifying the
 * RecyclerView, so the caller must trigger a refresh for rows to disappear.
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

import app.model.UserDetails;

import java.util.ArrayList;
import java.util.List;

public class UpdateWithListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private List<UserDetails> sections;
    private UpdateWithListClickListener listener;
    private static final String TAG = UpdateWithListAdapter.class.getSimpleName();

    public UpdateWithListAdapter(Context context, List<UserDetails> sections) {
        this.context = context;
        this.sections = sections;

    }

    /**
     * Replaces the reference, leaving the constructor's list untouched, and does not notify.
     */
    public void clearSections() {
        sections = new ArrayList<>();
    }

    @Override
    public UpdateWithListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_update_with_list, viewGroup, false);
        return new UpdateWithListViewHolder(v);
    }

    public void setListener(UpdateWithListClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final UpdateWithListViewHolder myViewHolder = (UpdateWithListViewHolder) holder;
        final UserDetails section = sections.get(position);

        // The row title is the item's last name and nothing else from the item.
        myViewHolder.getTitle().setText(section.getLastName());

        // The click handler sits on the radio button itself, so only taps on the button reach the
        // listener.
        myViewHolder.getTitle().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSectionClicked(section);
            }
        });
    }


    @Override
    public int getItemCount() {
        // There is no null check, so the constructor must receive a non-null list.
        return sections.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    public interface UpdateWithListClickListener {
        void onSectionClicked(UserDetails item);
    }

    public class UpdateWithListViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatRadioButton titleButton;
        private final LinearLayout headerLayout;


        public UpdateWithListViewHolder(View v) {
            super(v);
            headerLayout = v.findViewById(R.id.llHeaderBackground);
            // This id is taken from the applinks library's R class. The lookup finds a view only
            // if item_update_with_list holds a view with that id, and it must be an
            // AppCompatRadioButton or the assignment fails with ClassCastException.
            titleButton = v.findViewById(com.facebook.applinks.R.id.title);
        }

        private AppCompatRadioButton getTitle() {
            return titleButton;
        }

    }
}
