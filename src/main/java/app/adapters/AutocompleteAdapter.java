/*
 * Backs an autocomplete field whose suggestions are exchange rates, matched by whether the typed
 * text appears anywhere in the currency code, ignoring case. The constructor hands the list to
 * ArrayAdapter, which shows and changes that same list, and also keeps a separate copy of every
 * rate as the fixed set the filter searches. The filter collects matches, then publishResults
 * replaces the shown list with them, and getView draws each row from the shown list. Picking a
 * suggestion puts its currency code into the field.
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

import app.model.ExchangeRate;

/**
 * Autocomplete over exchange rates by currency code, matching any part of the code without regard
 * to case.
 */
public class AutocompleteAdapter extends ArrayAdapter<ExchangeRate> {
    Context context;
    int resource, dropDownResource;
    List<ExchangeRate> sourceItems;
    List<ExchangeRate> allItems, filteredItems;

    public AutocompleteAdapter(Context context, int resource, int dropDownResource, List<ExchangeRate> sourceItems) {
        super(context, resource, dropDownResource, sourceItems);
        this.context = context;
        this.resource = resource;
        this.dropDownResource = dropDownResource;
        this.sourceItems = sourceItems;
        // Kept as a separate copy so that clear() and add() during publishing, which change the
        // adapter's own list, never shrink the set that later searches run over.
        this.allItems = new ArrayList<>(sourceItems);
        this.filteredItems = new ArrayList<>();
    }

    Filter filter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((ExchangeRate) resultValue).getCurrencyCode();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults;
            if (constraint != null) {

                // Each filter run builds its own list, so published results are not changed later.
                List<ExchangeRate> filteredItems = new ArrayList<>();
                for (ExchangeRate item : allItems) {
                    // Substring match on lower-cased text: typing "d" keeps both USD and AUD, and
                    // typing "Us" keeps USD.
                    if (item.getCurrencyCode().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filteredItems.add(item);
                    }
                }

                filterResults = new FilterResults();
                filterResults.values = filteredItems;
                filterResults.count = filteredItems.size();
                return filterResults;
            } else {
                // A null constraint gives empty results with a count of 0, so publishResults
                // leaves the list alone.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {

            ArrayList<ExchangeRate> filteredList = (ArrayList<ExchangeRate>) filterResults.values;
            // Only a non-empty result replaces the shown items; when nothing matches, the list
            // keeps its earlier contents.
            if (filterResults.count > 0) {
                clear();
                for (ExchangeRate item : filteredList) {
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
        View view = convertView;
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.item_autocomplete, parent, false);
        }
        // Reads from the list passed to the constructor, which is the list ArrayAdapter clears and
        // refills, so positions follow the current filtered rows.
        ExchangeRate cProvider = sourceItems.get(position);
        if (cProvider != null) {
            TextView lblName = view.findViewById(R.id.tvTextView);
            if (lblName != null)
                lblName.setText(cProvider.getCurrencyCode());
        }

        return view;
    }
}
