/*
 * Feeds a filterable dropdown with FaqGroup entries, showing each entry's summary and matching
 * typed text against that summary without regard to case. The filter always searches allItems, a
 * copy taken at construction. getView reads objects, the list handed to ArrayAdapter, which
 * publishResults empties and refills with the matches. As a result, each query narrows from the
 * full set rather than from the previous result.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import app.model.FaqGroup;

import com.zenvinix.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter2 extends ArrayAdapter<FaqGroup> {
    Context context;
    int resource, dropDownResource;
    List<FaqGroup> objects;
    List<FaqGroup> allItems;
    List<FaqGroup> filteredItems;

    public AutoCompleteAdapter2(Context context, int resource, int dropDownResource, List<FaqGroup> objects) {
        super(context, resource, dropDownResource, objects);
        this.context=context;
        this.resource=resource;
        this.dropDownResource=dropDownResource;
        this.objects=objects;
        // This is a copy, so the clear() in publishResults, which empties the shared objects list,
        // leaves the search set intact.
        this.allItems=new ArrayList<>(objects);
        this.filteredItems=new ArrayList<>();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View customView = convertView;

        if(customView == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            customView = inflater.inflate(R.layout.item_autocomplete, parent, false);
        }

        // Reads the list that publishResults refills, so position indexes the current matches, not
        // allItems.
        FaqGroup item = objects.get(position);

        if (item != null) {
            TextView itemLabel = customView.findViewById(R.id.tvTextView);
            if (itemLabel != null) {
                itemLabel.setText(item.getSummary());
            }
        }
        return customView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    Filter filter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((FaqGroup) resultValue).getSummary();
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Runs off the main thread. A null query returns these results untouched, with count 0
            // and no values.
            FilterResults filterResults = new FilterResults();
            if(charSequence!=null){
                List<FaqGroup> filteredItems = new ArrayList<>();
                for(FaqGroup category : allItems) {
                    // Both sides are lowercased before contains, so typing "PAY" matches a summary
                    // such as "How to pay bills".
                    if(category.getSummary().toLowerCase().contains(charSequence.toString().toLowerCase())){
                        filteredItems.add(category);
                    }
                }
                filterResults.values=filteredItems;
                filterResults.count=filteredItems.size();

            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the main thread. The cast expects the ArrayList built in performFiltering.
            // For a null query filteredList is null, and the count check keeps the loop from
            // reading it.
            List<FaqGroup> filteredList = (ArrayList<FaqGroup>) filterResults.values;
            if (filterResults.count > 0) {
                clear();
                for (FaqGroup c : filteredList) {
                    add(c);
                    notifyDataSetChanged();
                }
            }
        }
    };
}
