/*
 * Shows classified ads in a RecyclerView, one row per Classified, with its title, a price chosen
 * by category, its description and its first image. onBindViewHolder fills each row from the list,
 * which is held by reference and changed through setItems or addItems. When showStats is set, the
 * row also shows a status badge, the view count and the expiry date, and displayMode picks which
 * category name getter is used. Images load through Glide, with the access token sent as the
 * authorization header. Taps on the row background or the image go to the listener from
 * setListener, so it must be set before any tap.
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
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.model2.Classified;

public class ClassifiedsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = ClassifiedsAdapter.class.getSimpleName();

    /**
     * Appends to the list the adapter holds now, which after the constructor or setItems is the
     * caller's own list, so the caller sees the added items too; then redraws every row.
     */
    public void addItems(List<Classified> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public interface ClassifiedClickListener {
        void onItemClick(Classified item);
    }

    /**
     * Holds the views of one item_classifieds_all row, looked up once when the row is created so
     * binding doesn't search the layout again.
     */
    public class ClassifiedViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView titleView;
        AppCompatImageView imageView;
        CustomFontTextView viewsView;
        CustomFontTextView expiryView;
        LinearLayout backgroundLayout;
        LinearLayout textContainer;
        CustomFontTextView statusView;
        CustomFontTextView categoryView;
        CustomFontTextView descriptionView;
        CustomFontTextView amountView;

        public ClassifiedViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.tvTitle);
            this.imageView = itemView.findViewById(R.id.ivIcon);
            this.viewsView = itemView.findViewById(R.id.tvViews);
            this.expiryView = itemView.findViewById(R.id.tvExpiryDate);
            this.backgroundLayout = itemView.findViewById(R.id.llBackground);
            this.textContainer = itemView.findViewById(R.id.llTextContainers);
            this.statusView = itemView.findViewById(R.id.tvStatus);
            this.categoryView = itemView.findViewById(R.id.tvCategory);
            this.descriptionView = itemView.findViewById(R.id.tvDescription);
            this.amountView = itemView.findViewById(R.id.tvAmount);
            this.imageView = itemView.findViewById(R.id.ivIcon);
        }
    }

    private final Context context;
    /**
     * Compared against 16 and 17 in onBindViewHolder to choose getNameSi or getNameTa for the
     * category text; any other value uses getNameEn.
     */
    private final int displayMode;
    /**
     * Sent as the authorization header on every image request built in onBindViewHolder.
     */
    private final String accessToken;
    /**
     * The empty list is replaced in the constructor by the caller's list, which is kept as given
     * rather than copied.
     */
    private List<Classified> items = new ArrayList<>();
    private ClassifiedClickListener listener;
    /**
     * When false, the category and the text container with views and expiry are hidden, and no
     * status badge is set.
     */
    private boolean showStats;

    public ClassifiedsAdapter(Context context, List<Classified> items, int displayMode, String accessToken, boolean showStats) {
        this.context = context;
        this.items = items;
        this.displayMode = displayMode;
        this.accessToken = accessToken;
        this.showStats = showStats;
    }

    @NonNull
    @Override
    public ClassifiedsAdapter.ClassifiedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, because RecyclerView attaches the row to the parent
        // itself.
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_classifieds_all, parent, false);
        return new ClassifiedsAdapter.ClassifiedViewHolder(view);
    }

    /**
     * Swaps in the given list by reference and redraws all rows; later edits to that list only
     * show after another notify.
     */
    public void setItems(List<Classified> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setListener(ClassifiedClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the default id, so rows have no stable ids.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        // Tells RecyclerView not to recycle this holder, so its views aren't reused for another
        // position.
        holder.setIsRecyclable(false);
        ClassifiedsAdapter.ClassifiedViewHolder h = (ClassifiedsAdapter.ClassifiedViewHolder) holder;
        Classified item = items.get(i);

        // The title and price fields depend on the category id
        if (item.getClassifiedCategory().getId() == 3L) {
            // Category 3 is the only one whose title comes from getBookTitle; every other id uses
            // getTitle.
            h.titleView.setText(item.getBookTitle());
            // Locale.ENGLISH fixes '.' as the decimal separator, so a price of 1500 shows as the
            // lkr string followed by " 1500.00".
            h.amountView.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f",item.getBookPrice()));
        } else if (item.getClassifiedCategory().getId() == 1L) {
            h.titleView.setText(item.getTitle());
            h.amountView.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f",item.getMobilePrice()));
        } else if (item.getClassifiedCategory().getId() == 2L) {
            h.titleView.setText(item.getTitle());
            h.amountView.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f",item.getVehiclePrice()));
        } else if (item.getClassifiedCategory().getId() == 4L) {
            h.titleView.setText(item.getTitle());
            h.amountView.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f",item.getBabyProductPrice()));
        } else if (item.getClassifiedCategory().getId() == 5L) {
            h.titleView.setText(item.getTitle());
            h.amountView.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f",item.getLandPrice()));
        } else if (item.getClassifiedCategory().getId() == 6L) {
            h.titleView.setText(item.getTitle());
            h.amountView.setText(String.format(Locale.ENGLISH, context.getString(R.string.lkr) + " %.2f",item.getHousePrice()));
        } else {
            // For any other category id only the title is set; the amount view is not written in
            // this branch.
            h.titleView.setText(item.getTitle());
        }

        // The view count is shown by default; a pending item hides it again further down.
        h.viewsView.setVisibility(View.VISIBLE);
        h.descriptionView.setText(item.getDescription());

        if (showStats) {
            h.categoryView.setVisibility(View.GONE);
            if (displayMode == 16) {
                h.categoryView.setText(item.getClassifiedCategory().getNameSi());
            } else if (displayMode == 17) {
                h.categoryView.setText(item.getClassifiedCategory().getNameTa());
            } else {
                h.categoryView.setText(item.getClassifiedCategory().getNameEn());
            }

            // Expiry is checked first, so an expired item shows the expired badge whatever its
            // record status is.
            if (item.isExpired()) {
                h.statusView.setBackground(context.getDrawable(R.drawable.border_grey));
                h.statusView.setText(context.getString(R.string.expired));
            } else {
                // Record status 2 gives a green approved badge, 1 a yellow pending badge with the
                // view count hidden, 3 a red rejected badge, and any other value a red badge
                // reading "n/a".
                if (item.getRecordStatus() == 2) {
                    h.statusView.setBackground(context.getDrawable(R.drawable.border_green));
                    h.statusView.setText(context.getString(R.string.approved));
                } else if (item.getRecordStatus() == 1) {
                    h.statusView.setBackground(context.getDrawable(R.drawable.border_yellow));
                    h.statusView.setText(context.getString(R.string.pending));
                    h.viewsView.setVisibility(View.GONE);
                } else {
                    h.statusView.setBackground(context.getDrawable(R.drawable.border_red));
                    if (item.getRecordStatus() == 3) {
                        h.statusView.setText(context.getString(R.string.rejected));
                    } else {
                        h.statusView.setText("n/a");
                    }
                }
            }

            h.textContainer.setVisibility(View.VISIBLE);
            // Only counts above 1 use the plural string: 5 gives "5 " plus the views string, while
            // 1 and 0 both use the singular view string.
            if (item.getViews() > 1) {
                h.viewsView.setText(item.getViews() + " " + context.getString(R.string.views));
            } else {
                h.viewsView.setText(item.getViews() + " " + context.getString(R.string.view));
            }
            // The date is formatted as day-month-year and appended straight after the expires-on
            // label, so that label carries any spacing.
            h.expiryView.setText(context.getString(R.string.expires_on_colon) + CryptoUtils.formatDate(item.getExpiryDate(),"dd-MM-yyyy"));
        } else {
            h.categoryView.setVisibility(View.GONE);
            h.textContainer.setVisibility(View.GONE);
        }

        // An image is loaded only when the list has at least one entry and the first entry isn't
        // empty; only the first image is ever used.
        if (item.getImages().size() > 0 && !item.getImages().get(0).equalsIgnoreCase("")) {
            // The URL joins the base URL, the image path constant, the fixed "classified-images/"
            // folder and the image file name.
            String url = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + "classified-images/" + item.getImages().get(0);
            com.bumptech.glide.load.model.GlideUrl request = new com.bumptech.glide.load.model.GlideUrl(url, new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, accessToken).build());
            // A spinning progress drawable stands in as the placeholder until Glide delivers the
            // image; it is started here so it animates.
            CircularProgressDrawable loader = new CircularProgressDrawable(context);
            loader.setStrokeWidth(8f);
            loader.setCenterRadius(10f);
            loader.start();
            Glide.with(context).load(request).apply(new com.bumptech.glide.request.RequestOptions().placeholder(loader)).into(h.imageView);
        } else {
            // Without an image, the default product drawable is shown instead.
            h.imageView.setVisibility(View.VISIBLE);
            h.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.default_product_image));
        }

        // The background and the image both pass the same item, captured when the row was bound,
        // to the listener.
        h.backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
        h.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
    }
}
