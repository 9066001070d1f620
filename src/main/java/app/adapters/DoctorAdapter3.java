/*
 * Shows FaqGroup items in doctor_adapter_item rows. Each row puts the item's summary in the name
 * line and its nameTa value in the specialty line, and always hides the hospital line. Tapping a
 * row passes that item to DoctorClickListener.onDoctorSelected, so the listener must be set before
 * the first tap. clearDoctors swaps in an empty list without notifying the RecyclerView, so rows
 * stay on screen until the caller triggers a refresh.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.model.FaqGroup;

import java.util.ArrayList;
import java.util.List;

public class DoctorAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = DoctorAdapter3.class.getSimpleName();
    private final Context context;
    private List<FaqGroup> doctors;
    private DoctorClickListener listener;

    public DoctorAdapter3(Context context, List<FaqGroup> doctors) {
        this.context = context;
        this.doctors = doctors;

    }

    /**
     * Replaces the reference instead of clearing it, so the list passed to the constructor keeps
     * its items. No notify call is made.
     */
    public void clearDoctors(){
        doctors = new ArrayList<>();
    }

    @Override
    public DoctorViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.doctor_adapter_item, viewGroup, false);
        return new DoctorViewHolder(v);
    }

    public void setListener(DoctorClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        DoctorViewHolder myViewHolder = (DoctorViewHolder) holder;
        final FaqGroup doctor = doctors.get(position);

        // Holders here are recycled, so the bind sets both the specialty line (visible) and the
        // hospital line (gone) each time. That way a reused row shows the same layout whatever it
        // displayed before.
        myViewHolder.getNameText().setText(doctor.getSummary());
        myViewHolder.getSpecialtyText().setText(doctor.getNameTa());
        myViewHolder.getSpecialtyText().setVisibility(View.VISIBLE);
        myViewHolder.getHospitalText().setVisibility(View.GONE);

        // The listener field is read only when the row is tapped.
        myViewHolder.getItemBackground().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDoctorSelected(doctor);
            }
        });

    }


    @Override
    public int getItemCount() {
        // There is no null check, so the constructor must receive a non-null list.
        return doctors.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    public interface DoctorClickListener {
        void onDoctorSelected(FaqGroup doctor);
    }

    public class DoctorViewHolder extends RecyclerView.ViewHolder {
        private final CustomFontTextView nameText;
        private final CustomFontTextView specialtyText;
        private final CustomFontTextView hospitalText;
        private final RelativeLayout itemBackground;
        private final LinearLayout ratingLayout;


        public DoctorViewHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.nameTv);
            specialtyText = v.findViewById(R.id.tvSpecialty);
            hospitalText = v.findViewById(R.id.tvHospital);
            itemBackground = v.findViewById(R.id.itembg);
            ratingLayout = v.findViewById(R.id.llRating);
        }

        /**
         * These getters are private but still callable from the outer adapter, because Java lets
         * an enclosing class reach private members of its inner classes.
         */
        private RelativeLayout getItemBackground() {
            return itemBackground;
        }

        private CustomFontTextView getNameText() {
            return nameText;
        }

        private CustomFontTextView getHospitalText() {
            return hospitalText;
        }

        private CustomFontTextView getSpecialtyText() {
            return specialtyText;
        }
    }
}
