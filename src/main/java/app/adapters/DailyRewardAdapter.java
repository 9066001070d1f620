/*
 * Renders a list of daily reward days from ReferenceItem records. getSortOrder carries each day's
 * state, compared against DAY_CLAIMED and DAY_CLAIMABLE, and getType picks the regular, gift or
 * scratch card layout. Binding first clears any tap handler and hides every state view, then shows
 * only the views that match type and state. When the adapter is built with claimable true, a tap
 * on a claimable day passes the listener the reward, its position, the claim container and the
 * claim icon for that type. The list reference and the claimable flag are set only in the
 * constructor.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.config.ViewUtils;
import app.model.ReferenceItem;

import com.zenvinix.mobile.R;

import java.util.List;

public class DailyRewardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = DailyRewardAdapter.class.getSimpleName();
    private List<ReferenceItem> rewards;
    private final Context context;

    private final DailyRewardAdapter.OnRewardClickListener listener;
    /**
     * Fixed for the adapter's lifetime. When false, no day reacts to taps, whatever its state.
     */
    private final boolean claimable;

    public DailyRewardAdapter(Context context, List<ReferenceItem> rewards, DailyRewardAdapter.OnRewardClickListener listener, boolean claimable) {
        this.context = context;
        // Held by reference, so changes to the caller's list appear only after the caller notifies
        // the adapter.
        this.rewards = rewards;
        this.listener = listener;
        this.claimable = claimable;
    }

    @Override
    public DailyRewardAdapter.RewardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.daily_reward_item, parent, false);
        return new DailyRewardAdapter.RewardViewHolder(layoutView);
    }

    @Override
    public int getItemCount() {
        return rewards.size();
    }

    @Override
    public long getItemId(int position) {
        int id = position;
        return super.getItemId(id);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DailyRewardAdapter.RewardViewHolder h = (DailyRewardAdapter.RewardViewHolder) holder;
        final ReferenceItem reward = rewards.get(position);

        // The same name goes into all three day labels because the regular, gift and card layouts
        // each have their own label and at most one of them is shown.
        h.getDayTv().setText(reward.getName());
        h.getGiftDayTv().setText(reward.getName());
        h.getCardDayTv().setText(reward.getName());

        // getCode supplies the text of the points label.
        h.getPointsTv().setText(reward.getCode());

        // Holders are recycled here, so without this a holder last bound to a claimable day would
        // keep its tap handler on a day that is not claimable.
        h.getItemBg().setOnClickListener(null);
        if(claimable){
            if(reward.getSortOrder() == AppConstants.DAY_CLAIMABLE){
                // Attached only when both the adapter-wide flag and this day's state allow
                // claiming.
                h.getItemBg().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Chooses which claim icon goes to the listener so it receives the one
                        // shown for this type. Any type other than gift or scratch card, including
                        // regular and unknown types, sends the regular claim icon.
                        if(reward.getType() == AppConstants.REWARD_TYPE_GIFT){
                            // With no listener the tap does nothing.
                            if(listener==null) return;
                            listener.onClaimClicked(reward,position, h.getClaimView(), h.getClaimGiftIv());
                        }else if(reward.getType() == AppConstants.REWARD_TYPE_SCRATCH_CARD){
                            if(listener==null) return;
                            listener.onClaimClicked(reward,position, h.getClaimView(), h.getClaimScratchCardIv());
                        }else{
                            if(listener==null) return;
                            listener.onClaimClicked(reward,position, h.getClaimView(), h.getClaimRegularIv());
                        }
                    }
                });
                // The ripple is added only to rows that got a tap handler above.
                ViewUtils.setRippleEffect(h.getItemBg());
            }
        }

        // Resets all ten state views before the branches below; without this a recycled holder
        // would keep views shown for a previous reward.
        h.getClaimedView().setVisibility(View.GONE);
        h.getGiftIv().setVisibility(View.GONE);
        h.getCardIv().setVisibility(View.GONE);
        h.getClaimView().setVisibility(View.GONE);
        h.getClaimGiftIv().setVisibility(View.GONE);
        h.getClaimRegularIv().setVisibility(View.GONE);
        h.getClaimScratchCardIv().setVisibility(View.GONE);
        h.getGiftRewardView().setVisibility(View.GONE);
        h.getRegularRewardView().setVisibility(View.GONE);
        h.getCardRewardView().setVisibility(View.GONE);

        if(reward.getType() == AppConstants.REWARD_TYPE_REGULAR){
            // Regular rewards put the 90 background on claimedView. A claimed day shows
            // claimedView and the regular layout, a claimable day shows the claim view with the
            // regular claim icon, and any other state shows only the regular layout.
            h.getClaimedView().setBackground(context.getResources().getDrawable(R.drawable.daily_reward_claimed_green_90_bg));

            if(reward.getSortOrder() == AppConstants.DAY_CLAIMED){
                h.getClaimedView().setVisibility(View.VISIBLE);
                h.getGiftIv().setVisibility(View.GONE);
                h.getRegularRewardView().setVisibility(View.VISIBLE);
            }else if(reward.getSortOrder() == AppConstants.DAY_CLAIMABLE){
                h.getClaimView().setVisibility(View.VISIBLE);
                h.getClaimRegularIv().setVisibility(View.VISIBLE);
            }else{
                h.getRegularRewardView().setVisibility(View.VISIBLE);
            }
        }else if(reward.getType() == AppConstants.REWARD_TYPE_GIFT){
            // Gift rewards use the 100 background. A claimed day shows claimedView with the gift
            // icon, a claimable day shows the claim view with the gift claim icon, and any other
            // state shows the gift layout.
            h.getClaimedView().setBackground(context.getResources().getDrawable(R.drawable.daily_reward_claimed_green_100_bg));

            if(reward.getSortOrder() == AppConstants.DAY_CLAIMED){
                h.getClaimedView().setVisibility(View.VISIBLE);
                h.getGiftIv().setVisibility(View.VISIBLE);
            }else if(reward.getSortOrder() == AppConstants.DAY_CLAIMABLE){
                h.getClaimView().setVisibility(View.VISIBLE);
                h.getClaimGiftIv().setVisibility(View.VISIBLE);
            }else{
                h.getGiftRewardView().setVisibility(View.VISIBLE);
            }
       }else if(reward.getType() == AppConstants.REWARD_TYPE_SCRATCH_CARD){
            // Scratch cards follow the gift pattern, with the card icon, the scratch card claim
            // icon and the card layout.
            h.getClaimedView().setBackground(context.getResources().getDrawable(R.drawable.daily_reward_claimed_green_100_bg));

            if(reward.getSortOrder() == AppConstants.DAY_CLAIMED){
                h.getClaimedView().setVisibility(View.VISIBLE);
                h.getCardIv().setVisibility(View.VISIBLE);
            }else if(reward.getSortOrder() == AppConstants.DAY_CLAIMABLE){
                h.getClaimView().setVisibility(View.VISIBLE);
                h.getClaimScratchCardIv().setVisibility(View.VISIBLE);
            }else{
                h.getCardRewardView().setVisibility(View.VISIBLE);
            }
       }else{
            // Any other type value falls back to the regular layout, which stays visible in every
            // state, and a claimed day adds claimedView. A claimable day shows no claim view, yet
            // a tap, when allowed, still reports the regular claim icon.
            h.getClaimedView().setBackground(context.getResources().getDrawable(R.drawable.daily_reward_claimed_green_90_bg));

            h.getRegularRewardView().setVisibility(View.VISIBLE);
            h.getGiftRewardView().setVisibility(View.GONE);
            h.getCardRewardView().setVisibility(View.GONE);

            if(reward.getSortOrder() == AppConstants.DAY_CLAIMED){
                h.getClaimedView().setVisibility(View.VISIBLE);
                h.getGiftIv().setVisibility(View.GONE);
            }else if(reward.getSortOrder() == AppConstants.DAY_CLAIMABLE){
            }else{
            }
        }
    }

    public interface OnRewardClickListener {
        /**
         * Called from the row's tap handler on the main thread. The fourth argument is the claim
         * icon matching the reward's type, whatever the parameter is named.
         */
        void onClaimClicked(ReferenceItem reward, int position, LinearLayout claimView, AppCompatImageView claimRegularIv);
    }

    /**
     * Looks up every child view once, when the holder is created, so binding only calls getters.
     * If an id is absent from daily_reward_item, findViewById returns null and binding throws
     * NullPointerException.
     */
    public class RewardViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout itemBg;
        private final LinearLayout regularRewardView;
        private final RelativeLayout giftRewardView;
        private final RelativeLayout cardRewardView;
        private final LinearLayout claimView;
        private final AppCompatImageView claimScratchCardIv;
        private final AppCompatImageView claimGiftIv;
        private final AppCompatImageView claimRegularIv;
        private final LinearLayout claimedView;
        private final AppCompatImageView giftIv;
        private final AppCompatImageView cardIv;
        private final TextView dayTv;
        private final TextView pointsTv;
        private final TextView giftDayTv;
        private final TextView cardDayTv;

        public RewardViewHolder(View itemView) {
            super(itemView);
            itemBg = itemView.findViewById(R.id.item_bg);
            regularRewardView = itemView.findViewById(R.id.regular_reward_view);
            giftRewardView = itemView.findViewById(R.id.gift_reward_view);
            cardRewardView = itemView.findViewById(R.id.card_reward_view);
            claimView = itemView.findViewById(R.id.claim_view);
            claimScratchCardIv = itemView.findViewById(R.id.claim_scratch_card_iv);
            claimGiftIv = itemView.findViewById(R.id.claim_gift_iv);
            claimRegularIv = itemView.findViewById(R.id.claim_regular_iv);
            claimedView = itemView.findViewById(R.id.claimed_view);
            giftIv = itemView.findViewById(R.id.gift_iv);
            cardIv = itemView.findViewById(R.id.card_iv);
            dayTv = itemView.findViewById(R.id.day_tv);
            pointsTv = itemView.findViewById(R.id.points_tv);
            giftDayTv = itemView.findViewById(R.id.gift_day_tv);
            cardDayTv = itemView.findViewById(R.id.card_day_tv);
        }

        public RelativeLayout getItemBg() {
            return itemBg;
        }

        public TextView getDayTv() {
            return dayTv;
        }

        public TextView getPointsTv() {
            return pointsTv;
        }

        public LinearLayout getClaimView() {
            return claimView;
        }

        public AppCompatImageView getClaimRegularIv() {
            return claimRegularIv;
        }

        public LinearLayout getRegularRewardView() {
            return regularRewardView;
        }



        public LinearLayout getClaimedView() {
            return claimedView;
        }

        public RelativeLayout getGiftRewardView() {
            return giftRewardView;
        }

        public AppCompatImageView getClaimGiftIv() {
            return claimGiftIv;
        }

        public AppCompatImageView getGiftIv() {
            return giftIv;
        }

        public TextView getGiftDayTv() {
            return giftDayTv;
        }

        public TextView getCardDayTv() {
            return cardDayTv;
        }

        public RelativeLayout getCardRewardView() {
            return cardRewardView;
        }

        public AppCompatImageView getClaimScratchCardIv() {
            return claimScratchCardIv;
        }

        public AppCompatImageView getCardIv() {
            return cardIv;
        }
    }
}
