/*
 * Shows a list of countries as tappable rows and highlights the row whose phone code matches the
 * chosen country. setCountries swaps the list and redraws it. setSelectedCountry only records the
 * choice, so the highlight appears once rows are bound again. A tap hands the row's country to the
 * listener set with setClickListener. Countries that share a phone code are all highlighted
 * together.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;

import app.model.Country;

public class CountryAdapter4 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = CountryAdapter4.class.getSimpleName();
    private final Context context;
    private final FragmentManager fragmentManager;
    private OnCountrySelectedListener clickListener;
    private ArrayList<Country> countries = new ArrayList<>();
    private Country selectedCountry;

    public CountryAdapter4(Context context) {
        this.context = context;
        // The context must be an AppCompatActivity, because any other context makes this cast
        // throw.
        this.fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
    }

    @NonNull
    @Override
    public CountryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_country, parent, false);
        return new CountryViewHolder(listItem);
    }

    public void setCountries(ArrayList<Country> countries) {
        this.countries = countries;
        // Keeps the caller's list itself rather than a copy, so later changes to it show after the
        // next redraw.
        notifyDataSetChanged();
    }

    public void setClickListener(OnCountrySelectedListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setSelectedCountry(Country selectedCountry) {
        // This requests no redraw, so call setCountries or notifyDataSetChanged afterwards to
        // repaint the highlight.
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
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CountryViewHolder vh = (CountryViewHolder) holder;
        // Holders are kept out of the recycle pool, so each bound row keeps its own view.
        vh.setIsRecyclable(false);
        Country country = countries.get(position);
        vh.nameView.setText(country.getName());

        // Phone codes are compared with every space removed and case ignored, so "+1 23" and
        // "+123" count as the same country.
        if (selectedCountry != null && (selectedCountry == null || selectedCountry.getPhoneCode().replace(" ", "")
                .equalsIgnoreCase(country.getPhoneCode().replace(" ", "")))
        ) {
            // Both branches set the background and the text colour, so a row never keeps the look
            // of an earlier bind.
            vh.backgroundLayout.setBackground(context.getDrawable(R.drawable.item_new_category_selected_background));
            vh.nameView.setTextColor(context.getColor(R.color.colorWhite));
        } else {
            vh.backgroundLayout.setBackground(context.getDrawable(R.drawable.item_new_category_background));
            vh.nameView.setTextColor(context.getColor(R.color.new_dark_text_color));
        }

        vh.backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setClickListener must have been called before any row is tapped, because the
                // listener is called without a null check.
                clickListener.onCountryClick(country);
            }
        });

    }


    public class CountryViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView nameView;
        LinearLayout backgroundLayout;

        public CountryViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tvNameName);
            backgroundLayout = itemView.findViewById(R.id.llBackground);
        }
    }

    public interface OnCountrySelectedListener {
        void onCountryClick(Country country);
    }
}
