/*
 * Lists pending requests as EmployeeInfo rows showing the name, employee id, NIC, date, email and
 * an optional selfie. Items arrive through addItems, which appends, or through replaceItems, which
 * swaps the list; both redraw. Each bind fills the text fields, sets the visibility of the approve
 * button and the status text from showApproveButton and the record status, and loads the selfie
 * through Glide with the access token sent as an authorization header. A tap on a row's background
 * passes its EmployeeInfo and position to the RequestActionListener.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.data.EmployeeInfo;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONArray;

public class EwaPendingRequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface RequestActionListener {
        void onRequestAction(EmployeeInfo item, int position);
    }

    private static final String TAG = EwaPendingRequestAdapter.class.getSimpleName();
    private RequestActionListener listener;
    private final Context context;
    private final int layoutId;
    private final String accessToken;
    private final boolean showApproveButton;
    private ArrayList<EmployeeInfo> items = new ArrayList<>();
    private boolean isLoading = false;
    private JSONArray jsonItems = new JSONArray();
    private final FragmentManager fragmentManager;

    public EwaPendingRequestAdapter(Context context, int layoutId, String accessToken, boolean showApproveButton) {
        this.context = context;
        this.layoutId = layoutId;
        this.accessToken = accessToken;
        this.showApproveButton = showApproveButton;
        // The context is cast to AppCompatActivity, so any other context throws ClassCastException
        // here.
        this.fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
    }

    /**
     * Appends to whatever list is current. After replaceItems, that is the caller's own list
     * object, so the caller sees the additions too.
     */
    public void addItems(ArrayList<EmployeeInfo> list) {
        this.items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public PendingRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ewa_employer_pending_request_item, parent, false);
        return new PendingRequestViewHolder(v);
    }

    public void replaceItems(ArrayList<EmployeeInfo> list) {
        this.items = list;
        notifyDataSetChanged();
    }

    public void setListener(RequestActionListener listener) {
        this.listener = listener;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        PendingRequestViewHolder itemHolder = (PendingRequestViewHolder) holder;;

        final EmployeeInfo employeeInfo = items.get(position);

        // Resets the image to the default drawable first, so a recycled row does not keep the
        // previous row's picture while Glide loads.
        itemHolder.selfieImage.setImageDrawable(context.getResources().getDrawable(R.drawable.selfie_nic_image_copy));
        itemHolder.nameText.setText(employeeInfo.getFullName());
        itemHolder.employeeIdText.setText(employeeInfo.getEmpId());
        itemHolder.nicText.setText(employeeInfo.getNic());
        // The pattern puts the day first and uses a 12-hour clock with an AM/PM marker.
        itemHolder.dateText.setText(CryptoUtils.formatDate(employeeInfo.getDate(),"dd-MM-yyyy hh:mm a"));
        itemHolder.emailText.setText(employeeInfo.getEmail());

        // Both branches set the visibility on every bind, so a recycled row always matches the
        // current flag.
        if (showApproveButton) {
            itemHolder.approveButton.setVisibility(View.GONE);
        }else {
            itemHolder.approveButton.setVisibility(View.VISIBLE);
        }

        // An empty or null selfie name hides the image view. A row with a selfie name shows it
        // again, so a recycled row does not stay hidden.
        if (employeeInfo.getSelfieImage()!=null && !employeeInfo.getSelfieImage().equalsIgnoreCase("")) {
            itemHolder.selfieImage.setVisibility(View.VISIBLE);

            // The URL is BASE_URL, the profile-image path, "ewa-images/" and the selfie file name
            // joined with no extra separators, so the file name is appended exactly as given.
            String url = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + "ewa-images/" + employeeInfo.getSelfieImage();

            Log.d(TAG, "url: " + url);

            // The selfie endpoint needs the access token as an authorization header
            GlideUrl request = new GlideUrl(url, new LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, accessToken).build());

            // A small spinning drawable is Glide's placeholder until the image arrives; the stroke
            // width of 8 and center radius of 10 are in pixels.
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(8f);
            circularProgressDrawable.setCenterRadius(10f);
            circularProgressDrawable.start();

            // Glide is bound to the adapter's context, so the load follows that context's
            // lifecycle.
            Glide.with(context)
                    .load(request)
                    .apply(new RequestOptions().placeholder(circularProgressDrawable))
                    .into(itemHolder.selfieImage);
        }else {
            itemHolder.selfieImage.setVisibility(View.GONE);
        }

        itemHolder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the position captured at bind time together with the item.
                listener.onRequestAction(employeeInfo, position);
            }
        });

        // The status text shows only when showApproveButton is true and the record status is 1.
        // Every other case hides it, which also resets recycled rows.
        if (showApproveButton && employeeInfo.getRecordStatus() == 1) {
            itemHolder.statusText.setVisibility(View.VISIBLE);
        }else  {
            itemHolder.statusText.setVisibility(View.GONE);
        }

    }


    /**
     * Finds all of its views once, when the holder is created.
     */
    public class PendingRequestViewHolder extends RecyclerView.ViewHolder {

        CircleImageView selfieImage;
        CustomFontTextView nameText, employeeIdText, nicText, dateText, statusText, emailText;
        LinearLayout background;
        RelativeLayout approveButton;

        public PendingRequestViewHolder(View itemView) {
            super(itemView);
            selfieImage = itemView.findViewById(R.id.ivSelfie);
            nameText = itemView.findViewById(R.id.tvName);
            employeeIdText = itemView.findViewById(R.id.tvEmployeeId);
            nicText = itemView.findViewById(R.id.tvNIC);
            dateText = itemView.findViewById(R.id.tvDate);
            background = itemView.findViewById(R.id.llBackground);
            statusText = itemView.findViewById(R.id.tvStatus);
            emailText = itemView.findViewById(R.id.tvEmail);

            approveButton = itemView.findViewById(R.id.rlApprove);
        }
    }
}
