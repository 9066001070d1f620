/*
 * Shows bank suggestions for an autocomplete text field. The constructor keeps a full copy of the
 * banks in tempItems, and the filter always searches that copy. publishResults then clears the
 * adapter's contents and adds back only the matches. ArrayAdapter's clear and add act on the list
 * passed to super, which is the same list held as items, so getView always draws from the current
 * matches.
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

import java.util.ArrayList;
import java.util.List;

import app.model.Bank;

public class AutoCompleteAdapter extends ArrayAdapter<Bank> {

    Context context;
    int resource, textViewResourceId;
    List<Bank> items, tempItems, suggestions;

    public AutoCompleteAdapter(Context context, int resource, int textViewResourceId, List<Bank> items) {
        super(context, resource, textViewResourceId, items);
        this.context = context;
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
        this.items = items;
        // The copy is needed because clear() empties items, so without it each search after the
        // first could only find banks among the previous matches.
        tempItems = new ArrayList<Bank>(items);
        suggestions = new ArrayList<Bank>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_autocomplete, parent, false);
        }
        Bank item = items.get(position);
        if (item != null) {
            TextView lblName = view.findViewById(R.id.tvTextView);
            if (lblName != null)
                lblName.setText(item.getBankName());
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Custom Filter implementation for custom suggestions we provide.
     */
    Filter filter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // A picked suggestion fills the text field with the bank name rather than the object's
            // toString().
            return ((Bank) resultValue).getBankName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive substring test, so "bank" matches "People's Bank". A
            // null constraint returns empty results with count 0.
            if (constraint != null) {
                List<Bank> suggestions = new ArrayList<Bank>();
                for (Bank people : tempItems) {
                    if (people.getBankName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(people);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<Bank> filterList = (ArrayList) results.values;
            // With no matches, count is 0 and the list stays as it was, so the previous
            // suggestions stay shown.
            if (results.count > 0) {
                clear();
                for (Bank people : filterList) {
                    add(people);
                    notifyDataSetChanged();
                }
            }
        }
    };
};
