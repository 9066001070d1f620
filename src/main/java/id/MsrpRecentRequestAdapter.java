/*
 * Feeds a RecyclerView from a list of MedSearch.PharmacyRequest objects, one row per request. Each
 * row shows a respond or responded marker based on the status, an image or comment-only icon, the
 * first item's response code and the creation date. Taps go to the OnRequestClickListener given
 * through setListener. addRequests appends to the list and setRequests replaces it, but neither
 * calls a notify method, so refreshing the view is left to the caller.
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
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

import models.MedSearch;
import app.config.CryptoUtils;

public class MsrpRecentRequestAdapter extends
        RecyclerView.Adapter<MsrpRecentRequestAdapter.MsrpRequestViewHolder> {

    private static final String TAG = MsrpRecentRequestAdapter.class.getSimpleName();

    /**
     * Backs both getItemCount and onBindViewHolder by position; it starts empty, so the adapter
     * shows zero rows until requests are added or set.
     */
    List<MedSearch.PharmacyRequest> requests = new ArrayList<>();
    Context context;
    private OnRequestClickListener listener;

    public MsrpRecentRequestAdapter(Context context){
        this.context = context;
    }

    /**
     * Appends after the existing entries in the given order; requests already present are added
     * again rather than merged.
     */
    public void addRequests(List<MedSearch.PharmacyRequest> requests){
        this.requests.addAll(requests);
    }

    public interface OnRequestClickListener {
        void onRequestClick(MedSearch.PharmacyRequest request);
    }

    /**
     * Looks up every child view once per inflated row, so rebinding a recycled row only updates
     * these cached references.
     */
    public class MsrpRequestViewHolder extends RecyclerView.ViewHolder {
        TextView respondView;
        ImageView requestImage;
        TextView dateView;
        TextView responseCodeView;
        LinearLayout backgroundLayout;
        CustomFontTextView respondedView;

        public MsrpRequestViewHolder(View itemView) {
            super(itemView);
            respondView = itemView.findViewById(R.id.tvRespond);
            requestImage = itemView.findViewById(R.id.recentReqImg);
            dateView = itemView.findViewById(R.id.tvDate);
            responseCodeView = itemView.findViewById(R.id.tvResponseCode);
            backgroundLayout = itemView.findViewById(R.id.llBackground);
            respondedView = itemView.findViewById(R.id.tvResponded);
        }
    }

    /**
     * Status 1 makes the respond button the tap target; any other status makes the whole
     * background tappable. Views are recycled, so the background listener is cleared on the status 1
     * branch, while the respond button's listener stays attached but hidden on the other.
     */
    @Override
    public void onBindViewHolder(MsrpRequestViewHolder holder, int position) {
        final MedSearch.PharmacyRequest request = requests.get(position);
        if(request.getStatus() == 1){
            holder.backgroundLayout.setOnClickListener(null);
            holder.respondedView.setVisibility(View.GONE);
            holder.respondView.setVisibility(View.VISIBLE);
            holder.respondView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRequestClick(request);
                }
            });
        } else{
            holder.respondedView.setVisibility(View.VISIBLE);
            holder.respondView.setVisibility(View.GONE);
            holder.backgroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRequestClick(request);
                }
            });
        }
        // getSearchRequest() must be non-null for every request; there is no guard here.
        if(request.getSearchRequest().hasImage()){
            holder.requestImage.setImageDrawable(context.getDrawable(R.drawable.pharmacy_request_image));
        } else{
            holder.requestImage.setImageDrawable(context.getDrawable(R.drawable.ic_pharmacy_comment_only));
        }
        // Only the first item of the search request supplies the code, so the item list must hold
        // at least one element, that element must be a RequestItem, and its response must be
        // non-null. String concatenation turns the code into text, e.g. a code of 42 shows as
        // "42".
        if(((MedSearch.RequestItem) request.getSearchRequest().getItems().get(0)).getResponse().getCode()!=null){
            holder.responseCodeView.setText(""+((MedSearch.RequestItem) request.getSearchRequest().getItems().get(0)).getResponse().getCode());
        } else{
            holder.responseCodeView.setText("-");
        }
        // The creation date is rendered day/month/year with two-digit day and month.
        holder.dateView.setText(CryptoUtils.formatDate(request.getCreatedDate(),"dd/MM/yyyy"));
    }

    @Override
    public MsrpRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.adapter_msrp_recent_request, parent, false);
        return new MsrpRequestViewHolder(view);
    }

    /**
     * Stores the given object itself rather than a copy, so a later addRequests call writes into
     * the caller's list. The cast is unchecked: a non-List throws ClassCastException here, while
     * wrong element types only fail when a row is bound.
     */
    public void setRequests(Object requests) {
        this.requests = (List<MedSearch.PharmacyRequest>) requests;
    }

    /**
     * The click handlers read this field when tapped, not when bound, so a listener set after
     * binding still receives taps.
     */
    public void setListener(OnRequestClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

}
