/*
 * Lists products as radio-button rows, one per item, labelled in the language stored in shared
 * preferences. Products are appended through addItems, and a row is checked when its product id
 * equals the value given to setSelectedPosition. Tapping a row's radio button passes that row's
 * product to the listener registered with setListener. The adapter itself never changes which row
 * is checked; the caller updates the selected id and redraws.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.model.Product;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import java.util.ArrayList;

public class BillTypeAdapter extends RecyclerView.Adapter<BillTypeAdapter.BillTypeHolder> {

    private static final String TAG = BillTypeAdapter.class.getSimpleName();

    Context context;
    private final SharedPreferences prefs;

    /**
     * This holds a product id, not a row index. It starts at 0, so only a product whose id is 0 is
     * checked until setSelectedPosition is called.
     */
    private int selectedPosition = 0;

    private ArrayList<Product> items;

    private OnBillTypeSelectedListener listener;

    public BillTypeAdapter(Context context) {
        this.context = context;
        // The preferences are taken once from the application instance and read again on every
        // bind, so a language change shows on the next redraw.
        prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        this.items = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(BillTypeHolder holder, int position) {
        final Product product = items.get(position);
        // For example, after setSelectedPosition(5) only the row whose product id is 5 shows as
        // checked, wherever it sits in the list.
        holder.radioButton.setChecked(selectedPosition == product.getProductId());
        // 16 and 17 select the localized names, anything else the default one
        int langId = prefs.getInt("SELECTED_LANGUAGE", 15);
        if (langId == 16) {
            holder.radioButton.setText(product.getNameSi());
        } else if (langId == 17) {
            holder.radioButton.setText(product.getNameTa());
        } else {
            holder.radioButton.setText(product.getNameEn());
        }
        // Each bind attaches a new click handler that captures this row's product; a listener must
        // be set before any tap, since it is called without a check.
        holder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onBillTypeSelected(product);
            }
        });
    }

    @Override
    public BillTypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bill_type, parent, false);
        return new BillTypeAdapter.BillTypeHolder(view);
    }

    /**
     * Copies each product into the adapter's own list one by one. There is no notify here, so new
     * rows appear only after the caller notifies the adapter.
     */
    public void addItems(ArrayList<Product> items) {
        for (int x = 0; x < items.size(); x++) {
            this.items.add(items.get(x));
        }
    }

    public void setListener(OnBillTypeSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the product id to match against; nothing is redrawn until the caller notifies
     * the adapter.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public interface OnBillTypeSelectedListener {
        public void onBillTypeSelected(Product product);
    }

    public class BillTypeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final RadioButton radioButton;
        private final RelativeLayout itemBackground;


        public BillTypeHolder(View itemView) {
            super(itemView);
            this.itemBackground = itemView.findViewById(R.id.itembg);
            this.radioButton = itemView.findViewById(R.id.rbType);

        }

        @Override
        public void onClick(View view) {

        }
    }
}
