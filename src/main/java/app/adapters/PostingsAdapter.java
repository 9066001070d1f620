/*
 * Shows classified postings as rows with a title, description and thumbnail. When showDetails is
 * set, each row also shows the category name in the language picked by displayMode, a status
 * badge, a view count and the expiry date. Thumbnails are fetched with Glide from the server,
 * using authToken as the authorization header, and fall back to a bundled default image. The item
 * list is held by reference: addItems appends to the list passed to the constructor or setItems,
 * and every change redraws the whole list. Taps on a row go to the OnPostingClickListener.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.model2.Classified;

import java.util.ArrayList;
import java.util.List;

public class PostingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = PostingsAdapter.class.getSimpleName();
    private List<Classified> items = new ArrayList<>();
    private OnPostingClickListener listener;
    private final Context context;
    private final int displayMode;
    private final String authToken;
    /**
     * Set at construction. When false, onBindViewHolder skips the category, status, view count and
     * expiry, and hides textContainer.
     */
    private boolean showDetails;

    public PostingsAdapter(Context mContext, List<Classified> items, int displayMode, String authToken, boolean showDetails) {

        this.context = mContext;
        this.items = items;
        this.displayMode = displayMode;
        this.authToken = authToken;
        this.showDetails = showDetails;
    }

    public void addItems(List<Classified> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public PostingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_classifieds_landing_my_postings, parent, false);
        return new PostingViewHolder(v);
    }

    public void setItems(List<Classified> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setListener(OnPostingClickListener listener) {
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
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.setIsRecyclable(false);
        PostingViewHolder pHolder = (PostingViewHolder) holder;
        Classified entity = items.get(position);

        pHolder.titleView.setText(entity.getTitle());
        // The view count is made visible on every bind first, because the pending status below may
        // hide it for this row.
        pHolder.viewsView.setVisibility(View.VISIBLE);
        pHolder.categoryView.setVisibility(View.GONE);
        pHolder.descriptionView.setText(entity.getDescription());

        if(showDetails){
            pHolder.categoryView.setVisibility(View.VISIBLE);
            // displayMode 16 shows the Sinhala category name, 17 the Tamil name, and any other
            // mode the English name.
            if(displayMode == 16){
                pHolder.categoryView.setText(entity.getClassifiedCategory().getNameSi());
            } else if (displayMode == 17) {
                pHolder.categoryView.setText(entity.getClassifiedCategory().getNameTa());
            } else {
                pHolder.categoryView.setText(entity.getClassifiedCategory().getNameEn());
            }

            // An expired posting shows the expired badge whatever its record status. Otherwise
            // status 2 is approved (green), 1 is pending (yellow, with the view count hidden), 3
            // is rejected (red), and any other value gets a red n/a badge.
            if(entity.isExpired()){
                pHolder.statusView.setBackground(context.getDrawable(R.drawable.border_grey));
                pHolder.statusView.setText(context.getString(R.string.expired));
            } else {
                if(entity.getRecordStatus() == 2){
                    pHolder.statusView.setBackground(context.getDrawable(R.drawable.border_green));
                    pHolder.statusView.setText(context.getString(R.string.approved));
                } else if(entity.getRecordStatus() == 1){
                    pHolder.statusView.setBackground(context.getDrawable(R.drawable.border_yellow));
                    pHolder.statusView.setText(context.getString(R.string.pending));
                    pHolder.viewsView.setVisibility(View.GONE);
                } else if(entity.getRecordStatus() == 3){
                    pHolder.statusView.setBackground(context.getDrawable(R.drawable.border_red));
                    pHolder.statusView.setText(context.getString(R.string.rejected));
                } else {
                    pHolder.statusView.setBackground(context.getDrawable(R.drawable.border_red));
                    pHolder.statusView.setText("n/a");
                }
            }

            pHolder.textContainer.setVisibility(View.VISIBLE);
            // The plural label is used only above one, so 0 and 1 both take the singular. For
            // example, 0 gives the count followed by the view string, and 5 gives the count
            // followed by the views string.
            if(entity.getViews() > 1){
                pHolder.viewsView.setText(entity.getViews() + " " + context.getString(R.string.views));
            } else {
                pHolder.viewsView.setText(entity.getViews() + " " + context.getString(R.string.view));
            }
            // The formatted expiry date is appended directly after the expires_on_colon text; no
            // separator is added here.
            pHolder.expiryView.setText(context.getString(R.string.expires_on_colon) + CryptoUtils.formatDate(entity.getExpiryDate(),"dd-MM-yyyy"));
        } else {
            pHolder.textContainer.setVisibility(View.GONE);
        }

        // The first image is used only when the list is non-empty and its first entry is a
        // non-empty string. An empty list or an empty first entry falls through to the default
        // image.
        if (entity.getImages().size() > 0 && !entity.getImages().get(0).equalsIgnoreCase("")) {
            // The URL is BASE_URL, then the GET_PROFILE_IMAGE path, then the stored image name.
            // The request carries authToken under the AUTHORIZATION header name.
            String url = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + entity.getImages().get(0);
            LazyHeaders headers = new LazyHeaders.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, authToken)
                    .build();
            GlideUrl imageRequest = new GlideUrl(url, headers);
            // A spinning circular progress drawable is started and shown as the placeholder until
            // Glide finishes loading.
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(8f);
            circularProgressDrawable.setCenterRadius(10f);
            circularProgressDrawable.start();
            Glide.with(context).load(imageRequest).apply(new RequestOptions().placeholder(circularProgressDrawable)).into(pHolder.imageView);
        } else {
            pHolder.imageView.setVisibility(View.VISIBLE);
            pHolder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.default_product_image));
        }

        pHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is looked up at tap time, so setListener must be called before a
                // row is tapped.
                listener.onPostingClick(entity);
            }
        });
    }

    public class PostingViewHolder extends RecyclerView.ViewHolder {

        CustomFontTextView titleView;
        CustomFontTextView viewsView;
        CustomFontTextView categoryView;
        CustomFontTextView expiryView;
        CustomFontTextView statusView;
        CustomFontTextView descriptionView;
        AppCompatImageView imageView;
        LinearLayout containerLayout;
        LinearLayout textContainer;

        public PostingViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tvTitle);
            viewsView = itemView.findViewById(R.id.tvViews);
            expiryView = itemView.findViewById(R.id.tvExpiryDate);
            categoryView = itemView.findViewById(R.id.tvCategory);
            statusView = itemView.findViewById(R.id.tvStatus);
            descriptionView = itemView.findViewById(R.id.tvDescription);
            imageView = itemView.findViewById(R.id.ivIcon);
            containerLayout = itemView.findViewById(R.id.llBackground);
            textContainer = itemView.findViewById(R.id.llTextContainers);
            // Every posting row hides the amount field of the layout.
            itemView.findViewById(R.id.tvAmount).setVisibility(View.GONE);
        }
    }

    public interface OnPostingClickListener{
        void onPostingClick(Classified clickedItem);
    }
}
