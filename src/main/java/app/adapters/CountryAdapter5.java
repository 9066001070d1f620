/*
 * Shows countries as tappable rows and highlights the one marked as selected. setCountries
 * supplies the rows and setSelectedCountry records which one to highlight. Taps are passed to the
 * CountrySelectListener, which decides what happens next. A row counts as selected when its
 * getOrder value equals that of the selected country.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.model.ItemInfo;

import java.util.ArrayList;

public class CountryAdapter5 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final String TAG = CountryAdapter5.class.getSimpleName();
	private final Context context;
	private final FragmentManager fragmentManager;
	private ArrayList<ItemInfo> countries = new ArrayList<ItemInfo>();;
	private ItemInfo selectedCountry = null;
	

	public CountryAdapter5(Context context) {
		this.context = context;
		// The context must be an AppCompatActivity, or this cast throws ClassCastException.
		this.fragmentManager = ((AppCompatActivity) context)
				.getSupportFragmentManager();
	}
	
	private CountrySelectListener listener;

	@Override
	public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_select_country, parent,
						false);
		return new CountryViewHolder(view);
	}

	public void setCountries(ArrayList<ItemInfo> countries) {
		this.countries = countries;
		notifyDataSetChanged();
	}
	
	public void setListener(CountrySelectListener listener) {
		this.listener = listener;
	}
	/**
	 * Only stores the choice, so rows already on screen keep their old look until they are bound
	 * again, for example after setCountries.
	 */
	public void setSelectedCountry(ItemInfo country) {
		this.selectedCountry = country;
	}
	public interface CountrySelectListener {
		void onSelected(ItemInfo country);
	}

	@Override
	public int getItemCount() {
		return countries.size();
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final CountryViewHolder cvh = (CountryViewHolder) holder;
		// Holders are not reused, so each row's colours and click listener come only from this
		// bind.
		cvh.setIsRecyclable(false);
		final ItemInfo country = countries.get(position);
		
		
		cvh.nameView.setText(country.getTitle());
		// This is true only when a country is selected and its order matches this row's, so with
		// nothing selected every row gets the plain background.
		if(selectedCountry!=null && (selectedCountry == null || selectedCountry.getOrder()==country.getOrder())){
			cvh.background.setBackground(context.getDrawable(R.drawable.item_new_category_selected_background));
			cvh.nameView.setTextColor(context.getColor(R.color.colorWhite));
		}else {
			cvh.background.setBackground(context.getDrawable(R.drawable.item_new_category_background));
			cvh.nameView.setTextColor(context.getColor(R.color.new_dark_text_color));
		}
		
		cvh.background.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setListener must be called before any row is tapped, because the listener is
				// used without a null check.
				listener.onSelected(country);
				
			}
		});
		
	}

	public class CountryViewHolder extends RecyclerView.ViewHolder {
		CustomFontTextView nameView;
		LinearLayout background;
		
		

		public CountryViewHolder(View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.tvNameName);
			background = itemView.findViewById(R.id.llBackground);
			
		}
		

	}

}
