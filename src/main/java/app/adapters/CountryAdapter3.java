/*
 * Lists Product entries by English name in a RecyclerView and reports taps to a listener. The row
 * whose record id matches the selected entry gets the selected background and white text. The
 * caller supplies the list with setCountries, the highlight with setSelectedCountry and the tap
 * handler with setListener. Only setCountries triggers a redraw, so a new selection appears after
 * the caller notifies the adapter or the rows are bound again.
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

import app.model.Product;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;

public class CountryAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = CountryAdapter3.class.getSimpleName();
    private ArrayList<Product> countries = new ArrayList<>();
    private final Context context;
    private final FragmentManager fragmentManager;
    private OnCountrySelectedListener listener;
    private Product selectedCountry;
    /**
     * The context must be an AppCompatActivity; the cast throws ClassCastException for any other
     * Context.
     */
    public CountryAdapter3(Context context) {
        this.context = context;
        fragmentManager = ((AppCompatActivity)context).getSupportFragmentManager();
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_country, parent, false);
        return new CountryViewHolder(layoutView);
    }

    public void setCountries(ArrayList<Product> countries) {
        // Keeps the caller's list itself, not a copy, so later changes to that list appear only
        // after another notify call.
        this.countries = countries;
        notifyDataSetChanged();
    }

    public void setListener(OnCountrySelectedListener listener){
        this.listener= listener;
    }

    public void setSelectedCountry(Product selectedCountry) {
        // Does not notify the adapter, so the highlight moves only when rows are next bound.
        this.selectedCountry = selectedCountry;
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    @Override
    public long getItemId(int position) {
        int id = position;
        return super.getItemId(id);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CountryViewHolder h = (CountryViewHolder) holder;
        // Each holder stays tied to the row it was created for and is not put back into the pool
        // for other positions.
        h.setIsRecyclable(false);
        final Product product = countries.get(position);

        h.nameText.setText(product.getNameEn());

        // Example: if selectedCountry has record id 5, only the row whose product has record id 5
        // gets the selected look. With no selection, every row gets the plain background and dark
        // text.
        if(selectedCountry!=null && (selectedCountry!=null && selectedCountry.getRecordId()==product.getRecordId())){
            h.background.setBackground(context.getDrawable(R.drawable.item_new_category_selected_background));
            h.nameText.setTextColor(context.getColor(R.color.colorWhite));
        }else{
            h.background.setBackground(context.getDrawable(R.drawable.item_new_category_background));
            h.nameText.setTextColor(context.getColor(R.color.new_dark_text_color));
        }

        h.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called without a null check, so setListener must run before the
                // user can tap a row.
                listener.onCountrySelected(product);
            }
        });
    }

    public class CountryViewHolder extends RecyclerView.ViewHolder {

        CustomFontTextView nameText;
        LinearLayout background;

        public CountryViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.tvNameName);
            background= itemView.findViewById(R.id.llBackground);
        }
    }

    public interface OnCountrySelectedListener{
        void onCountrySelected(Product country);
    }
}
