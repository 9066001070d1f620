/*
 * Lists FaqSection search results. Each row shows the section's account name and bank name from
 * its personal details, above a nested vertical list of the section's items. Every row holder
 * builds its own inner HospitalAdapter, and binding feeds the section's items into the adapter of
 * the holder being bound. Choosing an inner item reports to the
 * SearchResultListener a new FaqSection holding the same personal details and only that item.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.model.FaqSection;
import app.model.UserDetails;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import java.util.ArrayList;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder> {

    private static final String TAG = SearchResultAdapter.class.getSimpleName();
    private final SharedPreferences prefs;
    private SearchResultListener listener;
    // adapter of the most recently created view holder
    private HospitalAdapter hospitalAdapter;
    private ArrayList<FaqSection> results;
    Context context;

    public SearchResultAdapter(Context context) {
        this.context = context;
        this.prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        this.results = new ArrayList<>();
    }

    /**
     * Adds the results without notifying the RecyclerView. A null list throws to the caller.
     */
    public void appendItems(ArrayList<FaqSection> appointments) {
        results.addAll(appointments);
    }

    /**
     * Copies the elements one by one inside a try, so a null list is only printed instead of
     * thrown. Nothing is notified.
     */
    public void appendItemsSafely(ArrayList<FaqSection> appointments) {
        try {
            for (int index = 0; index < appointments.size(); index++) {
                results.add(appointments.get(index));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps in a new empty list without notifying the view, so the caller must refresh before the
     * old rows disappear.
     */
    public void clear() {
        results = new ArrayList<>();
    }

    public void setListener(SearchResultListener listener) {
        this.listener = listener;
    }

    /*
     * Create a new VH and inflate its row layout
     */
    @Override
    public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_adapter_item, parent, false);
        return new SearchResultViewHolder(v);
    }

    /*
     * Update row data inside the callback method to reflect item position
     * updates as the user scrolls through the list.
     */
    @Override
    public void onBindViewHolder(SearchResultViewHolder searchResultViewHolder, int i) {
        try {
            // This holder is never handed to another position, so each row keeps the inner list
            // built for it.
            searchResultViewHolder.setIsRecyclable(false);
            FaqSection faqSection = results.get(i);
            String name = faqSection.getPersonalDetails().getAccountName();
            String specialty = faqSection.getPersonalDetails().getBankName();
            String userImageFile = faqSection.getPersonalDetails().getNicBackImage();
            searchResultViewHolder.nameText.setText(name);
            searchResultViewHolder.specialtyText.setText(specialty);
            // Feeds this section's items into the inner adapter of the holder being bound, then
            // redraws that inner list.
            HospitalAdapter hospitalAdapter = (HospitalAdapter) searchResultViewHolder.hospitalsList.getAdapter();
            hospitalAdapter.addHospitals(faqSection.getItems());
            hospitalAdapter.notifyDataSetChanged();
            // Wraps the chosen user in a one-element list, so the listener receives a FaqSection
            // with this row's personal details and just that item. The outer listener must be set
            // before a tap, since it is called without a null check.
            hospitalAdapter.setListener(new HospitalAdapter.HospitalSelectListener() {
                @Override
                public void onHospitalSelected(UserDetails appointment) {
                    ArrayList<UserDetails> hospitals = new ArrayList<>();
                    hospitals.add(appointment);
                    listener.onItemSelected(new FaqSection(faqSection.getPersonalDetails(), hospitals));
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * ViewHolder class
     */
    public class SearchResultViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private final TextView nameText;
        private final TextView specialtyText;
        private final RecyclerView hospitalsList;
        private final RelativeLayout container;


        public SearchResultViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.nameTv);
            container = itemView.findViewById(R.id.itembg);
            specialtyText = itemView.findViewById(R.id.specialtyTV);
            // Each holder creates an inner adapter, attaches it to its own nested list below, and
            // stores it in the adapter-wide field.
            hospitalAdapter = new HospitalAdapter(context);
            hospitalsList = itemView.findViewById(R.id.rvHospitalsList);
            hospitalsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            hospitalsList.setAdapter(hospitalAdapter);

        }

        @Override
        public void onClick(View v) {
        }
    }


    @Override
    public int getItemCount() {
        // results is only ever assigned new lists, so the null branch never fires here.
        return this.results != null ? this.results.size() : 0;
    }

    public interface SearchResultListener {
        void onItemSelected(FaqSection section);
    }

}
