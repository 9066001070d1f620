/*
 * Shows TierRate entries as tappable amount rows in a RecyclerView. setCountries replaces the list
 * and redraws it. onBindViewHolder labels each row with the formatted rate, highlights the row
 * whose minimum matches the selected entry, and enables taps only on rows whose maximum is 1,
 * passing the tapped entry to the AmountSelectListener. setSelectedCountry does not redraw, so
 * call it before setCountries for the highlight to appear.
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

import app.config.CryptoUtils;
import app.model.TierRate;

import java.util.ArrayList;

public class AmountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = AmountAdapter.class.getSimpleName();
    /**
     * Starts empty, so getItemCount returns 0 before setCountries is called. The list later given
     * to setCountries is kept by reference.
     */
    private ArrayList<TierRate> countries = new ArrayList<>();
    private final Context context;
    private AmountSelectListener listener;
    private TierRate selectedCountry;

    private final FragmentManager fragmentManager;

    public AmountAdapter(Context mContext) {
        this.context = mContext;
        // The cast requires the Context to be an AppCompatActivity; any other Context throws
        // ClassCastException here.
        fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_select_country, parent, false);
        return new CountryViewHolder(v);
    }

    public void setCountries(ArrayList<TierRate> countries) {
        this.countries = countries;
        notifyDataSetChanged();
    }

    public void setListener(AmountSelectListener listener) {
        this.listener = listener;
    }

    public void setSelectedCountry(TierRate selectedCountry) {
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
        CountryViewHolder cHolder = (CountryViewHolder) holder;
        // Marking the holder non-recyclable keeps RecyclerView from moving this row view into its
        // shared pool for reuse at another position.
        cHolder.setIsRecyclable(false);
        TierRate country = countries.get(position);
        cHolder.nameView.setText(context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(country.getRate()));
        // A row shows as selected only when a selection exists and its minimum equals this row's
        // minimum. For example, a selected minimum of 500 and a row minimum of 500 give the
        // selected background with white text; every other row gets the plain background and dark
        // text.
        if(selectedCountry != null ){
            if(selectedCountry == null || selectedCountry.getMinimum() == country.getMinimum()){
                cHolder.containerView.setBackground(context.getDrawable(R.drawable.item_new_category_selected_background));
                cHolder.nameView.setTextColor(context.getColor(R.color.colorWhite));
            } else {
                cHolder.containerView.setBackground(context.getDrawable(R.drawable.item_new_category_background));
                cHolder.nameView.setTextColor(context.getColor(R.color.new_dark_text_color));
            }
        } else {
            cHolder.containerView.setBackground(context.getDrawable(R.drawable.item_new_category_background));
            cHolder.nameView.setTextColor(context.getColor(R.color.new_dark_text_color));
        }

        // A maximum of exactly 1 makes the row selectable at full opacity. Any other value dims
        // the label to 40% and removes the click handler. The listener is read at tap time, so
        // setListener must be called before an enabled row is tapped.
        if(country.getMaximum() == 1){
            cHolder.nameView.setAlpha(1);
            cHolder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onCountrySelected(country);
                }
            });
        } else {
            cHolder.nameView.setAlpha(0.4f);
            cHolder.containerView.setOnClickListener(null);
        }


    }

    public class CountryViewHolder extends RecyclerView.ViewHolder {

        CustomFontTextView nameView;
        LinearLayout containerView;

        public CountryViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tvNameName);
            containerView = itemView.findViewById(R.id.llBackground);
        }
    }

    /**
     * Receives the tapped TierRate; in this adapter only rows with maximum 1 call it.
     */
    public interface AmountSelectListener{
        void onCountrySelected(TierRate country);
    }
}
