/*
 * Shows a list of fundraiser records in a RecyclerView, one item_campaign row per record, with an
 * organizer line and a title whose suffix marks the record as public or private. The caller passes
 * the list to the constructor and can later replace it with setCampaigns or extend it with
 * addCampaigns; both refresh every row. Taps on a row's background go to the CampaignClickListener
 * given to setListener, which must be set before any row is tapped.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.List;

import app.model3.Fundraiser;

public class CampaignAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = CampaignAdapter.class.getSimpleName();
    private final Context context;
    /**
     * Chooses the title field in onBindViewHolder: 16 uses getNameSi, 17 uses getNameTa, and any
     * other value falls back to getNameEn.
     */
    private final int type;
    private final String authToken;
    /**
     * The constructor stores the caller's list by reference, so addCampaigns appends to that same
     * list and it has to be mutable.
     */
    private List<Fundraiser> campaigns;
    private CampaignClickListener listener;

    public CampaignAdapter(Context context, List<Fundraiser> campaigns, int type, String authToken) {
        this.context = context;
        this.campaigns = campaigns;
        this.type = type;
        this.authToken = authToken;
    }

    /**
     * Grows the current list in place and then redraws every row with notifyDataSetChanged, not a
     * ranged insert notice.
     */
    public void addCampaigns(List<Fundraiser> campaigns) {
        this.campaigns.addAll(campaigns);
        notifyDataSetChanged();
    }

    public interface CampaignClickListener {
        void onCampaignClick(Fundraiser fundraiser);
    }

    @Override
    public CampaignViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_campaign, parent, false);
        return new CampaignViewHolder(view);
    }


    /**
     * Swaps in a new list reference; later addCampaigns calls append to this new list.
     */
    public void setCampaigns(List<Fundraiser> campaigns) {
        this.campaigns = campaigns;
        notifyDataSetChanged();
    }

    public void setListener(CampaignClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Reads the size directly, so the list must never be null.
        return campaigns.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@androidx.annotation.NonNull RecyclerView.ViewHolder itemHolder, int position) {
        // Marking the holder non-recyclable keeps RecyclerView from handing this row's views to
        // another position.
        itemHolder.setIsRecyclable(false);
        // The cast holds because onCreateViewHolder only ever returns a CampaignViewHolder.
        CampaignViewHolder holder = (CampaignViewHolder) itemHolder;

        Fundraiser campaign = campaigns.get(position);

        //region Creator Name

        holder.creatorNameView.setText(context.getString(R.string.creator_colon) + " " + campaign.getOrganizerName());
        //endregion

        //region Title

        // the adapter type picks the title variant; privacy type 2 is public
        if (type == 16) {
            String title = campaign.getNameSi();
            // For example, a record whose getType() is 2 is titled with its name, a space and the
            // public_default string in parentheses. Any other value, such as 0 or 1, gets
            // private_default instead.
            if (campaign.getType() == 2) {
                title = campaign.getNameSi() + " (" + context.getString(R.string.public_default) + ")";
            } else {
                title = campaign.getNameSi() + " (" + context.getString(R.string.private_default) + ")";
            }

            holder.titleView.setText(title);
        } else if (type == 17) {
            String title = campaign.getNameTa();
            if (campaign.getType() == 2) {
                title = campaign.getNameTa() + " (" + context.getString(R.string.public_default) + ")";
            } else {
                title = campaign.getNameTa() + " (" + context.getString(R.string.private_default) + ")";
            }

            holder.titleView.setText(title);
        } else {
            String title = campaign.getNameEn();
            if (campaign.getType() == 2) {
                title = campaign.getNameEn() + " (" + context.getString(R.string.public_default) + ")";
            } else {
                title = campaign.getNameEn() + " (" + context.getString(R.string.private_default) + ")";
            }

            holder.titleView.setText(title);
        }

        //endregion

        holder.backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read when the click happens, so a listener set after
                // binding still receives the campaign bound at this position.
                listener.onCampaignClick(campaign);
            }
        });
    }

    /**
     * Looks up the row's child views once, when the row is inflated, so binding only has to set
     * their contents.
     */
    public class CampaignViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView titleView;
        CustomFontTextView creatorNameView;
        CustomFontTextView subscribedView;

        RelativeLayout backgroundView;


        public CampaignViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tvTitle);
            backgroundView = itemView.findViewById(R.id.llBackground);
            creatorNameView = itemView.findViewById(R.id.tvCreatorName);
            subscribedView = itemView.findViewById(R.id.tvSubscribed);
        }
    }
}
