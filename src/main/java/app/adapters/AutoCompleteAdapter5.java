/*
 * Supplies suggestion rows for an auto-complete text field from a list of Specialty objects,
 * matching on each item's value without regard to case. The constructor keeps a full copy of the
 * list in allItems. The filter searches that copy in the background, then on the UI thread empties
 * the adapter and refills it with the matches. getView reads the adapter's own list, items, so
 * typing changes which rows appear while allItems stays whole for the next search.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.zenvinix.mobile.R;

import app.model.Specialty;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter5 extends ArrayAdapter<Specialty> {

    List<Specialty> items;
    int resource, textResourceId;
    List<Specialty> allItems;
    List<Specialty> filteredItems;
    Context context;

    public AutoCompleteAdapter5(Context context, int resource, int textViewResourceId, List<Specialty> items) {
        super(context, resource, textViewResourceId, items);
        this.context = context;
        this.resource = resource;
        this.textResourceId = textViewResourceId;
        this.items = items;
        // A separate copy is needed because clear() and add() in publishResults change the list
        // the adapter was built with, which items also refers to. Searching items would shrink the
        // pool with every keystroke.
        allItems = new ArrayList<Specialty>(items);
        filteredItems = new ArrayList<Specialty>();
    }

    Filter filter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // When a suggestion is picked, the field shows the item's value text rather than the
            // object's toString output.
            return ((Specialty) resultValue).getValue();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                // Each pass builds its own list, so results published for an earlier pass are not
                // changed by a later pass.
                List<Specialty> filteredItems = new ArrayList<Specialty>();
                for (Specialty model : allItems) {
                    // Both sides are lowercased, so "derm" matches a value "Dermatology". An empty
                    // constraint matches every item.
                    if (model.getValue().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filteredItems.add(model);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredItems;
                filterResults.count = filteredItems.size();
                return filterResults;
            } else {
                // A null constraint gives results with count 0, which publishResults ignores.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<Specialty> filterList = (ArrayList<Specialty>) results.values;
            // With zero matches the earlier suggestions stay in place rather than being cleared.
            if (results.count > 0) {
                clear();
                for (Specialty model : filterList) {
                    add(model);
                    notifyDataSetChanged();
                }
            }
        }
    };



    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_autocomplete, parent, false);
        }
        Specialty model = items.get(position);
        if (model != null) {
            TextView autoText = view.findViewById(R.id.tvTextView);
            if (autoText != null) {
                autoText.setText(model.getValue());
            }
        }
        return view;
    }
}
