/*
 * Shows each CategoryStats as a bulk package row: a post count with its amount, a description
 * chosen by displayMode, and a read-only radio button that is checked when the row's id matches
 * selectedPackage. Tapping a row only reports the package to OnPackageSelectListener. The caller
 * decides the selection, passes it back through setSelectedPackage and then refreshes the list.
 * setSelectedPackage and setListener must both be called before rows bind or are tapped, because
 * binding reads selectedPackage and the click handler calls the listener directly.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.model2.CategoryStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BulkPackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = BulkPackageAdapter.class.getSimpleName();
    private final Context context;
    private List<CategoryStats> packages;
    private OnPackageSelectListener listener;
    /**
     * 16 picks the Si description, 17 the Ta one, and any other value the En one.
     */
    private final int displayMode;
    private final String label;
    private CategoryStats selectedPackage;

    public BulkPackageAdapter(Context context, List<CategoryStats> packages, int mode, String label) {
        new ArrayList<>();
        this.context = context;
        this.packages = packages;
        this.displayMode = mode;
        this.label = label;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_classifieds_purchase_bulk_package, parent, false);
        return new BulkPackageViewHolder(v);
    }

    /**
     * Adds into the same list object the constructor or setPackages received, so that list must
     * accept addAll and its owner sees the new items.
     */
    public void appendPackages(List<CategoryStats>data) {
        packages.addAll(data);
        notifyDataSetChanged();
    }

    public void setPackages(List<CategoryStats>packages) {
        this.packages = packages;
        notifyDataSetChanged();
    }

    public void setListener(OnPackageSelectListener listener) {
        this.listener = listener;
    }

    public class BulkPackageViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout backgroundView;
        CustomFontTextView titleView;
        CustomFontTextView descriptionView;
        AppCompatRadioButton radioButton;

        public BulkPackageViewHolder(View itemView) {
            super(itemView);

            this.titleView = itemView.findViewById(R.id.tvTitle);
            this.backgroundView = itemView.findViewById(R.id.llBackground);
            this.descriptionView = itemView.findViewById(R.id.tvDescription);
            this.radioButton = itemView.findViewById(R.id.rbSelection);
        }
    }

    @Override
    public int getItemCount() {
        return this.packages.size();
    }

    @Override
    public long getItemId(int position) {
        // RecyclerView.Adapter returns NO_ID here by default, so rows have no stable ids.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Keeps bound holders out of the recycle pool.
        holder.setIsRecyclable(false);

        final BulkPackageViewHolder myHolder = (BulkPackageViewHolder)holder;
        final CategoryStats category = this.packages.get(position);

        // Counts above 1 use the plural posts string, and 1, 0 or a negative count use the
        // singular one. %.0f rounds the amount to a whole number in English digits, so a count of
        // 3 with amount 1499.5 gives "3 <posts> (<lkr> 1500)".
        if(category.getClassifiedCount() > 1) {
            myHolder.titleView.setText(category.getClassifiedCount() + " " + context.getString(R.string.posts) + " (" + context.getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.0f", category.getAmount()) + ")");
        } else {
            myHolder.titleView.setText(category.getClassifiedCount() + " " + context.getString(R.string.post) + " (" + context.getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.0f", category.getAmount()) + ")");
        }

        if(this.displayMode == 16) {
            myHolder.descriptionView.setText(category.getDescriptionSi());
        } else if(this.displayMode == 17) {
            myHolder.descriptionView.setText(category.getDescriptionTa());
        } else {
            myHolder.descriptionView.setText(category.getDescriptionEn());
        }

        // The check is set both ways on every bind. setSelectedPackage does not notify, so a new
        // selection appears only after the adapter is refreshed.
        if(this.selectedPackage.getId() == category.getId()) {
            myHolder.radioButton.setChecked(true);
        } else {
            myHolder.radioButton.setChecked(false);
        }
        // Disabled so the user cannot toggle it; only selectedPackage decides the check.
        myHolder.radioButton.setEnabled(false);

        myHolder.backgroundView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                listener.onPackageSelected(category);
            }
        });

    }

    public void setSelectedPackage(CategoryStats selectedPackage) {
        this.selectedPackage = selectedPackage;
    }

    public interface OnPackageSelectListener {
        public void onPackageSelected(CategoryStats item);
    }
}
