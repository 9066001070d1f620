/*
 * Shows a list of PersonalDetails records as rows, each with a text label and a book-now button.
 * Callers fill the list with addItems and register a HospitalSelectListener. onBindViewHolder
 * reads the record at the row's position and puts the value returned by getNicBackImage in the
 * label. It also wires the button so that a tap hands that same record to the listener.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.model.PersonalDetails;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;

public class HospitalAdapter2 extends RecyclerView.Adapter<HospitalAdapter2.HospitalViewHolder> {

    private static final String TAG = HospitalAdapter2.class.getSimpleName();
    private final SharedPreferences prefs;
    private HospitalSelectListener listener;
    private ArrayList<PersonalDetails> hospitals;
    Context context;


    public HospitalAdapter2(Context context) {
        this.context = context;
        this.prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        this.hospitals = new ArrayList<>();
    }

    /**
     * Appends each element in order to the internal list but does not notify the RecyclerView, so
     * the caller must trigger a refresh afterwards. A null argument is caught and only printed,
     * which leaves the list unchanged.
     */
    public void addItems(ArrayList<PersonalDetails> appointments) {
        try {
            for (int index = 0; index < appointments.size(); index++) {
                hospitals.add(appointments.get(index));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(HospitalSelectListener listener) {
        this.listener = listener;
    }

    /*
     * Create a new VH and inflate its row layout
     */
    @Override
    public HospitalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hospital, parent, false);
        return new HospitalViewHolder(v);
    }

    /*
     * Update row data inside the callback method to reflect item position
     * updates as the user scrolls through the list.
     */
    @Override
    public void onBindViewHolder(HospitalViewHolder hospitalViewHolder, int i) {
        try {
            // The record is read once here, and both the label and the click handler below use
            // that same instance.
            PersonalDetails hospital = hospitals.get(i);
            String name = hospital.getNicBackImage();
            hospitalViewHolder.nameText.setText(name);
            // The click handler captures this row's record, so a tap reports the item bound here.
            // The listener is called without a null check, so setListener must be called before
            // the user can tap.
            hospitalViewHolder.bookNowButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onHospitalSelected(hospital);
                }


            });


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * ViewHolder class
     */
    public class HospitalViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private final CustomFontButton bookNowButton;
        private final CustomFontTextView nameText;

        public HospitalViewHolder(View itemView) {
            super(itemView);
            bookNowButton = (CustomFontButton) itemView
                    .findViewById(R.id.bookNow);
            nameText = (CustomFontTextView) itemView
                    .findViewById(R.id.tvHospitalName);


        }

        @Override
        public void onClick(View v) {
        }
    }

    @Override
    public int getItemCount() {
        // The list is created in the constructor and is only ever appended to, so this returns its
        // current size.
        return this.hospitals != null ? this.hospitals.size() : 0;
    }

    public interface HospitalSelectListener {
        void onHospitalSelected(PersonalDetails appointment);
    }

}
