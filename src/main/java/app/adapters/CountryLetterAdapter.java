/*
 * Renders countries in groups, one row per group. Each row shows the group's title above an inner
 * RecyclerView that lays the group's Bank items out left to right, wrapping, through a
 * FlexboxLayoutManager. On each bind the row's inner list is stored in the shared recyclerView
 * field, and bindCountries then attaches a new CountryAdapter2 to it. That new adapter receives
 * the current selected country and forwards its selections to this adapter's listener. The
 * recyclerView and adapter fields are overwritten on every bind and by each holder's constructor.
 * For that reason the field must be set for a row right before bindCountries runs for the same
 * row.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;

import app.model.Bank;
import app.model.ItemGroup;

/**
 * This class is the adapter class of the country letter item.
 */
public class CountryLetterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<ItemGroup> items = new ArrayList<>();
    private final Context context;
    private CountrySelectListener listener;
    private final FragmentManager fragmentManager;
    private static final String TAG = CountryLetterAdapter.class.getSimpleName();
    private RecyclerView recyclerView;
    private Bank selectedCountry;
    private CountryAdapter2 adapter;

    public CountryLetterAdapter(Context context) {
        this.context = context;
        // The context must be an AppCompatActivity, or this cast throws ClassCastException.
        this.fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
    }

    /**
     * Operates on whatever inner list the recyclerView field holds at call time, not on a list
     * passed in.
     */
    private void bindCountries(ItemGroup group) {
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this.context);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        // A new inner adapter is built on every bind, so selection state inside an earlier inner
        // adapter is not carried over.
        adapter = new CountryAdapter2(context);

        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(adapter);
        adapter.setSelectedCountry(selectedCountry);
        adapter.setCountries(group.getItems());
        adapter.setListener(new CountryAdapter2.CountrySelectListener() {
            @Override
            public void onCountrySelected(Bank country) {
                // The outer listener must be set before any country is tapped, since it is called
                // without a null check.
                listener.onCountrySelected(country);
            }
        });
    }

    @Override
    public LetterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_countries_for_letter, parent, false);

        return new LetterViewHolder(itemView);
    }

    /**
     * Replaces the groups and rebinds every row, which also rebuilds each inner adapter.
     */
    public void setItems(ArrayList<ItemGroup> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setListener(CountrySelectListener listener) {
        this.listener = listener;
    }

    public interface CountrySelectListener {
        void onCountrySelected(Bank country);
    }

    /**
     * Affects only inner adapters created on later binds. Rows already on screen keep the country
     * they were given.
     */
    public void setSelectedCountry(Bank selectedCountry) {
        this.selectedCountry = selectedCountry;
    }

    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LetterViewHolder h = (LetterViewHolder) holder;
        // Holders are not reused across positions, so each group row keeps its own inner list and
        // adapter.
        h.setIsRecyclable(false);
        ItemGroup items = this.items.get(position);
        // Must come before bindCountries. Otherwise the new inner adapter would attach to the list
        // of the last holder created or bound.
        recyclerView = h.itemView.findViewById(R.id.rvCountries);

        this.bindCountries(items);

        // Populate the data
        h.nameText.setText(items.getTitle());
    }

    public class LetterViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView nameText;

        public LetterViewHolder(@NonNull View itemView) {
            super(itemView);

            this.nameText = itemView.findViewById(R.id.tvName);
            // Sets the shared field at creation time as well, but onBindViewHolder sets it again
            // before each use.
            recyclerView = itemView.findViewById(R.id.rvCountries);
        }
    }
}
