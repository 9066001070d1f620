/*
 * Shows LoanPlan entries as selectable chips, each labelled with its number of installments
 * followed by the interest rate as a whole percentage. setCountries swaps in a new list and
 * redraws. setSelectedCountry only records the plan whose id gets the selected background and
 * white text, so a redraw must follow for it to show. Tapping a chip passes its plan to the
 * CountrySelectListener, which must be set beforehand.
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

import app.model.LoanPlan;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;

public class CountryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = CountryAdapter.class.getSimpleName();
    private final Context context;
    private ArrayList<LoanPlan> countries = new ArrayList<>();
    private LoanPlan selectedCountry;
    private final FragmentManager fragmentManager;

    public interface CountrySelectListener {
        void onCountrySelected(LoanPlan country);
    }
    private CountrySelectListener listener;

    public CountryAdapter(Context context) {
        this.context = context;
        // The context must be an AppCompatActivity, or this cast throws ClassCastException.
        this.fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_country, parent, false);
        return new CountryViewHolder(view);
    }

    public void setCountries(ArrayList<LoanPlan> countryMyCountries) {
        this.countries = countryMyCountries;
        // The list is kept by reference, so later changes the caller makes to it show up on the
        // next bind.
        notifyDataSetChanged();
    }

    public void setListener(CountrySelectListener listener) {
        this.listener = listener;
    }

    public void setSelectedCountry(LoanPlan selectedCountry) {
        // Only records the plan and does not redraw.
        this.selectedCountry = selectedCountry;
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    @Override
    public long getItemId(int position) {
        // Defers to RecyclerView.Adapter, which returns NO_ID unless stable ids are in use.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CountryViewHolder viewHolder  = (CountryViewHolder) holder;
        viewHolder.setIsRecyclable(false);
        final LoanPlan loanPlan = countries.get(position);

        // The rate is scaled by 100 and printed with no decimals in the default locale, e.g. 0.15
        // with 12 installments gives the label "12 (15%)".
        String interestRate = " (" + String.format("%.0f",loanPlan.getInAppLoanRates().getInterestRate() * 100) + "%)";
        String months = loanPlan.getNumOfInstallments() + "";
        String mibit = months + interestRate;
        viewHolder.name.setText(mibit);

        // A row is highlighted only when a selection is set and its id equals this plan's id.
        // Every other row gets the plain background and dark text, so each bind sets one state or
        // the other.
        if(selectedCountry != null && (selectedCountry == null || selectedCountry.getId() == loanPlan.getId())) {
            viewHolder.container.setBackground(context.getDrawable(R.drawable.item_new_category_selected_background));
            viewHolder.name.setTextColor(context.getColor(R.color.colorWhite));
        } else {
            viewHolder.container.setBackground(context.getDrawable(R.drawable.item_new_category_background));
            viewHolder.name.setTextColor(context.getColor(R.color.new_dark_text_color));
        }

        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCountrySelected(loanPlan);
            }
        });
    }

    public class CountryViewHolder extends
            RecyclerView.ViewHolder {
        CustomFontTextView name;
        LinearLayout container;

        public CountryViewHolder(View item) {
            super(item);
            name = item.findViewById(R.id.tvNameName);
            container = item.findViewById(R.id.llBackground);
        }
    }
}
