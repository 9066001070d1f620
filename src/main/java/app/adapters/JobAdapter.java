/*
 * Shows ProfileInfo job entries, each with a localized title, a status badge and a remove control.
 * The title language is read from shared preferences on every bind, so a language change appears
 * once the list is rebound. Tapping the remove area passes the job to the JobClickListener.
 * setJobs replaces the list and redraws it.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.model.ProfileInfo;

import java.util.List;

public class JobAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = JobAdapter.class.getSimpleName();
    /**
     * Null until setJobs is called. getItemCount reads its size directly, so a non-null list must
     * be set before the adapter is attached to a RecyclerView.
     */
    private List<ProfileInfo> jobs;
    private final Context context;
    private JobClickListener listener;


    public JobAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public JobViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_profile_job, viewGroup, false);
        return new JobViewHolder(view);
    }

    public void setJobs(List<ProfileInfo> instance) {
        jobs = instance;
        notifyDataSetChanged();
    }

    public void setListener(JobClickListener listener) {
        this.listener = listener;
    }

    public interface JobClickListener {
        void onJobSelected(ProfileInfo job);
    }

    @Override
    public int getItemCount() {
        return jobs.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the default RecyclerView.NO_ID, so items have no stable ids.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        JobViewHolder viewHolder = (JobViewHolder) holder;
        final ProfileInfo job = jobs.get(position);

        SharedPreferences sharedPreferences = context.getApplicationContext().
                getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // SELECTED_LANGUAGE defaults to 15 when unset. A value of 16 selects getNameSi and 17
        // selects getNameTa. 15 or any other value falls back to getName.
        int lang = sharedPreferences.getInt("SELECTED_LANGUAGE", 15);

        if (lang == 16) {
            viewHolder.getTitleText().setText(job.getProfileJob().getNameSi());
        } else if (lang == 17) {
            viewHolder.getTitleText().setText(job.getProfileJob().getNameTa());
        } else {
            viewHolder.getTitleText().setText(job.getProfileJob().getName());
        }

        // The job captured here is the bound object itself. listener is read at tap time and must
        // be set before the user taps remove.
        viewHolder.getRemoveLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onJobSelected(job);
            }
        });

        // Status 1 gives the pending badge and 2 the verified badge. Every other value, including
        // 0 or negatives, gives the rejected badge.
        if (job.getRecordStatus() == 1) {
            viewHolder.getStatusText().setText(context.getString(R.string.pending));
            viewHolder.getStatusText().setTextColor(context.getResources().getColor(R.color.colorPendingYellow));
            viewHolder.getStatusText().setBackground(context.getResources().getDrawable(R.drawable.background_rounded_light_yellow));
        } else if (job.getRecordStatus() == 2) {
            viewHolder.getStatusText().setText(context.getString(R.string.verified));
            viewHolder.getStatusText().setTextColor(context.getResources().getColor(R.color.colorVerifiedGreen));
            viewHolder.getStatusText().setBackground(context.getResources().getDrawable(R.drawable.background_rounded_light_green));
        } else {
            viewHolder.getStatusText().setText(context.getString(R.string.loan_rejected));
            viewHolder.getStatusText().setTextColor(context.getResources().getColor(R.color.colorRejectedRedRed));
            viewHolder.getStatusText().setBackground(context.getResources().getDrawable(R.drawable.background_rounded_light_red));
        }
    }

    public class JobViewHolder extends RecyclerView.ViewHolder {

        private final CustomFontTextView titleText;
        private final CustomFontTextView statusText;
        private final LinearLayout headerLayout;
        private final LinearLayout removeLayout;

        public JobViewHolder(View view) {
            super(view);

            headerLayout = view.findViewById(R.id.llHeaderBackground);
            titleText = view.findViewById(R.id.tvTitle);
            removeLayout = view.findViewById(R.id.llRemoveItem);
            statusText = view.findViewById(R.id.tvStatus);
        }

        LinearLayout getRemoveLayout() {
            return this.removeLayout;
        }

        CustomFontTextView getStatusText() {
            return this.statusText;
        }

        CustomFontTextView getTitleText() {
            return this.titleText;
        }

    }
}
