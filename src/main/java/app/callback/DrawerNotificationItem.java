/*
 * Drawer row for notifications that shows a bell icon and a badge when the count passed in is
 * positive, and forwards taps to a NotificationListener. Both onResolved and the click handler act
 * only when itemId is 8, the same id the general drawer item uses for notifications. Any other id
 * leaves the layout as inflated and ignores taps.
 */
package app.callback;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvinix.mobile.R;

import com.mindorks.placeholderview.annotations.Layout;
import com.mindorks.placeholderview.annotations.Click;
import com.mindorks.placeholderview.annotations.Resolve;
import com.mindorks.placeholderview.annotations.NonReusable;

@Layout(R.layout.drawer_notification_item)
@NonReusable
public class DrawerNotificationItem {
    public Context mContext;
    public NotificationListener listener;
    public int count, itemId;

    @com.mindorks.placeholderview.annotations.View(R.id.itemNameTxt)
    public TextView itemLabel;

    @com.mindorks.placeholderview.annotations.View(R.id.itemIcon)
    public AppCompatImageView itemIcon;

    @com.mindorks.placeholderview.annotations.View(R.id.badge_count_view)
    public RelativeLayout badge_count_view;

    public DrawerNotificationItem(Context mContext, int itemId, NotificationListener listener, int count) {
        this.mContext = mContext;
        this.itemId = itemId;
        this.listener = listener;
        this.count = count;
    }

    @Resolve
    public void onResolved() {
        if (itemId == 8) {
            itemLabel.setText(R.string.notifications);
            itemIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_notification_bell));
            // A count of 0 or below hides the badge with GONE, so it takes no layout space. The
            // count is fixed at construction, so a new item is needed to change it.
            this.badge_count_view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Click(R.id.content)
    public void onMenuItemClick() {
        if (itemId == 8) {
            if (listener != null)
                listener.onNotificationsClick();
        }
    }

    public interface NotificationListener {
        void onNotificationsClick();
    }
}
