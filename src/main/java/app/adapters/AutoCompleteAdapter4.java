/*
 * Supplies product suggestions to an auto-complete field, matching any product whose name contains
 * the typed text in any letter case. The constructor keeps a private copy of the starting products
 * in allItems, and every filtering pass searches that copy, while the rows shown come from the
 * list handed to ArrayAdapter. performFiltering builds the matches, publishResults swaps them into
 * the shown list, and getView draws each row's name from that list.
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

import app.model.ProductInfo;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter4 extends ArrayAdapter<ProductInfo>{

	Context context; 
	int resource, fieldId;
	List<ProductInfo> items, allItems, filteredItems;

	public AutoCompleteAdapter4(Context context, int resource, int fieldId, List<ProductInfo> items) {
		super(context, resource, fieldId, items);
		this.context = context;
		this.resource = resource;
		this.fieldId = fieldId;
		this.items = items;
		// The copy means clear() during publishing never shrinks the pool that later searches draw
		// from.
		allItems = new ArrayList<>(items);
		filteredItems = new ArrayList<>();
	}

	/** Custom Filter implementation for custom suggestions we provide. */
	Filter filter = new Filter() {
		@Override
		public CharSequence convertResultToString(Object resultValue) {
			// When a suggestion is picked, its name is what gets written into the text field.
			return ((ProductInfo) resultValue).getName();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			if (constraint != null) {
				List<ProductInfo> filteredItems = new ArrayList<>();

				for (ProductInfo item : allItems) {
					if (item.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
						filteredItems.add(item);
					}
				}

				FilterResults filterResults = new FilterResults();
				filterResults.values = filteredItems;
				filterResults.count = filteredItems.size();
				return filterResults;
			} else {
				// A null constraint gives a count of 0, which publishResults treats as nothing to
				// apply.
				return new FilterResults();
			}
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			List<ProductInfo> filterList = (ArrayList<ProductInfo>) results.values;
			// With no matches the shown list is left as it was, so typing "xyz" after "ph" keeps
			// the rows found for "ph".
			if ( results.count > 0 ) {
				clear();
				for (ProductInfo item : filterList) {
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
		if ( convertView == null ) {
			LayoutInflater layoutInflater =
					(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.item_autocomplete, parent, false);
		}
		// items is the list given to super, so it holds whatever clear() and add() left after the
		// last filter.
		ProductInfo item = items.get(position);
		if ( item != null ) {
			TextView textView = convertView.findViewById(R.id.tvTextView);
			if ( textView != null ) {
				textView.setText(item.getName());
			}
		}

		return convertView;
	}
}
