/*
 * Lists countries grouped under section titles, one row per ItemSection with its title and a
 * nested RecyclerView of that section's products. Each bind lays out the nested list as a
 * row-direction flexbox and builds a new CountryAdapter3 for the section, passing it the stored
 * selectedCountry. Country taps from the nested adapter are relayed to this adapter's own
 * OnCountrySelectedListener. The nested RecyclerView is looked up by the holder constructor and
 * again for the row being bound, kept in the adapter field recyclerView, which bindGroup uses.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.ItemSection;
import app.model.Product;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;

public class CountryLetterAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = CountryLetterAdapter2.class.getSimpleName();
    private final Context context;
    private ArrayList<ItemSection> groups = new ArrayList<>();
    private OnCountrySelectedListener listener;
    private CountryAdapter3 countryListAdapter;
    private Product selectedCountry;
    private RecyclerView recyclerView;
    private final FragmentManager fragmentManager;
    public CountryLetterAdapter2(Context context) {
        this.context = context;
        // The context must be an AppCompatActivity; any other Context makes this cast throw
        // ClassCastException.
        this.fragmentManager = ((AppCompatActivity)context).getSupportFragmentManager();
    }

    @Override
    public CountryLetterViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View v = inflater.inflate(R.layout.item_countries_for_letter, viewGroup, false);
        CountryLetterViewHolder viewHolder = new CountryLetterViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        CountryLetterViewHolder holder = (CountryLetterViewHolder) viewHolder;
        // Holders are marked non-recyclable so each row keeps the nested adapter it was bound
        // with.
        holder.setIsRecyclable(false);
        final ItemSection curGroup = groups.get(position);
        recyclerView = holder.itemView.findViewById(R.id.rvCountries);
        bindGroup(curGroup);
        holder.nameText.setText(curGroup.getTitle());
    }

    public void setGroups(ArrayList<ItemSection> groups){
        this.groups = groups;
        notifyDataSetChanged();
    }

    private void bindGroup(final ItemSection curGroup) {
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
        // row direction, items packed to the start
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        // A fresh nested adapter is made on every bind, and it receives the selected country
        // before the countries it should mark.
        countryListAdapter = new CountryAdapter3(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(countryListAdapter);
        countryListAdapter.setSelectedCountry(selectedCountry);
        countryListAdapter.setCountries(curGroup.getProducts());
        countryListAdapter.setListener(new CountryAdapter3.OnCountrySelectedListener() {
            @Override
            public void onCountrySelected(Product deal) {
                // setListener must have been called before a country is tapped.
                listener.onCountrySelected(deal);
            }
        });
    }

    public void setListener(OnCountrySelectedListener listener) {
        this.listener = listener;
    }
    public void clearGroups() {
        // A new empty list is assigned rather than clearing the old one, so a list passed earlier
        // to setGroups is left untouched.
        groups = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public long getItemId(int pos) {
        // Only delegates to the base class, which returns NO_ID, so this adapter has no stable
        // ids.
        return super.getItemId(pos);
    }

    public void setSelectedCountry(Product selectedCountry){
        this.selectedCountry = selectedCountry;
    }

    public interface OnCountrySelectedListener{
        void onCountrySelected(Product deal);
    }

    public class CountryLetterViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView nameText;
        public CountryLetterViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.tvName);
            recyclerView = view.findViewById(R.id.rvCountries);
        }

    }
}
