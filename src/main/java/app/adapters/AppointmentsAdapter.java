/*
 * Shows channelling appointments from a JSON array, one row per array item, switching each row
 * between an upcoming and a completed layout. The array passed to the constructor is read directly
 * by getItemCount and onBindViewHolder, and nothing replaces it later. Binding reads the nested
 * appointment object, formats its timestamp into date and time text, and wires row taps to the
 * AppointmentListener with an action type. setListener has to be called before any row is tapped,
 * because the click handlers call the listener without a null check.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;

import app.config.CryptoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = AppointmentsAdapter.class.getSimpleName();

    /**
     * Receives the whole array item, not only the nested appointment, plus an action type: 2 from
     * an upcoming row and 1 from a completed row that is not rated yet.
     */
    public interface AppointmentListener {
        void onAppointmentAction(JSONObject appointment, int type);
    }

    private AppointmentListener listener;
    private final Context context;


    /**
     * Positions index straight into this array, so its length is the row count.
     */
    private JSONArray appointments;

    public AppointmentsAdapter(Context context, JSONArray appointments) {

        this.context = context;
        this.appointments = appointments;
    }

    @NonNull
    @Override
    public AppointmentsAdapter.AppointmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_echannelling_appointments_item, parent, false);
        return new AppointmentsAdapter.AppointmentViewHolder(view);
    }

    public void setListener(AppointmentListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return appointments.length();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {

        // The cast holds because onCreateViewHolder only ever creates AppointmentViewHolder.
        final AppointmentsAdapter.AppointmentViewHolder viewHolder = (AppointmentsAdapter.AppointmentViewHolder) holder;



        try {

            final JSONObject item = appointments.getJSONObject(pos);
            // Every key read here and below is required; a missing key or a wrong type throws
            // JSONException, which ends the bind and leaves the reused holder showing its previous
            // row.
            final JSONObject eChannellingAppointment = item.getJSONObject("eChannellingAppointment");

            // One replace pass turns each pair of spaces into one, so "A  B" becomes "A B", but
            // three spaces become two because pairs are replaced left to right.
            String doctorName = eChannellingAppointment.getString("doctorName").replace("  ", " ");
            int status = item.getInt("status");

            long appointmentDate = eChannellingAppointment.getLong("appointmentDate");
            // The same timestamp goes to formatDate with a date pattern and a 12-hour time
            // pattern, filling whichever layout is shown.
            String appointmentDateString = CryptoUtils.formatDate(appointmentDate, "yyyy/MM/dd");
            String appointmentTimeString = CryptoUtils.formatDate(appointmentDate, "hh:mm a");

            // Read for upcoming rows too, so an upcoming item without ratedByUser also fails to
            // bind.
            boolean ratedByUser = item.getBoolean("ratedByUser");

            // Only status 1 counts as upcoming; any other value, unknown ones included, gets the
            // completed layout.
            if(status==1){
                viewHolder.getUpcomingDateView().setText(appointmentDateString);
                viewHolder.getUpcomingDoctorView().setText(doctorName);

                // Both layouts live in the same reused row view, so each branch sets the
                // visibility of both.
                viewHolder.getCompletedLayout().setVisibility(View.GONE);
                viewHolder.getUpcomingLayout().setVisibility(View.VISIBLE);
                viewHolder.getUpcomingTimeView().setText(appointmentTimeString);

                viewHolder.getUpcomingLayout().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onAppointmentAction(item, 2);
                    }
                });

            }else{

                viewHolder.getCompletedDateView().setText(appointmentDateString);
                viewHolder.getCompletedDoctorView().setText(doctorName);

                viewHolder.getUpcomingLayout().setVisibility(View.GONE);
                viewHolder.getCompletedLayout().setVisibility(View.VISIBLE);
                viewHolder.getCompletedTimeView().setText(appointmentTimeString);

                // Rated rows drop their click listener, so a reused holder cannot keep one from an
                // unrated row and still report action 1. INVISIBLE keeps the rate-now view's
                // space, so the row height stays the same.
                if(ratedByUser){
                    viewHolder.getRateNowView().setVisibility(View.INVISIBLE);
                    viewHolder.getCompletedLayout().setOnClickListener(null);
                }else{
                    viewHolder.getRateNowView().setVisibility(View.VISIBLE);
                    viewHolder.getCompletedLayout().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onAppointmentAction(item, 1);
                        }
                    });
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up the views of both layouts once per inflated row.
     */
    public class AppointmentViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout upcomingLayout, completedLayout;
        private final TextView upcomingDateView, upcomingDoctorView, upcomingTimeView, completedDateView, completedDoctorView, completedTimeView, rateNowView;


        public AppointmentViewHolder(@NonNull View itemView) {
            super(itemView);


            upcomingLayout = itemView.findViewById(R.id.llUpcoming);
            completedLayout = itemView.findViewById(R.id.llCompleted1);
            upcomingDoctorView = itemView.findViewById(R.id.upcomingDoctorTv);
            upcomingDateView = itemView.findViewById(R.id.upcomingDateTv);
            completedDateView = itemView.findViewById(R.id.completedDateTv);
            completedDoctorView = itemView.findViewById(R.id.completedDoctorNameTv);
            upcomingTimeView = itemView.findViewById(R.id.upcomingTimeTv);
            completedTimeView = itemView.findViewById(R.id.completedTimeTv);
            rateNowView = itemView.findViewById(R.id.rateNowTv);
        }


        public TextView getUpcomingDoctorView() {
            return upcomingDoctorView;
        }

        public TextView getUpcomingDateView() {
            return upcomingDateView;
        }

        public TextView getCompletedDateView() {
            return completedDateView;
        }

        public TextView getUpcomingTimeView() {
            return upcomingTimeView;
        }

        public TextView getCompletedTimeView() {
            return completedTimeView;
        }

        public TextView getCompletedDoctorView() {
            return completedDoctorView;
        }

        public LinearLayout getUpcomingLayout() {
            return upcomingLayout;
        }

        public LinearLayout getCompletedLayout() {
            return completedLayout;
        }

        public TextView getRateNowView() {
            return rateNowView;
        }
    }
}
