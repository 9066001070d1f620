/*
 * Drawer header row that shows the user's mobile number and profile picture and reports taps on
 * the user details area to a HeaderListener. The constructor decides which number to show, falling
 * back to the value saved in the app's private shared preferences. It keeps those preferences for
 * the access token used when loading the picture. onResolved runs once the annotated views are
 * bound: it writes the number, sets a default avatar background and, when an image path is given,
 * loads the image from the server with Glide.
 */
package app.callback;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import app.config.AppConstants;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;
import com.zenvinix.mobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

import com.mindorks.placeholderview.annotations.Layout;
import com.mindorks.placeholderview.annotations.Resolve;
import com.mindorks.placeholderview.annotations.NonReusable;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

@Layout(R.layout.drawer_header)
@NonReusable
public class DrawerHeaderView {
    public static final String TAG = "DrawerHeaderView";
    public HeaderListener listener;
    public Context mContext;
    public SharedPreferences mSharedPref;
    public String userMobileNumber, profileImagePath;


    @com.mindorks.placeholderview.annotations.View(R.id.profileImageView)
    public CircleImageView profileImageView;

    @com.mindorks.placeholderview.annotations.View(R.id.nameTxt)
    public TextView nameTxt;

    @com.mindorks.placeholderview.annotations.View(R.id.ll_header_user_details)
    public LinearLayout ll_header_user_details;


    public DrawerHeaderView(Context mContext, String userMobileNumber, String profileImagePath, HeaderListener listener) {
        this.userMobileNumber = userMobileNumber;
        this.profileImagePath = profileImagePath;
        this.listener = listener;
        this.mContext = mContext;
        mSharedPref = mContext.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

        // The fallback applies when the passed number is empty or is the text "null" in any letter
        // case. The stored value defaults to an empty string if nothing was saved under that key.
        if (this.userMobileNumber.equalsIgnoreCase("null") || this.userMobileNumber.equalsIgnoreCase("")) {
            userMobileNumber = mSharedPref.getString(AppConstants.USER_MOBILE_NUMBER, "");
            this.userMobileNumber = userMobileNumber;
        }


    }


    @Resolve
    public void onResolved() {

        this.nameTxt.setText(userMobileNumber);
        this.nameTxt.setPaintFlags(this.nameTxt.getPaintFlags());
        profileImageView.setBackgroundResource(R.drawable.ic_new_user);


        try {
            // A path that is Java null or the text "null" keeps the default avatar. Otherwise the
            // URL is BASE_URL, then GET_PROFILE_IMAGE, then the path, and the stored access token
            // is sent in the authorization header.
            if (profileImagePath != null && !profileImagePath.equalsIgnoreCase("null")) {

                GlideUrl request = new GlideUrl(AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + profileImagePath,
                        new LazyHeaders.Builder()
                                .addHeader(AppConstants.AUTHORIZATION, mSharedPref.getString(AppConstants.ACCESS_TOKEN, ""))
                                .build());

                // A spinning progress ring shows while the image loads. Glide resizes the result
                // to 66 by 66 pixels and shows the default avatar drawable if the load fails.
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(mContext);
                circularProgressDrawable.setStrokeWidth(8);
                circularProgressDrawable.setCenterRadius(10);
                circularProgressDrawable.start();
                Glide.with(mContext).load(request).
                        apply(new RequestOptions().placeholder(circularProgressDrawable).override(66, 66).
                                error(R.drawable.ic_new_user)).
                        into(profileImageView);


            } else {
                profileImageView.setBackgroundResource(R.drawable.ic_new_user);

            }
        } catch (NullPointerException e) {
            e.printStackTrace();

        }

        ll_header_user_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onProfileClick();

            }
        });

    }


    public interface HeaderListener {
        public void onProfileClick();

    }
}
