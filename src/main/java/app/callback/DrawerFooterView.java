/*
 * Drawer footer row that shows a fixed app version label and forwards taps on its two buttons to a
 * FooterListener supplied by the caller. The library inflates the annotated layout, fills the
 * annotated view fields, then calls onResolved, which sets the label and attaches both click
 * handlers. The listener may be null, and then taps are ignored.
 */
package app.callback;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import com.mindorks.placeholderview.annotations.Layout;
import com.mindorks.placeholderview.annotations.Click;
import com.mindorks.placeholderview.annotations.Resolve;
import com.mindorks.placeholderview.annotations.NonReusable;

@Layout(R.layout.drawer_logout_item)
@NonReusable
public class DrawerFooterView
{
    public static final String TAG = DrawerNotificationItem.class.getSimpleName();


    public Context mContext;
    public FooterListener listener;
    public int  itemId;

    @com.mindorks.placeholderview.annotations.View(R.id.tvAppVersion)
    public CustomFontTextView tvAppVersion;


    @com.mindorks.placeholderview.annotations.View(R.id.btn1)
    public LinearLayout logoutButton;

    @com.mindorks.placeholderview.annotations.View(R.id.btn2)
    public LinearLayout settingsButton;

    public DrawerFooterView(Context mContext, int itemId, FooterListener  listener)
    {
        this.mContext = mContext;
        this.itemId = itemId;
        this.listener = listener;
    }


    @Resolve
    public void onResolved()
    {
        tvAppVersion.setText("v7.0.46");


        // The btn1 view maps to logout and btn2 to settings. Both handlers read the listener field
        // at tap time, so a listener assigned after binding still receives the taps.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null)
                    listener.onLogoutClick();

            }
        });


        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null)
                    listener.onSettingsClick();

            }
        });
    }

    @Click(R.id.content)
    public void onMenuItemClick()
    {


    }



    public interface FooterListener
    {
        public void onLogoutClick();
        public void onSettingsClick();

    }
}
