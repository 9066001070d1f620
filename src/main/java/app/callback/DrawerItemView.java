/*
 * One entry of the navigation drawer, identified by an integer id chosen by the caller. onResolved
 * maps that id to a label string and an icon drawable, and onMenuItemClick maps the same id to one
 * method of the ItemListener. The two switches must be kept in step when an id is added or
 * renumbered. Ids with no case keep the layout's own text and icon and ignore taps; id 10 has no
 * case in either switch. The listener may be null, and then taps do nothing.
 */
package app.callback;

import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvinix.mobile.R;

import com.mindorks.placeholderview.annotations.View;
import com.mindorks.placeholderview.annotations.Layout;
import com.mindorks.placeholderview.annotations.Click;
import com.mindorks.placeholderview.annotations.Resolve;
import com.mindorks.placeholderview.annotations.NonReusable;

@Layout(R.layout.drawer_item)
@NonReusable
public class DrawerItemView {
    public int itemId;
    public ItemListener listener;
    public Context context;
    /**
     * Consulted only for id 5, to choose between the friends and invite labels. The constructor
     * does not set it, so it stays false unless assigned before the view is resolved.
     */
    public boolean friendsEnabled;


    @View(R.id.itemIcon)
    public AppCompatImageView itemIcon;

    @View(R.id.itemNameTxt)
    public TextView itemTxt;

    /**
     * The context is kept to load drawables in onResolved. itemId selects both the label and the
     * click target.
     */
    public DrawerItemView(Context context, int itemId, ItemListener listener) {
        this.context = context;
        this.itemId = itemId;
        this.listener = listener;
    }

    @Resolve
    public void onResolved() {
        // Each case sets both the text and the icon. For example, an item built with id 13 shows
        // the loan string and loan icon, while one built with id 99 keeps the layout defaults.
        switch (itemId) {
            case 1:
                itemTxt.setText(R.string.utility_payments);
                // Drawables are loaded from the context's resources each time the view is
                // resolved, so the context must still be usable at that point.
                itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_utility_payments));
                break;
            case 2:
                itemTxt.setText(R.string.daily_rewards);
                itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_daily_rewards));
                break;
            case 3:
                itemTxt.setText(R.string.get_free_points);
                itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_get_free_points));
                break;
            case 4:
                itemTxt.setText(R.string.manage_cards);
                itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_manage_cards));
                break;
            case 5:
                // Id 5 always uses the friends icon; only the label depends on friendsEnabled.
                // Either way, a tap still calls openFriends.
                if (friendsEnabled) {
                    itemTxt.setText(R.string.friends);
                    itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_friends));
                } else {
                    itemTxt.setText(R.string.invite_menu);
                    itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_friends));
                }
                break;
            case 6:
                itemTxt.setText(R.string.buy_credit);
                itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_credits));
                break;
            case 7:
                itemTxt.setText(R.string.leaderboard);
                itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_leaderboard));
                break;
            case 8:
                itemTxt.setText(R.string.notifications);
                itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.notifications_png));
                break;
            case 9:
                itemTxt.setText(R.string.contact_us);
                itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_contact_us));
                break;
            // Several ids share a drawable: 12 reuses the friends icon, 15 the credits icon of id
            // 6, 19 the utility payments icon of id 1, and 21 the same icon as 20.
            case 11:
                itemTxt.setText(R.string.history);
                itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_transaction_history));
                break;
            case 12:
                itemTxt.setText(R.string.earnings);
                itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_friends));
                break;
            case 13:
                itemTxt.setText(R.string.loan);
                itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.loan_icon));
                break;
            case 14:
                itemTxt.setText(R.string.FAQ);
                itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_faq));
                break;
            case 15:
                itemTxt.setText(R.string.invite_and_earn);
                itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_credits));
                break;
            case 16:
                itemTxt.setText(R.string.manage_payment_methods);
                itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_manage_payment_methods));
                break;
            case 17:
                itemTxt.setText(R.string.buy_points);
                itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_paymaster_points));
                break;
            case 18:
                itemTxt.setText(R.string.voucher);
                itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.gift_card));
                break;
            case 19:
                itemTxt.setText(R.string.pb_topup);
                itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_utility_payments));
                break;
            case 20:
                itemTxt.setText(R.string.ewa);
                itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ewa_employee));
                break;
            case 21:
                itemTxt.setText(R.string.change_language);
                itemIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ewa_employee));
                break;
        }
    }

    @Click(R.id.content)
    public void onMenuItemClick() {
        // Forwards the tap to the listener method for this id. Ids 3, 6 and 8 get a label above
        // but have no case here, so tapping them calls nothing; the same holds for any unknown id.
        switch (itemId) {
            case 1:
                if (listener != null)
                    listener.openUtilityPayments();
                break;
            case 2:
                if (listener != null)
                    listener.openDailyRewards();
                break;
            case 4:
                if (listener != null)
                    listener.openManageCards();
                break;
            case 5:
                if (listener != null)
                    listener.openFriends();
                break;
            case 7:
                if (listener != null)
                    listener.openLeaderboard();
                break;
            case 9:
                if (listener != null)
                    listener.openContactUs();
                break;
            case 11:
                if (listener != null)
                    listener.openHistory();
                break;
            case 12:
                if (listener != null)
                    listener.openEarnings();
                break;
            case 13:
                if (listener != null)
                    listener.openLoan();
                break;
            case 14:
                if (listener != null)
                    listener.openFaq();
                break;
            case 15:
                if (listener != null)
                    listener.openInviteAndEarn();
                break;
            case 16:
                if (listener != null)
                    listener.openManagePaymentMethods();
                break;
            case 17:
                if (listener != null)
                    listener.openBuyPoints();
                break;
            case 18:
                if (listener != null)
                    listener.openVoucher();
                break;
            case 19:
                if (listener != null)
                    listener.openPrepaidTopup();
                break;
            case 20:
                if (listener != null)
                    listener.openEwa();
                break;
            case 21:
                if (listener != null)
                    listener.openChangeLanguage();
                break;
        }
    }

    /**
     * Implemented by the drawer's host. Each method opens the screen for one drawer id, and every
     * method must be implemented even if the host never creates that id.
     */
    public interface ItemListener {
        void openUtilityPayments();

        void openDailyRewards();

        void openManageCards();

        void openFriends();

        void openLeaderboard();

        void openContactUs();

        void openHistory();

        void openLoan();

        void openFaq();

        void openEarnings();

        void openInviteAndEarn();

        void openManagePaymentMethods();

        void openBuyPoints();

        void openVoucher();

        void openPrepaidTopup();

        void openEwa();
        void  openChangeLanguage();
    }
}
