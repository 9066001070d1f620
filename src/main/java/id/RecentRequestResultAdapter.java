/*
 * Feeds a RecyclerView from a JSONArray of pharmacy results, one row per object. Each row shows
 * the address, an optional pharmacy name, the contact number, a coloured status badge and, when
 * coordinates are usable, a map button. Taps go to the ResultClickListener: the whole row reports
 * the result object, the call area reports the contact number, and the map area reports latitude
 * and longitude. A JSONException ends binding for that row at the failing step.
 */
package id;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppConstants;

public class RecentRequestResultAdapter extends
        RecyclerView.Adapter<RecentRequestResultAdapter.ResultViewHolder> {

    private static final String TAG = RecentRequestResultAdapter.class.getSimpleName();
    Context context;
    /**
     * Starts empty; addResults appends to it and setResults replaces it with the caller's array.
     */
    JSONArray results = new JSONArray();
    private ResultClickListener listener;

    public RecentRequestResultAdapter(Context context) {
        this.context = context;
    }

    /**
     * Elements are cast to JSONObject one by one. The first non-object element ends the copy
     * through the empty catch, keeping only the elements before it.
     */
    public void addResults(JSONArray results) {
        try{
            for (int i = 0;i<results.length();i++){
                this.results.put((JSONObject)results.get(i));
            }
        } catch(Exception e){

        }
    }


    /**
     * Every callback receives values captured when the row was bound, not values read again at tap
     * time.
     */
    public interface ResultClickListener {
        void onResultSelected(JSONObject result);
        void onCallClick(String contactNumber);
        void onMapClick(double latitude, double longitude);
    }

    public class ResultViewHolder extends RecyclerView.ViewHolder {
        TextView addressView;
        TextView nameView;
        TextView statusView;
        ImageView requestImage;
        TextView contactView;
        LinearLayout callLayout;
        LinearLayout mapLayout;

        public ResultViewHolder(View itemView) {
            super(itemView);
            addressView = itemView.findViewById(R.id.pharmacy_address_tv);
            contactView = itemView.findViewById(R.id.contactnumber);
            requestImage = itemView.findViewById(R.id.recentReqImg);
            callLayout = itemView.findViewById(R.id.LinearCall);
            statusView = itemView.findViewById(R.id.status);
            nameView = itemView.findViewById(R.id.pharmacy_name_tv);
            mapLayout = itemView.findViewById(R.id.llMap);
        }
    }

    @Override
    public void onBindViewHolder(final ResultViewHolder holder, final int position) {
        try {
            final JSONObject result = results.getJSONObject(position);
            // "address", "contactNumber" and "status" are required; "pharmacyName" is optional,
            // and when it is missing the name view is cleared.
            holder.addressView.setText(result.getString("address"));
            if (result.has("pharmacyName")) {
                holder.nameView.setText(result.getString("pharmacyName"));
            } else {
                holder.nameView.setText("");
            }
            final String contactNumber = result.getString("contactNumber");
            holder.contactView.setText(contactNumber);
            String status = result.getString("status");
            // Each AppConstants status is turned into text and compared case-insensitively. A
            // status matching none of them leaves the badge with the text and colours of the row
            // this view last showed.
            if (status.equalsIgnoreCase(AppConstants.STATUS_UNAVAILABLE+"")) {
                holder.statusView.setText("Unavailable");
                holder.statusView.setTextColor(context.getResources().getColor(R.color.colorRejectedRedRed));
                holder.statusView.setBackground(context.getDrawable(R.drawable.background_rounded_light_red));
            } else if (status.equalsIgnoreCase(AppConstants.STATUS_PARTIALLY_AVAILABLE+"")) {
                holder.statusView.setText(context.getString(R.string.partially_available));
                holder.statusView.setTextColor(context.getResources().getColor(R.color.colorOrange));
                holder.statusView.setBackground(context.getDrawable(R.drawable.background_rounded_light_orange));
            } else if (status.equalsIgnoreCase(AppConstants.STATUS_AVAILABLE+"")) {
                holder.statusView.setText(context.getString(R.string.available));
                holder.statusView.setTextColor(context.getResources().getColor(R.color.colorVerifiedGreen));
                holder.statusView.setBackground(context.getDrawable(R.drawable.background_rounded_light_green));
            } else if (status.equalsIgnoreCase(AppConstants.STATUS_AVAILABLE_DIFFERENT_BRAND+"")) {
                holder.statusView.setText(context.getString(R.string.available_different_brand));
                holder.statusView.setTextColor(context.getResources().getColor(R.color.colorVerifiedLightGreen));
                holder.statusView.setBackground(context.getDrawable(R.drawable.background_rounded_light_green));
            } else if (status.equalsIgnoreCase(AppConstants.STATUS_PLEASE_CALL+"")) {
                holder.statusView.setText(context.getString(R.string.please_call_us));
                holder.statusView.setTextColor(context.getResources().getColor(R.color.colorPendingYellow));
                holder.statusView.setBackground(context.getDrawable(R.drawable.background_rounded_light_yellow));
            }
            // Listeners are replaced on every bind so that the captured result and number belong
            // to the current row rather than the recycled one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onResultSelected(result);
                }
            });
            holder.callLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCallClick(contactNumber);
                }
            });
            // The map button appears only when both coordinates are present, neither is JSON null
            // and both are non-zero. For example, latitude 0.0 with longitude 12.5 hides it.
            if(result.has("latitude") && !result.isNull("latitude") && result.has("longitude") && !result.isNull("longitude")){
                final double latitude = result.getDouble("latitude");
                final double longitude = result.getDouble("longitude");
                boolean hasLocation = (latitude!=0 && longitude!=0);
                if(hasLocation){
                    holder.mapLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onMapClick(latitude,longitude);
                        }
                    });
                    holder.mapLayout.setVisibility(View.VISIBLE);
                } else{
                    // A hidden map layout may still hold an earlier row's listener, but a GONE
                    // view cannot be tapped.
                    holder.mapLayout.setVisibility(View.GONE);
                }
            } else{
                holder.mapLayout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.adapter_recent_request_result, parent, false);
        return new ResultViewHolder(view);
    }

    public void setResults(Object results) {
        // The cast is unchecked at compile time, and any non-JSONArray argument throws
        // ClassCastException here.
        this.results = (JSONArray) results;
    }

    public void setListener(ResultClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Counts every element, including any non-object entries placed by setResults, which then
        // fail in getJSONObject during binding.
        return results.length();
    }

}
