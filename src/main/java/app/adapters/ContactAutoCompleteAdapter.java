/*
 * Turns a list of Banner entries into name suggestions for an auto-complete text field. The
 * constructor keeps the given list for display and also takes a separate copy, allItems, which
 * every search scans. Typing runs the filter: names are matched on a background thread, then
 * publishing empties the adapter and refills it with the matches. getView renders each displayed
 * entry's name.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import app.banner.Banner;

import com.zenvinix.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class ContactAutoCompleteAdapter extends ArrayAdapter<Banner> {

    Context context;
    int resource, dropDownResource;
    List<Banner> items, allItems, filteredItems;

    public ContactAutoCompleteAdapter(Context context, int resource, int dropDownResource, List<Banner> items) {
        super(context, resource, dropDownResource, items);

        this.context = context;
        this.resource = resource;
        this.dropDownResource = dropDownResource;
        this.items = items;

        // The copy means later searches still scan every entry given at construction, whatever
        // clear() and add() do to the adapter's own list while publishing.
        allItems = new ArrayList<>(items);
        filteredItems = new ArrayList<>();

    }

    Filter filter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((Banner) resultValue).getName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                // A fresh filteredItems list is filled on the filter worker
                // thread and then handed out as results.values.
                List<Banner> filteredItems = new ArrayList<>();

                for (Banner item : allItems) {

                    // The test ignores case and matches substrings: typing "an" keeps "Dana" and
                    // "ANDREW" but drops "Bob".
                    if (item.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filteredItems.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = filteredItems;
                results.count = filteredItems.size();
                return results;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<Banner> filterList = (ArrayList<Banner>) results.values;
            // Results with a count of 0 leave the previous suggestions in place. That covers both
            // a search with no matches and a null constraint, whose empty FilterResults also has
            // count 0.
            if (results.count > 0) {
                clear();
                for (Banner item : filterList) {
                    add(item);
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
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_autocomplete, parent, false);
        }

        Banner item = items.get(position);

        // A null entry leaves whatever text the row already had, which shows when convertView is a
        // recycled row.
        if (item != null) {
            TextView itemView = convertView.findViewById(R.id.tvTextView);
            if (itemView != null) {
                itemView.setText(item.getName());
            }
        }
        return convertView;
    }
}
