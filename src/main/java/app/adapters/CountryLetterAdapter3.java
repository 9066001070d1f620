/*
 * Shows countries grouped under headings, one row per CategoryGroup, and each row holds its own
 * nested list of that group's ItemInfo entries. onBindViewHolder sets the heading and calls
 * bindCountries, which gives the nested list a fresh FlexboxLayoutManager and CountryAdapter5
 * every time. A country picked in any nested list goes to the single CountryClickListener. The
 * stored selected country is handed to each nested adapter as it is built.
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

import app.model.CategoryGroup;
import app.model.ItemInfo;

import java.util.ArrayList;

public class CountryLetterAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	@SuppressWarnings("unused")
	private static final String TAG = CountryLetterAdapter3.class.getSimpleName();

	private final FragmentManager fragmentManager;

	private final Context context;
	private ArrayList<CategoryGroup> letters = new ArrayList<>();

	private RecyclerView recyclerView;
	private CountryAdapter5 countryAdapter;

	private CountryClickListener listener;

	private ItemInfo selectedCountry;
	
	/**
	 * The context must be an AppCompatActivity, because the constructor casts it to reach the
	 * support fragment manager; any other Context throws a ClassCastException here.
	 */
	public CountryLetterAdapter3(Context context) {

		this.context = context;
		
		fragmentManager = ((AppCompatActivity)context).getSupportFragmentManager(); 
	}

	/**
	 * Replaces the list with a new empty one instead of clearing the old one, so a list passed
	 * earlier to setLetters is left untouched.
	 */
	public void clearLetters() {
		
		this.letters = new ArrayList<>();

		notifyDataSetChanged();
	}
	
	@NonNull
	@Override
	public CountryLetterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_countries_for_letter, parent, false);
		return new CountryLetterViewHolder(view);
	}

	public void setLetters(ArrayList<CategoryGroup> letters) {

		this.letters = letters;
		
		notifyDataSetChanged();
	}

	public void setListener(CountryClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Only rows bound after this call see the new selection, because this method requests no
	 * redraw.
	 */
	public void setSelectedCountry(ItemInfo selectedCountry) {
		this.selectedCountry = selectedCountry;
	}

	@Override
	public int getItemCount() {
		return letters.size();
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder , int position) {

		CountryLetterViewHolder viewHolder = (CountryLetterViewHolder) holder;
		viewHolder.setIsRecyclable(false);

		final CategoryGroup letter = letters.get(position);

		recyclerView = viewHolder.countriesView;
		bindCountries(letter);
		
		viewHolder.nameText.setText(letter.getName());
	}

	/**
	 * Builds a new layout manager and a new CountryAdapter5 on every bind, so nothing carries over
	 * from an earlier bind of the same holder. ROW with FLEX_START lays the country items out left
	 * to right, packed toward the start of each line.
	 */
	private void bindCountries(CategoryGroup letter) {

		FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);

		layoutManager.setFlexDirection(FlexDirection.ROW);
		layoutManager.setJustifyContent(JustifyContent.FLEX_START);

		countryAdapter = new CountryAdapter5(context);

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(countryAdapter);

		countryAdapter.setSelectedCountry(selectedCountry);
		countryAdapter.setCountries(letter.getItems());
		// A selection in the nested list is forwarded straight to this adapter's listener, which
		// must already be set by then.
		countryAdapter.setListener(new CountryAdapter5.CountrySelectListener() {
			@Override
			public void onSelected(ItemInfo country) {
				listener.onCountrySelected(country);
			}
		});
	}

	public interface CountryClickListener {

		void onCountrySelected(ItemInfo country);

	}

	public class CountryLetterViewHolder extends RecyclerView.ViewHolder {
		CustomFontTextView nameText;
		RecyclerView countriesView;

		public CountryLetterViewHolder(View v) {
			super(v);
			nameText = v.findViewById(R.id.tvName);
			// Each holder keeps its own list; onBindViewHolder points the adapter's shared
			// field at it before bindCountries fills it.
			countriesView = v.findViewById(R.id.rvCountries);
		}
	}
}
