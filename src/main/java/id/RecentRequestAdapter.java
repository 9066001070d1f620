/*
 * Feeds a RecyclerView from a JSONArray of recent-request objects, one row per object. Each row
 * shows the response count or a "no responses" label, the request code, the created date, read or
 * unread colouring and an image or comment-only icon. When the count is above zero, tapping either
 * half of the row reports the request's id and med_search_request_id through onResponsesClick. The
 * close image reports the whole JSON object through onRequestClick. A JSONException stops binding
 * at that point, so the row keeps whatever the earlier steps and the recycled view had set.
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

import app.config.CryptoUtils;

public class RecentRequestAdapter extends
        RecyclerView.Adapter<RecentRequestAdapter.RecentRequestViewHolder> {

    private static final String TAG = RecentRequestAdapter.class.getSimpleName();
    Context context;
    /**
     * Rows are read directly by position; addRequests appends to this array and setRequests swaps
     * in another one.
     */
    JSONArray requests = new JSONArray();
    private RecentRequestListener listener;

    public RecentRequestAdapter(Context context){
        this.context = context;
    }

    /**
     * Each element is cast to JSONObject before it is appended. A non-object element throws inside
     * the loop and the empty catch ends the copy there, so earlier elements are kept and later
     * ones are skipped.
     */
    public void addRequests(JSONArray requests){
        try{
            for (int i = 0;i<requests.length();i++){
                this.requests.put((JSONObject)requests.get(i));
            }
        } catch(Exception e){

        }
    }

    /**
     * onResponsesClick receives two ids read from the row's JSON when it is tapped; onRequestClick
     * receives the row's JSON object itself.
     */
    public interface RecentRequestListener{
        void onResponsesClick(int id, int medSearchRequestId);
        void onRequestClick(JSONObject request);
    }

    /**
     * The left and right backgrounds are separate tap targets that do the same thing, and the
     * see-pharmacies background only carries the button styling.
     */
    public class RecentRequestViewHolder extends RecyclerView.ViewHolder {
        TextView seePharmaciesView;
        ImageView requestImage;
        TextView dateView;
        ImageView closeImage;
        TextView responsesView;
        LinearLayout seePharmaciesBackground;
        LinearLayout leftBackground;
        LinearLayout rightBackground;

        public RecentRequestViewHolder(View itemView) {
            super(itemView);
            seePharmaciesView = itemView.findViewById(R.id.tvSeePharmacies);
            requestImage = itemView.findViewById(R.id.recentReqImg);
            dateView = itemView.findViewById(R.id.tvDate);
            closeImage = itemView.findViewById(R.id.closeImg);
            responsesView = itemView.findViewById(R.id.tvNumberOfResponses);
            seePharmaciesBackground = itemView.findViewById(R.id.llSeePharmaciesBtnBackground);
            leftBackground = itemView.findViewById(R.id.llBG1);
            rightBackground = itemView.findViewById(R.id.llBG2);
        }
    }

    @Override
    public void onBindViewHolder(RecentRequestViewHolder holder, int position) {
        JSONObject request = null;
        try {
            request = requests.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try{
            // A missing no_responses key and a count of zero or less get the same disabled "no
            // responses" look. For example, no_responses 3 shows the responses_colon string
            // followed by " 3" and makes both halves tappable.
            if(request.has("no_responses")){
                if(request.getInt("no_responses")>0){
                    holder.seePharmaciesBackground.setBackground(context.getDrawable(R.drawable.round_button_lightblue));
                    holder.seePharmaciesView.setText(context.getString(R.string.responses_colon)+" "+request.getInt("no_responses"));
                    // A final copy is needed because the anonymous listeners can only capture
                    // effectively final locals, and request is assigned twice above.
                    final JSONObject finalRequest = request;
                    holder.leftBackground.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int id;
                            int medSearchRequestId;
                            try {
                                // The ids are read at tap time from the captured object. If either
                                // key is missing, the JSONException is printed and the listener is
                                // not called.
                                id = finalRequest.getInt("id");
                                medSearchRequestId = finalRequest.getInt("med_search_request_id");
                                listener.onResponsesClick(id, medSearchRequestId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    holder.rightBackground.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int id;
                            int medSearchRequestId;
                            try {
                                id = finalRequest.getInt("id");
                                medSearchRequestId = finalRequest.getInt("med_search_request_id");
                                listener.onResponsesClick(id,medSearchRequestId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Re-enabling is needed because a recycled holder may have been disabled while
                    // it showed a row without responses.
                    holder.leftBackground.setEnabled(true);
                    holder.rightBackground.setEnabled(true);
                } else{
                    // Listeners from an earlier row stay attached to these layouts, and disabling
                    // them is what keeps those stale listeners from firing on this row.
                    holder.leftBackground.setEnabled(false);
                    holder.rightBackground.setEnabled(false);
                    holder.seePharmaciesBackground.setBackground(context.getDrawable(R.drawable.flag_transparent));
                    holder.seePharmaciesView.setText(context.getString(R.string.no_responses));
                }
            } else{
                holder.leftBackground.setEnabled(false);
                holder.rightBackground.setEnabled(false);
                holder.seePharmaciesBackground.setBackground(context.getDrawable(R.drawable.flag_transparent));
                holder.seePharmaciesView.setText(context.getString(R.string.no_responses));
            }
            // The request code, not a count, is written into responsesView, with "-" when the key
            // is absent.
            if(request.has("request_code")) {
                holder.responsesView.setText(request.getString("request_code"));
            } else{
                holder.responsesView.setText("-");
            }
            if(request.has("created_date")) {
                // The string is parsed into a long before formatting, so it must contain only an
                // optional sign and digits, e.g. "12345" becomes 12345.
                holder.dateView.setText(CryptoUtils.formatDate(Long.parseLong(request.getString("created_date")),"dd/MM/yyyy"));
            } else{
                holder.dateView.setText("-");
            }
            final JSONObject finalRequest = request;
            // The close image is wired on every row, whatever the response count or read state.
            holder.closeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRequestClick(finalRequest);
                }
            });
            // This block runs after the response block, so its background replaces the one set
            // there. A read row gets a flat colour background even when it has responses.
            if(request.has("is_read")){
                boolean isRead = request.getBoolean("is_read");
                if(isRead){
                    holder.responsesView.setTextColor(context.getResources().getColor(R.color.colorPrimaryTextLightGray));
                    holder.dateView.setTextColor(context.getResources().getColor(R.color.colorPrimaryTextLightGray));
                    holder.seePharmaciesView.setTextColor(context.getResources().getColor(R.color.colorPrimaryTextLightGray));
                    holder.seePharmaciesBackground.setBackground(context.getDrawable(R.color.colorReadResponseButtonBackground));
                    holder.closeImage.setImageDrawable(context.getDrawable(R.drawable.pharmacy_close_read));
                    holder.requestImage.setImageDrawable(context.getDrawable(R.drawable.pharmacy_request_image_read));
                    if(request.has("is_image") && request.getBoolean("is_image")){
                        holder.requestImage.setImageDrawable(context.getDrawable(R.drawable.pharmacy_request_image_read));
                    } else{
                        holder.requestImage.setImageDrawable(context.getDrawable(R.drawable.pharmacy_comment_only_read));
                    }
                } else{
                    holder.responsesView.setTextColor(context.getResources().getColor(R.color.colorPrimaryTextPurple));
                    holder.dateView.setTextColor(context.getResources().getColor(R.color.app_color_blue));
                    holder.seePharmaciesView.setTextColor(context.getResources().getColor(R.color.colorPrimaryTextPurple));
                    holder.seePharmaciesBackground.setBackground(context.getResources().getDrawable(R.drawable.round_button_lightblue));
                    holder.closeImage.setImageDrawable(context.getDrawable(R.drawable.close_pharmacy));
                    holder.requestImage.setImageDrawable(context.getDrawable(R.drawable.pharmacy_request_image));
                    if(request.has("is_image") && request.getBoolean("is_image")){
                        holder.requestImage.setImageDrawable(context.getDrawable(R.drawable.pharmacy_request_image));
                    } else{
                        holder.requestImage.setImageDrawable(context.getDrawable(R.drawable.ic_pharmacy_comment_only));
                    }
                }
            } else{
                // A row without is_read is styled exactly like an unread row.
                holder.responsesView.setTextColor(context.getResources().getColor(R.color.colorPrimaryTextPurple));
                holder.dateView.setTextColor(context.getResources().getColor(R.color.app_color_blue));
                holder.seePharmaciesView.setTextColor(context.getResources().getColor(R.color.colorPrimaryTextPurple));
                holder.seePharmaciesBackground.setBackground(context.getResources().getDrawable(R.drawable.round_button_lightblue));
                holder.closeImage.setImageDrawable(context.getDrawable(R.drawable.close_pharmacy));
                // A missing or false is_image falls back to the comment-only icon.
                if(request.has("is_image") && request.getBoolean("is_image")){
                    holder.requestImage.setImageDrawable(context.getDrawable(R.drawable.pharmacy_request_image));
                } else{
                    holder.requestImage.setImageDrawable(context.getDrawable(R.drawable.ic_pharmacy_comment_only));
                }
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public RecentRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.adapter_recent_request, parent, false);
        return new RecentRequestViewHolder(view);
    }

    public void setRequests(Object requests) {
        this.requests = (JSONArray) requests;
    }

    public void setListener(RecentRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return requests.length();
    }

}
