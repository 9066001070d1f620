/*
 * Binds a list of Classified postings to RecyclerView cards that show a title, a price, a
 * description and the first image, plus a status badge, view count and expiry date when showStatus
 * is set. The caller passes the list, listType and accessToken at construction, can swap the list
 * with setPostings, and registers a PostingListener through setListener. onBindViewHolder chooses
 * the title and price getters by the posting's category id. It loads images with Glide, sending
 * accessToken as an Authorization header, and forwards taps on the card or its image to the
 * listener with the bound Classified.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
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
import app.config.CryptoUtils;
import app.model2.Classified;

import java.util.List;
import java.util.Locale;

public class ClassifiedPostingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = ClassifiedPostingsAdapter.class.getSimpleName();

    private final Context context;

    private List<Classified> postings;
    /**
     * When true, onBindViewHolder fills the status badge, view count and expiry row; when false it
     * hides the category text and the whole text container.
     */
    private boolean showStatus;
    /**
     * Sent as the Authorization header value on every image request built in onBindViewHolder.
     */
    private final String accessToken;
    /**
     * Read only when showStatus is true, to pick which category name getter fills categoryText.
     */
    private final int listType;

    private PostingListener listener;

    public ClassifiedPostingsAdapter(Context context, List<Classified> postings, int listType, String accessToken,
                                     boolean showStatus) {
        this.context = context;
        this.postings = postings;
        this.listType = listType;
        this.accessToken = accessToken;
        this.showStatus = showStatus;
    }

    @NonNull
    @Override
    public PostingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_classifieds_landing_my_postings, parent, false);
        return new PostingViewHolder(view);
    }

    /**
     * Stores the given list reference as is and redraws every row through notifyDataSetChanged.
     */
    public void setPostings(List<Classified> postings) {
        this.postings = postings;
        notifyDataSetChanged();
    }

    public void setListener(PostingListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Needs a non-null list, since the constructor and setPostings store whatever they are
        // given.
        return postings.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A holder marked non-recyclable stays out of the recycled pool, so changes made here,
        // such as hiding amountText for category 10, are not carried over to another posting's
        // row.
        holder.setIsRecyclable(false);
        PostingViewHolder viewHolder = (PostingViewHolder) holder;

        final Classified classified = postings.get(position);

        // The category id picks the title and price getters: id 3 uses getBookTitle and
        // getBookPrice, ids 1, 2 and 4 to 9 use getTitle with their own price getter, id 10 shows
        // the title and hides the amount, and any other id sets only the title and leaves
        // amountText as inflated.
        if (classified.getClassifiedCategory().getId() == 3) {
            viewHolder.titleText.setText(classified.getBookTitle());
            // Locale.ENGLISH keeps a dot as the decimal separator on any device locale; the
            // currency string becomes part of the pattern, so a price of 1500 prints as that
            // string, a space and 1500.00.
            viewHolder.amountText.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f", classified.getBookPrice()));
        } else if (classified.getClassifiedCategory().getId() == 1) {
            viewHolder.titleText.setText(classified.getTitle());
            viewHolder.amountText.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f", classified.getMobilePrice()));
        } else if (classified.getClassifiedCategory().getId() == 2) {
            viewHolder.titleText.setText(classified.getTitle());
            viewHolder.amountText.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f", classified.getVehiclePrice()));
        } else if (classified.getClassifiedCategory().getId() == 4) {
            viewHolder.titleText.setText(classified.getTitle());
            viewHolder.amountText.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f", classified.getBabyProductPrice()));
        } else if (classified.getClassifiedCategory().getId() == 5) {
            viewHolder.titleText.setText(classified.getTitle());
            viewHolder.amountText.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f", classified.getLandPrice()));
        } else if (classified.getClassifiedCategory().getId() == 6) {
            viewHolder.titleText.setText(classified.getTitle());
            viewHolder.amountText.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f", classified.getHousePrice()));
        } else if (classified.getClassifiedCategory().getId() == 7) {
            viewHolder.titleText.setText(classified.getTitle());
            viewHolder.amountText.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f", classified.getElectricItemPrice()));
        } else if (classified.getClassifiedCategory().getId() == 8) {
            viewHolder.titleText.setText(classified.getTitle());
            viewHolder.amountText.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f", classified.getJobSalary()));
        } else if (classified.getClassifiedCategory().getId() == 9) {
            viewHolder.titleText.setText(classified.getTitle());
            viewHolder.amountText.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f", classified.getExportItemPrice()));
        } else if (classified.getClassifiedCategory().getId() == 10) {
            viewHolder.titleText.setText(classified.getTitle());
            viewHolder.amountText.setVisibility(View.GONE);
        } else {
            viewHolder.titleText.setText(classified.getTitle());
        }

        // Reset to visible first because the pending status below hides it again.
        viewHolder.viewsText.setVisibility(View.VISIBLE);

        viewHolder.descriptionText.setText(classified.getDescription());

        if (showStatus) {
            viewHolder.categoryText.setVisibility(View.GONE);
            // Picks the category name getter from listType: 16 uses getNameSi, 17 uses getNameTa
            // and any other value uses getNameEn.
            if (listType == 16) {
                viewHolder.categoryText.setText(classified.getClassifiedCategory().getNameSi());
            } else if (listType == 17) {
                viewHolder.categoryText.setText(classified.getClassifiedCategory().getNameTa());
            } else {
                viewHolder.categoryText.setText(classified.getClassifiedCategory().getNameEn());
            }
            // An expired posting gets the grey expired badge whatever its record status; otherwise
            // status 2 is approved, 1 is pending and also hides the view count, 3 is rejected, and
            // any other value gets a red n/a badge.
            if (!classified.isExpired()) {
                if (classified.getRecordStatus() == 2) {
                    viewHolder.statusText.setBackground(context.getDrawable(R.drawable.border_green));
                    viewHolder.statusText.setText(context.getString(R.string.approved));
                } else if (classified.getRecordStatus() == 1) {
                    viewHolder.statusText.setBackground(context.getDrawable(R.drawable.border_yellow));
                    viewHolder.statusText.setText(context.getString(R.string.pending));
                    viewHolder.viewsText.setVisibility(View.GONE);
                } else if (classified.getRecordStatus() == 3) {
                    viewHolder.statusText.setBackground(context.getDrawable(R.drawable.border_red));
                    viewHolder.statusText.setText(context.getString(R.string.rejected));
                } else {
                    viewHolder.statusText.setBackground(context.getDrawable(R.drawable.border_red));
                    viewHolder.statusText.setText("n/a");
                }
            } else {
                viewHolder.statusText.setBackground(context.getDrawable(R.drawable.border_grey));
                viewHolder.statusText.setText(context.getString(R.string.expired));
            }

            viewHolder.textContainer.setVisibility(View.VISIBLE);

            // Only counts above 1 take the plural string, so 0 and 1 both use the singular: 5
            // gives "5 " plus the views string, 1 gives "1 " plus the view string.
            if (classified.getViews() > 1) {
                viewHolder.viewsText.setText(classified.getViews() + " " + context.getString(R.string.views));
            } else {
                viewHolder.viewsText.setText(classified.getViews() + " " + context.getString(R.string.view));
            }

            // The expiry date is formatted with the pattern dd-MM-yyyy and appended directly after
            // the expires-on label.
            viewHolder.expiryText.setText(context.getString(R.string.expires_on_colon) + CryptoUtils.formatDate(classified.getExpiryDate(), "dd-MM-yyyy"));
        } else {
            viewHolder.categoryText.setVisibility(View.GONE);
            viewHolder.textContainer.setVisibility(View.GONE);
        }


        // An image is loaded only when the list has an entry and its first name is not empty;
        // otherwise the default product image is shown.
        if (classified.getImages().size() > 0 && !classified.getImages().get(0).equalsIgnoreCase("")) {
            // first image of the posting
            String imageUrl = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE +
                    "classified-images/" + classified.getImages().get(0);
            // Wrapping the URL in a GlideUrl lets the Authorization header carrying accessToken go
            // out with the image request.
            GlideUrl request = new GlideUrl(imageUrl,
                    new LazyHeaders.Builder()
                            .addHeader(AppConstants.AUTHORIZATION, accessToken)
                            .build());
            // The spinning drawable is the placeholder until Glide delivers the image, and start()
            // is needed for it to animate.
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(8f);
            circularProgressDrawable.setCenterRadius(10f);
            circularProgressDrawable.start();

            // load posting image
            Glide.with(context)
                    .load(request)
                    .apply(new RequestOptions()
                            .placeholder(circularProgressDrawable))
                    .into(viewHolder.iconImage);
        } else {
            viewHolder.iconImage.setVisibility(View.VISIBLE);
            viewHolder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.default_product_image));
        }

        // The card and the image both pass the same posting to the listener, so setListener must
        // have been called before the first tap.
        viewHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPostingClick(classified);
            }
        });

        viewHolder.iconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPostingClick(classified);
            }
        });
    }

    /**
     * Looks up the row views once, when the holder is created, so binding does not search the
     * layout again.
     */
    public class PostingViewHolder extends RecyclerView.ViewHolder {

        CustomFontTextView titleText;
        AppCompatImageView iconImage;
        CustomFontTextView viewsText;
        CustomFontTextView expiryText;
        CustomFontTextView statusText;
        CustomFontTextView categoryText;
        LinearLayout cardLayout;
        LinearLayout textContainer;
        CustomFontTextView descriptionText;
        CustomFontTextView amountText;

        public PostingViewHolder(View view) {
            super(view);

            titleText = view.findViewById(R.id.tvTitle);
            iconImage = view.findViewById(R.id.ivIcon);
            viewsText = view.findViewById(R.id.tvViews);
            expiryText = view.findViewById(R.id.tvExpiryDate);
            cardLayout = view.findViewById(R.id.llBackground);
            textContainer = view.findViewById(R.id.llTextContainers);
            statusText = view.findViewById(R.id.tvStatus);
            categoryText = view.findViewById(R.id.tvCategory);
            descriptionText = view.findViewById(R.id.tvDescription);
            amountText = view.findViewById(R.id.tvAmount);
            iconImage = view.findViewById(R.id.ivIcon);
        }
    }

    /**
     * Click listener for adapter
     */
    public interface PostingListener {

        /**
         * Receives the bound posting when its card or its image is tapped.
         */
        void onPostingClick(Classified classified);

    }
}
