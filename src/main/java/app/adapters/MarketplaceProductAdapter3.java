/*
 * Builds RecyclerView rows for marketplace products, each with a title, a description, an optional
 * remote icon and a tap target that reports the product to a ProductClickListener. The productType
 * given at construction picks which language field pair fills every row. The authToken is sent as
 * an authorization header on each image request made through Glide. Rows are marked non-recyclable
 * on bind, and a click listener must be set before any row is tapped.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.cart.MarketplaceProduct2;

import java.util.ArrayList;
import java.util.List;

public class MarketplaceProductAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = MarketplaceProductAdapter3.class.getSimpleName();

    private final Context context;
    /**
     * Fixed for the adapter's lifetime: 16 selects the Si text fields, 17 the Ta fields, and any
     * other value the En fields.
     */
    private final int productType;
    /**
     * Sent unchanged as the value of the AppConstants.AUTHORIZATION header on every image load.
     */
    private final String authToken;
    private List<MarketplaceProduct2> items = new ArrayList<>();
    private ProductClickListener clickListener;

    // data is passed into the constructor
    public MarketplaceProductAdapter3(Context context, List<MarketplaceProduct2> data, int productType, String authToken) {
        this.context = context;
        this.items = data;
        this.productType = productType;
        this.authToken = authToken;
    }

    /**
     * Appends to the current list in place and redraws all rows.
     */
    public void addItems(List<MarketplaceProduct2> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    // inflates the cell layout from xml when needed
    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_marketplace_select_a_product, parent, false);

        return new ProductViewHolder(view);
    }

    /**
     * Replaces the list reference with the caller's list, used directly, and redraws.
     */
    public void setItems(List<MarketplaceProduct2> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setClickListener(ProductClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    // total number of cells
    @Override
    public int getItemCount() {
        return items.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ProductViewHolder extends RecyclerView.ViewHolder {

        CustomFontTextView titleText;
        CustomFontTextView descriptionText;
        AppCompatImageView iconView;
        RelativeLayout backgroundLayout;

        public ProductViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tvTitle);
            descriptionText = itemView.findViewById(R.id.tvDescription);
            iconView = itemView.findViewById(R.id.ivIcon);
            backgroundLayout = itemView.findViewById(R.id.llBackground);

        }
    }

    @Override
    public long getItemId(int position) {
        // Keeps the adapter default, so every position reports NO_ID.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder fholder, final int fpos) {
        // A non-recyclable holder is not reused for another product, so an icon hidden for a
        // product without an image stays tied to that row only.
        fholder.setIsRecyclable(false);

        final ProductViewHolder holder = (ProductViewHolder) fholder;

        final MarketplaceProduct2 item = items.get(fpos);
        // the product type selects which title and description pair is shown
        if (productType == 16) {
            holder.titleText.setText(item.getNameSi());
            holder.descriptionText.setText(item.getDescriptionSi());
        } else if (productType == 17) {
            holder.titleText.setText(item.getNameTa());
            holder.descriptionText.setText(item.getDescriptionTa());
        } else {
            holder.titleText.setText(item.getNameEn());
            holder.descriptionText.setText(item.getDescriptionEn());
        }

        // A null or empty image name hides the icon. The default drawable is still assigned to the
        // hidden view.
        if (item.getImage() == null || item.getImage().equalsIgnoreCase("")) {
            holder.iconView.setVisibility(View.GONE);
            holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.default_product_image));
        } else {
            // The address is built from BASE_URL, then GET_PROFILE_IMAGE, then the product image
            // prefix, then the image name. No separators are added here, so the constants must
            // already carry any slashes.
            String url = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + AppConstants.MARKETPLACE_PRODUCT_IMAGE_PREFIX + item.getImage();

            // LazyHeaders attaches the authorization header to the HTTP request Glide sends for
            // this URL.
            GlideUrl imageRequest = new GlideUrl(url,
                    new LazyHeaders.Builder()
                            .addHeader(AppConstants.AUTHORIZATION, authToken)
                            .build());
            // The spinner is started before loading so it animates as the placeholder until Glide
            // sets the image. The stroke width of 8 and centre radius of 10 are in pixels.
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(8f);
            circularProgressDrawable.setCenterRadius(10f);
            circularProgressDrawable.start();

            Glide
                    .with(context)
                    .load(imageRequest)
                    .apply(new RequestOptions()
                            .placeholder(circularProgressDrawable))
                    .into(holder.iconView);
        }

        // Each bind sets a new listener that captures this row's product. clickListener is read at
        // tap time, so setting it after binding still takes effect.
        holder.backgroundLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                clickListener.onProductClick(item);
            }
        });
    }

    // receives the product whose row was clicked
    public interface ProductClickListener {
        void onProductClick(MarketplaceProduct2 product);
    }
}
