/*
 * Shows named groups of cities, each with a title and a nested, flex-wrapped list of cities.
 * Binding a row stores that row's nested RecyclerView in the shared recyclerView field, and
 * setupCityList then attaches a new CountryAdapter4 to it. That order is required. A tap on a city
 * is passed from the nested adapter to CitySelectListener.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;

import app.model.Country;
import app.model.ItemList;

public class CityGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private static final String TAG = CityGroupAdapter.class.getSimpleName();
  private final Context context;

  private ArrayList<ItemList> groups = new ArrayList<>();
  private final FragmentManager fragmentManager;
  /**
   * Both fields hold only the most recently bound row's nested list and adapter; each bind
   * replaces them.
   */
  private CountryAdapter4 cityAdapter;
  private RecyclerView recyclerView;

  private Country selectedCity;
  private CitySelectListener listener;

  public CityGroupAdapter(Context context) {
    this.context = context;
    this.fragmentManager = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager();
  }

  /**
   * Uses the recyclerView field, which onBindViewHolder points at this group's nested list first.
   */
  private void setupCityList(final ItemList group) {
    FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
    layoutManager.setFlexDirection(0);
    layoutManager.setJustifyContent(0);

    // A new nested adapter is built on every bind, and it receives the current selectedCity and
    // this group's items.
    cityAdapter = new CountryAdapter4(context);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(cityAdapter);
    cityAdapter.setSelectedCountry(selectedCity);
    cityAdapter.setCountries(group.getItems());

    cityAdapter.setClickListener(new CountryAdapter4.OnCountrySelectedListener() {

      @Override
      public void onCountryClick(Country country) {
        // Requires setListener to have been called before a city is tapped, or this throws
        // NullPointerException.
        listener.onCitySelected(country);
      }
    });
  }

  @Override
  public CityGroupViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_countries_for_letter, parent, false);
    return new CityGroupViewHolder(view);
  }

  public void setGroups(ArrayList<ItemList> groups) {
    this.groups = groups;
    notifyDataSetChanged();
  }

  public void setListener(CitySelectListener listener) {
    this.listener = listener;
  }

  /**
   * Nothing is redrawn here; the selection reaches only nested lists built by later binds.
   */
  public void setSelectedCity(Country selectedCity) {
    this.selectedCity = selectedCity;
  }

  @Override
  public int getItemCount() {
    return groups.size();
  }

  @Override
  public long getItemId(int position) {
    return super.getItemId(position);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    CityGroupViewHolder cityHolder = (CityGroupViewHolder) holder;
    cityHolder.setIsRecyclable(false);

    final  ItemList group = groups.get(position);
    // This must run before setupCityList, which otherwise would configure whichever row's list was
    // stored last.
    recyclerView = cityHolder.itemView.findViewById(R.id.rvCountries);

    setupCityList(group);

    cityHolder.titleText.setText(group.getName());
  }

  public interface CitySelectListener {

    void onCitySelected(Country country);
  }

  public class CityGroupViewHolder extends RecyclerView.ViewHolder {

    CustomFontTextView titleText;

    public CityGroupViewHolder(View view) {
      super(view);

      titleText = view.findViewById(R.id.tvName);
      // This write is overwritten on every bind, which points the field at the row being bound.
      recyclerView = view.findViewById(R.id.rvCountries);
    }
  }
}
