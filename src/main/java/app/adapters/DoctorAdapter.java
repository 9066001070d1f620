/*
 * Lists FaqSection entries as tappable cards showing three strings from each entry's personal
 * details: the account name, the bank name and the nic back image value, placed in the name,
 * specialty and hospital text views. Entries are appended through addDoctors or dropped by clear.
 * Neither redraws, so the caller must notify the adapter. A tap on a card's background hands its
 * entry to the DoctorSelectListener, which must be set before the first tap.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.model.FaqSection;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import java.util.ArrayList;

public class DoctorAdapter extends RecyclerView.Adapter<DoctorAdapter.DoctorViewHolder> {
    private final static String TAG = DoctorAdapter.class.getSimpleName();
    Context context;
    private ArrayList<FaqSection> doctors;
    public interface DoctorSelectListener{
        void onDoctorSelected(FaqSection doctor);
    }
    private DoctorSelectListener listener;
    private final SharedPreferences prefs;

    public DoctorAdapter(Context context) {
        this.context = context;
        // Preferences are opened from the application instance rather than from the context passed
        // in.
        prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        doctors = new ArrayList<>();
    }

    public void clear() {
        // Replaces the list without notifying the RecyclerView.
        doctors = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(final DoctorViewHolder holder, final int position) {
        try {
            // Everything runs inside the try, so a bad index, a null entry or null personal
            // details is caught and only that row stays unfilled.
            holder.setIsRecyclable(false);
            FaqSection doctor = doctors.get(position);
            // The listener is attached before the personal details are read, so a row whose
            // details throw still reacts to taps.
            holder.itemBackground.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onDoctorSelected(doctor);
                }
            });
            String name = doctor.getPersonalDetails().getAccountName();
            String specialty = doctor.getPersonalDetails().getBankName();
            String hospital = doctor.getPersonalDetails().getNicBackImage();

            holder.nameView.setText(name);
            holder.specialtyView.setText(specialty);
            holder.hospitalView.setText(hospital);
            // The rating row is hidden on every bind.
            holder.ratingLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public DoctorViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        final View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.doctor_adapter_item, viewGroup, false);
        return new DoctorViewHolder(view);
    }

    /**
     * Appends in order without de-duplicating; a null list throws and is caught, adding nothing.
     */
    public void addDoctors(ArrayList<FaqSection> doctorList) {
        try {
            for (int i=0;i<doctorList.size();i++){
                doctors.add(doctorList.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(DoctorSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Caches the card's view lookups once per inflated layout.
     */
    public class DoctorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        private final RelativeLayout itemBackground;
        private final TextView specialtyView;
        private final TextView hospitalView;
        private final LinearLayout ratingLayout;

        public DoctorViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.nameTv);
            itemBackground =  itemView.findViewById(R.id.itembg);
            specialtyView =  itemView.findViewById(R.id.tvSpecialty);
            hospitalView =  itemView.findViewById(R.id.tvHospital);
            ratingLayout =  itemView.findViewById(R.id.llRating);
        }

        @Override
        public void onClick(View v) {

        }
    }

    @Override
    public int getItemCount() {
        return doctors != null ? doctors.size() : 0;
    }
}
