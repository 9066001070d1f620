/*
 * Shows a list of image identifiers as images loaded by Glide from the server. Each request
 * carries the stored access token in an authorization header. The list is supplied at construction
 * and replaced with setItems, which refreshes the rows.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import app.config.AppConstants;
import com.zenvinix.mobile.R;

import java.util.List;

public class PaymentSlipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = PaymentSlipAdapter.class.getSimpleName();

    private final Context context;
    private List<String> items;
    private final PaymentSlipListener listener;

    public PaymentSlipAdapter(Context context, List<String> items, PaymentSlipListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public PaymentSlipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_slip_image, parent, false);
        PaymentSlipViewHolder vh = new PaymentSlipViewHolder(v);

        return vh;
    }

    /**
     * Stores the caller's list by reference and redraws every row.
     */
    public void setItems(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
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
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        PaymentSlipViewHolder holder = (PaymentSlipViewHolder) viewHolder;
        String object = items.get(position);

        // Preferences are read on every bind, so a token saved later is used by the next row
        // bound. A missing token sends an empty header value.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

        // Plain concatenation: the item string is appended as-is after the base address and the
        // image path.
        String url = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + object;
        // image URL with the stored access token as authorization header
        com.bumptech.glide.load.model.GlideUrl headerUrl = new com.bumptech.glide.load.model.GlideUrl(url, new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, "")).build());

        // An animated spinner is shown as the placeholder while Glide fetches; start() is needed
        // or it would draw as a still ring.
        CircularProgressDrawable drawable = new CircularProgressDrawable(context);
        drawable.setStrokeWidth(8f);
        drawable.setCenterRadius(10f);
        drawable.start();

        // Glide ties the request to the context's lifecycle, and loading into a reused ImageView
        // cancels the request that view had before.
        com.bumptech.glide.Glide.with(context).load(headerUrl).apply(new com.bumptech.glide.request.RequestOptions().placeholder(drawable)).into(holder.imageView);
    }

    public class PaymentSlipViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView imageView;

        public PaymentSlipViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.imageView);
        }
    }

    public interface PaymentSlipListener {

    }
}
