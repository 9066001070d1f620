/*
 * Lists FaqGroup records as doctor cards. The summary fills the name line, getNameTa fills the
 * specialty line, and the last names of the group's UserDetails items make up the hospital line.
 * addDoctors appends records to an internal list, and a tap on a card passes its record to the
 * listener set with setClickListener. Errors while binding are caught and printed, which leaves
 * that card partly filled.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import java.util.ArrayList;
import java.util.List;

import app.config.AppConstants;
import app.model.FaqGroup;
import app.model.FavoriteAction;
import app.model.UserDetails;

public class DoctorAdapter2 extends RecyclerView.Adapter<DoctorAdapter2.DoctorViewHolder> {
    private static final String TAG = DoctorAdapter2.class.getSimpleName();
    private final SharedPreferences preferences;
    Context context;
    private ArrayList<FaqGroup> doctors;
    private OnDoctorClickListener clickListener;

    public DoctorAdapter2(Context context) {
        this.context = context;
        this.preferences = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // Starts empty, so getItemCount returns 0 until addDoctors is called.
        this.doctors = new ArrayList<>();
    }

    @NonNull
    @Override
    public DoctorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View listItem = layoutInflater.inflate(R.layout.doctor_adapter_item, parent, false);
        return new DoctorViewHolder(listItem);
    }


    @Override
    public void onBindViewHolder(@NonNull final DoctorViewHolder holder, final int position) {
        try {
            final FaqGroup doctor = doctors.get(position);
            String sp = doctor.getSummary();
            holder.nameView.setText(sp);
            holder.specialtyView.setText(doctor.getNameTa());
            String hospitals = "";
            // Joins last names with ", ", so items "A", "B" and "C" give "A, B, C". The separator
            // depends on whether the text so far is empty, so if the first last name is empty, the
            // second gets no leading comma.
            for (UserDetails hospital : doctor.getItems()) {
                if (!hospitals.equalsIgnoreCase("")) {
                    hospitals += ", " + hospital.getLastName();
                } else {
                    hospitals += hospital.getLastName();
                }
            }
            holder.hospitalView.setText(hospitals);
            // Every card shows the same fixed rating of 3.5 stars, whatever the record holds.
            holder.ratingBar.setRating(3.5F);
            holder.itemBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavoriteAction favoriteAction = new FavoriteAction();
                    favoriteAction.setObject(doctor);
                    favoriteAction.setPosition(position);
                    favoriteAction.setTag(1);
                    // Only the record reaches the listener, and the listener must be set before a
                    // card is tapped.
                    clickListener.onDoctorClick(doctor);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies items one by one onto the end of the existing list. It does not notify the adapter,
     * so the caller must call notifyDataSetChanged to show them. A null list is caught and
     * printed, and adds nothing.
     */
    public void addDoctors(List<FaqGroup> doctors) {
        try {
            for (int i = 0; i < doctors.size(); i++) {
                this.doctors.add(doctors.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setClickListener(OnDoctorClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return doctors != null ? doctors.size() : 0;
    }

    public interface OnDoctorClickListener {
        void onDoctorClick(FaqGroup doctor);
    }

    public class DoctorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        private final TextView hospitalView;
        private final TextView specialtyView;
        private final RatingBar ratingBar;
        private final RelativeLayout itemBackground;

        public DoctorViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.nameTv);
            itemBackground = itemView.findViewById(R.id.itembg);
            specialtyView = itemView.findViewById(R.id.tvSpecialty);
            hospitalView = itemView.findViewById(R.id.tvHospital);
            ratingBar = itemView.findViewById(R.id.ratingBar);
        }

        @Override
        public void onClick(View v) {

        }
    }
}
