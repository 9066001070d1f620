/*
 * Shows donation campaigns in a RecyclerView, one item_charity row per campaign. The caller
 * supplies the list, a display type that picks which name field becomes the title, and an auth
 * token. The token is sent as a request header when Glide loads each campaign icon. setCharities
 * swaps in a new list and addCharities appends to the one currently held, and both redraw every
 * row. Row taps go to the CharityClickListener given to setListener, so it must be set before the
 * first tap.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.model3.DonationCampaign;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class CharityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final int displayType;
    private final String authToken;
    /**
     * The constructor keeps the caller's list reference without copying it, so addCharities
     * appends into the caller's own list object.
     */
    private List<DonationCampaign> charities;
    private CharityClickListener listener;
    private static final String TAG = CharityAdapter.class.getSimpleName();

    public CharityAdapter(Context context, List<DonationCampaign> charities, int displayType, String authToken) {
        this.context = context;
        this.charities = charities;

        // 16 for si and 17 for ta
        this.displayType = displayType;
        this.authToken = authToken;
    }

    /**
     * Appends in place and rebinds every row instead of notifying only the inserted range. The
     * list held at this point must therefore support addAll.
     */
    public void addCharities(List<DonationCampaign> charities) {
        this.charities.addAll(charities);
        notifyDataSetChanged();
    }

    @Override
    public CharityViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_charity, viewGroup, false);
        return new CharityViewHolder(v);
    }

    /**
     * Replaces the held reference, so later addCharities calls append to this new list.
     */
    public void setCharities(List<DonationCampaign> charities) {
        this.charities = charities;
        notifyDataSetChanged();
    }

    public void setListener(CharityClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A non-recyclable holder is never reused for another position. Otherwise a row whose icon
        // was hidden could later show a campaign that has an icon, because the branch below hides
        // the image but never makes it visible again.
        holder.setIsRecyclable(false);
        CharityViewHolder myViewHolder = (CharityViewHolder) holder;
        final DonationCampaign campaign = charities.get(position);

        // A last-donated time of 0 or less means no donation and hides the line. Any positive time
        // is formatted as day/month/year with a 12-hour clock and AM/PM marker, after the
        // last_donated label and a space.
        if (campaign.getLastDonatedDate() > 0) {
            myViewHolder.lastDonatedText.setVisibility(View.VISIBLE);
            String lastDonatedText = context.getString(R.string.last_donated) + " " + CryptoUtils.formatDate(campaign.getLastDonatedDate(), "dd/MM/yyyy hh:mm a");
            myViewHolder.lastDonatedText.setText(lastDonatedText);
        } else {
            myViewHolder.lastDonatedText.setVisibility(View.GONE);
        }

        // Only the presence of a subscription object matters here; none of its contents are read.
        if (campaign.getDonationSubscription() != null) {
            myViewHolder.subscribedText.setVisibility(View.VISIBLE);
        } else {
            myViewHolder.subscribedText.setVisibility(View.GONE);
        }

        // Any display type other than 16 or 17 falls back to the English name.
        if (displayType == 16) {
            myViewHolder.titleText.setText(campaign.getNameSi());
        } else if (displayType == 17) {
            myViewHolder.titleText.setText(campaign.getNameTa());
        } else {
            myViewHolder.titleText.setText(campaign.getNameEn());
        }

        // A null or empty icon path skips the network load entirely and hides the image view.
        if (campaign.getIconUrl() != null && !campaign.getIconUrl().equalsIgnoreCase("")) {
            // Fetch the image
            String imageUrl = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + campaign.getIconUrl();
            // GlideUrl with LazyHeaders sends the Authorization header carrying the token passed
            // to the constructor.
            com.bumptech.glide.load.model.GlideUrl imageRequest = new com.bumptech.glide.load.model.GlideUrl(imageUrl, new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, authToken).build());

            CircularProgressDrawable progressDrawable = new CircularProgressDrawable(context);
            progressDrawable.setStrokeWidth(8f);
            progressDrawable.setCenterRadius(10f);
            // The placeholder spinner only animates once start() is called. Glide replaces it when
            // the image arrives.
            progressDrawable.start();
            com.bumptech.glide.Glide.with(context)
                    .load(imageRequest)
                    .apply(new RequestOptions().placeholder(progressDrawable))
                    .into(myViewHolder.iconImage);
        } else {
            myViewHolder.iconImage.setVisibility(View.GONE);
        }


        // The listener is read at click time, so setListener may be called after binding but
        // before any tap.
        myViewHolder.backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCharityClicked(campaign);
            }
        });
    }


    @Override
    public int getItemCount() {
        // There is no null check, so the list given to the constructor or setCharities must not be
        // null.
        return charities.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    public interface CharityClickListener {
        void onCharityClicked(DonationCampaign item);
    }

    public class CharityViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView lastDonatedText;
        CustomFontTextView titleText;
        CircleImageView iconImage;
        RelativeLayout backgroundLayout;
        CustomFontTextView subscribedText;


        public CharityViewHolder(View v) {
            super(v);
            titleText = v.findViewById(R.id.tvTitle);
            iconImage = v.findViewById(R.id.ivIcon);
            backgroundLayout = v.findViewById(R.id.llBackground);
            lastDonatedText = v.findViewById(R.id.tvLastDonatedDate);
            subscribedText = v.findViewById(R.id.tvSubscribed);
        }

    }
}
