/*
 * Shows banks as tappable rows and highlights one of them. The caller sets the rows, the selected
 * bank and a listener. Each bind shows the bank's name, styles the row whose id equals the
 * selected bank's id, and passes taps on to the listener. The constructor casts the context to
 * AppCompatActivity.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;

import app.model.Bank;

public class CountryAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private static final String TAG = CountryAdapter2.class.getSimpleName();
  private final Context context;

  private ArrayList<Bank> countries = new ArrayList<>();
  private final FragmentManager fragmentManager;
  private CountrySelectListener listener;

  private Bank selectedCountry;

  public CountryAdapter2(Context context) {
    this.context = context;
    // A context that is not an AppCompatActivity throws ClassCastException here.
    this.fragmentManager = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager();
  }

  @Override
  public CountryViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_country, parent, false);
    return new CountryViewHolder(view);
  }

  public void setCountries(ArrayList<Bank> countries) {
    // Keeps the caller's list itself and redraws every row.
    this.countries = countries;
    notifyDataSetChanged();
  }

  public void setListener(CountrySelectListener listener) {
    this.listener = listener;
  }

  /**
   * Does not redraw; call setCountries or notify the adapter to update the highlight.
   */
  public void setSelectedCountry(Bank selectedCountry) {
    this.selectedCountry = selectedCountry;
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
    CountryViewHolder countryHolder = (CountryViewHolder) holder;
    // Holders are not reused, so each row's style comes only from this bind.
    countryHolder.setIsRecyclable(false);

    final Bank item = countries.get(position);

    countryHolder.nameText.setText(item.getBankName());

    // Only a non-null selection whose id equals this bank's id gets the highlighted background and
    // white text; every other row gets the plain style.
    if (selectedCountry != null && (selectedCountry == null || selectedCountry.getId() == item.getId())) {
      countryHolder.background.setBackground(context.getDrawable(R.drawable.item_new_category_selected_background));
      countryHolder.nameText.setTextColor(context.getColor(R.color.colorWhite));
    } else {
      countryHolder.background.setBackground(context.getDrawable(R.drawable.item_new_category_background));
      countryHolder.nameText.setTextColor(context.getColor(R.color.new_dark_text_color));
    }

    countryHolder.background.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Requires a listener to be set before any tap, or this throws NullPointerException.
        listener.onCountrySelected(item);
      }
    });
  }

  public interface CountrySelectListener {

    void onCountrySelected(Bank country);
  }

  public class CountryViewHolder extends RecyclerView.ViewHolder {

    CustomFontTextView nameText;
    LinearLayout background;

    public CountryViewHolder(View view) {
      super(view);

      nameText = view.findViewById(R.id.tvNameName);
      background = view.findViewById(R.id.llBackground);
    }
  }
}
