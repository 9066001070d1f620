/*
 * Supplies auto-complete suggestions from a list of UserDetails, matching and showing each user by
 * last name. The filter searches allItems, a copy taken at construction, and on a match replaces
 * the adapter's contents through clear and add. getView draws each row from the list given to the
 * constructor and shows only the last name.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvinix.mobile.R;

import app.model.UserDetails;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter3 extends ArrayAdapter<UserDetails> {

    List<UserDetails> objects;
    List<UserDetails> allItems;
    List<UserDetails> filteredItems;

    Context context;
    int resource, textViewResource;

    public AutoCompleteAdapter3(Context context, int resource, int textViewResource, List<UserDetails> objects){
        super(context, resource, textViewResource, objects);

        this.context = context;
        this.resource = resource;
        this.textViewResource = textViewResource;
        this.objects = objects;
        // The copy keeps the full set to search even after publishResults has cleared the adapter.
        allItems = new ArrayList<>(objects);
        filteredItems = new ArrayList<>();

    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    Filter filter = new Filter() {


        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((UserDetails)resultValue).getLastName();
        }

        @Override
        protected FilterResults performFiltering(@Nullable CharSequence constraint) {

            if(constraint!=null){

                // Each run builds its own list, so published results are never changed afterwards.
                List<UserDetails> filteredItems = new ArrayList<>();

                for(UserDetails item : allItems){

                    // Case-insensitive substring match: "mi" matches "Smith", and an empty
                    // constraint matches every item.
                    if (item.getLastName().toLowerCase().contains(constraint.toString().toLowerCase())){
                        filteredItems.add(item);
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredItems;
                filterResults.count = filteredItems.size();
                return filterResults;
            }else{
                // An empty FilterResults has count 0, so publishResults leaves the list unchanged.
                return new FilterResults();
            }

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Runs on the UI thread after filtering. With no match the previous suggestions stay,
            // since the adapter is cleared only when count is above 0.
            ArrayList<UserDetails> filteredList = (ArrayList<UserDetails>) results.values;

            if(results.count>0){
                clear();

                for (UserDetails item: filteredList){
                    add(item);
                    notifyDataSetChanged();
                }
            }


        }
    };


    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if(convertView==null){
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = layoutInflater.inflate(R.layout.item_autocomplete, parent, false);
        }


        UserDetails userData = objects.get(position);

        if(userData!=null){

            TextView tvTextView = convertView.findViewById(R.id.tvTextView);

            if(tvTextView!=null){
                tvTextView.setText(userData.getLastName());
            }
        }

        return convertView;
    }
}
